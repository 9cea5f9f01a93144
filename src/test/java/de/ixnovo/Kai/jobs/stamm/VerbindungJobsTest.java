/*
 * Drives the connection put and query transactions, the permission read, and the pattern and
 * number queries through the running server. The con builder fills a CONPUT request with a name,
 * description and type plus a fixed applid and loopback URL, and returns the transaction's return
 * code. The other tests first write their own rows with insert or update and then read them back,
 * so the setup steps must stay ahead of the queries.
 */
package de.ixnovo.Kai.jobs.stamm;

import de.ixnovo.Kai.Application;
import de.ixnovo.Kai.KaiServerSupport;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaConnection;
import de.ixnovo.Kai.data.DtaConnectionData;
import de.ixnovo.Kai.data.DtaConnectionPKey;
import de.ixnovo.Kai.data.DtaConnectionSKey01;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvNum;
import de.ixnovo.Kai.data.DtaPerm;
import de.ixnovo.Kai.data.DtaPermPKey;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.Kai.formatter.StandardPattern;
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

/** Verbindungen, Berechtigungen, Muster und Inventarnummern (CON*, PERGET, MUSQRY, INUQRY) über den gestarteten Server */
public class VerbindungJobsTest {

    /**
     * Only name, description and type vary between calls; applid and URL are the same each time,
     * so the type tests change only that field.
     */
    static int con(String op, String name, String bez, String type) throws Exception {
        B3MessagePutRequest put = putReq(MessageFactory.putConnectionReq);
        DtaConnectionPKey key = (DtaConnectionPKey) put.getPKeyZeile(0);
        mh(key.manHH);
        key.name.fromExternalString(name);
        DtaConnectionData data = (DtaConnectionData) put.getDataZeile(0);
        data.bezeichnung.fromExternalString(bez);
        data.applid.fromExternalString("sapa");
        data.type.fromExternalString(type);
        data.url.fromExternalString("http://127.0.0.1:1/anlbu");
        return run("CONPUT", op, put, MessageFactory.newPutResp(MessageFactory.putConnectionResp));
    }

    /** CON: anlegen, ändern, Seiten; ungültiger Typ und leere Pflichtfelder rc 99; Löschen abgelehnt, solange ein Buchungskreis die Verbindung nutzt */
    @Test
    public void verbindungen() throws Exception {
        // Three puts succeed before the check (SCON1 and SCON2 inserted, SCON2 updated), giving
        // version + 3; the three rejected puts do not raise the expected value.
        int version = cacheVersion(Application.CONNECTION_CACHENAME);
        assertEquals(0, con("IWRT", "SCON1", "Anlagenbuchhaltung", "http"));
        // http, local and https are accepted as types in this test, while ftp is refused with rc
        // 99 and a message that quotes the value.
        assertEquals(0, con("IWRT", "SCON2", "Zweite", "local"));
        assertEquals(99, con("IWRT", "SCON3", "", "http"));
        assertEquals("Bezeichnung erforderlich.", msg());
        assertEquals(99, con("IWRT", "SCON3", "Falsch", "ftp"));
        assertEquals("Verbindungstyp \"ftp\" ist ungültig.", msg());
        assertEquals(99, con("IWRT", "SCON1", "doppelt", "http"));
        assertEquals(0, con("IUPD", "SCON2", "Zweite Buchhaltung", "https"));
        journal(1, "CONPUT", "IUPD", "Verbindung SCON2 geändert.");
        assertEquals(version + 3, cacheVersion(Application.CONNECTION_CACHENAME));

        // The token is the mandant followed by the name; with SCON1 the first row returned is
        // SCON2, the row after the token.
        B3MessageQryRequest qry = MessageFactory.newQryReq(MessageFactory.qryConnectionReq);
        ((DtaConnectionSKey01) qry.sKey).mandant.fromExternalString(KaiServerSupport.MANDANT);
        qry.token.fromExternalString(KaiServerSupport.MANDANT + "SCON1");
        B3MessageQryResponse page = MessageFactory.newQryResp(MessageFactory.qryConnectionResp);
        ok("CONQRY", "IQRY", qry, page);
        assertEquals("SCON2", s(((DtaConnection) page.getZeile(0)).pKey.name));
        assertEquals("Zweite Buchhaltung", s(((DtaConnection) page.getZeile(0)).data.bezeichnung));
        assertEquals("https", s(((DtaConnection) page.getZeile(0)).data.type));

        // A Buchungskreis row that names SCON1 in conname makes its IDEL return rc 90, while the
        // unused SCON2 can be deleted.
        insert("buchungskreise", "mandant, buckr, bezeichnung, conname", KaiServerSupport.MANDANT, "SC01", "mit Verbindung", "SCON1");
        assertEquals(90, con("IDEL", "SCON1", "", ""));
        assertEquals(0, con("IDEL", "SCON2", "", ""));
        // The same token is queried again into a new response; after the delete the page is either
        // empty or starts with a name other than SCON2.
        ok("CONQRY", "IQRY", qry, page = MessageFactory.newQryResp(MessageFactory.qryConnectionResp));
        assertTrue(page.count.getContent() == 0 || !s(((DtaConnection) page.getZeile(0)).pKey.name).equals("SCON2"));
    }

    /** PERGET: die Rechte eines Benutzers kommen über permissionparent vom Vater-Benutzer */
    @Test
    public void rechteUeberVaterBenutzer() throws Exception {
        // SKIND has USER as its permissionparent, and reading SKIND's permissions returns a row
        // whose key names USER and whose p_admin is 1.
        insert("benutzer", "mandant, userid, passwd, name, permissionparent, gesperrt, faultylogin, isinitpwd",
                KaiServerSupport.MANDANT, "SKIND", "", "Kind", KaiServerSupport.USER, 0, 0, 0);
        B3MessageGetRequest get = MessageFactory.newGetReq(MessageFactory.getPermReq);
        DtaPermPKey key = (DtaPermPKey) get.pKey;
        key.mandant.fromExternalString(KaiServerSupport.MANDANT);
        key.userid.fromExternalString("SKIND");
        B3MessageGetResponse perm = MessageFactory.newGetResp(MessageFactory.getPermResp);
        ok("PERGET", "IPER", get, perm);
        assertEquals(KaiServerSupport.USER, s(((DtaPerm) perm.data).pKey.userid));
        assertEquals(1, ((DtaPerm) perm.data).data.p_admin.getContent());
        // The same request object is reused with buckr set to 9999, which yields rc 1.
        key.buckr.fromExternalString("9999");
        assertEquals(1, run("PERGET", "IPER", get, MessageFactory.newGetResp(MessageFactory.getPermResp)));
    }

    /** MUSQRY liest die Muster (Nummern im Musterbereich) eines Typs nach Bezeichnung, INUQRY die übrigen Nummern ab Token */
    @Test
    public void musterUndNummern() throws Exception {
        String m = KaiServerSupport.MANDANT, hh = KaiServerSupport.BUCKR;
        // MUSQRY liest das Nummernformat des Buchungskreises
        update("update buchungskreise set invnumformatclass=? where mandant=? and buckr=?",
                StandardPattern.class.getName(), m, hh);
        // Three numbers in the 98 series and two plain numbers share main type SMT; one 98 row has
        // subtype XXX, so two rows match SMT/SMU in each query.
        String cols = "mandant, haushalt, nummer, haupttyp, untertyp, bezeichnung";
        insert("inventar", cols, m, hh, "98000001", "SMT", "SMU", "Schreibtisch");
        insert("inventar", cols, m, hh, "98000002", "SMT", "SMU", "Regal");
        insert("inventar", cols, m, hh, "98000003", "SMT", "XXX", "anderer Untertyp");
        insert("inventar", cols, m, hh, "SMN-1", "SMT", "SMU", "Regal 1");
        insert("inventar", cols, m, hh, "SMN-2", "SMT", "SMU", "Regal 2");

        // MUSQRY returns the two matching 98 rows ordered by description, Regal before
        // Schreibtisch, and neither the SMN rows nor the XXX row.
        B3MessageQryRequest qry = MessageFactory.newQryReq(MessageFactory.qryMusReq);
        DtaUTypePKey key = (DtaUTypePKey) qry.sKey;
        mh(key.hauptTypeKey.manHH);
        key.hauptTypeKey.haupttyp.fromExternalString("SMT");
        key.untertyp.fromExternalString("SMU");
        B3MessageQryResponse muster = MessageFactory.newQryResp(MessageFactory.qryInvResp);
        ok("MUSQRY", "IQRY", qry, muster);
        assertEquals(2, muster.count.getContent());
        assertEquals("Regal", s(((DtaInv) muster.getZeile(0)).data.bez));
        assertEquals("Schreibtisch", s(((DtaInv) muster.getZeile(1)).data.bez));

        // INUQRY with the same key returns only SMN-1 and SMN-2; with token SMN-1 the page holds
        // one row and the response token is SMN-2.
        qry = MessageFactory.newQryReq(MessageFactory.qryInvNumReq);
        key = (DtaUTypePKey) qry.sKey;
        mh(key.hauptTypeKey.manHH);
        key.hauptTypeKey.haupttyp.fromExternalString("SMT");
        key.untertyp.fromExternalString("SMU");
        B3MessageQryResponse nummern = MessageFactory.newQryResp(MessageFactory.qryInvNumResp);
        ok("INUQRY", "IQRY", qry, nummern);
        assertEquals(2, nummern.count.getContent());
        assertEquals("SMN-2", s(((DtaInvNum) nummern.getZeile(1)).pKey.nummer));
        qry.token.fromExternalString("SMN-1");
        ok("INUQRY", "IQRY", qry, nummern = MessageFactory.newQryResp(MessageFactory.qryInvNumResp));
        assertEquals(1, nummern.count.getContent());
        assertEquals("SMN-2", s(nummern.token));
    }
}
