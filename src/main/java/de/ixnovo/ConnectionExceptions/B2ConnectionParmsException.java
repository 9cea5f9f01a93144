package de.ixnovo.ConnectionExceptions;

/**
 * Exception, die bei Fehlern in Connection-Parametern geworfen wird.
 **/

public class B2ConnectionParmsException extends Exception {

	public B2ConnectionParmsException(String Message) {

		super(Message);
	}
}
