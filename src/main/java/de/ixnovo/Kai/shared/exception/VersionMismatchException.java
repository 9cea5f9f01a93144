/*
 * Service exception type built only from a message string.
 */
package de.ixnovo.Kai.shared.exception;

import de.ixnovo.Exceptions.ServiceException;

public class VersionMismatchException extends ServiceException {

	public VersionMismatchException(String msg) {
		super(msg);
	}

}
