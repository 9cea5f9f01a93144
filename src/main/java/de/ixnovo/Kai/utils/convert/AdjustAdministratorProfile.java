/*
 * Rewrites every benutzer profile ending in "1" so that it ends in "2", issuing the updates while
 * still iterating the query result; errors are logged, not rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;

public class AdjustAdministratorProfile {

	public static void execute(AbstractSql sql) {
		try {
			ResultSet rs = sql.executeQuery("select userid, profil from benutzer", null);
			try {
			while (rs.next()) {
				String userid = rs.getString(1);
				String profil = rs.getString(2);
				// For example, profil "AB1" becomes "AB2"; a null profil throws here and ends the
				// loop through the catch.
				if (profil.endsWith("1")) {
					sql.executeUpdate("update benutzer set profil=? where userid=?",
							new Object[] { profil.substring(0, profil.length() - 1) + "2", userid });
				}
			}
			} finally {
				sql.close(rs);
			}
		} catch (Exception e) {
			B2Protocol.getInstance().severe("Fehler bei der Datenbank-Konvertierung [AdjustAdminstratorProfile]: " + e.getMessage());
			B2Protocol.getInstance().printError(e);
		}
	}
}
