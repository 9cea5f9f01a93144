/*
 * Checked exception that carries only a message, which it hands to Exception.
 */
package de.ixnovo.ConnectionExceptions;

public class B2HttpException extends Exception {

    public B2HttpException(String Message) {

        super(Message);
    }
}
