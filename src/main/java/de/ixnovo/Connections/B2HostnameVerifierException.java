/*
 * Unchecked exception thrown by B2HostnameVerifier.verify; getSubjectDN returns the name the
 * certificate was issued for.
 */
package de.ixnovo.Connections;

public class B2HostnameVerifierException extends RuntimeException {
    private final String subjectDN;

    public B2HostnameVerifierException(String message, String subjectDN) {
        super(message);
        this.subjectDN = subjectDN;
    }

    public String getSubjectDN() {
        return subjectDN;
    }
}
