/*
 * Adds a nachbemerkung column of up to 100 characters to table ergebnisliste; any failure, such as
 * an existing column, is only logged.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class AddNachbemerkung {

	public static void execute(AbstractSql sql) {
		try {
			sql.executeUpdate("ALTER TABLE ergebnisliste add nachbemerkung varchar(100)", null);
		} catch (Exception e) {
			B2Protocol.getInstance().severe(e.getMessage());
			B2Protocol.getInstance().severe("Feld nachbemerkung bereits vorhanden.");
		}
	}
}
