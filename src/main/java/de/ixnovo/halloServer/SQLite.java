package de.ixnovo.halloServer;

import java.util.Properties;

/**
 * Datenbankklasse für die lokale SQLite-Datenbank (KaiDroid) über den JDBC-Treiber
 * org.xerial:sqlite-jdbc.
 */
public class SQLite {

	public static AbstractSql getInstance(String connectionParam, String dbSchema, String loginName, String loginPassword) {
		// dbSchema is ignored: SQLite has none. The database file is created on first connect.
		// as Derby's connections read uncommitted: the pool's connections share one cache and take no read
		// locks, so an update while a query of another connection is still open does not fail with SQLITE_BUSY
		try {
			// registers the driver for this class loader (DriverManager may have been set up by another one)
			Class.forName("org.sqlite.JDBC");
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		Properties p = new Properties();
		p.setProperty("read_uncommitted", "true");
		return ApplicationManagedDB.getInstance("jdbc:sqlite:file:" + connectionParam + "?cache=shared", null, loginName, loginPassword, p);
	}
}
