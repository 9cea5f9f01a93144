/*
 * Runs groups of conversion steps against a database with the server's current schema and checks
 * the data each group leaves behind. Every test builds its own in-memory database with
 * ConvertDb.server and seeds rows with insert. It then runs the steps, in the listed order, as one
 * upgrade to the next version, and reads results back through ConvertDb.rows, which trims trailing
 * blanks and prints SQL nulls as null. Where one step consumes another's output, the order of the
 * RUN list matters.
 */
package de.ixnovo.Kai.utils.convert;

import static de.ixnovo.Kai.server.KaiTestDb.insert;
import static de.ixnovo.Kai.utils.convert.ConvertDb.rows;
import static de.ixnovo.Kai.utils.convert.ConvertDb.run;
import static de.ixnovo.Kai.utils.convert.ConvertDb.upgrade;
import static org.junit.Assert.assertEquals;

import de.ixnovo.halloServer.AbstractSql;

import de.ixnovo.Basics.B2Utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Konvertierungsschritte, die auf dem Schema des Servers laufen und dessen Daten ändern, als
 * RUN-Zeilen eines Upgrades.
 */
public class CurrentSchemaStepsTest {

    /** ConvertAnlBuConnections, ConvertFidPflichtFelder, DeleteExternAnlBuFid, UpdateKirpStrukturnummer, ConvertEtiketten7 */
    @Test
    public void stammdatenSteps() throws Exception {
        // A fresh database per test keeps each step group away from the other tests' rows.
        AbstractSql sql = ConvertDb.server();
        // Only the ANLBU connection has its servlet path rewritten. OTHER serves as the untouched
        // control.
        insert(sql, "connections", "mandant, haushalt, name, url", "001", "0000", "ANLBU", "http://host:8080/servlet/Servlet");
        insert(sql, "connections", "mandant, haushalt, name, url", "001", "0000", "OTHER", "http://host/app");
        // F1 is a mandatory external field fed by the asset accounting retriever. F2 is an
        // ordinary mandatory value field.
        insert(sql, "freeitemsdef", "mandant, haushalt, haupttyp, untertyp, name, pflichtfeld, laptoppflichtfeld, kategorie, retriever, formel",
                "001", "0000", "A", "B", "F1", 2, 0, "Extern", "Anlagenbuchhaltung", "");
        insert(sql, "freeitemsdef", "mandant, haushalt, haupttyp, untertyp, name, pflichtfeld, laptoppflichtfeld, kategorie, retriever, formel",
                "001", "0000", "A", "B", "F2", 1, 0, "Werte", "", "");
        // A kirp export tableau in which A0120 has no formula and A0130 already has one.
        insert(sql, "anltab", "mandant, haushalt, tabname, applid, applmode", "001", "0000", "KEXP", "kirp", "Export");
        insert(sql, "anltabfields", "mandant, haushalt, tabname, fieldname, formel", "001", "0000", "KEXP", "A0120", "");
        insert(sql, "anltabfields", "mandant, haushalt, tabname, fieldname, formel", "001", "0000", "KEXP", "A0130", "x");
        // A label layout row with no positions, from which ConvertEtiketten7 derives one.
        insert(sql, "etilay", "mandant, haushalt, etityp, etilay", "001", "0000", "@Datei", "Standard");

        upgrade(sql, run("ConvertAnlBuConnections", "ConvertFidPflichtFelder", "DeleteExternAnlBuFid",
                "UpdateKirpStrukturnummer", "ConvertEtiketten7"));

        assertEquals(List.of("ANLBU|http://host:8080/server", "OTHER|http://host/app"), rows(sql, "select name, url from connections order by name"));
        // For F1, pflichtfeld 2 is copied to laptoppflichtfeld, kategorie becomes Werte2, the
        // retriever is cleared and the formula reads the field by its own name. F2's pflichtfeld 1
        // leaves laptoppflichtfeld at 0.
        assertEquals(List.of("F1|2|Werte2|anlbu(\"F1\")|", "F2|0|Werte||"),
                rows(sql, "select name, laptoppflichtfeld, kategorie, formel, retriever from freeitemsdef order by name"));
        // Only the empty formula is filled; the existing x is kept.
        assertEquals(List.of("A0120|\"007\"", "A0130|x"), rows(sql, "select fieldname, formel from anltabfields order by fieldname"));
        // The new position sits at 0,0 and prints the barcode.
        assertEquals(List.of("@Datei|Standard|0|0|@BARCODE"), rows(sql, "select etityp, etilay, xpos, ypos, formel from etipos"));
    }

    /** SetGangFertig, ConvertInventarTmp2, CheckInventuren, ConvertZaehlliste */
    @Test
    public void inventurSteps() throws Exception {
        AbstractSql sql = ConvertDb.server();
        // I1 has status 4 and I2 has status 1. Only I1 is changed by the steps.
        insert(sql, "abistamm", "mandant, haushalt, abinummer, status", "001", "0000", "I1", 4);
        insert(sql, "abistamm", "mandant, haushalt, abinummer, status", "001", "0000", "I2", 1);
        insert(sql, "gangliste", "mandant, haushalt, abinummer, gangnr, status", "001", "0000", "I1", "001", 1);
        insert(sql, "gangliste", "mandant, haushalt, abinummer, gangnr, status", "001", "0000", "I2", "001", 1);
        // N1 is marked new with neu X.
        insert(sql, "zaehlliste", "mandant, haushalt, abinummer, gangnr, nummer, sollgebaeude, sollmenge, neu", "001", "0000", "I2", "001", "N1", "G1", new BigDecimal("3"), "X");
        insert(sql, "zaehlliste", "mandant, haushalt, abinummer, gangnr, nummer, sollgebaeude, sollmenge, neu", "001", "0000", "I2", "001", "N2", "G1", new BigDecimal("3"), "");
        insert(sql, "zaehlliste", "mandant, haushalt, abinummer, gangnr, nummer, sollgebaeude, sollmenge, neu", "001", "0000", "I1", "001", "N3", "G1", new BigDecimal("1"), "");
        // Each inventory row points to its inventory and carries the application and key that
        // ConvertInventarTmp2 copies.
        insert(sql, "inventar", "mandant, haushalt, nummer, abinummer, aapplid, anlkey", "001", "0000", "N3", "I1", "kirp", "K-3");
        insert(sql, "inventar", "mandant, haushalt, nummer, abinummer, aapplid, anlkey", "001", "0000", "N2", "I2", "sap", "K-2");
        insert(sql, "inventartmp", "mandant, haushalt, abinummer, gangnr, nummer, fremdschluessel", "001", "0000", "I1", "001", "N3", "");
        insert(sql, "inventartmp", "mandant, haushalt, abinummer, gangnr, nummer, fremdschluessel", "001", "0000", "I2", "001", "N2", "");

        // ConvertInventarTmp2 vor CheckInventuren (löscht die Liste von I1), ConvertZaehlliste zuletzt (Status 4 -> 2)
        upgrade(sql, run("SetGangFertig", "ConvertInventarTmp2", "CheckInventuren", "ConvertZaehlliste"));

        // I1's status 4 becomes 2 in both tables, and I2 keeps 1.
        assertEquals(List.of("I1|2", "I2|1"), rows(sql, "select abinummer, status from abistamm order by abinummer"));
        assertEquals(List.of("I1|2", "I2|1"), rows(sql, "select abinummer, status from gangliste order by abinummer"));
        // neu='X': Soll-Standort und Soll-Menge geleert; die Zählliste der fertigen Inventur I1 gelöscht
        assertEquals(List.of("I2|N1||0.00", "I2|N2|G1|3.00"), rows(sql, "select abinummer, nummer, sollgebaeude, sollmenge from zaehlliste order by nummer"));
        // I1's row is gone, and I2's row now carries aapplid and anlkey from inventar.
        assertEquals(List.of("I2|N2|sap|K-2"), rows(sql, "select abinummer, nummer, aapplid, anlkey from inventartmp"));
        // N3 loses its reference to the finished inventory I1, while N2 keeps I2.
        assertEquals(List.of("N2|I2", "N3|"), rows(sql, "select nummer, abinummer from inventar order by nummer"));
    }

    /** DeleteHisDetails, InitLetzteStatusAenderung, InitDatumErfassungInventur, ReorgMusterHistorie */
    @Test
    public void historieSteps() throws Exception {
        AbstractSql sql = ConvertDb.server();
        // N1 is an ordinary number, and 9800000001 is a pattern number.
        insert(sql, "inventar", "mandant, haushalt, nummer, haupttyp, untertyp", "001", "0000", "N1", "A", "B");
        insert(sql, "inventar", "mandant, haushalt, nummer, haupttyp, untertyp", "001", "0000", "9800000001", "A", "B");
        // Three entries: the earliest is the capture, the second an Abgang with a kzAbgang detail,
        // and the third a count whose text2 is empty.
        insert(sql, "historie", "mandant, haushalt, nummer, zeitstempel, userid, text1, text2", "001", "0000", "N1", "20200101120000000", "ANNA", "Neu", "x");
        insert(sql, "historie", "mandant, haushalt, nummer, zeitstempel, userid, text1, text2", "001", "0000", "N1", "20210505120000000", "BERT", "Abgang", "x");
        insert(sql, "historie", "mandant, haushalt, nummer, zeitstempel, userid, text1, text2", "001", "0000", "N1", "20220303120000000", "CARL", "Gezählt (Inventur I1)", "");
        insert(sql, "hisdetail", "mandant, haushalt, nummer, zeitstempel, lfdnr, feldname, oldvalue, newvalue", "001", "0000", "N1", "20210505120000000", 1, "kzAbgang", "", "X");
        insert(sql, "hisdetail", "mandant, haushalt, nummer, zeitstempel, lfdnr, feldname, oldvalue, newvalue", "001", "0000", "N1", "20220303120000000", 1, "raum", "1", "2");
        // #F1 has musterflag N and is stripped from the pattern history. #F2 has J and stays.
        insert(sql, "freeitemsdef", "mandant, haushalt, haupttyp, untertyp, name, musterflag", "001", "0000", "A", "B", "#F1", "N");
        insert(sql, "freeitemsdef", "mandant, haushalt, haupttyp, untertyp, name, musterflag", "001", "0000", "A", "B", "#F2", "J");
        insert(sql, "historie", "mandant, haushalt, nummer, zeitstempel, userid, text1, text2", "001", "0000", "9800000001", "20230101120000000", "ANNA", "Muster", "x");
        insert(sql, "hisdetail", "mandant, haushalt, nummer, zeitstempel, lfdnr, feldname, oldvalue, newvalue", "001", "0000", "9800000001", "20230101120000000", 1, "#F1", "a", "b");
        insert(sql, "hisdetail", "mandant, haushalt, nummer, zeitstempel, lfdnr, feldname, oldvalue, newvalue", "001", "0000", "9800000001", "20230101120000000", 2, "#F2", "c", "d");
        // This entry's only detail is #F1, so the entry itself disappears once that detail is
        // removed.
        insert(sql, "historie", "mandant, haushalt, nummer, zeitstempel, userid, text1, text2", "001", "0000", "9800000001", "20230202120000000", "ANNA", "Muster 2", "x");
        insert(sql, "hisdetail", "mandant, haushalt, nummer, zeitstempel, lfdnr, feldname, oldvalue, newvalue", "001", "0000", "9800000001", "20230202120000000", 1, "#F1", "e", "f");

        upgrade(sql, run("DeleteHisDetails", "InitLetzteStatusAenderung", "InitDatumErfassungInventur", "ReorgMusterHistorie"));

        // text2='' : Details gelöscht; Musterfeld #F1 (musterflag N) aus der Historie der Musternummer entfernt,
        // ein Historiensatz ohne verbleibende Details mit
        assertEquals(List.of("9800000001|#F2", "N1|kzAbgang"), rows(sql, "select nummer, feldname from hisdetail order by nummer, feldname"));
        assertEquals(List.of("Muster"), rows(sql, "select text1 from historie where nummer='9800000001'"));
        // Each date is the first eight digits of a zeitstempel. The status change and its user
        // come from the Abgang entry, the capture date from the earliest entry, and the last
        // inventory from the Gezählt entry.
        assertEquals(List.of("20210505|BERT|20200101|20220303"),
                rows(sql, "select datumstatusaenderung, useridstatusaenderung, datumerfassung, datumletzteinvent from inventar where nummer='N1'"));
        // Musternummern (98...) bekommen keine Erfassungs- und Inventurdaten
        assertEquals(List.of("null|null"), rows(sql, "select datumerfassung, datumletzteinvent from inventar where nummer='9800000001'"));
    }

    /** TrimFremdschluessel: Leerzeichen entfernt; ein daraus doppelter Schlüssel bleibt wie er war */
    @Test
    public void trimFremdschluessel() throws Exception {
        AbstractSql sql = ConvertDb.server();
        // Leading and trailing blanks are used to test trimming.
        insert(sql, "inventarfremd", "mandant, nummer, fremdschluessel", "001", "N1", " A-1 ");
        insert(sql, "inventarfremd", "mandant, nummer, fremdschluessel", "001", "N2", "B-2");
        // Trimmed, this would equal N2's key.
        insert(sql, "inventarfremd", "mandant, nummer, fremdschluessel", "001", "N3", " B-2");

        upgrade(sql, run("TrimFremdschluessel"));

        // The brackets show leading blanks, which rows would not trim. N1 loses both blanks, while
        // N3 keeps its leading one to avoid a duplicate of B-2.
        assertEquals(List.of("N1|[A-1]", "N2|[B-2]", "N3|[ B-2]"),
                rows(sql, "select nummer, '[' || fremdschluessel || ']' from inventarfremd order by nummer"));
    }

    /** ConvertBewegungen (Zahlen der Bewegungen in Vergleichsform), ConvertSuchkriterien (XStream-XML -> JSON) */
    @Test
    public void bewegungenUndSuchkriterien() throws Exception {
        AbstractSql sql = ConvertDb.server();
        // bewegung 1 makes BEW a movement rubric.
        insert(sql, "rubrik", "mandant, haushalt, rubrik, bewegung", "001", "0000", "BEW", 1);
        // M1 is a number field with len 7 and scale 2 in that rubric.
        insert(sql, "freeitemsdef", "mandant, haushalt, haupttyp, untertyp, name, rubrik, datatyp, len, scale, withthousandseparator, withleadingzeroes, blankwhenzeroes, withsign",
                "001", "0000", "A", "B", "M1", "BEW", "Zahlen", 7, 2, 0, 0, 0, 0);
        // The same text value in a defined number field and in an undefined one.
        insert(sql, "bewcolvalue", "mandant, haushalt, rubrik, nummer, lfdnr, name, value", "001", "0000", "BEW", "N1", 1, "M1", "12,5");
        insert(sql, "bewcolvalue", "mandant, haushalt, rubrik, nummer, lfdnr, name, value", "001", "0000", "BEW", "N1", 1, "TEXT", "12,5");
        // XStream form of a single free-field search criterion. It is stored compressed, as the
        // column expects.
        String xml = "<list><de.ixnovo.Kai.pojo.SuchKriteriumFreifeld><index>1</index><rubrik>R1</rubrik><key>F1</key>"
                + "<caption>Farbe</caption><op1>=</op1><v1>rot</v1></de.ixnovo.Kai.pojo.SuchKriteriumFreifeld></list>";
        insert(sql, "suchkriterien", "mandant, buckr, userid, kriterium, freeitemswerte, bewegungenwerte", "001", "0000", "ANNA", "K1",
                B2Utils.compress(xml), B2Utils.compress("<anderes/>"));

        upgrade(sql, run("ConvertBewegungen", "ConvertSuchkriterien"));

        // M1 ist ein Zahlenfeld einer Bewegungsrubrik, TEXT hat keine Definition
        assertEquals(List.of("M1|00001250", "TEXT|12,5"), rows(sql, "select name, value from bewcolvalue order by name"));
        String json = B2Utils.decompress(rows(sql, "select freeitemswerte from suchkriterien").get(0));
        // Jackson reads the JSON back into maps, so index compares as the Integer 1.
        List<Map<String, Object>> list = new ObjectMapper().readValue(json, new TypeReference<List<Map<String, Object>>>() {});
        assertEquals(List.of(Map.of("index", 1, "rubrik", "R1", "key", "F1", "caption", "Farbe", "op1", "=", "v1", "rot")), list);
        // The second column held no criterion list and ends up null.
        assertEquals(List.of("null"), rows(sql, "select bewegungenwerte from suchkriterien"));
    }
}
