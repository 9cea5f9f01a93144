/*
 * Exercises login, lock-out and permission resolution against one shared in-memory database seeded
 * in setUp with two clients, three booking areas, four users and their permission rows. ADMIN has
 * an empty client and is the global administrator. MAX inherits the rights of VORLAGE through
 * permissionparent, while MORITZ has no permission rows. The login tests change counters in
 * benutzer, which intColumn reads back directly. MAX and MORITZ are each logged in by only one
 * test, so the tests do not disturb each other's rows.
 */
package de.ixnovo.Kai.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.client.LocalServiceProviderImpl;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Anmeldung und Rechte: UserService, BerechtigungsService, MandantenService.
 */
public class UserServiceImplTest {
    private static LocalServiceProviderImpl sp;
    /**
     * Kept so that intColumn can query benutzer directly.
     */
    private static AbstractSql sql;

    @BeforeClass
    public static void setUp() {
        sp = KaiTestDb.create();
        sql = sp.getSqlBean().get();
        KaiTestDb.insert(sql, "mandanten", "mandant, bezeichnung", "A01", "Alpha");
        KaiTestDb.insert(sql, "mandanten", "mandant, bezeichnung", "B02", "Beta");
        String bk = "mandant, buckr, bezeichnung, bezeichnungGebaeude, autoinvnum, noanlbu";
        KaiTestDb.insert(sql, "buchungskreise", bk, "A01", "0000", "Alpha Mandant", "Haus", 0, 0);
        // bezeichnungGebaeude is set only in 0000, and getBuchungskreisParams for 0001 later
        // returns it from there.
        KaiTestDb.insert(sql, "buchungskreise", bk, "A01", "0001", "Alpha Eins", null, 0, 0);
        KaiTestDb.insert(sql, "buchungskreise", bk, "B02", "0001", "Beta Eins", null, 0, 0);
        String u = "mandant, userid, passwd, faultylogin, gesperrt, permissionparent";
        // Passwords are stored through B2Utils.crypt, while login receives the plain text
        // encrypted with B2Utils.encryptAES.
        KaiTestDb.insert(sql, "benutzer", u, "", "ADMIN", B2Utils.crypt("admin1", 8), 0, 0, "");
        KaiTestDb.insert(sql, "benutzer", u, "A01", "VORLAGE", B2Utils.crypt("vorlage", 8), 0, 0, "");
        KaiTestDb.insert(sql, "benutzer", u, "A01", "MAX", B2Utils.crypt("geheim", 8), 0, 0, "VORLAGE");
        KaiTestDb.insert(sql, "benutzer", u, "A01", "MORITZ", B2Utils.crypt("geheim", 8), 0, 0, "");
        String p = "mandant, userid, buckr, p_online, p_offline, p_anl, p_config, p_admin";
        // Empty client and area with all five flags set.
        KaiTestDb.insert(sql, "permissions", p, "", "ADMIN", "", 1, 1, 1, 1, 1);
        // VORLAGE has online and offline rights in 0001, and online and config rights in 0000.
        // p_anl is 0 in both rows.
        KaiTestDb.insert(sql, "permissions", p, "A01", "VORLAGE", "0001", 1, 1, 0, 0, 0);
        KaiTestDb.insert(sql, "permissions", p, "A01", "VORLAGE", "0000", 1, 0, 0, 1, 0);
    }

    @AfterClass
    public static void tearDown() {
        sp.reset();
    }

    @Test
    public void loginWithWrongAndRightPassword() throws Exception {
        try {
            // The wrong password must throw a ServiceException and raise faultylogin from 0 to 1.
            sp.getUserService().login("A01", "MAX", B2Utils.encryptAES("falsch"), false);
            fail("falsches Passwort angenommen");
        } catch (ServiceException e) {
            assertEquals(1, intColumn("faultylogin", "MAX"));
        }
        // The client is given in lower case and the login still succeeds. A successful login
        // resets faultylogin to 0 and sets lastloginok to 1.
        User user = sp.getUserService().login("a01", "MAX", B2Utils.encryptAES("geheim"), false);
        assertEquals("MAX", user.getUserid());
        assertEquals(0, intColumn("faultylogin", "MAX"));
        assertEquals(1, intColumn("lastloginok", "MAX"));
        try {
            sp.getUserService().login("A01", "NIEMAND", B2Utils.encryptAES("geheim"), false);
            fail("unbekannter Benutzer angenommen");
        } catch (ServiceException e) {
            // erwartet
        }
    }

    @Test
    public void loginLocksUserAfterMaxFaultLogin() throws Exception {
        // Three failed logins are enough to set gesperrt, after which even the right password is
        // refused with a message containing "gesperrt".
        for (int i = 0; i < 3; i++) {
            try {
                sp.getUserService().login("A01", "MORITZ", B2Utils.encryptAES("falsch"), false);
                fail("falsches Passwort angenommen");
            } catch (ServiceException e) {
                // erwartet
            }
        }
        assertEquals(1, intColumn("gesperrt", "MORITZ"));
        try {
            sp.getUserService().login("A01", "MORITZ", B2Utils.encryptAES("geheim"), false);
            fail("gesperrter Benutzer angemeldet");
        } catch (ServiceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("gesperrt"));
        }
    }

    @Test
    public void berechtigungen() throws Exception {
        // ADMIN logs in with an empty client.
        User admin = sp.getUserService().login("", "ADMIN", B2Utils.encryptAES("admin1"), false);
        // Built by hand instead of logging in, so MAX's login counters stay untouched.
        User max = user("A01", "MAX");
        assertTrue(sp.getBerechtigungsService().isGlobalAdmin(admin));
        assertFalse(sp.getBerechtigungsService().isGlobalAdmin(max));
        // MAX erbt die Rechte von VORLAGE: offline nur im Buchungskreis 0001
        assertTrue(sp.getBerechtigungsService().darfOfflineErfassen(max, buckr("A01", "0001")));
        assertFalse(sp.getBerechtigungsService().darfOfflineErfassen(max, buckr("A01", "0000")));
        // p_anl is 0 because the inherited VORLAGE row for 0001 has p_anl 0.
        assertEquals(0, (int) sp.getUserService().getCompactBuckrPermissions(max, max, buckr("A01", "0001"), ManBuckrMode.ALL).getP_anl());
        // die Liste je Benutzer enthält nur dessen eigene Zeilen (so überträgt die Synchronisation jede Zeile einmal)
        assertTrue(sp.getUserService().getAllPermissionsPerUser(max, max).isEmpty());
        Mandant a01 = new Mandant();
        a01.setMandant("A01");
        // ADMIN is listed under A01 although its own client is empty. The ids are sorted so that
        // the check does not depend on query order.
        List<User> users = sp.getUserService().getAllUserPerMandant(admin, a01, Boolean.TRUE);
        assertEquals("[ADMIN, MAX, MORITZ, VORLAGE]", users.stream().map(User::getUserid).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    public void mandantenListen() throws Exception {
        User admin = user("", "ADMIN");
        User max = user("A01", "MAX");
        // In admin mode ADMIN sees both clients, while MAX sees only A01.
        assertEquals("[A01, B02]", mandanten(sp.getMandantenService().getAllMandanten(admin, ManBuckrMode.ADMIN)));
        assertEquals("[A01]", mandanten(sp.getMandantenService().getAllMandanten(max, ManBuckrMode.ADMIN)));
        // MAX verwaltet nur A01 (p_config über VORLAGE); ohne Lizenz liefert nur der Admin-Modus Mandanten
        assertEquals("[]", mandanten(sp.getMandantenService().getAllMandanten(max, ManBuckrMode.ALL)));

        // MAX gets both areas of A01 through VORLAGE's rows in 0000 and 0001.
        List<Buchungskreis> bks = sp.getMandantenService().getAllBuchungskreise(max, ManBuckrMode.ALL);
        assertEquals("[A01/0000, A01/0001]", bks.stream().map(b -> b.getMandant() + "/" + b.getBuckr()).sorted().collect(Collectors.toList()).toString());
        // SYNC mode narrows the result to a single area.
        assertEquals(1, sp.getMandantenService().getAllBuchungskreise(max, ManBuckrMode.SYNC).size());

        Buchungskreis params = sp.getMandantenService().getBuchungskreisParams(max, buckr("A01", "0001"));
        assertEquals("Alpha Eins", params.getBezeichnung());
        // The 0001 row has a null building name, so this value comes from the 0000 row.
        assertEquals("Haus", params.getBezeichnunggebaeude());
    }

    private static String mandanten(List<Mandant> list) {
        return list.stream().map(Mandant::getMandant).sorted().collect(Collectors.toList()).toString();
    }

    /**
     * The User is not loaded from the database, so permissionparent is set by hand to match MAX's
     * seeded row.
     */
    private static User user(String mandant, String userid) {
        User u = new User();
        u.setMandant(mandant);
        u.setUserid(userid);
        u.setPermissionparent(userid.equals("MAX") ? "VORLAGE" : "");
        return u;
    }

    private static Buchungskreis buckr(String mandant, String buckr) {
        Buchungskreis bk = new Buchungskreis();
        bk.setMandant(mandant);
        bk.setBuckr(buckr);
        return bk;
    }

    /**
     * Reads one int column of the user's row. The assertion fails if the row is missing, and the
     * ResultSet is closed in finally even then.
     */
    private static int intColumn(String column, String userid) throws Exception {
        ResultSet rs = sql.executeQuery("select " + column + " from benutzer where userid=?", new Object[]{userid});
        try {
            assertTrue(rs.next());
            return rs.getInt(1);
        } finally {
            sql.close(rs);
        }
    }
}
