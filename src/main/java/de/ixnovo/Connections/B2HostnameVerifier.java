/*
 * Decides whether a TLS peer matches the host from its leaf certificate. A certificate already
 * accepted for that host passes through a cache keyed by host plus signature. Otherwise it passes
 * if a CN is in the accepted set, or if a SAN equals the host or is in the accepted set. If none
 * applies, it throws a B2HostnameVerifierException naming the first CN (or SAN). Both sets are
 * static, so acceptance holds across all instances.
 */
package de.ixnovo.Connections;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class B2HostnameVerifier implements HostnameVerifier {
    /**
     * Synchronized and static: shared by all threads and instances, and only ever added to here.
     */
    private static Set acceptedSubjects = Collections.synchronizedSet(new TreeSet());
    private static Set cachedCerts = Collections.synchronizedSet(new TreeSet());

    /**
     * <p>
     * Verify that the host name is an acceptable match with the server's
     * authentication scheme.  A certificate is accepted if it was already accepted
     * for this host, if a common name or subject alternative name is an accepted
     * subject, or if a subject alternative name equals the host name.
     *
     * @param host        the host name
     * @param sslSession used to decide whether the host name is
     *                    acceptable
     * @return true if the host name is acceptable
     */
    public boolean verify(String host, SSLSession sslSession) {

        String subjectDN = null;

        // session id as hex string
        byte[] id = sslSession.getId();
        StringBuffer idBuf = new StringBuffer();
        for (byte b : id) {
            String hexByte = Integer.toHexString(b);
            idBuf.append(hexByte);
        }

        // check the server certificate
        try {
            Certificate x509 =
                    sslSession.getPeerCertificates()[0];

            if (x509 instanceof X509Certificate) {
                // get the subject's distinguished name
                X509Certificate x509Cert = (X509Certificate) x509;

                // The cache key is the host concatenated with the signature bytes as a String, so
                // the same certificate is checked again for a different host.
                boolean cacheFound = cachedCerts.contains(host + new String(x509Cert.getSignature()));

                try {
                    if (!cacheFound) {
                        subjectDN = x509Cert.getSubjectDN().getName();
                        // The DN is split on commas, so "CN=alpha, O=beta" gives the trimmed RDN
                        // "CN=alpha" and the subject "alpha".
                        String[] subjects = subjectDN.split(",", -1);
                        String cn = null;

                        for (String subject : subjects) {
                            String rdn = subject.trim();
                            if (rdn.startsWith("CN=")) {
                                subject = rdn.substring(3);
                                // The first CN is kept for the error message even when it is not
                                // accepted.
                                if (cn == null) {
                                    cn = subject;
                                }
                                if (acceptedSubjects.contains(subject)) {
                                    cachedCerts.add(host + new String(x509Cert.getSignature()));
                                    return true;
                                }
                            }
                        }

                        Collection x509SubjectAltNames = x509Cert.getSubjectAlternativeNames();
                        if (x509SubjectAltNames != null) {
                            for (Object x509SubjectAltName : x509SubjectAltNames) {
                                // Each SAN entry is a List whose element 0 is the type code and
                                // element 1 the value, which is compared via toString.
                                List subjectAlt = (List) x509SubjectAltName;
                                String san = subjectAlt.get(1).toString();
                                if (san.equals(host)) {
                                    cachedCerts.add(host + new String(x509Cert.getSignature()));
                                    return true;
                                } else if (acceptedSubjects.contains(san)) {
                                    cachedCerts.add(host + new String(x509Cert.getSignature()));
                                    return true;
                                }
                                if (cn == null) {
                                    cn = san;
                                }
                            }
                        }

                        // With neither a CN nor any SAN, a plain RuntimeException results;
                        // otherwise the exception carries the name.
                        if (cn == null) {
                            throw new RuntimeException("Server-Zertifikat fehlerhaft. Weder Common Name noch Subject Alternative Names gefunden.");
                        } else {

                            throw new B2HostnameVerifierException("Es wird versucht, eine Verbindung mit dem Server \"" + host + "\" aufzubauen.\n" +
                                    "\n" +
                                    "Das vom Server übermittelte Sicherheitszertifikat wurde aber für \"" + cn + "\" ausgestellt.", cn);
                        }
                    }
                } finally {
                    // For a cached certificate no checks run; control reaches the add below and
                    // returns true.
                    if (cacheFound)
                        cachedCerts.add(host + new String(x509Cert.getSignature()));
                }

                cachedCerts.add(host + new String(x509Cert.getSignature()));
                return true;

            }
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception cee) {
            throw new RuntimeException(cee);
        }
        // Reached only when the leaf certificate is not an X509Certificate.
        return false;
    }

    /**
     * The name is compared exactly with CN values and SAN strings, with no wildcard matching.
     */
    public static void addAcceptedSubject(String subjectDN) {
        acceptedSubjects.add(subjectDN);
    }

}
