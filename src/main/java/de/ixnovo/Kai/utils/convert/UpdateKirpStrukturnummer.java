/*
 * For every anltab row of application kirp in Export mode, sets the formula of field A0120 in
 * anltabfields to the quoted literal "007"; any error is logged at severe level and not rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;

public class UpdateKirpStrukturnummer
{
	public static void execute(AbstractSql sql)
	{
		try
		{
			ResultSet rs=sql.executeQuery("select mandant, haushalt, tabname from anltab where applid='kirp' and applmode='Export' order by mandant, haushalt, tabname", null);
			try
			{
				while(rs.next())
				{
					// The formula is stored with its double quotes, so it is a text literal rather
					// than a field reference.
					sql.executeUpdate("update anltabfields set formel='\"007\"' where mandant=? and haushalt=? and tabname=? and fieldname='A0120'", 
							new Object[] {rs.getString(1),rs.getString(2),rs.getString(3)});
				}
			}finally
			{
				sql.close(rs);
			}
		}catch(Exception e)
		{
			B2Protocol.getInstance().severe("UpdateKirpStrukturnummer: "+e.getMessage());
		}
	}
}
