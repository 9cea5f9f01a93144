/*
 * Calls the inventory, journal, server-info and licence services of one in-process provider that
 * KaiTestDb builds over a test database. setUp fills that database once for the whole class with
 * inventory, movement, booking-area, rubric, free-item and movement-value rows, and tearDown
 * resets the provider. All tests share sp, sql and the user MAX of mandant A01, so lizenzWeistAb
 * sets the licence column back after changing it.
 */
package de.ixnovo.Kai.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.ixnovo.Kai.client.LocalServiceProviderImpl;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.journalService.JournalServiceImpl;
import de.ixnovo.Kai.shared.exception.LizenzException;
import de.ixnovo.Kai.shared.exception.VersionMismatchException;
import de.ixnovo.halloServer.AbstractSql;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * InventarService, JournalService, ServerInfoService und LizenzService.
 */
public class InventarJournalLizenzTest {
    private static LocalServiceProviderImpl sp;
    private static AbstractSql sql;
    /**
     * Each service call passes this user as the caller; setUp sets only its mandant and userid.
     */
    private static final User user = new User();

    @BeforeClass
    public static void setUp() {
        sp = KaiTestDb.create();
        sql = sp.getSqlBean().get();
        String inv = "mandant, haushalt, nummer, haupttyp, untertyp, bezeichnung";
        KaiTestDb.insert(sql, "inventar", inv, "A01", "0001", "000001", "001", "01", "Tisch");
        KaiTestDb.insert(sql, "inventar", inv, "A01", "0001", "000002", "002", "01", "Lampe");
        // Muster shares type 001 with Tisch, so the type filter alone would not keep it out of the
        // list.
        KaiTestDb.insert(sql, "inventar", inv, "A01", "0001", "980001", "001", "01", "Muster");
        String bew = "mandant, haushalt, nummer, rubrik, lfdnr";
        // Both movements belong to 000001 under rubric BEW; 000002 has none.
        KaiTestDb.insert(sql, "bewegungen", bew, "A01", "0001", "000001", "BEW", 1);
        KaiTestDb.insert(sql, "bewegungen", bew, "A01", "0001", "000001", "BEW", 2);
        String bk = "mandant, buckr, bezeichnung, autoinvnum, noanlbu";
        KaiTestDb.insert(sql, "buchungskreise", bk, "A01", "0000", "Alpha Mandant", 0, 0);
        KaiTestDb.insert(sql, "buchungskreise", bk, "A01", "0001", "Alpha Eins", 0, 0);
        KaiTestDb.insert(sql, "rubrik", "mandant, haushalt, rubrik, bezeichnung, pos, bewegung, aenderbar", "A01", "0000", "BEW", "Bewegungen", 1, 1, 1);
        // MENGE is defined with len 8 and scale 2, so the stored values 000000150 and 000000250
        // read as 1.50 and 2.50, which add up to the 4.00 asserted below.
        KaiTestDb.insert(sql, "freeitemsdef", "mandant, haushalt, haupttyp, untertyp, name, bezeichnung, datatyp, len, scale, rubrik, pos",
                "A01", "0000", "", "", "MENGE", "Menge", "Zahlen", 8, 2, "BEW", 1);
        String bcv = "mandant, haushalt, rubrik, nummer, lfdnr, name, value";
        KaiTestDb.insert(sql, "bewcolvalue", bcv, "A01", "0001", "BEW", "000001", 1, "MENGE", "000000150");
        KaiTestDb.insert(sql, "bewcolvalue", bcv, "A01", "0001", "BEW", "000001", 2, "MENGE", "000000250");
        user.setMandant("A01");
        user.setUserid("MAX");
    }

    @AfterClass
    public static void tearDown() {
        sp.reset();
    }

    @Test
    public void inventarListeUndBewegungen() throws Exception {
        Buchungskreis bk = new Buchungskreis();
        bk.setMandant("A01");
        bk.setBuckr("0001");
        bk.setInvnumformatclass("de.ixnovo.Kai.formatter.StandardPattern");
        // Musternummern (98...) gehören nicht in die Liste
        Map<String, String> list = sp.getInventarService().getInventarNumBezList(user, bk, "001", "");
        assertEquals("[Tisch]", list.values().toString());
        // Without a type filter the two non-pattern items Tisch and Lampe remain.
        assertEquals(2, sp.getInventarService().getInventarNumBezList(user, bk, "", "").size());

        Inventar inventar = new Inventar();
        inventar.setMandant("A01");
        inventar.setBuckr("0001");
        inventar.setNummer("000001");
        // The count is 2 both with no column name and with MENGE.
        assertEquals(2, (int) sp.getInventarService().getBewegCount(user, inventar, "BEW", null));
        assertEquals(2, (int) sp.getInventarService().getBewegCount(user, inventar, "BEW", "MENGE"));
        // The type keys are set only before the sum, the call that reads the MENGE values.
        inventar.setHaupttyp("001");
        inventar.setUntertyp("01");
        assertEquals(0, new BigDecimal("4.00").compareTo(sp.getInventarService().getBewegSum(user, inventar, "BEW", "MENGE")));
    }

    @Test
    public void journalEintrag() throws Exception {
        JournalServiceImpl journal = (JournalServiceImpl) sp.getJournalService();
        // The writer from getJw is shut down before the select, which then expects exactly one
        // journal row; each column is compared after trimming.
        journal.log("MANDANT", "IUPD", "Mandant", "A01", user, null, null, 0, "Test");
        journal.getJw().shutdown();
        ResultSet rs = sql.executeQuery("select mandant, userid, tac, opc, rc from journal", null);
        try {
            assertTrue(rs.next());
            assertEquals("A01", rs.getString(1).trim());
            assertEquals("MAX", rs.getString(2).trim());
            assertEquals("MANDANT", rs.getString(3).trim());
            assertEquals("IUPD", rs.getString(4).trim());
            assertFalse(rs.next());
        } finally {
            sql.close(rs);
        }
    }

    @Test
    public void serverInfo() throws Exception {
        // A null client version is accepted and reports database version 1, while r100 is refused
        // with VersionMismatchException.
        InstanceInfo info = sp.getServerInfoService().getServerInfo2(null);
        assertEquals(1, (int) info.getDbVersion());
        try {
            sp.getServerInfoService().getServerInfo2("r100");
            fail("zu alter Client angenommen");
        } catch (VersionMismatchException e) {
            // erwartet
        }
    }

    /**
     * Ohne Lizenz ist kein Mandant lizenziert und keine KaiDroid-ID zugelassen; unlesbare
     * Lizenzdaten werden abgewiesen.
     */
    @Test
    public void lizenzWeistAb() throws Exception {
        Mandant mandant = new Mandant();
        mandant.setMandant("A01");
        // With no licence stored, the mandant is not licensed and the device check throws instead
        // of returning.
        assertFalse(sp.getLizenzService().isMandantLizensiert(mandant));
        try {
            sp.getLizenzService().checkKaidroidDeviceLicense(mandant, "unbekannt");
            fail("KaiDroid-ID ohne Lizenz angenommen");
        } catch (LizenzException e) {
            // erwartet
        }
        // die ausgelieferte (leere) Lizenz lässt sich wieder lesen und lizenziert ebenfalls nichts
        sql.executeUpdate("update btfsystem set lizenz=?", new Object[]{sp.getLizenzService().getEncryptedLizenz()});
        assertFalse(sp.getLizenzService().isMandantLizensiert(mandant));
        // Text that is not a licence makes the check throw LizenzException; the finally block
        // clears the licence again so the other tests see none stored.
        sql.executeUpdate("update btfsystem set lizenz=?", new Object[]{"keine Lizenz"});
        try {
            sp.getLizenzService().isMandantLizensiert(mandant);
            fail("ungültige Lizenz angenommen");
        } catch (LizenzException e) {
            // erwartet
        } finally {
            sql.executeUpdate("update btfsystem set lizenz=null", null);
        }
    }
}
