package de.ixnovo.Exceptions;

/**
 * Fehler beim Zugriff auf die Datenbank oder bei ihrer Konvertierung.
 */
public class DatabaseException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(Throwable cause) {
        super(cause);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
