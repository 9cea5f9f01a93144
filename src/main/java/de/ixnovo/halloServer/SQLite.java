package de.ixnovo.halloServer;

/**
 * Datenbankklasse für die lokale SQLite-Datenbank (KaiDroid) über den JDBC-Treiber
 * org.xerial:sqlite-jdbc.
 */
public class SQLite {

	public static AbstractSql getInstance(String connectionParam, String dbSchema, String loginName, String loginPassword) {
		// dbSchema is ignored: SQLite has none. The database file is created on first connect.
		return ApplicationManagedDB.getInstance("jdbc:sqlite:" + connectionParam, null, loginName, loginPassword, null);
	}
}
