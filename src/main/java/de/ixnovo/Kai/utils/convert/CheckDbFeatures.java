/*
 * Delegates to the connection's checkDBFeatures call and does nothing else.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.halloServer.AbstractSql;

public class CheckDbFeatures {

	public static void execute(AbstractSql sql) {
		sql.checkDBFeatures();
	}
}
