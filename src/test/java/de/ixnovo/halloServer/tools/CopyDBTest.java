/*
 * Fills a source Derby memory database created with the server schema, then runs CopyDB.main with
 * source, target and checkDBVersion given as system properties. It reopens the target and compares
 * the listed queries with the source row by row, ids included. The target must also have the view
 * inventar_view, which must yield two rows.
 */
package de.ixnovo.halloServer.tools;

import static org.junit.Assert.assertEquals;

import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.CopyDB;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

/**
 * CopyDB.main kopiert eine Datenbank des Servers samt Zeilen in eine neue, deren Schema
 * -DcheckDBVersion anlegt.
 */
public class CopyDBTest {

    @Test
    public void copiesServerDatabaseIntoNewOne() throws Exception {
        AbstractSql source = ServerDb.create("copysrc");
        // The rows cover edge values: a text with a line break, a scaled decimal, a null menge and
        // a byte array in inventarfoto.
        source.executeUpdate("insert into mandanten (mandant, bezeichnung, beschreibung) values (?, ?, ?)", "001", "Stadt", "lang\ntext");
        source.executeUpdate("insert into inventar (mandant, haushalt, nummer, bezeichnung, menge) values (?, ?, ?, ?, ?)", "001", "0000", "4711", "Tisch", new BigDecimal("2.50"));
        source.executeUpdate("insert into inventar (mandant, haushalt, nummer, bezeichnung, menge) values (?, ?, ?, ?, ?)", "001", "0000", "4712", "Stuhl", null);
        source.executeUpdate("insert into inventarfoto (mandant, haushalt, nummer, daten) values (?, ?, ?, ?)", "001", "0000", "4711", new byte[] {1, 2, 3});

        // CopyDB.main gets no arguments, so it takes its source, target and checkDBVersion
        // settings from these system properties, written in the Derby:<database> form.
        System.setProperty("source", "Derby:memory:copysrc");
        System.setProperty("target", "Derby:memory:copytgt");
        System.setProperty("checkDBVersion", "/db");
        try {
            CopyDB.main(new String[0]);
        } finally {
            // Cleared in finally even if the copy fails, so later tests in the same JVM do not
            // pick them up.
            System.clearProperty("source");
            System.clearProperty("target");
            System.clearProperty("checkDBVersion");
        }

        // Opened, not created, so no script runs here; every table and view in the target must
        // come from CopyDB.
        AbstractSql target = ServerDb.open("copytgt");
        for (String q : List.of("select dbversion from btfsystem",
                                "select id, mandant, bezeichnung, beschreibung from mandanten",
                                "select id, nummer, bezeichnung, menge from inventar order by id",
                                "select id, nummer, daten from inventarfoto"))
            assertEquals(q, ServerDb.rows(source, q), ServerDb.rows(target, q));
        // The view must exist in the copy and give two rows.
        assertEquals(2, ServerDb.rows(target, "select nummer from inventar_view").size());
    }
}
