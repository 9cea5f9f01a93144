/*
 * Exercises the maintenance jobs for label types, label layouts, label positions and screen
 * layouts against the running server. The four put helpers ett, etl, etp and lay each fill one
 * request row, set the mandant key through mh and send it with run, returning the job's return
 * code so tests can assert 0, 2, 97 or 99. The etiketten test builds a type, layout and position
 * hierarchy, queries it and checks the deletion rules. The layouts test covers duplicates, cache
 * versions and what LAYQRY shows to a user without admin rights. The helpers mh, run, ok, msg,
 * journal, cacheVersion, insert, con and als come statically from Stamm.
 */
package de.ixnovo.Kai.jobs.stamm;

import de.ixnovo.Kai.Application;
import de.ixnovo.Kai.KaiServerSupport;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.Kai.data.DtaEtiLayData;
import de.ixnovo.Kai.data.DtaEtiLayPKey;
import de.ixnovo.Kai.data.DtaEtiPos;
import de.ixnovo.Kai.data.DtaEtiPosData;
import de.ixnovo.Kai.data.DtaEtiPosPKey;
import de.ixnovo.Kai.data.DtaEtiTyp;
import de.ixnovo.Kai.data.DtaEtiTypData;
import de.ixnovo.Kai.data.DtaEtiTypPKey;
import de.ixnovo.Kai.data.DtaLayoutDef;
import de.ixnovo.Kai.data.DtaLayoutDefData;
import de.ixnovo.Kai.data.DtaLayoutDefPKey;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.halloServer.B2Connection;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static de.ixnovo.Kai.KaiServerSupport.putReq;
import static de.ixnovo.Kai.KaiServerSupport.s;
import static de.ixnovo.Kai.jobs.stamm.Stamm.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Etikettentypen, -layouts, -positionen und Layouts (ETT*, ETL*, ETP*, LAY*) über den gestarteten Server */
public class EtikettJobsTest {

    /**
     * The key is mandant plus type code, the data only the description; op is the job operation
     * code, such as IWRT, IUPD, IDEL or ADEL.
     */
    static int ett(String op, String typ, String bez) throws Exception {
        B3MessagePutRequest put = putReq(MessageFactory.putEttReq);
        DtaEtiTypPKey key = (DtaEtiTypPKey) put.getPKeyZeile(0);
        mh(key.manHH);
        key.etityp.fromExternalString(typ);
        ((DtaEtiTypData) put.getDataZeile(0)).bezeichnung.fromExternalString(bez);
        return run("ETTPUT", op, put, MessageFactory.newPutResp(MessageFactory.putEttResp));
    }

    static int etl(String op, String typ, String lay, String bez) throws Exception {
        B3MessagePutRequest put = putReq(MessageFactory.putEtlReq);
        DtaEtiLayPKey key = (DtaEtiLayPKey) put.getPKeyZeile(0);
        mh(key.etiTypPKey.manHH);
        key.etiTypPKey.etityp.fromExternalString(typ);
        key.etilay.fromExternalString(lay);
        DtaEtiLayData data = (DtaEtiLayData) put.getDataZeile(0);
        data.bezeichnung.fromExternalString(bez);
        // Every layout written through this helper is flagged as an inventory label.
        data.invetikett.setContent(true);
        return run("ETLPUT", op, put, MessageFactory.newPutResp(MessageFactory.putEtlResp));
    }

    /**
     * The x and y positions are part of the key, so writing the same coordinates twice with IWRT
     * is a duplicate.
     */
    static int etp(String op, String typ, String lay, int x, int y, String formel) throws Exception {
        B3MessagePutRequest put = putReq(MessageFactory.putEtpReq);
        DtaEtiPosPKey key = (DtaEtiPosPKey) put.getPKeyZeile(0);
        mh(key.etiLayPKey.etiTypPKey.manHH);
        key.etiLayPKey.etiTypPKey.etityp.fromExternalString(typ);
        key.etiLayPKey.etilay.fromExternalString(lay);
        key.xpos.setContent(x);
        key.ypos.setContent(y);
        ((DtaEtiPosData) put.getDataZeile(0)).formel.fromExternalString(formel);
        return run("ETPPUT", op, put, MessageFactory.newPutResp(MessageFactory.putEtpResp));
    }

    static int lay(String op, String user, String layout, String name) throws Exception {
        B3MessagePutRequest put = putReq(MessageFactory.putLayoutDefReq);
        DtaLayoutDefPKey key = (DtaLayoutDefPKey) put.getPKeyZeile(0);
        mh(key.manHH);
        key.userid.fromExternalString(user);
        key.layout.fromExternalString(layout);
        ((DtaLayoutDefData) put.getDataZeile(0)).name.fromExternalString(name);
        return run("LAYPUT", op, put, MessageFactory.newPutResp(MessageFactory.putLayoutDefResp));
    }

    /** ETT/ETL/ETP: anlegen, ändern, lesen; Typ mit Layout nicht löschbar (rc 2), ADEL löscht Layouts und Positionen mit */
    @Test
    public void etiketten() throws Exception {
        assertEquals(0, ett("IWRT", "SE-A4", "A4 quer"));
        assertEquals(0, ett("IWRT", "SE-ZWEI", "Zweibahnig"));
        // An empty type code is rejected with 99 and a message; a code starting with "@" is
        // rejected as well.
        assertEquals(99, ett("IWRT", "", "ohne Typ"));
        assertEquals("Etikettentyp erforderlich.", msg());
        assertEquals(99, ett("IWRT", "@SE", "Sonderzeichen"));
        assertEquals(0, ett("IUPD", "SE-ZWEI", "Zweibahnig 70x36"));
        // Three ETL writes succeed here (two IWRT and one IUPD), so the layout cache version rises
        // by exactly 3; the two rejected writes do not count.
        int layVersion = cacheVersion(Application.ETILAY_CACHENAME);
        assertEquals(0, etl("IWRT", "SE-A4", "SGROSS", "Groß"));
        assertEquals(0, etl("IWRT", "SE-A4", "SKLEIN", "Klein"));
        assertEquals(99, etl("IWRT", "SE-A4", "LEER", ""));
        assertEquals("Bezeichnung erforderlich.", msg());
        assertEquals(99, etl("IWRT", "SE-XX", "SGROSS", "ohne Typ"));
        assertEquals(0, etl("IUPD", "SE-A4", "SKLEIN", "Klein 30mm"));
        assertEquals(layVersion + 3, cacheVersion(Application.ETILAY_CACHENAME));
        assertEquals(0, etp("IWRT", "SE-A4", "SGROSS", 1, 1, "NUMMER"));
        assertEquals(0, etp("IWRT", "SE-A4", "SGROSS", 1, 2, "BEZ"));
        assertEquals(0, etp("IWRT", "SE-A4", "SGROSS", 2, 1, "RAUM"));
        // Position 1/2 already exists, so IWRT returns 99 while IUPD on the same key replaces the
        // formula. The journal text shows x and y as three-digit numbers.
        assertEquals(99, etp("IWRT", "SE-A4", "SGROSS", 1, 2, "doppelt"));
        assertEquals(0, etp("IUPD", "SE-A4", "SGROSS", 1, 2, "BEZEICHNUNG"));
        journal(1, "ETPPUT", "IUPD", "Position 001/002 geändert.");

        B3MessageQryRequest qry = MessageFactory.newQryReq(MessageFactory.qryEttReq);
        mh(qry.sKey);
        qry.token.fromExternalString("SE-A4");
        B3MessageQryResponse typen = MessageFactory.newQryResp(MessageFactory.qryEttResp);
        ok("ETTQRY", "IQRE", qry, typen);
        // With token SE-A4 the first row is SE-ZWEI. The token "001002" further down likewise
        // leaves only position 2/1, so rows come back that sort after the token.
        assertEquals("SE-ZWEI", s(((DtaEtiTyp) typen.getZeile(0)).pKey.etityp));
        assertEquals("Zweibahnig 70x36", s(((DtaEtiTyp) typen.getZeile(0)).data.bezeichnung));
        // IQRD: die Standard-Etikettentypen und ihre Layouts
        qry.token.fromExternalString("");
        // IQRD with an empty token lists the standard label types, and the first one's layouts
        // start with "Standard".
        ok("ETTQRY", "IQRD", qry, typen = MessageFactory.newQryResp(MessageFactory.qryEttResp));
        assertTrue(typen.count.getContent() > 0);
        String standard = s(((DtaEtiTyp) typen.getZeile(0)).pKey.etityp);
        qry = MessageFactory.newQryReq(MessageFactory.qryEtlReq);
        mh(((DtaEtiTypPKey) qry.sKey).manHH);
        ((DtaEtiTypPKey) qry.sKey).etityp.fromExternalString(standard);
        B3MessageQryResponse layouts = MessageFactory.newQryResp(MessageFactory.qryEtlResp);
        ok("ETLQRY", "IQRD", qry, layouts);
        assertEquals("Standard", s(((DtaEtiLay) layouts.getZeile(0)).pKey.etilay));

        qry = MessageFactory.newQryReq(MessageFactory.qryEtlReq);
        mh(((DtaEtiTypPKey) qry.sKey).manHH);
        ((DtaEtiTypPKey) qry.sKey).etityp.fromExternalString("SE-A4");
        ok("ETLQRY", "IQRE", qry, layouts = MessageFactory.newQryResp(MessageFactory.qryEtlResp));
        // Both layouts of SE-A4 come back in key order (SGROSS, SKLEIN), the second with its
        // updated description.
        assertEquals(2, layouts.count.getContent());
        assertEquals("Klein 30mm", s(((DtaEtiLay) layouts.getZeile(1)).data.bezeichnung));
        qry = MessageFactory.newQryReq(MessageFactory.qryEtpReq);
        DtaEtiLayPKey lk = (DtaEtiLayPKey) qry.sKey;
        mh(lk.etiTypPKey.manHH);
        lk.etiTypPKey.etityp.fromExternalString("SE-A4");
        lk.etilay.fromExternalString("SGROSS");
        B3MessageQryResponse pos = MessageFactory.newQryResp(MessageFactory.qryEtpResp);
        ok("ETPQRY", "IQRE", qry, pos);
        assertEquals(3, pos.count.getContent());
        // Three positions in key order (1/1, 1/2, 2/1); the middle one carries the formula set by
        // IUPD.
        assertEquals("BEZEICHNUNG", s(((DtaEtiPos) pos.getZeile(1)).data.formel));
        qry.token.fromExternalString("001002");
        ok("ETPQRY", "IQRE", qry, pos = MessageFactory.newQryResp(MessageFactory.qryEtpResp));
        assertEquals(1, pos.count.getContent());
        assertEquals("RAUM", s(((DtaEtiPos) pos.getZeile(0)).data.formel));

        assertEquals(0, etp("IDEL", "SE-A4", "SGROSS", 2, 1, ""));
        // While layouts exist, IDEL on the type returns 2 and the message gives how many remain.
        assertEquals(2, ett("IDEL", "SE-A4", ""));
        assertEquals("Für Etikettentyp SE-A4 existieren noch 2 Etikettenlayouts.", msg());
        assertEquals(0, etl("IDEL", "SE-A4", "SKLEIN", ""));
        // After SKLEIN is gone, ADEL removes the type together with SGROSS and its positions. The
        // journal records the layout deletion under ETLPUT, and the position query then returns
        // nothing.
        assertEquals(0, ett("ADEL", "SE-A4", ""));
        journal(1, "ETLPUT", "ADEL", "Etikettenlayout SGROSS gelöscht.");
        qry.token.fromExternalString("");
        ok("ETPQRY", "IQRE", qry, pos = MessageFactory.newQryResp(MessageFactory.qryEtpResp));
        assertEquals(0, pos.count.getContent());
    }

    /** Layouts (user/layout) der Seite ab Anfang, nur die dieses Tests */
    static List<String> layouts(B2Connection c) throws Exception {
        B3MessageQryRequest qry = MessageFactory.newQryReq(MessageFactory.qryLayoutDefReq);
        mh(qry.sKey);
        B3MessageQryResponse page = MessageFactory.newQryResp(MessageFactory.qryLayoutDefResp);
        // Asks on the given connection, so the visibility of another user can be checked. The
        // assert prints the server message if the return code is not 0.
        assertEquals(c.getMessage(), 0, c.anfragen3("LAYQRY", "IQRX", qry, page));
        List<String> l = new ArrayList<>();
        for (int i = 0; i < page.count.getContent(); i++) {
            DtaLayoutDef d = (DtaLayoutDef) page.getZeile(i);
            // Only layouts whose name contains "SL" are kept, so rows from other data do not
            // affect the comparisons.
            if (s(d.pKey.layout).contains("SL"))
                l.add(s(d.pKey.userid) + "/" + s(d.pKey.layout));
        }
        return l;
    }

    /** LAY: anlegen, ändern, löschen (ein doppeltes Layout gibt rc 97); LAYQRY zeigt ohne p_admin nur eigene und "*"-Layouts */
    @Test
    public void layouts() throws Exception {
        int version = cacheVersion(Application.LAYOUT_CACHENAME);
        // Four IWRT and one IUPD succeed, so the layout cache version rises by 5; the duplicate
        // with return code 97 does not count.
        assertEquals(0, lay("IWRT", KaiServerSupport.USER, "SL1", "Inventarliste"));
        assertEquals(0, lay("IWRT", "SANDERER", "*SL2", "für alle"));
        assertEquals(0, lay("IWRT", "SANDERER", "SL3", "privat"));
        assertEquals(0, lay("IWRT", "SLUSER", "SL4", "eigen"));
        assertEquals(97, lay("IWRT", KaiServerSupport.USER, "SL1", "nochmal"));
        assertEquals("Layout SL1 ist bereits vorhanden", msg());
        assertEquals(0, lay("IUPD", KaiServerSupport.USER, "SL1", "Inventarliste neu"));
        journal(1, "LAYPUT", "IUPD", "Layout SL1 geändert.");
        assertEquals(version + 5, cacheVersion(Application.LAYOUT_CACHENAME));

        // The default connection sees all four layouts, sorted by user and then layout.
        assertEquals(Arrays.asList("SANDERER/*SL2", "SANDERER/SL3", "SLUSER/SL4", "TESTER/SL1"), layouts(con()));
        insert("benutzer", "mandant, userid, passwd, name, gesperrt, faultylogin, isinitpwd",
                KaiServerSupport.MANDANT, "SLUSER", "", "ohne Admin", 0, 0, 0);
        // SLUSER gets the listed permissions but p_admin 0, so on its own connection LAYQRY keeps
        // only its own layout and the one starting with "*".
        insert("permissions", "mandant, userid, buckr, p_online, p_offline, p_anl, p_config, p_admin",
                KaiServerSupport.MANDANT, "SLUSER", "    ", 1, 1, 1, 1, 0);
        assertEquals(Arrays.asList("SANDERER/*SL2", "SLUSER/SL4"), layouts(als("SLUSER")));
        // Deleting SL3 removes it from the default user's list, and the other three remain.
        assertEquals(0, lay("IDEL", "SANDERER", "SL3", ""));
        assertEquals(Arrays.asList("SANDERER/*SL2", "SLUSER/SL4", "TESTER/SL1"), layouts(con()));
    }
}
