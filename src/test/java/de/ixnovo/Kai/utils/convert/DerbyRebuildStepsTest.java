/*
 * Checks three conversion steps (ConvertInventarTmp, ConvertDerbyMsSqlOrgEinhBereich and
 * Convert4Derby) on tables in their earlier shape. It creates those tables through ConvertDb.old,
 * fills a few rows, runs the steps in one upgrade call and compares the results read back with
 * rows. The static table helper turns a comma list of column names into a create statement and
 * picks each column's type from the INT set and two fixed cases. After the upgrade the test writes
 * a ten-character organisational unit into tables whose orgeinheit column it created as char(4).
 * It then repeats existing keys to show that freeitemsdef and anltabfields now have primary keys.
 */
package de.ixnovo.Kai.utils.convert;

import static de.ixnovo.Kai.server.KaiTestDb.insert;
import static de.ixnovo.Kai.utils.convert.ConvertDb.rows;
import static de.ixnovo.Kai.utils.convert.ConvertDb.run;
import static de.ixnovo.Kai.utils.convert.ConvertDb.upgrade;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.ixnovo.halloServer.AbstractSql;

import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * ConvertInventarTmp (gangnr aus der Zählliste in inventartmp), ConvertDerbyMsSqlOrgEinhBereich
 * (Organisationseinheit 10 Zeichen) und Convert4Derby (freeitemsdef, anltabfields mit
 * Primärschlüssel) auf Tabellen der Form davor.
 */
public class DerbyRebuildStepsTest {

    /**
     * Column names that table creates as int; the match is exact and case-sensitive on the trimmed
     * name, so a name listed here must have the same spelling as in the column list.
     */
    private static final Set<String> INT = Set.of("len", "scale", "withthousandseparator", "withleadingzeroes", "blankwhenzeroes", "pos", "pflichtfeld",
            "laptoppflichtfeld", "laptopsyncfeld", "suchfeldnr", "p_online", "p_offline", "p_anl", "p_config", "p_admin");

    /** create table mit den Spalten; Zahlen int, menge double, orgeinheit char(4), sonst varchar(100) */
    private static String table(String name, String columns) {
        // The opening parenthesis left at the end of the builder signals that no column has been
        // appended yet; the separator check below relies on it.
        StringBuilder sb = new StringBuilder("create table " + name + " (");
        // Splitting on commas and trimming each piece accepts lists with or without a space after
        // each comma, as INVENTARTMP and the inline lists use.
        for (String c : columns.split(",")) {
            c = c.trim();
            // For example "len" becomes int, "menge" double, "orgeinheit" char(4) and "nummer"
            // varchar(100).
            String type = INT.contains(c) ? "int" : c.equals("menge") ? "double" : c.equals("orgeinheit") ? "char(4)" : "varchar(100)";
            // Every column except the first gets a leading comma; "a, b" builds "create table t (a
            // varchar(100), b varchar(100)" before the closing parenthesis is added.
            sb.append(sb.charAt(sb.length() - 1) == '(' ? "" : ", ").append(c).append(' ').append(type);
        }
        return sb.append(')').toString();
    }

    /**
     * Column list of inventartmp before ConvertInventarTmp; it has no gangnr column, yet the
     * select after the upgrade reads gangnr, so the step has to add it.
     */
    private static final String INVENTARTMP = "mandant, haushalt, abinummer, nummer, haupttyp, untertyp, orgeinheit, bereich, invMuster, bezeichnung, beschreibung, gebaeude, etage, raum, "
            + "kzAbgang, datumZugang, datumAbgang, menge, einheit, freeitemsdata1, freeitemsdata2, freeitemsdata3, freeitemsdata4, freeitemsdata5, freeitemsdata6, grundabgang";

    @Test
    public void inventarTmpOrgEinheitFreifelder() throws Exception {
        // The create statements go to ConvertDb.old as varargs; inventar still carries the
        // suchfeld1..6 columns and the older key columns.
        AbstractSql sql = ConvertDb.old(
                table("inventar", "mandant,haushalt,nummer,fremdschluessel,haupttyp,untertyp,orgeinheit,bereich,invMuster,bezeichnung,beschreibung,gebaeude,etage,raum,kzAbgang,"
                        + "datumZugang,datumAbgang,menge,einheit,suchfeld1,suchfeld2,suchfeld3,suchfeld4,suchfeld5,suchfeld6,freeitemsdata1,freeitemsdata2,freeitemsdata3,freeitemsdata4,"
                        + "freeitemsdata5,freeitemsdata6,grundabgang,abinummer,aapplid,anlkey,noaanlbu,batchnum,iskoppelnummer"),
                table("inventartmp", INVENTARTMP),
                table("zaehlliste", "mandant, haushalt, abinummer, gangnr, nummer"),
                table("bereich", "mandant, haushalt, orgeinheit, bereich, bezeichnung, fremdschluessel"),
                table("orgeinheit", "mandant, haushalt, orgeinheit, bezeichnung, fremdschluessel"),
                table("abibereich", "mandant, haushalt, abinummer, bernummer, orgeinheit, bereich, gebaeude, etage, raum, haupttyp, untertyp"),
                table("permissions", "userid, mandant, buckr, p_online, p_offline, p_anl, p_config, p_admin, oe01, oe02, oe03, oe04, oe05, oe06, oe07, oe08, oe09, oe10"),
                table("freeitemsdef", "mandant, haushalt, haupttyp, untertyp, name, bezeichnung, datatyp, len, scale, withthousandseparator, withleadingzeroes, blankwhenzeroes, keyformat, "
                        + "fillchar, alignment, dateformat, numtyp, rubrik, pos, pflichtfeld, laptoppflichtfeld, laptopsyncfeld, suchfeldnr, kategorie, formel, werte, aufteilung, retriever, musterflag, fremdschluessel"),
                table("anltabfields", "mandant, haushalt, tabname, fieldname, bezeichnung, datatyp, len, scale, withthousandseparator, withleadingzeroes, blankwhenzeroes, keyformat, fillchar, "
                        + "alignment, dateformat, modus, kategorie, formel, werte"));
        // Inventory row N1 with menge 2.5 is expected to keep its quantity through all three
        // steps.
        insert(sql, "inventar", "mandant, haushalt, nummer, orgeinheit, menge", "001", "0000", "N1", "OE1", 2.5);
        // Two temporary rows under abinummer I1: N1 has a matching zaehlliste row and N9 has none,
        // so only N1 is expected to remain.
        insert(sql, "inventartmp", "mandant, haushalt, abinummer, nummer, orgeinheit, menge", "001", "0000", "I1", "N1", "OE1", 2.5);
        insert(sql, "inventartmp", "mandant, haushalt, abinummer, nummer, orgeinheit", "001", "0000", "I1", "N9", "OE1");
        // Aisle 002 for N1 is expected to turn up as gangnr in the remaining inventartmp row.
        insert(sql, "zaehlliste", "mandant, haushalt, abinummer, gangnr, nummer", "001", "0000", "I1", "002", "N1");
        insert(sql, "orgeinheit", "mandant, haushalt, orgeinheit, bezeichnung", "001", "0000", "OE1", "Amt");
        insert(sql, "bereich", "mandant, haushalt, orgeinheit, bereich", "001", "0000", "OE1", "B1");
        // p_online is in INT, so 1 is passed as a number; oe01 holds the unit that is widened
        // later.
        insert(sql, "permissions", "userid, mandant, buckr, p_online, oe01", "ANNA", "001", "0000", 1, "OE1");
        // The len values 10 here and 5 below are read back after the rebuild to show that
        // Convert4Derby keeps the data.
        insert(sql, "freeitemsdef", "mandant, haushalt, haupttyp, untertyp, name, len", "001", "0000", "A", "B", "F1", 10);
        insert(sql, "anltabfields", "mandant, haushalt, tabname, fieldname, len", "001", "0000", "T", "A1", 5);

        // The three steps run in a single upgrade, in the order listed.
        upgrade(sql, run("ConvertInventarTmp", "ConvertDerbyMsSqlOrgEinhBereich", "Convert4Derby"));

        // nur temporäre Inventare mit Zähldaten bleiben, mit dem Gang aus der Zählliste
        assertEquals(List.of("I1|002|N1|OE1|2.5"), rows(sql, "select abinummer, gangnr, nummer, orgeinheit, menge from inventartmp"));
        // Ten characters, more than the char(4) columns created above can hold, so the updates
        // below only go through if the steps widened orgeinheit in orgeinheit, bereich and
        // inventar.
        String oe = "OE12345678";
        sql.executeUpdate("update orgeinheit set orgeinheit=?", oe);
        sql.executeUpdate("update bereich set orgeinheit=?", oe);
        sql.executeUpdate("update inventar set orgeinheit=?", oe);
        sql.executeUpdate("update permissions set oe01=?", oe);
        assertEquals(List.of(oe + "|Amt"), rows(sql, "select orgeinheit, bezeichnung from orgeinheit"));
        assertEquals(List.of("N1|" + oe + "|2.5"), rows(sql, "select nummer, orgeinheit, menge from inventar"));
        assertEquals(List.of("ANNA|1|" + oe), rows(sql, "select userid, p_online, oe01 from permissions"));
        assertEquals(List.of("F1|10"), rows(sql, "select name, len from freeitemsdef"));
        assertEquals(List.of("A1|5"), rows(sql, "select fieldname, len from anltabfields"));
        // Each statement repeats the key of a row inserted before the upgrade: (001, 0000, A, B,
        // F1) in freeitemsdef and (001, 0000, T, A1) in anltabfields.
        for (String dup : List.of("insert into freeitemsdef (mandant, haushalt, haupttyp, untertyp, name) values ('001', '0000', 'A', 'B', 'F1')",
                                  "insert into anltabfields (mandant, haushalt, tabname, fieldname) values ('001', '0000', 'T', 'A1')")) {
            try {
                // The cast passes a null array to the varargs parameter rather than an array that
                // holds one null.
                sql.executeUpdate(dup, (Object[]) null);
                // Reaching this line means the duplicate was accepted; AssertionError is an Error,
                // not an Exception, so the catch below does not swallow it.
                throw new AssertionError("no primary key: " + dup);
            } catch (Exception e) {
                // Only a duplicate-key SQLException passes; any other SQLException fails the
                // assertion, and an exception of another type makes the cast throw
                // ClassCastException.
                assertTrue(e.toString(), sql.isDuplicateKey((java.sql.SQLException) e));
            }
        }
    }
}
