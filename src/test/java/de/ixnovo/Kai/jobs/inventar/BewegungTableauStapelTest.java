/*
 * Drives the movement, asset-tableau and batch transactions end to end through
 * B2Connection.anfragen3 against the running test server. Each test builds a request with
 * MessageFactory, fills its key and data rows, sends it and checks the return code, the server
 * message and the typed response. Return code 0 means success, and the tests expect 1 or 99 for
 * the error cases they provoke. Inventory items come from InvJobs.neu, and some results are
 * checked directly in the database through InvJobs.row. The asserted counts depend on the filters
 * each request carries, such as the item key, a where clause on the description or a mandant key.
 */
package de.ixnovo.Kai.jobs.inventar;

import static de.ixnovo.Kai.jobs.inventar.InvJobs.BUCKR;
import static de.ixnovo.Kai.jobs.inventar.InvJobs.man;
import static org.junit.Assert.assertEquals;

import de.ixnovo.Kai.KaiServerSupport;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.Kai.data.DtaAnlTabData;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.data.DtaAnlTabFieldData;
import de.ixnovo.Kai.data.DtaAnlTabFieldPKey;
import de.ixnovo.Kai.data.DtaAnlTabPKey;
import de.ixnovo.Kai.data.DtaBewegungen;
import de.ixnovo.Kai.data.DtaBewegungenPKey;
import de.ixnovo.Kai.data.DtaBewegungenPutResponse;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaStapel;
import de.ixnovo.Kai.data.DtaStapelPKey;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import org.junit.Test;

import java.math.BigDecimal;
import java.util.List;

/**
 * BEWPUT/BEWQRY/BEWGET/BEWEXP, ATBPUT/ATBQRY/ATBGET, ATFPUT/ATFQRY/ATFGET und STAPUT/STAQRY über den
 * gestarteten Server (ohne Lizenz).
 */
public class BewegungTableauStapelTest {

    /**
     * Builds one BEWPUT request for a movement of rubric BEW on the given item, with the amount as
     * a decimal item under the field name BETRAG. The server's reply is written into resp, and the
     * return code is passed back. With lfdnr 0 the server assigns the number: the first write
     * returns 1.
     */
    private static int bewput(B2Connection con, String op, DtaInv inv, int lfdnr, String betrag, B3MessagePutResponse resp) {
        B3MessagePutRequest req = KaiServerSupport.putReq(MessageFactory.putBewReq);
        DtaBewegungen kopf = (DtaBewegungen) req.getPKeyZeile(0);
        kopf.pKey.invPKey.copyFrom(inv.pKey);
        kopf.pKey.rubrik.fromExternalString("BEW");
        kopf.pKey.lfdnr.setContent(lfdnr);
        B2DataElementDecimalItem b = new B2DataElementDecimalItem(8, 2, 0, false, false, false);
        // The amount is parsed from text, and a comma is the decimal separator: 12,50 comes back
        // as 12.50 in the query below.
        b.fromExternalString(betrag);
        // BETRAG is the free field that the empty-amount case names in fehlerFeldname.
        req.getDataZeile(0).registerItem("BETRAG", b);
        return con.anfragen3("BEWPUT", op, req, resp);
    }

    /**
     * Builds a key-only header for BEW movements of inv, used as the search key of queries and as
     * the key of BEWGET.
     */
    private static DtaBewegungen kopf(DtaInv inv, int lfdnr) {
        DtaBewegungen k = new DtaBewegungen();
        k.pKey.invPKey.copyFrom(inv.pKey);
        k.pKey.rubrik.fromExternalString("BEW");
        k.pKey.lfdnr.setContent(lfdnr);
        return k;
    }

    /** Bewegungen eines Gutes schreiben, lesen, zählen, exportieren; Pflichtfeld leer (1), doppelte lfd. Nr. (99: saveBewegung fängt den doppelten Schlüssel) */
    @Test
    public void bewegungen() throws Exception {
        B2Connection con = InvJobs.con();
        DtaInv inv = InvJobs.neu(con, "", "Bewegt");
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putBewResp);
        // The first write with lfdnr 0 gets number 1 in the response; the second becomes number 2,
        // which BEWGET reads later.
        assertEquals(con.getMessage(), 0, bewput(con, "IWRT", inv, 0, "12,50", resp));
        assertEquals(1, ((DtaBewegungenPutResponse) resp.data).bewegungenPKey.lfdnr.getContent());
        assertEquals(con.getMessage(), 0, bewput(con, "IWRT", inv, 0, "7", resp));
        // An empty amount fails the mandatory check with return code 1, and the response names the
        // field.
        assertEquals(1, bewput(con, "IWRT", inv, 0, "", resp));
        assertEquals("Freifeld \"Betrag\" muss gefüllt werden.", con.getMessage());
        assertEquals("BETRAG", ((DtaBewegungenPutResponse) resp.data).fehlerFeldname.toString().trim());
        // Number 1 already exists, so an explicit lfdnr of 1 hits the duplicate key and returns
        // 99.
        assertEquals(99, bewput(con, "IWRT", inv, 1, "3", resp));
        assertEquals("Bewegung ist bereits vorhanden.", con.getMessage());

        // BEWQRY IQRY: neueste zuerst, mit den Werten
        B3MessageQryRequest qry = MessageFactory.newQryReq(MessageFactory.qryBewReq);
        qry.sKey.registerItem("_bewegungen", kopf(inv, 99));
        // Registering BETRAG on the search key makes each returned row carry that value, so the
        // rows can be read by field name.
        qry.sKey.registerItem("BETRAG", new B2DataElementDecimalItem(8, 2, 0, false, false, false));
        B3MessageQryResponse q = MessageFactory.newQryResp(MessageFactory.qryBewResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("BEWQRY", "IQRY", qry, q));
        assertEquals(2, q.count.getContent());
        // Newest first means number 2 (7.00) comes before number 1 (12.50). BigDecimal.equals also
        // compares scale, so the expected values are written with two decimals.
        assertEquals(new BigDecimal("7.00"), ((B2DataElementDecimalItem) q.getZeile(0).getItemByFieldName("BETRAG")).getContent());
        assertEquals(new BigDecimal("12.50"), ((B2DataElementDecimalItem) q.getZeile(1).getItemByFieldName("BETRAG")).getContent());
        qry = MessageFactory.newQryReq(MessageFactory.qryBewReq);
        qry.sKey.registerItem("_bewegungen", kopf(inv, 0));
        // CNT answers with a single DtaCountData row instead of the movement rows.
        B3MessageQryResponse cnt = MessageFactory.newQryResp(MessageFactory.qryCountResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("BEWQRY", "CNT", qry, cnt));
        assertEquals(2, ((DtaCountData) cnt.getZeile(0)).count.getContent());
        // die Formelfunktion bewsumme über das mit FIDPUT angelegte Feld
        FormelFunctions ff = new FormelFunctions(KaiServerSupport.serviceProvider(), new User()).setInv(inv);
        // bewsumme adds BETRAG over the item's BEW movements: 12.50 + 7 = 19.50.
        assertEquals(new BigDecimal("19.50"), ff.call("bewsumme", List.of("BEW", "BETRAG")));

        // BEWGET IANZ
        B3MessageGetRequest get = MessageFactory.newGetReq(MessageFactory.getBewKReq);
        // Reads movement 2 by its full key. Number 9 was never written, so the second read returns
        // 1.
        get.pKey.copyFrom(kopf(inv, 2).pKey);
        B3MessageGetResponse g = MessageFactory.newGetResp(MessageFactory.getBewKResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("BEWGET", "IANZ", get, g));
        assertEquals(2, ((DtaBewegungen) g.data).pKey.lfdnr.getContent());
        ((DtaBewegungenPKey) get.pKey).lfdnr.setContent(9);
        assertEquals(1, con.anfragen3("BEWGET", "IANZ", get, g));

        // BEWEXP: Bewegungen der Güter einer Auswahl
        B3MessageQryRequest exp = MessageFactory.newQryReq(MessageFactory.qryBewExpReq);
        DtaInvSKey01 sKey = (DtaInvSKey01) exp.sKey;
        man(sKey.manHH, BUCKR);
        // The clause is an SQL fragment starting with and. The count of 2 below assumes this
        // test's item is the only one under BUCKR described as Bewegt.
        sKey.whereKlausel.fromExternalString(" and i.bezeichnung='Bewegt'");
        // The movement header names the rubric whose movements are exported; its lfdnr is 0.
        sKey.registerItem("_bewegungen", kopf(inv, 0));
        B3MessageQryResponse expCnt = MessageFactory.newQryResp(MessageFactory.qryCountResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("BEWEXP", "CNT", exp, expCnt));
        assertEquals(2, ((DtaCountData) expCnt.getZeile(0)).count.getContent());
        B3MessageQryResponse expResp = MessageFactory.newQryResp(MessageFactory.qryBewExpResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("BEWEXP", "IQRY", exp, expResp));
        assertEquals(2, expResp.count.getContent());

        // BEWPUT IDEL
        assertEquals(con.getMessage(), 0, bewput(con, "IDEL", inv, 1, "", resp));
        // The earlier CNT request is sent again, so the count falls from 2 to 1.
        assertEquals(con.getMessage(), 0, con.anfragen3("BEWQRY", "CNT", qry, cnt));
        assertEquals(1, ((DtaCountData) cnt.getZeile(0)).count.getContent());

        // ohne Lizenz blendet RBKQRY die Bewegungsrubrik aus
        B3MessageQryRequest rbk = MessageFactory.newQryReq(MessageFactory.qryRbkReq);
        man((DtaMandantPKey) rbk.sKey, "0000");
        B3MessageQryResponse rbkResp = MessageFactory.newQryResp(MessageFactory.qryRbkResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("RBKQRY", "IQRY", rbk, rbkResp));
        // Rubric BEW exists because the movements above used it, yet only ALLG is returned.
        assertEquals(1, rbkResp.count.getContent());
        assertEquals("ALLG", ((DtaRubrik) rbkResp.getZeile(0)).pKey.rubrik.toString().trim());
    }

    /**
     * Sets the request's row count to 1 before sending, so an already-built request can be sent
     * again unchanged.
     */
    private static int put(B2Connection con, String tran, String op, B3MessagePutRequest req, B3MessagePutResponse resp) {
        req.count.setContent(1);
        return con.anfragen3(tran, op, req, resp);
    }

    /** Anlagen-Tableau und seine Felder: anlegen (Pflichtangaben 99, doppelt 99), lesen, zählen, löschen mit den Feldern */
    @Test
    public void anlagenTableau() throws Exception {
        B2Connection con = InvJobs.con();
        B3MessagePutRequest tab = MessageFactory.newPutReq(MessageFactory.putAnlTabReq);
        DtaAnlTabPKey tKey = (DtaAnlTabPKey) tab.getPKeyZeile(0);
        man(tKey.manHH, "0000");
        tKey.tabname.fromExternalString("EXPORT1");
        DtaAnlTabData tData = (DtaAnlTabData) tab.getDataZeile(0);
        tData.applid.fromExternalString("SAP1");
        tData.applmode.fromExternalString("Export");
        B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putAnlTabResp);
        // Without a bezeichnung the write fails with 99; the same request succeeds once it is set.
        assertEquals(99, put(con, "ATBPUT", "IWRT", tab, resp));
        assertEquals("Bezeichnung erforderlich.", con.getMessage());
        tData.bezeichnung.fromExternalString("Export Anlagen");
        assertEquals(con.getMessage(), 0, put(con, "ATBPUT", "IWRT", tab, resp));
        // Sending the successful request again hits the existing tableau and returns 99.
        assertEquals(99, put(con, "ATBPUT", "IWRT", tab, resp));
        assertEquals("Tableau EXPORT1 existiert bereits.", con.getMessage());

        B3MessageQryRequest qry = MessageFactory.newQryReq(MessageFactory.qryAnlTabReq);
        man((DtaMandantPKey) qry.sKey, "0000");
        B3MessageQryResponse q = MessageFactory.newQryResp(MessageFactory.qryAnlTabResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("ATBQRY", "IQRY", qry, q));
        assertEquals("EXPORT1", ((DtaAnlTab) q.getZeile(0)).pKey.tabname.toString().trim());
        assertEquals("Export Anlagen", ((DtaAnlTab) q.getZeile(0)).data.bezeichnung.toString().trim());
        B3MessageGetRequest get = MessageFactory.newGetReq(MessageFactory.getAnlTabReq);
        get.pKey.copyFrom(tKey);
        B3MessageGetResponse g = MessageFactory.newGetResp(MessageFactory.getAnlTabResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("ATBGET", "IANZ", get, g));
        // IANZ returns the stored data row, including the application id given at creation.
        assertEquals("SAP1", ((DtaAnlTabData) g.data).applid.toString().trim());

        // zwei Felder: leerer Feldname wird als Z0001, Z0002 vergeben (Export-Tableau)
        for (String bez : new String[] { "Anlage", "Unternummer" }) {
            B3MessagePutRequest f = MessageFactory.newPutReq(MessageFactory.putAnlTabFieldsReq);
            ((DtaAnlTabFieldPKey) f.getPKeyZeile(0)).tabKey.copyFrom(tKey);
            ((DtaAnlTabFieldData) f.getDataZeile(0)).bezeichnung.fromExternalString(bez);
            ((DtaAnlTabFieldData) f.getDataZeile(0)).datatyp.fromExternalString("Text");
            ((DtaAnlTabFieldData) f.getDataZeile(0)).len.setContent(12);
            // Neither request sets a fieldName, so the names come from the server in order of
            // creation: Anlage gets Z0001 and Unternummer Z0002, as the get and query below
            // confirm.
            assertEquals(con.getMessage(), 0, put(con, "ATFPUT", "IWRT", f, MessageFactory.newPutResp(MessageFactory.putAnlTabFieldsResp)));
        }
        B3MessageQryRequest fq = MessageFactory.newQryReq(MessageFactory.qryAnlTabFieldsReq);
        fq.sKey.copyFrom(tKey);
        // The token is set to blanks; the query then returns both fields, with Z0002 second.
        fq.token.fromExternalString("             ");
        B3MessageQryResponse fr = MessageFactory.newQryResp(MessageFactory.qryAnlTabFieldsResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("ATFQRY", "IQRY", fq, fr));
        assertEquals(2, fr.count.getContent());
        assertEquals("Z0002", ((DtaAnlTabField) fr.getZeile(1)).pKey.fieldName.toString().trim());
        B3MessageGetRequest fg = MessageFactory.newGetReq(MessageFactory.getAnlTabFieldsReq);
        ((DtaAnlTabFieldPKey) fg.pKey).tabKey.copyFrom(tKey);
        ((DtaAnlTabFieldPKey) fg.pKey).fieldName.fromExternalString("Z0001");
        B3MessageGetResponse fgr = MessageFactory.newGetResp(MessageFactory.getAnlTabFieldsResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("ATFGET", "IANZ", fg, fgr));
        assertEquals("Anlage", ((DtaAnlTabField) fgr.data).data.bezeichnung.toString().trim());

        // IDEL on the tableau also removes its fields: reading Z0001 afterwards returns 1.
        assertEquals(con.getMessage(), 0, put(con, "ATBPUT", "IDEL", tab, resp));
        assertEquals(1, con.anfragen3("ATFGET", "IANZ", fg, fgr));
    }

    /** STAPUT legt Stapeleinträge an und löscht sie; STAQRY und INVQRY/STQY liefern nur Einträge mit Inventargut */
    @Test
    public void stapel() throws Exception {
        B2Connection con = InvJobs.con();
        DtaInv a = InvJobs.neu(con, "", "Stapel A");
        DtaInv b = InvJobs.neu(con, "", "Stapel B");
        // The third number is not one of the two items created here, and both queries below expect
        // it to be left out.
        for (String nummer : new String[] { a.pKey.nummer.toString(), b.pKey.nummer.toString(), "969999" }) {
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putStapelReq);
            DtaStapelPKey k = (DtaStapelPKey) req.getPKeyZeile(0);
            man(k.manHH, BUCKR);
            k.userid.fromExternalString(KaiServerSupport.USER);
            k.modus.fromExternalString("I");
            k.nummer.fromExternalString(nummer);
            // Each entry uses a fresh response, while the key carries mandant BUCKR, the test user
            // and the number.
            assertEquals(con.getMessage(), 0, put(con, "STAPUT", "IWRT", req, MessageFactory.newPutResp(MessageFactory.putStapelResp)));
        }
        B3MessageQryRequest qry = MessageFactory.newQryReq(MessageFactory.qryStapelReq);
        man((DtaMandantPKey) qry.sKey, BUCKR);
        B3MessageQryResponse q = MessageFactory.newQryResp(MessageFactory.qryStapelResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("STAQRY", "IQRY", qry, q));
        assertEquals(2, q.count.getContent());
        // The first row is item a, the one created first.
        assertEquals(a.pKey.nummer.toString(), ((DtaStapel) q.getZeile(0)).pKey.nummer.toString());

        B3MessageQryRequest iq = MessageFactory.newQryReq(MessageFactory.qryInvStapelReq);
        man((DtaMandantPKey) iq.sKey, BUCKR);
        B3MessageQryResponse ir = MessageFactory.newQryResp(MessageFactory.qryInvResp);
        // STQY returns the inventory records behind the batch entries, so row 1 carries item b's
        // description.
        assertEquals(con.getMessage(), 0, con.anfragen3("INVQRY", "STQY", iq, ir));
        assertEquals(2, ir.count.getContent());
        assertEquals("Stapel B", ((DtaInv) ir.getZeile(1)).data.bez.toString().trim());

        // IDEL mit leerer Nummer: alle Einträge des Benutzers, zu denen es ein Inventargut gibt
        B3MessagePutRequest del = MessageFactory.newPutReq(MessageFactory.putStapelReq);
        DtaStapelPKey k = (DtaStapelPKey) del.getPKeyZeile(0);
        man(k.manHH, BUCKR);
        k.userid.fromExternalString(KaiServerSupport.USER);
        k.modus.fromExternalString("I");
        assertEquals(con.getMessage(), 0, put(con, "STAPUT", "IDEL", del, MessageFactory.newPutResp(MessageFactory.putStapelResp)));
        assertEquals(con.getMessage(), 0, con.anfragen3("STAQRY", "IQRY", qry, q));
        assertEquals(0, q.count.getContent());
        // The entry without an inventory item survives the delete, so a STAQRY count of 0 does not
        // mean the table is empty; the database check confirms that 969999 is still there.
        assertEquals("969999", InvJobs.row("select nummer from stapel where mandant=?", InvJobs.MANDANT));
    }
}
