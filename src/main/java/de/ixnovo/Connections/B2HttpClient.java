/*
 * Sends one serialized B2ByteBuffer per call to an HTTP(S) URL and reads a serialized B2ByteBuffer
 * back. setConnectionParms must run before converse, because it sets the URL that converse opens.
 * On the first successful call in the JVM, it also installs a process-wide TLS socket factory and
 * hostname verifier, built from an optional CA certificate file and an optional PKCS12 client
 * keystore. Failed requests are turned into B2HttpException, whose text comes from the HTTP status
 * message and error body when available.
 */
package de.ixnovo.Connections;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.ConnectionExceptions.B2HttpException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Client-Verbindung ueber HTTP(S).
 * Der Sende-Record wird serialisiert uebertragen, die Antwort serialisiert gelesen.
 */
public class B2HttpClient implements B2ConnectionClient
{
    private URL url = null;
    /**
     * Static, so the TLS setup is shared by every instance and is done at most once per JVM while
     * it keeps succeeding; guarded by the class lock below.
     */
    private static boolean init = false;
    /**
     * Value reported by getConMaxBufLen; it is only stored here and does not limit the HTTP
     * request or response.
     */
    private int connBufLen = 262400;

    @Override
    public synchronized void setConnectionParms(String[] strings) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        B2Protocol.protocol(0, "new URL(" + strings[3] + ")");
        // strings[3] is the target URL; a malformed value throws MalformedURLException (an
        // IOException) before any TLS setup happens.
        url = new URL(strings[3]);

        // Class-level lock, because init and the HttpsURLConnection defaults are shared across all
        // instances, while the method's own synchronization only locks this instance.
        synchronized (B2HttpClient.class) {
        if (!init) {
            try {
                // Set before the setup so that later calls skip it. The catch
                // below resets it, so a failed setup is tried again on the next call.
                init = true;

                // Trust managers
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Key managers
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // If strings[4] names an existing file, it must hold one X.509 certificate, which
                // becomes the only trust anchor; otherwise tmf.init(null) falls back to the JVM's
                // default trust store.
                if (strings[4] != null && strings[4].trim().length() > 0 && new File(strings[4]).exists()) {
                    // Truststore
                    InputStream trustStream = new FileInputStream(strings[4]);
                    try {
                        // Zertifikat auslesen
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        X509Certificate ca = (X509Certificate) cf.generateCertificate(trustStream);

                        // Zertifikat in einen Keystore laden
                        KeyStore trustStore = KeyStore.getInstance("JKS");
                        // Loading with null creates an empty in-memory keystore to hold the single
                        // CA entry.
                        trustStore.load(null, null);
                        trustStore.setCertificateEntry("CA", ca);

                        // Zertifikaten vertrauen
                        tmf.init(trustStore);
                    } finally {
                        trustStream.close();
                    }
                } else {
                    // Keine Zertifizierungsstelle
                    tmf.init((KeyStore) null);
                }
                // strings[6] is a PKCS12 client keystore and strings[7] its password; an empty or
                // missing password becomes null.
                if (strings[6] != null && strings[6].trim().length() > 0 && new File(strings[6]).exists()) {
                    // Keystore (Client-Zertifikate)
                    InputStream clientStream = new FileInputStream(strings[6]);
                    try {
                        // Keystore-Passwort
                        char[] password = strings[7] == null || strings[7].length() == 0 ? null : strings[7].toCharArray();

                        // Zertifikat in einen Keystore laden
                        KeyStore clientStore = KeyStore.getInstance("PKCS12");
                        clientStore.load(clientStream, password);
                        // The same password unlocks both the store and the private keys in it.
                        kmf.init(clientStore, password);
                    } finally {
                        clientStream.close();
                    }
                } else {
                    // With no keystore, no client certificate keys are available for the
                    // handshake.
                    kmf.init(null, null);
                }

                // SSLContext erstellen
                SSLContext context = SSLContext.getInstance("TLS");
                // Passing null for the SecureRandom makes the context use the platform default.
                context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

                try {
                    // These are JVM-wide defaults, so they apply to every HttpsURLConnection
                    // created afterwards in the process, not just to this client. A
                    // SecurityException is only logged, and init stays true.
                    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
                    // HostnameVerifier überschreiben
                    HttpsURLConnection.setDefaultHostnameVerifier(new B2HostnameVerifier());
                } catch (SecurityException e) {
                    B2Protocol.protocol(0, e.getMessage());
                }
            } catch(Exception e) {
                init = false;
                throw e;
            }
        }
        }

        // Optional ninth entry sets connBufLen; for example "abc" makes the parse fail and
        // restores 262400, while a missing entry keeps the previous value.
        if (strings.length >= 9) {
            try {
                connBufLen = Integer.parseInt(strings[8]);
            } catch(Exception e) {
                connBufLen = 262400;
            }
        }
    }

    @Override
    public void close()
    {
        // Only drops the URL; converse needs a new setConnectionParms call before it can be used
        // again.
        url = null;
    }

    @Override
    public B2ByteBuffer converse(B2ByteBuffer sendRecord) throws B2HttpException, IOException, ClassNotFoundException {
        // Each call opens a fresh connection; https URLs pick up the default socket factory and
        // verifier installed in setConnectionParms.
        URLConnection urlc = url.openConnection();
        urlc.setDoOutput(true);
        urlc.setDoInput(true);
        urlc.setUseCaches(false);
        urlc.setAllowUserInteraction(false);
        urlc.setRequestProperty("Content-Type", "application/octet-stream");

        try {
            OutputStream ostr = new BufferedOutputStream(urlc.getOutputStream());

            try {
                ObjectOutputStream p = new ObjectOutputStream(ostr);
                p.writeObject(sendRecord);
            } finally {
                ostr.close();
            }

            // Reading the input stream completes the exchange; an HTTP error status surfaces here
            // as an IOException, which the catch below turns into B2HttpException.
            InputStream istr = new BufferedInputStream(urlc.getInputStream());

            try {
                ObjectInputStream p = new ObjectInputStream(istr) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        Class<?> c = super.resolveClass(desc);
                        // isAssignableFrom accepts B2ByteBuffer and any of its supertypes, plus
                        // arrays of primitives such as the byte[] buffer inside; any other class
                        // in the reply stops deserialization with InvalidClassException.
                        if (c.isAssignableFrom(B2ByteBuffer.class) || (c.isArray() && c.getComponentType().isPrimitive())) {
                            return c;
                        }
                        throw new InvalidClassException(desc.getName(), "nicht zul\u00e4ssige Klasse in der Antwort");
                    }
                };
                return (B2ByteBuffer) p.readObject();
            } finally {
                istr.close();
            }
        } catch (IOException e) {
            // For HTTP, the message joins the status text and the error body lines with no
            // separators; for example "Internal Server Error" plus body lines "a" and "b" gives
            // "Internal Server Error:ab".
            if (urlc instanceof HttpURLConnection) {
                StringBuffer buffer = new StringBuffer();
                HttpURLConnection urlConnection = (HttpURLConnection) urlc;
                if (urlConnection.getResponseMessage() != null) {
                    buffer.append(urlConnection.getResponseMessage());
                }
                InputStream errorStream = urlConnection.getErrorStream();
                if (errorStream != null) {
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(errorStream))) {
                        if (buffer.length() > 0) {
                            buffer.append(":");
                        }
                        String errorLine;
                        while ((errorLine = br.readLine()) != null) {
                            buffer.append(errorLine);
                        }
                    } finally {
                        errorStream.close();
                    }
                }
                throw new B2HttpException(buffer.toString());
            } else {
                // For other connection types, the cause's message is preferred because it is
                // usually the more specific one.
                if (e.getCause() != null) {
                    throw new B2HttpException(e.getCause().getLocalizedMessage());
                } else {
                    throw new B2HttpException(e.getLocalizedMessage());
                }
            }
        }
    }

    @Override
    public int getConMaxBufLen() { return connBufLen; }
}
