/*
 * Checked exception for service errors that can carry extra key/value messages in insertion order;
 * adding a key again replaces its value but keeps its position.
 */
package de.ixnovo.Exceptions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fehler eines Service. Zusätzliche Meldungen (Schlüssel, Wert) können angehängt werden.
 */
public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    private final Map<String, String> messages = new LinkedHashMap<String, String>();

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public void addMessage(String key, String value) {
        messages.put(key, value);
    }

}
