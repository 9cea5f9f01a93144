/*
 * Unchecked exception with only a message; throwers need not declare it.
 */
package de.ixnovo.Kai.exception;

public class MandantenSperreException extends RuntimeException {
    public MandantenSperreException(String s) {
        super(s);
    }
}
