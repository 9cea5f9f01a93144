/*
 * Copies aapplid, anlkey, noaanlbu, batchnum and iskoppelnummer from inventar into inventartmp
 * rows sharing mandant, haushalt and nummer, issuing one update per joined row; inventartmp rows
 * without an inventar match are left untouched.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ConvertInventarTmp2 {
	public static void execute(AbstractSql sql) throws SQLException {
		ResultSet rs = sql.executeQuery("select i.mandant, i.haushalt, i.nummer, i.aapplid, i.anlkey, i.noaanlbu, i.batchnum, i.iskoppelnummer from inventartmp it left join inventar i on it.mandant=i.mandant and it.haushalt=i.haushalt and it.nummer=i.nummer where not i.mandant is null", null);
		try {
			while (rs.next()) {
				sql.executeUpdate("update inventartmp set aapplid=?, anlkey=?, noaanlbu=?, batchnum=?, iskoppelnummer=? where mandant=? and haushalt=? and nummer=?", new Object[] {rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8), rs.getString(1), rs.getString(2), rs.getString(3)});
			}
		}
		finally {
			// Closed in finally, so the result set is released even when an update throws.
			sql.close(rs);
		}
	}
}
