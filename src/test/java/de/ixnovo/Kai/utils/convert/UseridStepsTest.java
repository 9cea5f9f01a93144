/*
 * Builds the old forms of the user-related tables with an eight-character userid. It runs
 * ExtendLayoutDefPKey, ConvertUserid and DeleteLayoutCombinations in that order. It then checks
 * users per mandant, the cleaned permissions and layouts, the split combined layout level, and
 * that userid now holds fifty characters in every affected table. The helper cols generates the
 * numbered groups of permission columns.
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
 * ExtendLayoutDefPKey (userid im Schlüssel von layoutdef), dann ConvertUserid: benutzer je Mandant,
 * userid varchar(50) in benutzer, permissions, stapel, layoutdef, historie, zaehlliste, ergebnisliste;
 * DeleteLayoutCombinations löst kombinierte Gruppenstufen auf.
 */
public class UseridStepsTest {

    /**
     * Returns n column definitions, each preceded by ", " and numbered from 1, with a leading zero
     * below ten. For prefix oe, n 2 and type char(10), it gives ", oe01 char(10), oe02 char(10)".
     */
    private static String cols(String prefix, int n, String type) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= n; i++)
            sb.append(", ").append(prefix).append(i < 10 ? "0" : "").append(i).append(' ').append(type);
        return sb.toString();
    }

    @Test
    public void useridUndLayoutdef() throws Exception {
        AbstractSql sql = ConvertDb.old(
                "create table benutzer (userid char(8) not null primary key, passwd varchar(20), pwddate char(8), faultylogin int, lastlogin char(18), lastloginok int, name varchar(100), email varchar(100))",
                "create table permissions (mandant char(3), userid char(8), buckr char(4), p_online int, p_offline int, p_anl int, p_config int, p_admin int"
                        + cols("oe", 10, "char(10)") + cols("be", 10, "char(4)") + ")",
                "create table stapel (mandant char(3), haushalt char(4), userid char(8), modus char(1), nummer char(30))",
                "create table layoutdef (mandant char(3), haushalt char(4), userid char(8), layout char(8), name varchar(50), pagebreaklevel int, level0 varchar(50), level1 varchar(50), level2 varchar(50), "
                        + "level3 varchar(50), level4 varchar(50), level5 varchar(50), level6 varchar(50), level7 varchar(50), freeitems varchar(255), freeitems2 varchar(255), freeitems3 varchar(255), "
                        + "hisfelder1 varchar(255), hisfelder2 varchar(255), hisfelder3 varchar(255))",
                "create table historie (mandant char(3), haushalt char(4), nummer char(30), zeitstempel char(18), userid char(8), text1 varchar(50), text2 varchar(50))",
                "create table zaehlliste (mandant char(3), haushalt char(4), abinummer char(10), gangnr char(3), nummer char(30), fremdschluessel varchar(50), bezeichnung varchar(50), sollgebaeude char(10), "
                        + "istgebaeude char(10), solletage char(4), istetage char(4), sollraum char(6), istraum char(6), sollmenge double, istmenge double, einheit char(3), userid char(8), zeitstempel char(18), "
                        + "bemerkung1 varchar(50), bemerkung2 varchar(100), neu char(1))",
                "create table ergebnisliste (mandant char(3), haushalt char(4), abinummer char(10), nummer char(30), gangnr char(3), origbuckr char(4), fremdschluessel varchar(50), bezeichnung varchar(50), "
                        + "gebaeude char(10), etage char(4), raum char(6), menge double, einheit char(3), userid char(8), zeitstempel char(18), zaehlbemerkung1 varchar(50), zaehlbemerkung2 varchar(100), "
                        + "raumbemerkung varchar(100), nachbemerkung varchar(100), grundabgang varchar(100), neu char(1), chkfertig char(1), chkabgang char(1), chkignore char(1), chkauswahl char(1))");
        insert(sql, "benutzer", "userid, name", "ANNA", "Anna");
        insert(sql, "benutzer", "userid, name", "ADMIN", "Admin");
        insert(sql, "benutzer", "userid, name", "OHNE", "ohne Rechte");
        // ANNA has rights in mandants 001 and 002, ADMIN has a blank-mandant row with p_admin 2
        // and a row in 001, and OHNE has none. The checks expect one benutzer row per mandant of
        // ANNA's rights, ADMIN only under the blank mandant, and no OHNE.
        insert(sql, "permissions", "mandant, userid, buckr, p_online", "001", "ANNA", "0000", 1);
        insert(sql, "permissions", "mandant, userid, buckr, p_online", "002", "ANNA", "0000", 1);
        insert(sql, "permissions", "mandant, userid, buckr, p_admin", "   ", "ADMIN", "    ", 2);
        insert(sql, "permissions", "mandant, userid, buckr, p_admin", "001", "ADMIN", "0000", 1);
        insert(sql, "stapel", "mandant, haushalt, userid, modus, nummer", "001", "0000", "ANNA", " ", "N1");
        // Level1 holds the combined level GebaeudeEtageRaum. DeleteLayoutCombinations is expected
        // to spread it over level1 to level3 and move Inventar from level2 to level4.
        insert(sql, "layoutdef", "mandant, haushalt, userid, layout, name, level1, level2", "001", "0000", "ANNA", "L1", "Liste", "GebaeudeEtageRaum", "Inventar");
        // A layout with null mandant is expected to be removed, so only L1 remains.
        insert(sql, "layoutdef", "mandant, haushalt, userid, layout, name", null, "0000", "ANNA", "L2", "ohne Mandant");
        insert(sql, "historie", "mandant, haushalt, nummer, zeitstempel, userid, text1", "001", "0000", "N1", "20200101120000000", "ANNA", "Neu");
        insert(sql, "zaehlliste", "mandant, haushalt, abinummer, gangnr, nummer, userid, sollmenge", "001", "0000", "I1", "001", "N1", "ANNA", 1.0);
        insert(sql, "ergebnisliste", "mandant, haushalt, abinummer, nummer, gangnr, userid, menge", "001", "0000", "I1", "N1", "001", "ANNA", 1.0);

        upgrade(sql, run("ExtendLayoutDefPKey", "ConvertUserid", "DeleteLayoutCombinations"));

        // je Mandant der Rechte ein Benutzer; ohne Rechte gelöscht; der Administrator nur ohne Mandant
        assertEquals(List.of("|ADMIN", "001|ANNA", "002|ANNA"), rows(sql, "select mandant, userid from benutzer order by mandant, userid"));
        assertEquals(List.of("|ADMIN", "001|ANNA", "002|ANNA"), rows(sql, "select mandant, userid from permissions order by mandant, userid"));
        assertEquals(List.of("ANNA|L1|Liste"), rows(sql, "select userid, layout, name from layoutdef"));
        // DeleteLayoutCombinations: die kombinierte Stufe steht aufgelöst in den Stufen, leere Stufen bleiben leer
        assertEquals(List.of("Gebaeude|Etage|Raum|Inventar|null|null"), rows(sql, "select level1, level2, level3, level4, level5, level6 from layoutdef"));
        // userid jetzt bis 50 Zeichen, in layoutdef Teil des Schlüssels
        String lang = "U".repeat(50);
        // A fifty-character userid must fit the widened column, and with userid in the key this
        // second L1 row for 001 and 0000 does not collide with ANNA's L1.
        insert(sql, "layoutdef", "mandant, haushalt, userid, layout", "001", "0000", lang, "L1");
        // Writes the fifty-character id into every row of the four tables; a column still at
        // char(8) would make Derby reject the value with a truncation error.
        for (String table : List.of("stapel", "historie", "zaehlliste", "ergebnisliste"))
            sql.executeUpdate("update " + table + " set userid=?", lang);
        assertEquals(List.of("N1|" + lang), rows(sql, "select nummer, userid from stapel"));
        assertEquals(List.of("Neu|" + lang), rows(sql, "select text1, userid from historie"));
        // Zaehlliste and ergebnisliste are checked through other columns, which shows their rows
        // kept their values through the conversion.
        assertEquals(List.of("N1|1.0"), rows(sql, "select nummer, sollmenge from zaehlliste"));
        assertEquals(List.of("N1|1.0"), rows(sql, "select nummer, menge from ergebnisliste"));
    }
}
