/*
 * Works in two phases: first it reads all padded foreign keys into a map keyed by mandant and
 * trimmed key, then, after the result set is closed, it writes each trimmed key back. Collisions
 * within the selection are settled in the map. Collisions with rows that are already trimmed are
 * settled by the database's duplicate-key error.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Trimmt die Fremdschlüssel in der Tabelle inventarfremd innerhalb eines Mandanten.
 * Sollten doppelte Fremdschlüssel daraus entstehen, wird davon genau einer übernommen und die anderen verworfen. 
 */
public class TrimFremdschluessel
{
	public static void execute(AbstractSql sql) throws SQLException
	{
		try {
			final Map <String, String> u=new LinkedHashMap<String,String>(); //Key=Mandant+Neuer Fremdschlüssel; Value=Nummer
			ResultSet b=sql.executeQuery("select mandant, nummer, fremdschluessel from inventarfremd where fremdschluessel<>trim(fremdschluessel)", null);
			try {
			String mandant,nummer,fremd;
			while(b.next())
			{
				mandant=b.getString(1);
				nummer=b.getString(2);
				fremd=b.getString(3);
				// The key joins mandant and trimmed key with "|". For client 001, the keys "A "
				// and " A" both become "001|A"; the later row replaces the earlier nummer and is
				// logged, so the earlier row keeps its untrimmed key.
				if(u.put(mandant+"|"+fremd.trim(), nummer)!=null)
					B2Protocol.getInstance().severe("Doppelter Fremdschlüssel: "+mandant+"/"+nummer+"=>["+fremd+"]");
			}
			} finally {
				sql.close(b);
			}
			u.entrySet().forEach(entry -> {
				// The limit of 2 keeps any "|" inside the foreign key in mN[1]; the mandant must
				// not contain "|".
				String[] mN=entry.getKey().split("\\|",2);
				try
				{
					// executeUpdate may throw SQLException without declaring it
					if (false) throw (SQLException) null;
					sql.executeUpdate("UPDATE inventarfremd set fremdschluessel=? where mandant=? and nummer=?", new Object[] {mN[1],mN[0],entry.getValue()});
				}catch(SQLException e) 
				{
					// A duplicate key means another row of the client already holds the trimmed
					// value; this row stays untrimmed and the loop goes on.
					if(sql.isDuplicateKey(e))
						B2Protocol.getInstance().severe("Doppelter Fremdschlüssel: "+mN[0]+"/"+entry.getValue()+"=>["+mN[1]+"]");
					else
						B2Protocol.getInstance().printError(e);
				}catch(Exception e)
				{
					// Other errors are logged per entry and do not stop the remaining updates.
					B2Protocol.getInstance().printError(e);
				}
			});
		}catch(Exception e)
		{
			B2Protocol.getInstance().printError(e);
			throw e;
		}
	}
}
