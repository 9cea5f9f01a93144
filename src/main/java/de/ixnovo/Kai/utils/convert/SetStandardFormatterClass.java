/*
 * On every mandanten row with a non-blank haushalt whose invnumformatclass equals B2Convert.fill
 * of an empty string to 255, sets the StandardPattern formatter class name; errors are only
 * logged.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class SetStandardFormatterClass
{
	public static void execute(AbstractSql sql)
	{
		try {
			sql.executeUpdate("update mandanten set invnumformatclass=? where haushalt<>? and invnumformatclass=?",
					new Object[] {"de.ixnovo.Kai.formatter.StandardPattern","    ",B2Convert.fill("",255)});
		}catch(Exception e)
		{
			B2Protocol.getInstance().printError(e);
		}
	}
}
