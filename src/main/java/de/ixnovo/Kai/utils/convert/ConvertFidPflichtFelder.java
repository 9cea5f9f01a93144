package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

/**
 * Initialisiert den neuen Wert laptoppflichtfeld aus dem alten Wert pflichtfeld
 * 
 *
 */

public class ConvertFidPflichtFelder {
	/**
	 * Only rows with pflichtfeld 2 are touched; others keep their laptoppflichtfeld. Errors are
	 * logged, then rethrown.
	 */
	public static void execute(AbstractSql sql) {
		try {
			sql.executeUpdate("update freeitemsdef set laptoppflichtfeld=2 where pflichtfeld=2", null);
		} catch (Exception e) {
			B2Protocol.getInstance().printError(e);
			// nach oben weitergeben
			throw e;
		}
	}
}
