/*
 * Runs the server's ORG* and BER* transactions for organisational units and their areas. org and
 * orgs take an explicit connection, so they can run either as the default tester or as a second
 * user opened with als. ber and the direct requests go through Stamm's shared connection. The
 * second test inserts a user and a permission row by SQL that names only unit SR2, then compares
 * what that user and the tester may see, create and delete.
 */
package de.ixnovo.Kai.jobs.stamm;

import de.ixnovo.Kai.Application;
import de.ixnovo.Kai.KaiServerSupport;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaBereichData;
import de.ixnovo.Kai.data.DtaBereichPKey;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaOrgEinheitData;
import de.ixnovo.Kai.data.DtaOrgEinheitPKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import org.junit.Test;

import static de.ixnovo.Kai.KaiServerSupport.putReq;
import static de.ixnovo.Kai.KaiServerSupport.s;
import static de.ixnovo.Kai.jobs.stamm.Stamm.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Organisationseinheiten und Bereiche (ORG*, BER*) über den gestarteten Server */
public class OrgJobsTest {

    /**
     * Returns the ORGPUT return code on connection c. The reply text must be read from c; msg()
     * reads only the shared connection.
     */
    static int org(B2Connection c, String op, String oe, String bez) throws Exception {
        B3MessagePutRequest put = putReq(MessageFactory.putOrgReq);
        DtaOrgEinheitPKey key = (DtaOrgEinheitPKey) put.getPKeyZeile(0);
        mh(key.manHH);
        key.orgeinheit.fromExternalString(oe);
        ((DtaOrgEinheitData) put.getDataZeile(0)).bezeichnung.fromExternalString(bez);
        return c.anfragen3("ORGPUT", op, put, MessageFactory.newPutResp(MessageFactory.putOrgResp));
    }

    static int ber(String op, String oe, String be, String bez) throws Exception {
        B3MessagePutRequest put = putReq(MessageFactory.putBereichReq);
        DtaBereichPKey key = (DtaBereichPKey) put.getPKeyZeile(0);
        mh(key.orgEinheitKey.manHH);
        key.orgEinheitKey.orgeinheit.fromExternalString(oe);
        key.bereich.fromExternalString(be);
        ((DtaBereichData) put.getDataZeile(0)).bezeichnung.fromExternalString(bez);
        return run("BERPUT", op, put, MessageFactory.newPutResp(MessageFactory.putBereichResp));
    }

    /**
     * Pages org units from token onward and asserts return code 0, using c's own message as the
     * failure text.
     */
    static B3MessageQryResponse orgs(B2Connection c, String token) throws Exception {
        B3MessageQryRequest qry = MessageFactory.newQryReq(MessageFactory.qryOrgReq);
        mh(qry.sKey);
        qry.token.fromExternalString(token);
        B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryOrgResp);
        assertEquals(c.getMessage(), 0, c.anfragen3("ORGQRY", "IQRY", qry, resp));
        return resp;
    }

    /** ORG/BER: anlegen, ändern, lesen, Seiten, zählen; Löschen mit Bereich abgelehnt (rc 2), ADEL löscht die Bereiche mit */
    @Test
    public void orgeinheitenUndBereiche() throws Exception {
        // c is the shared connection itself, so msg() after org(c, ...) shows that reply.
        B2Connection c = con();
        assertEquals(0, org(c, "IWRT", "SO1", "Verwaltung"));
        assertEquals(0, org(c, "IWRT", "SO2", "Technik"));
        assertEquals(99, org(c, "IWRT", "SO3", ""));
        assertEquals("Bezeichnung erforderlich.", msg());
        assertEquals(99, org(c, "IWRT", "SO1", "doppelt"));
        assertEquals(0, org(c, "IUPD", "SO2", "Technik und Bau"));
        journal(1, "ORGPUT", "IUPD", msg());
        // Worked example: the writes of SB1 and SB2 and the update of SB2 succeed, giving
        // berVersion + 3. SO9 has no org unit, so its area is rejected and does not count.
        int berVersion = cacheVersion(Application.BEREICH_CACHENAME);
        assertEquals(0, ber("IWRT", "SO1", "SB1", "Personal"));
        assertEquals(0, ber("IWRT", "SO1", "SB2", "Finanzen"));
        assertEquals(99, ber("IWRT", "SO9", "SB1", "ohne Orgeinheit"));
        assertEquals(0, ber("IUPD", "SO1", "SB2", "Kasse"));
        assertEquals(berVersion + 3, cacheVersion(Application.BEREICH_CACHENAME));

        // With token "SO1" the page starts after SO1, so row 0 is SO2 with its updated
        // description.
        B3MessageQryResponse page = orgs(c, "SO1");
        assertEquals("SO2", s(((DtaOrgEinheit) page.getZeile(0)).pKey.orgeinheit));
        assertEquals("Technik und Bau", s(((DtaOrgEinheit) page.getZeile(0)).data.bezeichnung));
        B3MessageQryRequest qry = MessageFactory.newQryReq(MessageFactory.qryBereichReq);
        mh(((DtaOrgEinheitPKey) qry.sKey).manHH);
        ((DtaOrgEinheitPKey) qry.sKey).orgeinheit.fromExternalString("SO1");
        B3MessageQryResponse bereiche = MessageFactory.newQryResp(MessageFactory.qryBereichResp);
        ok("BERQRY", "IQRY", qry, bereiche);
        assertEquals(2, bereiche.count.getContent());
        assertEquals("Kasse", s(((DtaBereich) bereiche.getZeile(1)).data.bezeichnung));
        // The count is taken before the deletions below. After IDEL removes SB2 and ADEL removes
        // SO1 together with SB1, it must be alle - 3.
        qry = MessageFactory.newQryReq(MessageFactory.qryOrgReq);
        mh(qry.sKey);
        B3MessageQryResponse cnt = MessageFactory.newQryResp(MessageFactory.qryCountResp);
        ok("ORGQRY", "CNT", qry, cnt);
        int alle = ((DtaCountData) cnt.getZeile(0)).count.getContent();

        B3MessageGetRequest get = MessageFactory.newGetReq(MessageFactory.getOrgReq);
        mh(((DtaOrgEinheitPKey) get.pKey).manHH);
        ((DtaOrgEinheitPKey) get.pKey).orgeinheit.fromExternalString("SO1");
        B3MessageGetResponse oe = MessageFactory.newGetResp(MessageFactory.getOrgResp);
        ok("ORGGET", "IANZ", get, oe);
        assertEquals("Verwaltung", s(((DtaOrgEinheit) oe.data).data.bezeichnung));
        get = MessageFactory.newGetReq(MessageFactory.getBereichReq);
        DtaBereichPKey bk = (DtaBereichPKey) get.pKey;
        mh(bk.orgEinheitKey.manHH);
        bk.orgEinheitKey.orgeinheit.fromExternalString("SO1");
        bk.bereich.fromExternalString("SB1");
        B3MessageGetResponse be = MessageFactory.newGetResp(MessageFactory.getBereichResp);
        ok("BERGET", "IANZ", get, be);
        assertEquals("Personal", s(((DtaBereich) be.data).data.bezeichnung));

        // SO1 still has areas, so IDEL returns 2. After SB2 is deleted, ADEL deletes SO1 and its
        // remaining area SB1, and the journal records that under BERPUT/ADEL.
        assertEquals(2, org(c, "IDEL", "SO1", ""));
        assertEquals(0, ber("IDEL", "SO1", "SB2", ""));
        assertEquals(0, org(c, "ADEL", "SO1", ""));
        journal(1, "BERPUT", "ADEL", "Bereich SB1 gelöscht.");
        ok("ORGQRY", "CNT", qry, cnt);
        assertEquals(alle - 3, ((DtaCountData) cnt.getZeile(0)).count.getContent());
    }

    /** ein Benutzer mit Orgeinheiten in den Rechten sieht nur diese und legt keine anderen an; Inventar verhindert das Löschen */
    @Test
    public void nurDieOrgeinheitenDesBenutzers() throws Exception {
        // The user gets an empty password, which matches setUser(user, "") in als. The permission
        // row lists only org unit SR2 in oe01.
        insert("benutzer", "mandant, userid, passwd, name, gesperrt, faultylogin, isinitpwd",
                KaiServerSupport.MANDANT, "ORGUSER", "", "Org", 0, 0, 0);
        insert("permissions", "mandant, userid, buckr, p_online, p_offline, p_anl, p_config, p_admin, oe01",
                KaiServerSupport.MANDANT, "ORGUSER", "    ", 1, 1, 1, 1, 0, "SR2");
        B2Connection tester = con();
        B2Connection orgUser = als("ORGUSER");
        // The tester may create SR1. ORGUSER may create SR2, which is listed in its permissions,
        // but not SR3.
        assertEquals(0, org(tester, "IWRT", "SR1", "fremd"));
        assertEquals(0, org(orgUser, "IWRT", "SR2", "eigen"));
        assertEquals(99, org(orgUser, "IWRT", "SR3", "nicht erlaubt"));
        assertTrue(orgUser.getMessage(), orgUser.getMessage().startsWith("Keine Berechtigung zum Anlegen der "));

        // ORGUSER sees only SR2 under "SR", while the tester sees SR1 and then SR2. ORGUSER also
        // may not delete SR1.
        B3MessageQryResponse page = orgs(orgUser, "SR");
        assertEquals(1, page.count.getContent());
        assertEquals("SR2", s(((DtaOrgEinheit) page.getZeile(0)).pKey.orgeinheit));
        assertEquals("SR2", s(((DtaOrgEinheit) orgs(tester, "SR").getZeile(1)).pKey.orgeinheit));
        assertEquals(99, org(orgUser, "IDEL", "SR1", ""));

        // An inventory item is placed in SR2, so the tester's IDEL is rejected and the message
        // names SR2.
        insert("inventar", "mandant, haushalt, nummer, bezeichnung, orgeinheit",
                KaiServerSupport.MANDANT, KaiServerSupport.BUCKR, "SR-1", "Stuhl", "SR2");
        assertEquals(99, org(tester, "IDEL", "SR2", ""));
        assertTrue(tester.getMessage(), tester.getMessage().trim().endsWith(" SR2 existiert noch ein Inventargut."));
    }
}
