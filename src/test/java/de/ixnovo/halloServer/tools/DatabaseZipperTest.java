/*
 * Round-trips server databases through DatabaseZipper: EXPORT writes an in-memory Derby database
 * into a zip file, and IMPORT loads that zip into another database. One test compares source and
 * target with ServerDb.rows over the same queries. Another corrupts the archive and checks that
 * the target is unchanged. A third imports over a filled server database and checks that tables,
 * views, row counts, indexes and unique constraints match the source. The last checks that the
 * constructor rejects bad modes, connection strings and file states. Each test uses its own
 * database names and zip path under target/h12-dbtools, and deletes the zip first because EXPORT
 * refuses an existing file.
 */
package de.ixnovo.halloServer.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.DatabaseZipper;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * DatabaseZipper.main: EXPORT einer Datenbank des Servers in eine Zip-Datei, IMPORT in eine leere
 * Datenbank (Tabellen mit ihren Zeilen und die Views).
 */
public class DatabaseZipperTest {

    @Test
    public void exportsServerDatabaseAndImportsIntoEmptyOne() throws Exception {
        AbstractSql source = ServerDb.create("zipsource");
        source.executeUpdate("insert into benutzer (mandant, userid, name) values (?, ?, ?)", "001", "MEIER", "Meier");
        // freeitemsdata holds JSON text, which the inventar query below must bring back unchanged.
        source.executeUpdate("insert into inventar (mandant, haushalt, nummer, bezeichnung, menge, freeitemsdata) values (?, ?, ?, ?, ?, ?)", "001", "0000", "4711", "Tisch", new BigDecimal("2.50"), "{\"F1\":\"x\"}");
        source.executeUpdate("insert into inventarfremd (mandant, nummer, fremdschluessel) values (?, ?, ?)", "001", "4711", "A-1");

        File zip = new File("target/h12-dbtools/server.zip");
        zip.getParentFile().mkdirs();
        zip.delete();
        // Arguments are mode, connection string in the Derby:<database> form, and zip path; the
        // file must exist and be non-empty afterwards.
        DatabaseZipper.main(new String[] {"EXPORT", "Derby:memory:zipsource", zip.getPath()});
        assertTrue(zip.length() > 0);

        // Opened empty, without the schema script, so the tables and views in the target can only
        // come from the zip.
        AbstractSql target = ServerDb.open("ziptarget");
        DatabaseZipper.main(new String[] {"IMPORT", "Derby:memory:ziptarget", zip.getPath()});

        // Two of the queries read views, so the import must rebuild views and not only tables with
        // their rows.
        for (String q : List.of("select dbversion from btfsystem",
                                "select id, mandant, userid, name from benutzer",
                                "select id, nummer, bezeichnung, menge, freeitemsdata from inventar",
                                "select id, nummer, fremdschluessel from inventarfremd",
                                "select nummer, bezeichnung, fremdschluessel from inventar_view",
                                "select count(*) from abiuebersicht_view"))
            assertEquals(q, ServerDb.rows(source, q), ServerDb.rows(target, q));
    }

    /** IMPORT einer beschädigten (nicht verschlüsselten) Zip-Datei lässt die Zieldatenbank, wie sie war */
    @Test
    public void damagedArchiveLeavesTargetAsItWas() throws Exception {
        AbstractSql source = ServerDb.create("zipdamaged");
        // 2000 rows make the archive large enough that its middle lies inside the compressed
        // inventar rows, where the damage is put.
        for (int i = 0; i < 2000; i++)
            source.executeUpdate("insert into inventar (mandant, haushalt, nummer, bezeichnung, menge) values (?, ?, ?, ?, ?)",
                                 "001", "0000", "N" + i, "Tisch " + i, new BigDecimal(i));
        File zip = new File("target/h12-dbtools/damaged.zip");
        zip.getParentFile().mkdirs();
        zip.delete();
        DatabaseZipper.main(new String[] {"EXPORT", "Derby:memory:zipdamaged", zip.getPath()});
        byte[] b = Files.readAllBytes(zip.toPath());
        // XORs 16 bytes from the middle with 0x5a, which changes each of them. For a file of 10000
        // bytes, bytes 5000 to 5015 are flipped.
        for (int i = 0; i < 16; i++)
            b[b.length / 2 + i] ^= 0x5a;   // in the compressed rows of the inventar entry
        Files.write(zip.toPath(), b);

        // Created with the server schema, then given a marker row T02 whose survival is checked
        // after the import.
        AbstractSql target = ServerDb.create("zipdamagedtarget");
        target.executeUpdate("insert into mandanten (mandant, bezeichnung) values (?, ?)", "T02", "vorher");
        // main must return without throwing here, since no exception is caught; only the state of
        // the target is checked.
        DatabaseZipper.main(new String[] {"IMPORT", "Derby:memory:zipdamagedtarget", zip.getPath()});
        // Only the marker row is read: "vorher" still there means the failed import left mandanten
        // as it was.
        assertEquals(List.of("vorher"), ServerDb.rows(target, "select bezeichnung from mandanten where mandant=?", "T02"));
    }

    /**
     * IMPORT über eine vorhandene Datenbank des Servers (mit ihren Views): Tabellen, Views, Zeilenzahlen und
     * Indexe wie in der Quelle; Dubletten, die die Quelle abweist, weist auch die Kopie ab.
     */
    @Test
    public void importsOverExistingServerDatabase() throws Exception {
        AbstractSql source = ServerDb.create("zipover");
        source.executeUpdate("insert into inventarfremd (mandant, nummer, fremdschluessel) values (?, ?, ?)", "T01", "4711", "A-1");
        File zip = new File("target/h12-dbtools/over.zip");
        zip.getParentFile().mkdirs();
        zip.delete();
        DatabaseZipper.main(new String[] {"EXPORT", "Derby:memory:zipover", zip.getPath()});

        AbstractSql target = ServerDb.create("zipovertarget");
        // The target already has the schema and row T02. Because row counts must then equal the
        // source, the import has to replace existing tables, not add to them.
        target.executeUpdate("insert into mandanten (mandant, bezeichnung) values (?, ?)", "T02", "vorher");
        DatabaseZipper.main(new String[] {"IMPORT", "Derby:memory:zipovertarget", zip.getPath()});

        // Shared FROM and WHERE part that limits the Derby catalog tables to the current schema.
        String schema = " sys.systables t, sys.sysschemas s where t.schemaid=s.schemaid and s.schemaname=current schema";
        List<String> queries = new ArrayList<>(List.of("select t.tablename, t.tabletype from" + schema + " order by 1",
            "select t.tablename, case when c.conglomeratename like 'SQL%' then '' else c.conglomeratename end, c.descriptor"
            + " from sys.sysconglomerates c," + schema + " and c.tableid=t.tableid and c.isindex order by 1, 2"));
        // Adds one count query per table of the source, so every table must exist in the target
        // with the same number of rows.
        for (String table : ServerDb.rows(source, "select t.tablename from" + schema))
            queries.add("select count(*) from " + table);
        for (String q : queries)
            assertEquals(q, ServerDb.rows(source, q), ServerDb.rows(target, q));

        // Both databases must reject both inserts: a second fremdschluessel for nummer 4711, and
        // the existing fremdschluessel A-1 for a new nummer. This shows the copy keeps the
        // constraints that the source has.
        for (AbstractSql db : List.of(source, target))
            for (String[] dup : List.of(new String[] {"4711", "B-2"}, new String[] {"4712", "A-1"}))
                try {
                    db.executeUpdate("insert into inventarfremd (mandant, nummer, fremdschluessel) values (?, ?, ?)", "T01", dup[0], dup[1]);
                    throw new AssertionError("accepted " + List.of(dup));
                } catch (Exception e) {
                    // Only an integrity violation counts; any other exception fails the test.
                    assertTrue(e.toString(), e instanceof SQLIntegrityConstraintViolationException);
                }
    }

    /** EXPORT überschreibt keine Datei, IMPORT braucht eine; unbekannter Modus und Connection-String werden abgelehnt */
    @Test
    public void refusesExistingExportFileMissingImportFileAndBadArguments() throws Exception {
        ServerDb.create("zipargs");
        File existing = new File("target/h12-dbtools/exists.zip");
        existing.getParentFile().mkdirs();
        existing.createNewFile();
        File missing = new File("target/h12-dbtools/missing.zip");
        missing.delete();
        // Each entry holds mode, connection string, file path and the text the error must contain.
        // The lowercase "import" is expected to fail on the missing file, not on the mode.
        for (String[] args : List.of(new String[] {"EXPORT", "Derby:memory:zipargs", existing.getPath(), "bereits vorhanden"},
                                     new String[] {"import", "Derby:memory:zipargs", missing.getPath(), "nicht vorhanden"},
                                     new String[] {"COPY", "Derby:memory:zipargs", existing.getPath(), "Modus COPY ungültig"},
                                     new String[] {"EXPORT", "jdbc:derby:memory:zipargs", missing.getPath(), "kein gültiger Connection-String"})) {
            try {
                // The constructor alone must refuse; run is never reached.
                new DatabaseZipper(args[0], args[1], args[2]);
                throw new AssertionError("accepted " + List.of(args));
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().contains(args[3]));
            }
        }
        // The refused calls must neither write to the existing empty file nor create the missing
        // one.
        assertTrue(existing.length() == 0 && !missing.exists());
    }
}
