/*
 * For every client/household pair in mandanten, deletes master-data rows whose parent row no
 * longer exists: floors without a building, rooms without a floor, areas without an org unit, sub
 * types without a main type, and free-item definitions whose main or sub type is missing. Each
 * check is a left join that keeps only rows where the joined parent key is null, followed by one
 * parameterized delete per hit, limited to that mandant and haushalt. The checks run in a fixed
 * order so that rows removed by an earlier step are already gone for the later ones. Errors are
 * logged and rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.Methods;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ReorgStammdaten
{
	public static void execute(AbstractSql sql) throws SQLException
	{
		try
		{
			String s1;
			String s2;
			Object[] params;
			String bedingung;
			// The literals are three and four blanks, so rows with an empty client or household
			// are skipped and only real pairs are cleaned.
			ResultSet mRS = sql.executeQuery("select mandant, haushalt from mandanten where mandant<>'   ' and haushalt<>'    '", null);
			try
			{
				while(mRS.next())
				{
					s1=mRS.getString(1);
					s2=mRS.getString(2);
					// This text is appended straight after "t1.mandant=? " in every orphan query
					// below, so it must be empty or a fragment that continues the where clause for
					// alias t1.
					bedingung=Methods.getBucKrWhere("t1", s2, true, false);
					
					params=new Object[]{s1};
					// A building with several orphan floors comes back once per floor, so the
					// deletes below may repeat for the same building; a repeat just deletes
					// nothing.
					ResultSet etageRS=sql.executeQuery("select t1.gebaeude from etagen t1 left join gebaeude t2 on t1.mandant=t2.mandant and t1.gebaeude=t2.gebaeude where t1.mandant=? "+bedingung+" and t2.gebaeude is null", params);
					while(etageRS.next())
					{
						params=new Object[] {s1, s2, etageRS.getString(1)};
						sql.executeUpdate("delete from etagen where mandant=? and haushalt=? and gebaeude=?", params);
						// The building's rooms go as well, so the room check below no longer sees
						// them.
						sql.executeUpdate("delete from raeume where mandant=? and haushalt=? and gebaeude=?", params);
					}
					sql.close(etageRS);
					
					params=new Object[] {s1};
					// A room is orphaned when no floor matches on mandant, gebaeude and etage.
					ResultSet raumRS=sql.executeQuery("select t1.gebaeude, t1.etage from raeume t1 left join etagen t2 on t1.mandant=t2.mandant and t1.gebaeude=t2.gebaeude and t1.etage=t2.etage where t1.mandant=? "+bedingung+" and t2.etage is null", params);
					while(raumRS.next())
					{
						params=new Object[] {s1, s2, raumRS.getString(1), raumRS.getString(2)};
						sql.executeUpdate("delete from raeume where mandant=? and haushalt=? and gebaeude=? and etage=?", params);
					}
					sql.close(raumRS);
					
					params=new Object[] {s1};
					raumRS=sql.executeQuery("select t1.orgeinheit from bereich t1 left join orgeinheit t2 on t1.mandant=t2.mandant and t1.orgeinheit=t2.orgeinheit where t1.mandant=? "+bedingung+" and t2.orgeinheit is null", params);
					while(raumRS.next())
					{
						params=new Object[] {s1, s2, raumRS.getString(1)};
						sql.executeUpdate("delete from bereich where mandant=? and haushalt=? and orgeinheit=?", params);
					}
					sql.close(raumRS);
					
					params=new Object[] {s1};
					// This runs before the free-item checks, so items of sub types removed here
					// are caught by the last check.
					ResultSet typenRS=sql.executeQuery("select t1.haupttyp from untertypen t1 left join haupttypen t2 on t1.mandant=t2.mandant and t1.haupttyp=t2.haupttyp where t1.mandant=? "+bedingung+" and t2.haupttyp is null", params);
					while(typenRS.next())
					{
						params=new Object[] {s1, s2, typenRS.getString(1)};
						sql.executeUpdate("delete from untertypen where mandant=? and haushalt=? and haupttyp=?", params);
					}
					sql.close(typenRS);
					
					params=new Object[] {s1};
					// A haupttyp of three blanks means the definition has no main type and is left
					// alone; otherwise every definition of the missing main type in this household
					// is deleted.
					typenRS=sql.executeQuery("select t1.haupttyp from freeitemsdef t1 left join haupttypen t2 on t1.mandant=t2.mandant and t1.haupttyp=t2.haupttyp where t1.mandant=? and t1.haupttyp<>'   ' "+bedingung+" and t2.haupttyp is null", params);
					while(typenRS.next())
					{
						params=new Object[] {s1, s2, typenRS.getString(1)};
						sql.executeUpdate("delete from freeitemsdef where mandant=? and haushalt=? and haupttyp=?", params);
					}
					sql.close(typenRS);
					
					params=new Object[] {s1};
					// Same rule for the pair of main and sub type; definitions with a blank
					// untertyp are skipped.
					typenRS=sql.executeQuery("select t1.haupttyp, t1.untertyp from freeitemsdef t1 left join untertypen t2 on t1.mandant=t2.mandant and t1.haupttyp=t2.haupttyp and t1.untertyp=t2.untertyp where t1.mandant=? and t1.untertyp<>'   ' "+bedingung+" and t2.untertyp is null", params);
					while(typenRS.next())
					{
						params=new Object[] {s1, s2, typenRS.getString(1), typenRS.getString(2)};
						sql.executeUpdate("delete from freeitemsdef where mandant=? and haushalt=? and haupttyp=? and untertyp=?", params);
					}
					sql.close(typenRS);
				}
			}finally
			{
				// Closes the outer result set even when an inner query or delete fails.
				sql.close(mRS);
			}
		}catch(Exception e)
		{
			B2Protocol.getInstance().printError(e);
			throw e;
		}
	}
}
