/*
 * Runs conversion steps for older forms of the master-data tables on small Derby tables built for
 * each test, then compares the resulting rows. Each test creates only the columns its steps touch,
 * inserts a handful of rows, calls upgrade with the steps in order, and reads results through
 * rows. The first test covers rubrics, free-item tabs and table-field records. The second covers
 * dropped and added columns, the old journal tables and system parameters. The third covers
 * deleting master-data rows that have no parent row.
 */
package de.ixnovo.Kai.utils.convert;

import static de.ixnovo.Kai.server.KaiTestDb.insert;
import static de.ixnovo.Kai.utils.convert.ConvertDb.rows;
import static de.ixnovo.Kai.utils.convert.ConvertDb.run;
import static de.ixnovo.Kai.utils.convert.ConvertDb.upgrade;
import static org.junit.Assert.assertEquals;

import de.ixnovo.halloServer.AbstractSql;

import java.util.List;

import org.junit.Test;

/**
 * Schritte auf älteren Formen der Stammdaten-Tabellen (rubrik.sichtbar, freeitemsdef.tabNr,
 * anltabfields.recordtype/quelle, inventar.fremdschluessel, btfparameter, alte Journal-Tabellen).
 */
public class StammdatenLegacyStepsTest {

    @Test
    public void rubrikenFreifelderAnlagenfelder() throws Exception {
        AbstractSql sql = ConvertDb.old(
                "create table mandanten (mandant varchar(3), haushalt varchar(4))",
                "create table rubrik (mandant varchar(3), haushalt varchar(4), rubrik varchar(8), bezeichnung varchar(100), sichtbar varchar(1), pos int, fsichtbar varchar(255))",
                "create table freeitemsdef (mandant varchar(3), haushalt varchar(4), haupttyp varchar(3), untertyp varchar(3), name varchar(8), tabNr int, rubrik varchar(8))",
                "create table anltabfields (mandant varchar(3), haushalt varchar(4), tabname varchar(8), fieldname varchar(5), recordtype varchar(1), quelle varchar(8), kategorie varchar(8))");
        // Mandant 001 gets one row with a blank haushalt and one with 0001. The checks expect the
        // standard rubrics under haushalt 0000 and the converted custom rubrics under 0001.
        insert(sql, "mandanten", "mandant, haushalt", "001", "    ");
        insert(sql, "mandanten", "mandant, haushalt", "001", "0001");
        // Sichtbar 1 and 0 are the two cases ConvertRubrikenSichtbar2Formel handles. Visible
        // EIGEN1 is expected to end with fsichtbar null, and hidden EIGEN0 with the quoted formula
        // "N".
        insert(sql, "rubrik", "mandant, haushalt, rubrik, sichtbar", "001", "0001", "EIGEN1", "1");
        insert(sql, "rubrik", "mandant, haushalt, rubrik, sichtbar", "001", "0001", "EIGEN0", "0");
        // The test expects tabNr 2 to end in rubric TECHDAT and tabNr 9 in NICHTSIB; both rows
        // have blank haupttyp and untertyp.
        insert(sql, "freeitemsdef", "mandant, haushalt, haupttyp, untertyp, name, tabNr", "001", "0001", "   ", "   ", "F1", 2);
        insert(sql, "freeitemsdef", "mandant, haushalt, haupttyp, untertyp, name, tabNr", "001", "0001", "   ", "   ", "F2", 9);
        // Records of type F and K share the same quelle. Only the F record is expected to remain,
        // with quelle copied into kategorie.
        insert(sql, "anltabfields", "mandant, haushalt, tabname, fieldname, recordtype, quelle", "001", "0001", "T", "A1", "F", "Werte");
        insert(sql, "anltabfields", "mandant, haushalt, tabname, fieldname, recordtype, quelle", "001", "0001", "T", "A2", "K", "Werte");

        upgrade(sql, run("ConvertTabs2Rubriken", "ConvertRubrikenSichtbar2Formel", "ConvertAnlTabFields", "CopyQuelle2Kategorie"));

        // The five standard rubrics are expected with positions from 0 to 40 in steps of ten, and
        // NICHTSIB sits at 0.
        assertEquals(List.of("ERSTERF|40", "KAUFMDAT|10", "NICHTSIB|0", "TECHDAT|20", "ZUSATZ|30"),
                rows(sql, "select rubrik, pos from rubrik where mandant='001' and haushalt='0000' order by rubrik"));
        assertEquals(List.of("EIGEN0|\"N\"", "EIGEN1|null"), rows(sql, "select rubrik, fsichtbar from rubrik where haushalt='0001' order by rubrik"));
        assertEquals(List.of("F1|TECHDAT", "F2|NICHTSIB"), rows(sql, "select name, rubrik from freeitemsdef order by name"));
        // nur Sätze des Typs F bleiben; die Kategorie kommt aus der Quelle
        assertEquals(List.of("A1|Werte"), rows(sql, "select fieldname, kategorie from anltabfields"));
    }

    @Test
    public void tabellenUndSpalten() throws Exception {
        // Inventar still has fremdschluessel and ergebnisliste still lacks nachbemerkung, which
        // are the two column changes checked below.
        AbstractSql sql = ConvertDb.old(
                "create table inventar (mandant varchar(3), nummer varchar(30), fremdschluessel varchar(50))",
                "create table ergebnisliste (mandant varchar(3), nummer varchar(30))",
                "create table journal (mandant varchar(3), zeitstempel varchar(18))",
                "create table journaldetail (mandant varchar(3), zeitstempel varchar(18))",
                "create table btfparameter (bereich varchar(4), name varchar(50), text varchar(255), wert varchar(255), vorgabe varchar(255), typ varchar(10), laenge int)");
        insert(sql, "inventar", "mandant, nummer, fremdschluessel", "001", "N1", "A-1");
        insert(sql, "ergebnisliste", "mandant, nummer", "001", "N1");
        // The property is set to 8 only around the upgrade, and the check below expects wert 8 in
        // the pwdminlen parameter row. Clearing it in finally keeps it from reaching other tests
        // in the same JVM, even if a step throws.
        System.setProperty("pwdminlen", "8");
        try {
            upgrade(sql, run("DeleteSpalteFremdschluessel", "AddNachbemerkung", "DropOldJournal", "InitSystemParameter"));
        } finally {
            System.clearProperty("pwdminlen");
        }

        // The expected column lists are in alphabetical order, so NACHBEMERKUNG appears between
        // MANDANT and NUMMER.
        assertEquals(List.of("MANDANT", "NUMMER"), ColumnStepsTest.columns(sql, "INVENTAR"));
        assertEquals(List.of("MANDANT", "NACHBEMERKUNG", "NUMMER"), ColumnStepsTest.columns(sql, "ERGEBNISLISTE"));
        // Derby stores table names in upper case, so the pattern covers both JOURNAL and
        // JOURNALDETAIL.
        assertEquals(List.of(), rows(sql, "select tablename from sys.systables where tablename like 'JOURNAL%'"));
        // Starting from an empty btfparameter, InitSystemParameter is expected to write seven rows
        // under bereich KAI.
        assertEquals(7, rows(sql, "select name from btfparameter where bereich='KAI'").size());
        assertEquals(List.of("8|0|Zahlen|1"), rows(sql, "select wert, vorgabe, typ, laenge from btfparameter where name='pwdminlen'"));
    }

    /** ReorgStammdaten: Etagen, Räume, Untertypen und Freifelder ohne übergeordneten Satz werden gelöscht */
    @Test
    public void reorgStammdaten() throws Exception {
        AbstractSql sql = ConvertDb.old(
                "create table mandanten (mandant varchar(3), haushalt varchar(4))",
                "create table gebaeude (mandant varchar(3), haushalt varchar(4), gebaeude varchar(10))",
                "create table etagen (mandant varchar(3), haushalt varchar(4), gebaeude varchar(10), etage varchar(4))",
                "create table raeume (mandant varchar(3), haushalt varchar(4), gebaeude varchar(10), etage varchar(4), raum varchar(6))",
                "create table orgeinheit (mandant varchar(3), haushalt varchar(4), orgeinheit varchar(10))",
                "create table bereich (mandant varchar(3), haushalt varchar(4), orgeinheit varchar(10), bereich varchar(4))",
                "create table haupttypen (mandant varchar(3), haushalt varchar(4), haupttyp varchar(3))",
                "create table untertypen (mandant varchar(3), haushalt varchar(4), haupttyp varchar(3), untertyp varchar(3))",
                "create table freeitemsdef (mandant varchar(3), haushalt varchar(4), haupttyp varchar(3), untertyp varchar(3), name varchar(8))");
        insert(sql, "mandanten", "mandant, haushalt", "001", "0001");
        insert(sql, "gebaeude", "mandant, haushalt, gebaeude", "001", "0001", "G1");
        insert(sql, "etagen", "mandant, haushalt, gebaeude, etage", "001", "0001", "G1", "E1");
        // Building G9 has no gebaeude row, so this etage is an orphan and is expected to be
        // deleted.
        insert(sql, "etagen", "mandant, haushalt, gebaeude, etage", "001", "0001", "G9", "E1");
        insert(sql, "raeume", "mandant, haushalt, gebaeude, etage, raum", "001", "0001", "G1", "E1", "R1");
        // R2 lies on etage E2 of G1, which has no etagen row, and R3 lies in the missing building
        // G9; only R1 is expected to remain.
        insert(sql, "raeume", "mandant, haushalt, gebaeude, etage, raum", "001", "0001", "G1", "E2", "R2");
        insert(sql, "raeume", "mandant, haushalt, gebaeude, etage, raum", "001", "0001", "G9", "E1", "R3");
        insert(sql, "haupttypen", "mandant, haushalt, haupttyp", "001", "0001", "H1");
        insert(sql, "untertypen", "mandant, haushalt, haupttyp, untertyp", "001", "0001", "H1", "U1");
        // This untertyp hangs under the missing haupttyp H9 and is expected to be deleted.
        insert(sql, "untertypen", "mandant, haushalt, haupttyp, untertyp", "001", "0001", "H9", "U1");
        insert(sql, "freeitemsdef", "mandant, haushalt, haupttyp, untertyp, name", "001", "0001", "H1", "U1", "F1");
        // F2 points to the missing haupttyp H9 and F3 to the missing untertyp U9 of H1, and both
        // are expected to be deleted. F4, with blank haupttyp and untertyp, is expected to stay.
        insert(sql, "freeitemsdef", "mandant, haushalt, haupttyp, untertyp, name", "001", "0001", "H9", "   ", "F2");
        insert(sql, "freeitemsdef", "mandant, haushalt, haupttyp, untertyp, name", "001", "0001", "H1", "U9", "F3");
        insert(sql, "freeitemsdef", "mandant, haushalt, haupttyp, untertyp, name", "001", "0001", "   ", "   ", "F4");

        upgrade(sql, run("ReorgStammdaten"));

        assertEquals(List.of("G1|E1"), rows(sql, "select gebaeude, etage from etagen"));
        assertEquals(List.of("R1"), rows(sql, "select raum from raeume"));
        assertEquals(List.of("H1|U1"), rows(sql, "select haupttyp, untertyp from untertypen"));
        assertEquals(List.of("F1", "F4"), rows(sql, "select name from freeitemsdef order by name"));
    }
}
