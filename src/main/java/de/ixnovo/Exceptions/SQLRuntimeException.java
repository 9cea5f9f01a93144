package de.ixnovo.Exceptions;

/**
 * Ungeprüfte Hülle um eine SQLException; getCause() liefert die ursprüngliche Ausnahme.
 */
public class SQLRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SQLRuntimeException(Throwable cause) {
        super(cause);
    }

    public SQLRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
