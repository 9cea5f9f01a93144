package de.ixnovo.ConnectionExceptions;

/**
 * Exception, die bei Fehlern in Connections geworfen wird
 * (ausser bei Connection-Parametern; siehe B2ConnectionParmsException).
 **/

public class B2ConnectionException extends Exception {

	public B2ConnectionException(String Message) {

		super(Message);
	}
}
