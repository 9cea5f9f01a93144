/*
 * Service exception for a failed login or permission check, carrying only a message.
 */
package de.ixnovo.Exceptions;

/**
 * Anmeldung oder Berechtigung fehlgeschlagen.
 */
public class AuthorizationException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public AuthorizationException(String message) {
        super(message);
    }
}
