package de.ixnovo.halloServer;

/**
 * Diese Klasse liefert eine IBM-DB2-Datenbank, die über den DB2-JDBC-Treiber
 * (jdbc:db2:) als {@link ApplicationManagedDB} angesprochen wird.
 *
 */
public class DB2 {

	/**
	 * Delegates with no schema and no login, so all callers share one instance.
	 */
	@Deprecated
	public static AbstractSql getInstance(String connectionParam) {
		return getInstance(connectionParam, null, null, null);
	}

	public static AbstractSql getInstance(String connectionParam, String dbSchema, String loginName, String loginPassword) {
		AbstractSql database;

		// Adds the "jdbc:db2:" prefix and passes null as the last argument.
		database = ApplicationManagedDB.getInstance("jdbc:db2:"+connectionParam, dbSchema, loginName, loginPassword, null); 
		
		return database;
	}
	
    private DB2() {
    }
}
