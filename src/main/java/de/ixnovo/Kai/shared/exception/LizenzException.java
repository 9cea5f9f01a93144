/*
 * Service exception type built from a message and, optionally, a wrapped cause.
 */
package de.ixnovo.Kai.shared.exception;

import de.ixnovo.Exceptions.ServiceException;

public class LizenzException extends ServiceException {

	public LizenzException(String msg) {
		super(msg);
	}

	public LizenzException(String msg, Throwable e) {
		super(msg, e);
	}
}
