/*
 * Builds the permissions table from the benutzer table. The first five characters of each user's
 * profil are read as single-digit permission levels. A user whose fifth level is 2 gets one row
 * with a blank mandant and buckr. Any other user gets a row for each mandanten pair that matches
 * the user's mandant pattern and one of the patterns hh01 to hh10. checkPattern does the matching,
 * with '#' as a wildcard.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SetPermissions
{
	/**
	 * True when each character of s0 is matched at the same position in s1 by an equal character
	 * or '#'; extra characters of s1 are ignored. For example "123" against "1#3" is true, against
	 * "12" false, and an empty s0 is always true.
	 */
	public static boolean checkPattern(String s0, String s1)
	{
		boolean b=true;
		for(int i=0; i<s0.length(); i++)
		{
			if(i<s1.length() && (s1.charAt(i)=='#' || s1.charAt(i)==s0.charAt(i))) continue;
			b=false;
			break;
		}
		return b;
	}
	
	public static void execute(AbstractSql sql) throws SQLException
	{
		String bnr;
		Integer[] permissions;
		Integer nil=0;
		try {
			//Erzeuge Permissions aus Benutzer
			ResultSet b=sql.executeQuery("select userid, mandant, profil, hh01, hh02, hh03, hh04, hh05, hh06, hh07, hh08, hh09, hh10 from benutzer", null);
			try {
			while(b.next())
			{
				bnr=b.getString(1);
				char[] profil=b.getString(3).toCharArray();
				permissions=new Integer[5];
				// A character that is not a digit becomes 0, so "31x" gives 3,1,0; the next loop
				// pads short profiles, so "31" gives 3,1,0,0,0.
				for(int x=0; x<5 && x<profil.length; x++)
				{
					try {permissions[x]=Integer.valueOf(""+profil[x]);}catch(NumberFormatException e) {permissions[x]=nil;}
				}
				for(int x=profil.length; x<5; x++) permissions[x]=nil;
				if(permissions[4].intValue()==2) //Admin->Hat alle Rechte
					sql.executeUpdate("insert into permissions (userid, mandant, buckr, p_online, p_offline, p_anl, p_config, p_admin) values(?, ?, ?, ?, ?, ?, ?, ?)",
							new Object[]{bnr,"   ","    ", permissions});
				else
				{
					// The client list is read again for each user who is not an admin.
					ResultSet m=sql.executeQuery("select mandant, haushalt from mandanten", null);
					try {
					while(m.next())
					{
						// Clients without a household are skipped.
						if(m.getString(2)==null || m.getString(2).trim().length()==0) continue;
						//Mandant muss zum Mandantenmuster des Benutzers passen
						if(!checkPattern(m.getString(1), b.getString(2))) continue;
						//jetzt nochmal über alle Haushaltsnummern iterieren
						for(int x=4; x<14; x++)
						{
							if(b.getString(x)==null || b.getString(x).trim().length()==0) continue;
							if(checkPattern(m.getString(2), b.getString(x)))
								sql.executeUpdate("insert into permissions (userid, mandant, buckr, p_online, p_offline, p_anl, p_config, p_admin) values(?, ?, ?, ?, ?, ?, ?, ?)",
										new Object[]{bnr, m.getString(1), m.getString(2), permissions});
						}
					}
					} finally {
						sql.close(m);
					}
				}
			}
			} finally {
				sql.close(b);
			}
		}catch(Exception e)
		{
			B2Protocol.getInstance().printError(e);
			throw e;
		}
	}
}
