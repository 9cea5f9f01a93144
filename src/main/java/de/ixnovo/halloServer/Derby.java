/*
 * Opens an embedded Derby database through ApplicationManagedDB and shuts it down when the JVM
 * exits. getInstance creates the database on first use and registers an instance of this thread as
 * a shutdown hook that calls shutdown for the same path.
 */
package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2Protocol;

import java.sql.DriverManager;

/**
 * Datenbankklasse für Embedded Derby DB.
 *
 */
public class Derby extends Thread {
    
    private String connectionParam;
    
	@Deprecated
	public static AbstractSql getInstance(String connectionParam) {
		return getInstance(connectionParam, null, null, null);
	}

	public static AbstractSql getInstance(String connectionParam, String dbSchema, String loginName, String loginPassword) {
		ApplicationManagedDB database = ApplicationManagedDB.getInstance("jdbc:derby:"+connectionParam+";create=true", null, loginName, loginPassword, null);
		// Each call registers another hook, even when the database object is reused.
		Runtime.getRuntime().addShutdownHook(new Derby(connectionParam));
		return database;
	}

    private Derby(String connectionParam) {
        this.connectionParam = connectionParam;
    }

    public void run() {
        Derby.shutdown(connectionParam);
    }

    public static void shutdown(String connectionParam) {
        try {
            DriverManager.getConnection("jdbc:derby:"+connectionParam+";shutdown=true");
        }
        catch (Throwable e) {
            // Derby reports a successful shutdown by throwing an exception whose message ends with
            // "shutdown.", so that case is only logged as info.
            if (e.getMessage().endsWith("shutdown.")) {
                B2Protocol.getInstance().info(e.getMessage());
            } else {
                B2Protocol.getInstance().error(e);
            }
        }
    }
}
