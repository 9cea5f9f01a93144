/*
 * Tests the steps that run on the older mandanten table, with one row per mandant and haushalt,
 * and on the older benutzer table, up to the split into mandanten and buchungskreise. createLine
 * reads the current create statement for a table from the /db/create.sql resource, so the split
 * runs against the schema the resource defines; EtikettenStepsTest uses it as well. The first test
 * runs eight initialisation steps with two system properties set and then the split. The second
 * runs ConvertMandanten alone on a prepared tmpmandanten table.
 */
package de.ixnovo.Kai.utils.convert;

import static de.ixnovo.Kai.server.KaiTestDb.insert;
import static de.ixnovo.Kai.utils.convert.ConvertDb.rows;
import static de.ixnovo.Kai.utils.convert.ConvertDb.run;
import static de.ixnovo.Kai.utils.convert.ConvertDb.upgrade;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.halloServer.AbstractSql;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Schritte auf der alten Form von mandanten (ein Satz je Mandant und Haushalt) und benutzer
 * (profil, hh01..hh10), bis zur Aufteilung in mandanten und buchungskreise (ConvertMandanten).
 */
public class MandantenBenutzerStepsTest {

    /**
     * The ten label columns shared by both old mandanten tables; ConvertMandanten is expected to
     * carry bezeichnungGebaeude over into buchungskreise.
     */
    private static final String BEZ = "bezeichnungGebaeude varchar(50), bezeichnungGebaeude2 varchar(50), bezeichnungEtage varchar(50), bezeichnungEtagen varchar(50), "
            + "bezeichnungRaum varchar(50), bezeichnungRaeume varchar(50), bezeichnungOrgeinheiten varchar(50), bezeichnungOrgeinheit varchar(50), "
            + "bezeichnungBereich varchar(50), bezeichnungBereiche varchar(50)";

    /** die Zeile "1:CREATE TABLE name ..." aus /db/create.sql, ohne Versionsnummer */
    static String createLine(String table) throws Exception {
        // The resource is read as UTF-8, one line at a time; if it is missing, getResourceAsStream
        // returns null and the InputStreamReader constructor throws NullPointerException.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(MandantenBenutzerStepsTest.class.getResourceAsStream("/db/create.sql"), StandardCharsets.UTF_8))) {
            // The prefix includes " (", so asking for "etipos" does not match a table whose name
            // merely starts with it; substring(2) removes the "1:".
            for (String line = r.readLine(); line != null; line = r.readLine())
                if (line.startsWith("1:CREATE TABLE " + table + " ("))
                    return line.substring(2);
        }
        // If no line matches, the test fails with the table name as message.
        throw new AssertionError(table);
    }

    @Test
    public void mandantenUndBenutzer() throws Exception {
        // Only the systemid column is added to btfsystem, which CreateSystemId is expected to
        // fill.
        AbstractSql sql = ConvertDb.old(
                "alter table btfsystem add systemid varchar(20)",
                "create table mandanten (mandant varchar(3), haushalt varchar(4), bezeichnung varchar(50), barcodehead varchar(255), barcodefoot varchar(255), conname varchar(8), "
                        + "dialogtab varchar(8), importtab varchar(8), exporttab varchar(8), invnumformatclass varchar(255), exportdir varchar(255), extinherit int, autoinvnum int, "
                        + "etityp varchar(20), etilay varchar(20), invnummervorb varchar(30), featurecode varchar(50), " + BEZ + ", noanlbu int)",
                "create table benutzer (mandant varchar(3), userid varchar(8), passwd varchar(20), profil varchar(5), hh01 varchar(4), hh02 varchar(4), hh03 varchar(4), hh04 varchar(4), "
                        + "hh05 varchar(4), hh06 varchar(4), hh07 varchar(4), hh08 varchar(4), hh09 varchar(4), hh10 varchar(4))",
                "create table permissions (userid varchar(8), mandant varchar(3), buckr varchar(4), p_online int, p_offline int, p_anl int, p_config int, p_admin int)");
        // The row with a haushalt of four blanks stands for the mandant itself and is expected to
        // sort first, with autoinvnum and extinherit both 1.
        insert(sql, "mandanten", "mandant, haushalt, bezeichnung, barcodehead, etityp, bezeichnungGebaeude, invnumformatclass", "001", "    ", "Stadt", "KOPF", "@Datei", "Haus", "");
        insert(sql, "mandanten", "mandant, haushalt, bezeichnung, barcodehead, etityp, bezeichnungGebaeude, invnumformatclass", "001", "0001", "Schule", "SCHULE", "@Zebra", "Trakt", "");
        // ADMIN has a mandant of three blanks and profil 11111; it is expected to get profile
        // 11112 and one permissions row with p_admin 2 and no mandant or buckr.
        insert(sql, "benutzer", "mandant, userid, passwd, profil, hh01", "   ", "ADMIN", "admin", "11111", "");
        // hh01 "00##" is expected to match buchungskreise 0000 and 0001 of mandant 001, giving
        // ANNA one permissions row for each.
        insert(sql, "benutzer", "mandant, userid, passwd, profil, hh01", "001", "ANNA", "geheim", "11000", "00##");
        // The properties are set only around the upgrade and cleared in finally, so a failing step
        // cannot leave them set for other tests in the same JVM.
        System.setProperty("createWithoutNum", "true");
        System.setProperty("weakInherit", "false");
        try {
            upgrade(sql, run("InitAutoInvNum", "InitInheritance", "SetStandardFormatterClass", "InsertBuchungskreis", "CreateSystemId",
                    "AdjustAdministratorProfile", "SetPermissions", "CryptPasswords"));
        } finally {
            System.clearProperty("createWithoutNum");
            System.clearProperty("weakInherit");
        }
        // The new row 0000 is expected to get GenericPattern10 and a null extinherit, while 0001
        // gets StandardPattern and 1 in both flags.
        assertEquals(List.of("|1|1|", "0000|0|null|de.ixnovo.Kai.formatter.GenericPattern10", "0001|1|1|de.ixnovo.Kai.formatter.StandardPattern"),
                rows(sql, "select haushalt, autoinvnum, extinherit, invnumformatclass from mandanten order by haushalt"));
        // Only the form of the id is checked: at least eleven lower-case hex digits.
        assertTrue(rows(sql, "select systemid from btfsystem").get(0).matches("[0-9a-f]{11,}"));
        // The expected passwords come from B2Utils.crypt with length 8 applied to the plain
        // passwords inserted above.
        assertEquals(List.of("ADMIN|11112|" + B2Utils.crypt("admin", 8), "ANNA|11000|" + B2Utils.crypt("geheim", 8)),
                rows(sql, "select userid, profil, passwd from benutzer order by userid"));
        // Administrator: alle Rechte ohne Mandant; sonst je Buchungskreis, der zu hh01..hh10 passt
        assertEquals(List.of("ADMIN|||1|1|1|1|2", "ANNA|001|0000|1|1|0|0|0", "ANNA|001|0001|1|1|0|0|0"),
                rows(sql, "select userid, mandant, buckr, p_online, p_offline, p_anl, p_config, p_admin from permissions order by userid, buckr"));

        // mandanten -> mandanten + buchungskreise; der Buchungskreis 0000 übernimmt die Angaben des Mandanten
        upgrade(sql, "RENAME TABLE mandanten TO tmpmandanten", createLine("mandanten"), createLine("buchungskreise"),
                "RUN de.ixnovo.Kai.utils.convert.ConvertMandanten", "DROP TABLE tmpmandanten");
        // Only one mandanten row remains, named after the mandant's own row "Stadt".
        assertEquals(List.of("001|Stadt"), rows(sql, "select mandant, bezeichnung from mandanten"));
        // 0000 keeps its description "Zentrale Stammdaten" but takes barcodehead KOPF, etityp
        // @Datei and bezeichnungGebaeude Haus from the mandant's own row.
        assertEquals(List.of("0000|Zentrale Stammdaten|KOPF|@Datei|Haus|0", "0001|Schule|SCHULE|@Zebra|Trakt|1"),
                rows(sql, "select buckr, bezeichnung, barcodehead, etityp, bezeichnungGebaeude, autoinvnum from buchungskreise order by buckr"));
    }

    /** ConvertMandanten: 0000 übernimmt die Angaben der eigenen Mandantenzeile, auch wo NULL zuletzt sortiert */
    @Test
    public void buchungskreis0000NimmtDenEigenenMandanten() throws Exception {
        // tmpmandanten is created directly, so no rename is needed before ConvertMandanten.
        AbstractSql sql = ConvertDb.old(
                "create table tmpmandanten (mandant varchar(3), haushalt varchar(4), bezeichnung varchar(50), barcodehead varchar(255), barcodefoot varchar(255), conname varchar(8), "
                        + "dialogtab varchar(8), importtab varchar(8), exporttab varchar(8), invnumformatclass varchar(255), exportdir varchar(255), extinherit int, autoinvnum int, "
                        + "etityp varchar(20), etilay varchar(20), invnummervorb varchar(30), featurecode varchar(50), " + BEZ + ", noanlbu int)");
        // Here the mandant's own row has a null haushalt instead of blanks; 0000 of mandant 001 is
        // still expected to take KOPF1 from it and not X from the existing 0000 row.
        insert(sql, "tmpmandanten", "mandant, haushalt, bezeichnung, barcodehead", "001", null, "Stadt", "KOPF1");
        insert(sql, "tmpmandanten", "mandant, haushalt, bezeichnung, barcodehead", "001", "0000", "Zentrale", "X");
        // Mandant 002 has no row of its own; the expected EIGEN2 shows that its 0000 must not take
        // KOPF1 from mandant 001.
        insert(sql, "tmpmandanten", "mandant, haushalt, bezeichnung, barcodehead", "002", "0000", "Zentrale", "EIGEN2");
        upgrade(sql, createLine("mandanten"), createLine("buchungskreise"), "RUN de.ixnovo.Kai.utils.convert.ConvertMandanten");
        assertEquals(List.of("001|0000|KOPF1", "002|0000|EIGEN2"),
                rows(sql, "select mandant, buckr, barcodehead from buchungskreise order by mandant, buckr"));
    }
}
