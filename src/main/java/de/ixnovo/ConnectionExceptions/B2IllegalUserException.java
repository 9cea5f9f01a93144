package de.ixnovo.ConnectionExceptions;

/**
 * Exception für eine unzulässige Benutzer-Identifikation.
 **/

public class B2IllegalUserException extends Exception {

	public B2IllegalUserException(String Message) {

		super(Message);
	}
}
