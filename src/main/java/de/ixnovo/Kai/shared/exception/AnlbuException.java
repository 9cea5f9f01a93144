/*
 * Service exception that carries an integer return code alongside its message, readable through
 * getReturnCode.
 */
package de.ixnovo.Kai.shared.exception;

import de.ixnovo.Exceptions.ServiceException;

public class AnlbuException extends ServiceException {

	private final int returnCode;

	public AnlbuException(String msg, int returnCode) {
		super(msg);
		this.returnCode = returnCode;
	}

	public int getReturnCode() {
		return returnCode;
	}
}
