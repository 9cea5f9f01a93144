/*
 * Provides in-memory Derby databases for the tool tests: open reaches a database by name, and
 * create also runs /db/create.sql through checkDBVersion, with btfsystem.dbversion as the version
 * table and column. rows turns a query result into one string per row, so two databases can be
 * compared with a plain equals. The static block sends Derby's error log to target/derby.log
 * unless that property is already set.
 */
package de.ixnovo.halloServer.tools;

import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.Derby;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Derby-Datenbanken im Speicher, angelegt wie in Application.init über /db/create.sql.
 */
public final class ServerDb {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private ServerDb() {
    }

    static {
        new File("target").mkdirs();
        // Set only when absent, so a value given on the command line takes precedence.
        if (System.getProperty("derby.stream.error.file") == null)
            System.setProperty("derby.stream.error.file", "target/derby.log");
    }

    /** eine neue Datenbank memory:name mit dem Schema des Servers */
    public static AbstractSql create(String name) throws Exception {
        // A Derby memory database lives as long as the JVM, so a name used twice reaches the same
        // database, and tests use different names.
        AbstractSql sql = open(name);
        sql.checkDBVersion("/db/create.sql", "btfsystem", "dbversion", null);
        return sql;
    }

    /** die (ggf. leere) Datenbank memory:name */
    public static AbstractSql open(String name) {
        // No user, password or further settings; the name alone selects the memory database.
        return Derby.getInstance("memory:" + name, null, null, null);
    }

    /** die Zeilen der Abfrage, Spalten durch | getrennt */
    public static List<String> rows(AbstractSql sql, String query, Object... params) throws Exception {
        List<String> list = new ArrayList<>();
        ResultSet rs = sql.executeQuery(query, params);
        try {
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                // Columns are joined with |, and a null column appends the text "null"; a row 001,
                // null gives "001|null".
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    sb.append(i > 1 ? "|" : "").append(rs.getString(i));
                list.add(sb.toString());
            }
        } finally {
            // The result set is closed even when reading fails.
            sql.close(rs);
        }
        return list;
    }
}
