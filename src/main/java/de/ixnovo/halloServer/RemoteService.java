package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Connections.B2HttpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Client eines Service-Interfaces ueber HTTP(S): jeder Aufruf geht an den ServiceDispatcher des
 * Servers (server.address:server.port, server.servlet.contextPath + SERVLET_PATH), der ihn an den
 * gleichnamigen Service seines ServiceProviders weitergibt. Aufruf und Antwort reisen serialisiert
 * in einem B2ByteBuffer ueber den B2HttpClient (Zertifikate und Timeout wie dort).
 */
public class RemoteService implements InvocationHandler {

	/** Pfad des ServiceDispatchers unterhalb des Context-Pfads */
	public static final String SERVLET_PATH = "/ServiceDispatcher";

	/** Pakete des JDK, deren Klassen in Aufrufen und Antworten stehen dürfen (neben den eigenen de.ixnovo.*) */
	private static final List<String> JDK_PACKAGES = Arrays.asList("java.lang", "java.util", "java.math", "java.sql", "java.time");

	private final Class<?> service;

	private final B2HttpClient httpClient = new B2HttpClient();

	private RemoteService(Class<?> service, Properties con) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, CertificateException {
		this.service = service;
		boolean ssl = con.getProperty("client.ssl.enabled", "false").trim().equalsIgnoreCase("true");
		String[] cp = new String[9];
		cp[0] = "http";
		cp[1] = con.getProperty("Timeout", "30000").trim();
		cp[2] = "";
		cp[3] = (ssl ? "https" : "http") + "://" + con.getProperty("server.address").trim()
				+ ":" + con.getProperty("server.port", ssl ? "8443" : "8080").trim()
				+ con.getProperty("server.servlet.contextPath", "").trim() + SERVLET_PATH;
		if (ssl) {
			cp[4] = con.getProperty("ServerCertificate");
			cp[5] = con.getProperty("ServerCertificatePassPhrase");
			cp[6] = con.getProperty("ClientCertificate");
			cp[7] = con.getProperty("ClientCertificatePassPhrase");
		}
		cp[8] = con.getProperty("ConMaxBufLen", "262400").trim();
		httpClient.setConnectionParms(cp);
	}

	/**
	 * @param service das Service-Interface
	 * @param con server.address, server.port, server.servlet.contextPath, client.ssl.enabled,
	 *            Timeout und die Zertifikate
	 * @return ein Stellvertreter, der jeden Aufruf an den Server weitergibt
	 */
	public static <T> T create(Class<T> service, Properties con) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, CertificateException {
		return service.cast(Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service },
				new RemoteService(service, con)));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			if (method.getName().equals("equals"))
				return proxy == args[0];
			if (method.getName().equals("hashCode"))
				return System.identityHashCode(proxy);
			return service.getName() + "@" + SERVLET_PATH;
		}
		String[] types = new String[method.getParameterCount()];
		for (int i = 0; i < types.length; i++)
			types[i] = method.getParameterTypes()[i].getName();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
			out.writeObject(service.getName());
			out.writeObject(method.getName());
			out.writeObject(types);
			out.writeObject(args);
		}
		B2ByteBuffer answer = httpClient.converse(new B2ByteBuffer(bos.toByteArray()));

		try (ObjectInputStream in = input(answer)) {
			boolean ok = in.readBoolean();
			Object result = in.readObject();
			if (!ok)
				throw (Throwable) result;
			return result;
		}
	}

	/**
	 * Liest einen Aufruf oder eine Antwort. Wie beim B2HttpClient werden nur zulässige Klassen
	 * aufgelöst: eigene (Pojos, Exceptions), die der Pakete JDK_PACKAGES und Arrays davon.
	 */
	static ObjectInputStream input(B2ByteBuffer buffer) throws IOException {
		return new ObjectInputStream(new ByteArrayInputStream(buffer.buf, 0, buffer.len)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				Class<?> c = super.resolveClass(desc);
				Class<?> e = c;
				while (e.isArray())
					e = e.getComponentType();
				String name = e.getName();
				if (e.isPrimitive() || name.startsWith("de.ixnovo.") || JDK_PACKAGES.contains(name.substring(0, Math.max(0, name.lastIndexOf('.')))))
					return c;
				throw new InvalidClassException(desc.getName(), "nicht zul\u00e4ssige Klasse");
			}
		};
	}
}
