/*
 * Logs at severe level each inventar number used in more than one haushalt of the same mandant,
 * ignoring numbers from '9800000000' to '9999999999'. Query errors are logged and rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CheckDuplicateInventar {

	public static void execute(AbstractSql sql) throws SQLException {
		try {
			// The WHERE clause tests i2 columns, so left-join rows without a partner drop out and
			// only real duplicates remain; the range tests compare strings.
			ResultSet rs = sql.executeQuery("select distinct(i1.haushalt), i1.mandant, i1.nummer from inventar i1 left join inventar i2 on i1.mandant=i2.mandant " +
					"and i1.nummer=i2.nummer and i1.haushalt<>i2.haushalt where not (i1.nummer>=\'9800000000\' and i1.nummer<=\'9999999999\') and not (i2.nummer>=\'9800000000\' and i2.nummer<=\'9999999999\') " +
					"order by i1.mandant, i1.nummer, i1.haushalt", null);
			try {
				while (rs.next()) {
					String haushalt = rs.getString(1);
					String mandant = rs.getString(2);
					String nummer = rs.getString(3);
					B2Protocol.getInstance().severe("Inventarnummer doppelt vergeben: [" + mandant + "][" + haushalt + "][" + nummer + "]");
				}
			} finally {
				sql.close(rs);
			}
		} catch (java.lang.Exception e) {
			B2Protocol.getInstance().severe("Fehler bei der Datenbank-Konvertierung [CheckDuplicateInventar]: " + e.getMessage());
			throw e;
		}
	}

}
