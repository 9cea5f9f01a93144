/*
 * Answers each POST with one remote call. It reads a serialized B2ByteBuffer and unpacks the
 * interface name, method name, parameter type names and arguments from it. It then finds the
 * service object through a no-argument getter of the configured provider and invokes the method.
 * The result, or the exception the method threw, goes back with an ok flag inside a second
 * B2ByteBuffer, and any other failure becomes status 500 with a text message.
 */
package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Utils;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Server-Seite von RemoteService: nimmt einen Aufruf (Interface, Methode, Parametertypen,
 * Argumente) entgegen, sucht den Service am ServiceProvider (B2Parameter "serviceProvider") ueber
 * den Getter, dessen Rueckgabetyp das Interface ist, ruft ihn auf und schickt Ergebnis oder
 * Exception zurueck.
 */
public class ServiceDispatcher extends HttpServlet {

	/**
	 * Only classes directly in de.ixnovo.Basics or java.lang pass; the closing !* rejects every
	 * other class in the outer request stream.
	 */
	private static final ObjectInputFilter REQUEST_FILTER =
			ObjectInputFilter.Config.createFilter("de.ixnovo.Basics.*;java.lang.*;!*");

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
		try {
			B2ByteBuffer reqBuff;
			try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(req.getInputStream()))) {
				in.setObjectInputFilter(REQUEST_FILTER);
				// The outer stream carries only the buffer; the call parts are read from its
				// content in fixed order: service name, method name, parameter type names,
				// arguments.
				reqBuff = (B2ByteBuffer) in.readObject();
			}
			String serviceName;
			String methodName;
			String[] types;
			Object[] args;
			try (ObjectInputStream in = RemoteService.input(reqBuff)) {
				serviceName = (String) in.readObject();
				methodName = (String) in.readObject();
				types = (String[]) in.readObject();
				args = (Object[]) in.readObject();
			}

			Object serviceProvider = B2Parameter.getInstance().getProperties().get("serviceProvider");
			if (serviceProvider == null)
				throw new IllegalStateException("NO SERVICEPROVIDER!!!");
			// The interface is loaded without initialization through the provider's class loader,
			// so it resolves as the provider sees it.
			Class<?> service = Class.forName(serviceName, false, serviceProvider.getClass().getClassLoader());
			Method getter = null;
			// The last public no-argument method whose return type implements the interface wins;
			// for a name that is no interface no getter is found and the call fails below.
			for (Method m : serviceProvider.getClass().getMethods())
				if (service.isInterface() && m.getParameterCount() == 0 && service.isAssignableFrom(m.getReturnType()))
					getter = m;
			if (getter == null)
				throw new IllegalArgumentException("Kein Service " + serviceName);
			Method method = null;
			// Overloads are told apart by exact type names as Class.getName gives them, e.g. int,
			// java.lang.String or [B for byte[].
			for (Method m : service.getMethods())
				if (m.getName().equals(methodName)
						&& Arrays.equals(Arrays.stream(m.getParameterTypes()).map(Class::getName).toArray(), types))
					method = m;
			if (method == null)
				throw new IllegalArgumentException("Keine Methode " + serviceName + "." + methodName + Arrays.toString(types));

			boolean ok = true;
			Object result;
			try {
				// Only an exception thrown inside the service method comes back as a result with
				// ok false; lookup or access errors reach the outer catch.
				result = method.invoke(getter.invoke(serviceProvider), args);
			} catch (InvocationTargetException e) {
				ok = false;
				result = e.getTargetException();
			}

			// The whole answer is serialized into memory first, so a result that cannot be
			// serialized fails before anything is written to the response.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bos) {
				{
					enableReplaceObject(true);
				}

				// Exceptions fremder Klassen (z.B. des JDBC-Treibers) kann der Client nicht lesen:
				// sie gehen als Exception des JDK mit ihrem Text.
				@Override
				protected Object replaceObject(Object obj) {
					// Called for every object written, so also for causes nested in a JDK
					// exception; the copy keeps text, SQL state, error code and stack trace, but
					// not the cause.
					if (obj instanceof Throwable && !obj.getClass().getName().startsWith("java.")
							&& !obj.getClass().getName().startsWith("de.ixnovo.")) {
						Throwable t = (Throwable) obj;
						Throwable r = t instanceof SQLException
								? new SQLException(t.toString(), ((SQLException) t).getSQLState(), ((SQLException) t).getErrorCode())
								: new Exception(t.toString());
						r.setStackTrace(t.getStackTrace());
						return r;
					}
					return obj;
				}
			}) {
				out.writeBoolean(ok);
				out.writeObject(result);
			}

			try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(res.getOutputStream()))) {
				out.writeObject(new B2ByteBuffer(bos.toByteArray()));
			}
		} catch (Throwable t) {
			// wie beim ServletDispatcher: Status 500 mit dem Text der eigentlichen Ursache
			res.resetBuffer();
			res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			res.setHeader("Content-Type", "application/text");
			ServletOutputStream pout = res.getOutputStream();
			// String.valueOf turns a missing message into the text null.
			pout.print(String.valueOf(B2Utils.getCause(t).getMessage()));
			res.flushBuffer();
		}
	}
}
