package de.ixnovo.halloServer;

import static de.ixnovo.halloServer.tools.ServerDb.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Embedded Derby (in memory): the versioned create script, and a database through
 * DatabaseZipper into a zip file and back into an empty database.
 */
public class DerbyDatabaseTest {

    static final String SCRIPT = "/de/ixnovo/halloServer/checkdbversion.sql";

    @BeforeClass
    public static void derbyHome() {
        new File("target").mkdirs();
        if (System.getProperty("derby.system.home") == null)
            System.setProperty("derby.system.home", "target");
    }

    /** a new in-memory database with the script applied */
    static AbstractSql createDatabase(String name) throws Exception {
        AbstractSql sql = Derby.getInstance("memory:" + name, null, null, null);
        sql.checkDBVersion(SCRIPT, "btfsystem", "dbversion", null);
        return sql;
    }

    @Test
    public void checkDBVersionRunsOnlyNewerLinesOnce() throws Exception {
        AbstractSql sql = createDatabase("checkdb");
        assertEquals("Derby", sql.getDataBaseType());
        // fresh database: version 1 block, SETVERSION=2 skips the 2: line, the 3: lines run
        assertEquals(List.of("3"), rows(sql, "select dbversion from btfsystem"));
        assertEquals(List.of("001|neu|12.50", "002|neu|7.00"), rows(sql, "select mandant, name, menge from probe order by mandant"));
        // the BUSINESS KEY gave an identity column and a unique index
        assertEquals(2, rows(sql, "select id from probe where id is not null").size());
        try {
            sql.executeUpdate("insert into probe (mandant, name) values (?, ?)", "001", "neu");
            throw new AssertionError("unique business key not created");
        } catch (Exception e) {
            assertTrue(String.valueOf(e.getMessage()), e.getMessage().contains("PROBE_UIDX") || e.getMessage().contains("duplicate"));
        }
        // second start: nothing runs again
        sql.checkDBVersion(SCRIPT, "btfsystem", "dbversion", null);
        assertEquals(2, rows(sql, "select name from probe").size());
        assertEquals(List.of("3"), rows(sql, "select dbversion from btfsystem"));
    }

    /** a transaction that cannot switch auto-commit off fails before any statement runs */
    @Test
    public void beginTransactionFailsWhenAutoCommitStaysOn() {
        java.sql.Connection con = (java.sql.Connection) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {java.sql.Connection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setAutoCommit"))
                        throw new java.sql.SQLException("no autocommit");
                    return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
                });
        AbstractSql sql = new AbstractSql() {
            public java.sql.Connection getConnection() { return con; }
            public void releaseConnection(java.sql.Connection connection) { }
            protected void removeConnection(java.sql.Connection connection) { }
            public void shutdown(boolean connectionPool) { }
        };
        try {
            sql.beginTransaction();
            throw new AssertionError("transaction begun although auto-commit stayed on");
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof java.sql.SQLException);
        }
    }

    @Test
    public void databaseZipperExportsAndImports() throws Exception {
        AbstractSql source = createDatabase("zipsrc");
        source.executeUpdate("update btfsystem set lizenz=?", "Lizenz\nmit Umlaut \u00e4");
        source.executeUpdate("insert into probe (mandant, name, menge) values (?, ?, ?)", "003", "leer", null);

        File zip = new File("target/h2-derby/db.zip");
        zip.getParentFile().mkdirs();
        zip.delete();
        new DatabaseZipper("EXPORT", "Derby:memory:zipsrc", zip.getPath()).run();
        assertTrue(zip.exists());

        // import into a database that has these tables already: they are dropped and created
        // from the metadata of the zip
        AbstractSql target = createDatabase("ziptgt");
        target.executeUpdate("insert into probe (mandant, name) values (?, ?)", "009", "weg");
        new DatabaseZipper("IMPORT", "Derby:memory:ziptgt", zip.getPath()).run();

        String probe = "select id, mandant, name, menge from probe order by id";
        assertEquals(rows(source, probe), rows(target, probe));
        assertEquals(rows(source, "select dbversion, lizenz from btfsystem"), rows(target, "select dbversion, lizenz from btfsystem"));
        // the identity counter continues after the imported ids
        target.executeUpdate("insert into probe (mandant, name, menge) values (?, ?, ?)", "004", "neu", new BigDecimal("1"));
        assertEquals(List.of("4"), rows(target, "select id from probe where mandant='004'"));
    }
}
