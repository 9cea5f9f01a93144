/*
 * Service exception whose only content is the message passed to its constructor.
 */
package de.ixnovo.Kai.exception;

import de.ixnovo.Exceptions.ServiceException;

public class PasswordExpiredException extends ServiceException
{	
	public PasswordExpiredException(String newPassword)
    {
		super(newPassword);
    }
	
}
