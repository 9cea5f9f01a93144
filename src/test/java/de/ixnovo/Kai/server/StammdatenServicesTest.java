/*
 * Checks that the master-data services resolve lookups in booking area 0001 of client A01 and fall
 * back to the client-level area 0000 when a row exists only there. setUp builds one shared
 * in-memory database whose rows are split between 0000 and 0001 on purpose. Each test then only
 * reads through the shared provider, and tearDown resets it. Because no test writes, their order
 * does not matter.
 */
package de.ixnovo.Kai.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.ixnovo.Kai.client.LocalServiceProviderImpl;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.halloServer.AbstractSql;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Nachschlagen von Stammdaten im Buchungskreis, mit Rückgriff auf den Mandanten (Buchungskreis 0000).
 */
public class StammdatenServicesTest {
    /**
     * Shared by all tests. It is set in setUp and reset once after the class.
     */
    private static LocalServiceProviderImpl sp;
    /**
     * An empty User with no fields set is passed to every lookup, and the assertions expect the
     * lookups to succeed with it.
     */
    private static final User user = new User();

    @BeforeClass
    public static void setUp() {
        sp = KaiTestDb.create();
        AbstractSql sql = sp.getSqlBean().get();
        String bk = "mandant, buckr, bezeichnung, autoinvnum, noanlbu";
        // 0000 is the client-level area and 0001 is the area that every test queries.
        KaiTestDb.insert(sql, "buchungskreise", bk, "A01", "0000", "Alpha Mandant", 0, 0);
        KaiTestDb.insert(sql, "buchungskreise", bk, "A01", "0001", "Alpha Eins", 0, 0);
        // Main type 001 exists only in 0000, so looking it up through area 0001 depends on the
        // fallback to 0000.
        KaiTestDb.insert(sql, "haupttypen", "mandant, haushalt, haupttyp, bezeichnung", "A01", "0000", "001", "Möbel");
        KaiTestDb.insert(sql, "untertypen", "mandant, haushalt, haupttyp, untertyp, bezeichnung", "A01", "0001", "001", "01", "Stuhl");
        KaiTestDb.insert(sql, "gebaeude", "mandant, haushalt, gebaeude, bezeichnung", "A01", "0001", "G1", "Hauptgebäude");
        KaiTestDb.insert(sql, "etagen", "mandant, haushalt, gebaeude, etage, bezeichnung", "A01", "0001", "G1", "EG", "Erdgeschoss");
        KaiTestDb.insert(sql, "raeume", "mandant, haushalt, gebaeude, etage, raum, bezeichnung", "A01", "0001", "G1", "EG", "R1", "Büro");
        KaiTestDb.insert(sql, "orgeinheit", "mandant, haushalt, orgeinheit, bezeichnung", "A01", "0001", "OE1", "Verwaltung");
        KaiTestDb.insert(sql, "bereich", "mandant, haushalt, orgeinheit, bereich, bezeichnung", "A01", "0001", "OE1", "B1", "Einkauf");
        // The unit STK is likewise stored only in 0000.
        KaiTestDb.insert(sql, "mengeneinheit", "mandant, haushalt, einheit, bezeichnung", "A01", "0000", "STK", "Stück");
        // ALLG (0000, bewegung 0) and BEW (0001, bewegung 1) differ in bewegung, and the boolean
        // of getAllRubriken decides whether BEW is listed.
        String rb = "mandant, haushalt, rubrik, bezeichnung, pos, bewegung, aenderbar";
        KaiTestDb.insert(sql, "rubrik", rb, "A01", "0000", "ALLG", "Allgemein", 1, 0, 1);
        KaiTestDb.insert(sql, "rubrik", rb, "A01", "0001", "BEW", "Bewegungen", 2, 1, 1);
        String tb = "mandant, haushalt, key1, key2, key3, key4, key5, key6, daten";
        // Both rows sit in 0000, and empty strings fill the unused keys 3 to 6.
        KaiTestDb.insert(sql, "tabellen", tb, "A01", "0000", "ANREDE", "HR", "", "", "", "", "Herr");
        KaiTestDb.insert(sql, "tabellen", tb, "A01", "0000", "ANREDE", "FR", "", "", "", "", "Frau");
        String fd = "mandant, haushalt, haupttyp, untertyp, name, bezeichnung, datatyp, len, scale, rubrik, pos";
        // F1 has an empty main type and applies to every main type. F2 is bound to 001, F3 to 002,
        // and F4 to 001 in area 0001 under the movement rubric BEW.
        KaiTestDb.insert(sql, "freeitemsdef", fd, "A01", "0000", "", "", "F1", "Für alle", "String", 20, 0, "ALLG", 1);
        KaiTestDb.insert(sql, "freeitemsdef", fd, "A01", "0000", "001", "", "F2", "Möbel", "String", 20, 0, "ALLG", 2);
        KaiTestDb.insert(sql, "freeitemsdef", fd, "A01", "0000", "002", "", "F3", "Andere", "String", 20, 0, "ALLG", 3);
        KaiTestDb.insert(sql, "freeitemsdef", fd, "A01", "0001", "001", "", "F4", "Zähler", "String", 20, 0, "BEW", 4);
        // The connection exists only in 0000.
        KaiTestDb.insert(sql, "connections", "mandant, haushalt, name, bezeichnung, url", "A01", "0000", "ANLBU", "Anlagen", "http://localhost:1/server");
        KaiTestDb.insert(sql, "anltab", "mandant, haushalt, tabname, bezeichnung", "A01", "0001", "T1", "Tableau");
        // Of the two fields of T1, only the X-prefixed one survives when no software definitions
        // are present.
        KaiTestDb.insert(sql, "anltabfields", "mandant, haushalt, tabname, fieldname, bezeichnung", "A01", "0001", "T1", "X1", "Zusatz");
        KaiTestDb.insert(sql, "anltabfields", "mandant, haushalt, tabname, fieldname, bezeichnung", "A01", "0001", "T1", "A01", "Standard");
    }

    @AfterClass
    public static void tearDown() {
        sp.reset();
    }

    @Test
    public void typStandortOrgEinheitMengenEinheit() {
        // This resolves from 0000 although the query names 0001.
        assertEquals("Möbel", sp.getTypService().getHaupttyp(user, bk("0001"), "001").getBezeichnung());
        assertEquals("Stuhl", sp.getTypService().getUntertyp(user, bk("0001"), "001", "01").getBezeichnung());
        // An unknown main type yields null rather than an exception.
        assertNull(sp.getTypService().getHaupttyp(user, bk("0001"), "999"));
        assertEquals("Hauptgebäude", sp.getStandortService().getStandort1(user, bk("0001"), "G1").getBezeichnung());
        assertEquals("Erdgeschoss", sp.getStandortService().getStandort2(user, bk("0001"), "G1", "EG").getBezeichnung());
        assertEquals("Büro", sp.getStandortService().getStandort3(user, bk("0001"), "G1", "EG", "R1").getBezeichnung());
        assertEquals("Verwaltung", sp.getOrgEinheitService().getOrgeinheit(user, bk("0001"), "OE1").getBezeichnung());
        assertEquals("Einkauf", sp.getOrgEinheitService().getBereich(user, bk("0001"), "OE1", "B1").getBezeichnung());
        assertEquals("Stück", sp.getMengenEinheitService().getMengeneinheit(user, bk("0001"), "STK").getBezeichnung());
    }

    @Test
    public void rubrikUndTabellen() throws Exception {
        assertEquals("Allgemein", sp.getRubrikService().getRubrik(user, bk("0001"), "ALLG").getBezeichnung());
        // With true, both rubrics come back in pos order (1, 2), one from each area.
        List<Rubrik> alle = sp.getRubrikService().getAllRubriken(user, bk("0001"), true);
        assertEquals("[ALLG, BEW]", alle.stream().map(Rubrik::getRubrik).collect(Collectors.toList()).toString());
        // With false, only ALLG is left, so the flag controls whether the movement rubric BEW is
        // included.
        assertEquals(1, sp.getRubrikService().getAllRubriken(user, bk("0001"), false).size());

        assertEquals("Frau", sp.getTabellenService().getTabellenValue(user, bk("0001"), "ANREDE", "FR", null, null, null, null));
        // A missing key returns an empty string, not null.
        assertEquals("", sp.getTabellenService().getTabellenValue(user, bk("0001"), "ANREDE", "XX", null, null, null, null));
        // With the further keys null, both ANREDE rows match.
        assertEquals(2, sp.getTabellenService().getTabellen(user, bk("0001"), "ANREDE", null, null, null, null).size());
    }

    @Test
    public void freifeldDefinitionen() throws Exception {
        var ht = sp.getTypService().getHaupttyp(user, bk("0001"), "001");
        List<FreifeldDef> defs = sp.getFreifeldDefService().getAllFreifeldDef(user, bk("0001"), ht, null, true);
        // F3 is missing because its main type is 002. F4 is included from 0001, and the order
        // follows pos 1, 2, 4.
        assertEquals("[F1, F2, F4]", defs.stream().map(FreifeldDef::getName).collect(Collectors.toList()).toString());
        // ohne Rubrikenliste: alle Rubriken außer Bewegungen
        List<Freifeld> felder = sp.getFreifeldDefService().getFreifeldList(user, "A01", "0001", "001", null, null);
        // Here client and area are passed as plain strings instead of a Buchungskreis.
        assertEquals("[F1, F2]", felder.stream().map(Freifeld::getName).collect(Collectors.toList()).toString());
    }

    @Test
    public void connectionUndAnlagenTableau() throws Exception {
        assertEquals("http://localhost:1/server", sp.getConnectionService().getConnection(user, bk("0001"), "ANLBU").getUrl());
        // T1 and its fields exist only in 0001.
        AnlTab tab = sp.getAnlagenTableauService().getAnlTab(user, bk("0001"), "T1");
        assertEquals("Tableau", tab.getBezeichnung());
        // ohne Definitionen der Software bleiben nur die X- und Z-Felder der Datenbank
        List<AnlTabFeldDef> felder = sp.getAnlagenTableauService().getAnlTabFeldDefs(user, bk("0001"), tab, "de", true);
        assertEquals("[X1]", felder.stream().map(AnlTabFeldDef::getFieldname).collect(Collectors.toList()).toString());
        // With false, even X1 is dropped, so the last argument decides whether the database-only
        // fields are returned.
        assertEquals(0, sp.getAnlagenTableauService().getAnlTabFeldDefs(user, bk("0001"), tab, "de", false).size());
    }

    /**
     * Only mandant and buckr are set, and the tests pass nothing else.
     */
    private static Buchungskreis bk(String buckr) {
        Buchungskreis bk = new Buchungskreis();
        bk.setMandant("A01");
        bk.setBuckr(buckr);
        return bk;
    }
}
