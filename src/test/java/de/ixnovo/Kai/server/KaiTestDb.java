/*
 * Creates a fresh in-memory Derby database on each call, sets it up from the /db/create.sql script
 * and wraps it in a LocalServiceProviderImpl. It also inserts single rows through positional
 * parameters. Tests call create() once in their class setup and then seed rows through the
 * provider's SQL bean.
 */
package de.ixnovo.Kai.server;

import de.ixnovo.Kai.client.LocalServiceProviderImpl;
import de.ixnovo.halloServer.AbstractSql;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Eine neue Derby-Datenbank im Speicher, angelegt über /db/create.sql, mit einem
 * LocalServiceProviderImpl darüber.
 */
public final class KaiTestDb {
    /**
     * Incremented on every create() so that each database name differs even if nanoTime repeats;
     * create() is synchronized so no increment is lost.
     */
    private static int count;

    private KaiTestDb() {
    }

    public static synchronized LocalServiceProviderImpl create() {
        // derby.log nicht ins Arbeitsverzeichnis
        if (System.getProperty("derby.stream.error.file") == null)
            System.setProperty("derby.stream.error.file", new File(System.getProperty("java.io.tmpdir"), "kai-test-derby.log").getPath());
        Map<String, String> config = new HashMap<>();
        config.put("dbClass", "Derby");
        config.put("dbName", "memory:kaitest" + (++count) + "_" + System.nanoTime());
        config.put("dbScriptRes", "/db/create.sql");
        return new LocalServiceProviderImpl(new KaiSQLBean(config));
    }

    /**
     * insert into table (columns) values (?, ...)
     */
    public static void insert(AbstractSql sql, String table, String columns, Object... values) {
        // With three values, marks becomes "?, ?, ?". An empty values array yields "values ()".
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < values.length; i++)
            marks.append(i == 0 ? "?" : ", ?");
        sql.executeUpdate("insert into " + table + " (" + columns + ") values (" + marks + ")", values);
    }
}
