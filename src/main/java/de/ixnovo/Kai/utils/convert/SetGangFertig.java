/*
 * For each abistamm row with status 4, sets status 2 on all gangliste rows with the same mandant,
 * haushalt and abinummer; errors are logged and rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SetGangFertig
{
	public static void execute(AbstractSql sql) throws SQLException
	{
		try
		{
			//Gangliste auf Status 2 setzen, wenn Abistamm.status=4
			ResultSet abiRS=sql.executeQuery("select mandant, haushalt, abinummer from abistamm where status=4", null);
			try {
			while(abiRS.next())
			{
				Object[] params=new Object[] {abiRS.getString(1), abiRS.getString(2), abiRS.getString(3)};
				// An abinummer with no gangliste rows updates nothing and the loop goes on.
				sql.executeUpdate("update gangliste set status=2 where mandant=? and haushalt=? and abinummer=?", params);
			}
			} finally {
				sql.close(abiRS);
			}
		}catch(Exception e)
		{
			B2Protocol.getInstance().printError(e);
			throw e;
		}
	}
}
