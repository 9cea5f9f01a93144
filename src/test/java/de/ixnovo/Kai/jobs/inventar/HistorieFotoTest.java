/*
 * Runs the history and photo transactions against the running server and checks the results
 * through the query transactions and directly in the database. History queries page downward from
 * a timestamp token. Photos move in blocks of at most 32767 bytes, and the file name the server
 * returns after each block is sent with the next one. Each test creates its own item with
 * InvJobs.neu, which already leaves the history row Inventargut angelegt.
 */
package de.ixnovo.Kai.jobs.inventar;

import static de.ixnovo.Kai.jobs.inventar.InvJobs.BUCKR;
import static de.ixnovo.Kai.jobs.inventar.InvJobs.MANDANT;
import static de.ixnovo.Kai.jobs.inventar.InvJobs.man;
import static de.ixnovo.Kai.jobs.inventar.InvJobs.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.ixnovo.Kai.KaiServerSupport;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaHis;
import de.ixnovo.Kai.data.DtaHisData;
import de.ixnovo.Kai.data.DtaHisDetail;
import de.ixnovo.Kai.data.DtaHisPKey;
import de.ixnovo.Kai.data.DtaHisSKey01;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvFotoGetReq;
import de.ixnovo.Kai.data.DtaInvFotoGetResp;
import de.ixnovo.Kai.data.DtaInvFotoPKey;
import de.ixnovo.Kai.data.DtaInvFotoPutReq;
import de.ixnovo.Kai.data.DtaInvFotoPutResp;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

/**
 * HISPUT, HISQRY, HIDQRY und FOTOPUT, FOTOGET, FOTOQRY über den gestarteten Server.
 */
public class HistorieFotoTest {
    /** HISQRY liest Zeitstempel unter dem Token: die erste Seite beginnt über allen */
    private static final String NEUESTE = "999999999999999999";

    /**
     * Sends a HISQRY or HIDQRY query for inv with the given token and where fragment, and fails
     * the test unless the return code is 0. HISQRY uses the history request layout, while any
     * other transaction uses the detail request with a where clause. ICNT gets the single-row
     * count response, and the other operations get the row layout matching the transaction.
     */
    private static B3MessageQryResponse hisqry(B2Connection con, String tran, String op, DtaInv inv, String token, String where) {
        B3MessageQryRequest req = MessageFactory.newQryReq(tran.equals("HISQRY") ? MessageFactory.qryHisReq : MessageFactory.qryHisDetailWhereReq);
        ((DtaHisSKey01) req.sKey).invPkey.copyFrom(inv.pKey);
        ((DtaHisSKey01) req.sKey).whereKlausel.fromExternalString(where);
        req.token.fromExternalString(token);
        B3MessageQryResponse resp = MessageFactory.newQryResp(op.equals("ICNT") ? MessageFactory.qryCountResp
                : tran.equals("HISQRY") ? MessageFactory.qryHisResp : MessageFactory.qryHisDetailResp);
        int rc = con.anfragen3(tran, op, req, resp);
        assertEquals(tran + "/" + op + ": " + con.getMessage(), 0, rc);
        return resp;
    }

    /** HISPUT schreibt eine Zeile; HISQRY liest die Historie neueste zuerst und zählt; HIDQRY liest die Details einer Änderung */
    @Test
    public void historie() throws Exception {
        B2Connection con = InvJobs.con();
        DtaInv inv = InvJobs.neu(con, "", "Historie");
        B3MessagePutRequest put = KaiServerSupport.putReq(MessageFactory.putHisReq);
        ((DtaHisPKey) put.getPKeyZeile(0)).invPKey.copyFrom(inv.pKey);
        ((DtaHisData) put.getDataZeile(0)).userid.fromExternalString("TESTER");
        ((DtaHisData) put.getDataZeile(0)).text1.fromExternalString("Etikett gedruckt");
        // The pause keeps this row's timestamp after the creation row's, which the newest-first
        // order below relies on.
        Thread.sleep(20);
        int rc = con.anfragen3("HISPUT", "IWRT", put, MessageFactory.newPutResp(MessageFactory.putHisResp));
        assertEquals(con.getMessage(), 0, rc);

        B3MessageQryResponse his = hisqry(con, "HISQRY", "IQRY", inv, NEUESTE, "");
        assertEquals(2, his.count.getContent());
        assertEquals("Etikett gedruckt", ((DtaHis) his.getZeile(0)).data.text1.toString().trim());
        assertEquals("Inventargut angelegt", ((DtaHis) his.getZeile(1)).data.text1.toString().trim());
        // ICNT with an empty token still counts both rows.
        assertEquals(2, ((DtaCountData) hisqry(con, "HISQRY", "ICNT", inv, "", "").getZeile(0)).count.getContent());

        // eine Änderung mit zwei Feldern: Bezeichnung und Standort
        DtaInv neu = (DtaInv) inv.clone();
        neu.data.bez.fromExternalString("Historie neu");
        neu.data.raum.fromExternalString("R2");
        Thread.sleep(20);
        rc = InvJobs.invput(con, "IUPD", neu.pKey, neu.data, MessageFactory.newPutResp(MessageFactory.putInvResp));
        assertEquals(con.getMessage(), 0, rc);
        // The newest row is now the update, ahead of the two earlier rows.
        DtaHis aenderung = (DtaHis) hisqry(con, "HISQRY", "IQRY", inv, NEUESTE, "").getZeile(0);
        assertEquals("Inventargut geändert", aenderung.data.text1.toString().trim());

        B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryHisDetailReq);
        req.sKey.copyFrom(aenderung.pKey);
        req.token.fromExternalString("9999");
        B3MessageQryResponse details = MessageFactory.newQryResp(MessageFactory.qryHisDetailResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("HIDQRY", "IQRY", req, details));
        // n is read from the response rather than fixed at 2, and the checks only require the old
        // and new description among the details.
        int n = details.count.getContent();
        // Counting HIDQRY by item key must give the same n as the details read for this one
        // change.
        assertEquals(n, ((DtaCountData) hisqry(con, "HIDQRY", "ICNT", inv, "", "").getZeile(0)).count.getContent());
        StringBuilder alt = new StringBuilder(), neuWerte = new StringBuilder();
        for (int i = 0; i < n; i++) {
            alt.append(((DtaHisDetail) details.getZeile(i)).data.oldvalue.toString().trim()).append(';');
            neuWerte.append(((DtaHisDetail) details.getZeile(i)).data.newvalue.toString().trim()).append(';');
        }
        assertEquals(neuWerte.toString(), true, neuWerte.toString().contains("Historie neu;"));
        assertEquals(alt.toString(), true, alt.toString().contains("Historie;"));
        // IQRW without a clause returns every detail row, and the clause on newvalue narrows it to
        // the single description change.
        assertEquals(n, hisqry(con, "HIDQRY", "IQRW", inv, NEUESTE, "").count.getContent());
        assertEquals(1, hisqry(con, "HIDQRY", "IQRW", inv, NEUESTE, " and newvalue='Historie neu'").count.getContent());
        // IQRA with an empty token finds the same single row.
        assertEquals(1, hisqry(con, "HIDQRY", "IQRA", inv, "", " and newvalue='Historie neu'").count.getContent());
    }

    /**
     * The photo key is copied from the inventory key, so each item has one photo under its own
     * key.
     */
    private static DtaInvFotoPKey fotoKey(DtaInv inv) {
        DtaInvFotoPKey k = new DtaInvFotoPKey();
        k.copyFrom(inv.pKey);
        return k;
    }

    /** FOTOPUT lädt ein Foto über zwei volle Blöcke hoch, FOTOGET liest es blockweise gleich zurück; IDEL löscht, beides mit Historie */
    @Test
    public void fotoInBloecken() throws Exception {
        B2Connection con = InvJobs.con();
        DtaInv inv = InvJobs.neu(con, "", "Foto");
        // The seeded random content is the same on every run, so the byte comparison after reading
        // back is repeatable.
        byte[] foto = new byte[70000];
        new Random(7).nextBytes(foto);

        String fileName = "";
        // With blocks of 32767, pos takes 0, 32767 and 65534, and the last block holds 70000 -
        // 65534 = 4466 bytes; 98301 is past the end, so three blocks are sent.
        for (int pos = 0; pos <= foto.length; pos += 32767) {
            B3MessagePutRequest put = KaiServerSupport.putReq(MessageFactory.putFotoReq);
            put.getPKeyZeile(0).copyFrom(fotoKey(inv));
            DtaInvFotoPutReq d = (DtaInvFotoPutReq) put.getDataZeile(0);
            // The first block goes with an empty file name, and each later block with the name
            // returned for the previous one.
            d.fileName.fromExternalString(fileName);
            d.dtaInvFoto.data.daten.setByteContent(Arrays.copyOfRange(foto, pos, Math.min(foto.length, pos + 32767)));
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putFotoResp);
            int rc = con.anfragen3("FOTOPUT", "IPUT", put, resp);
            assertEquals(con.getMessage(), 0, rc);
            fileName = ((DtaInvFotoPutResp) resp.data).fileName.toString().trim();
        }
        assertEquals("Foto wurde eingefügt.", row("select text1 from historie where mandant=? and nummer=? order by zeitstempel desc", MANDANT, inv.pKey.nummer.getContent()));

        ByteArrayOutputStream gelesen = new ByteArrayOutputStream();
        String name = "";
        int bloecke = 0;
        while (true) {
            B3MessageGetRequest get = MessageFactory.newGetReq(MessageFactory.getFotoReq);
            DtaInvFotoGetReq g = (DtaInvFotoGetReq) get.pKey;
            g.pKey.copyFrom(fotoKey(inv));
            g.fileName.fromExternalString(name);
            // pos is empty on the first read and is the number of bytes already read afterwards:
            // 32767, then 65534.
            g.pos.fromExternalString(bloecke == 0 ? "" : "" + gelesen.size());
            B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getFotoResp);
            int rc = con.anfragen3("FOTOGET", "IGET", get, resp);
            assertEquals(con.getMessage(), 0, rc);
            DtaInvFotoGetResp r = (DtaInvFotoGetResp) resp.data;
            int len = r.data.daten.myContent.len;
            // A block of length 0 ends the transfer: the fourth call, after 32767 + 32767 + 4466
            // bytes, returns nothing.
            if (len == 0)
                break;
            // Only the first len bytes of the content are copied into the result.
            gelesen.write(r.data.daten.getByteContent(), 0, len);
            name = r.fileName.toString().trim();
            bloecke++;
        }
        assertEquals(3, bloecke);
        assertArrayEquals(foto, gelesen.toByteArray());

        // FOTOQRY/IQRA: Fotos der Güter einer Inventur
        KaiServerSupport.sql().executeUpdate("update inventar set abinummer=? where mandant=? and nummer=?", "FOTOINV", MANDANT, inv.pKey.nummer.getContent());
        B3MessageQryRequest qry = MessageFactory.newQryReq(MessageFactory.qryFotoAbiReq);
        man(((DtaAbiStammPKey) qry.sKey).manHH, BUCKR);
        ((DtaAbiStammPKey) qry.sKey).abinummer.fromExternalString("FOTOINV");
        B3MessageQryResponse qresp = MessageFactory.newQryResp(MessageFactory.qryFotoResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("FOTOQRY", "IQRA", qry, qresp));
        assertEquals(1, qresp.count.getContent());
        assertEquals(inv.pKey.nummer.toString(), ((DtaInvFotoPKey) qresp.getZeile(0)).nummer.toString());
        KaiServerSupport.sql().executeUpdate("update inventar set abinummer=? where mandant=? and nummer=?", "", MANDANT, inv.pKey.nummer.getContent());

        B3MessagePutRequest del = KaiServerSupport.putReq(MessageFactory.putFotoReq);
        del.getPKeyZeile(0).copyFrom(fotoKey(inv));
        // IDEL needs only the key; it removes the inventarfoto row and writes its own history
        // text.
        assertEquals(con.getMessage(), 0, con.anfragen3("FOTOPUT", "IDEL", del, MessageFactory.newPutResp(MessageFactory.putFotoResp)));
        assertNull(row("select nummer from inventarfoto where mandant=? and nummer=?", MANDANT, inv.pKey.nummer.getContent()));
        assertEquals("Foto wurde gelöscht.", row("select text1 from historie where mandant=? and nummer=? order by zeitstempel desc", MANDANT, inv.pKey.nummer.getContent()));
    }

    /** FOTOQRY/IQRM: nur Fotos von Mustern (Nummern ab 98...) */
    @Test
    public void musterFotos() throws Exception {
        B2Connection con = InvJobs.con();
        B3MessagePutResponse mresp = MessageFactory.newPutResp(MessageFactory.putInvResp);
        // Creates a pattern item whose record comes back in mresp.data; its number is the one IQRM
        // must return.
        int rc = InvJobs.muster(con, BUCKR, "98.", "", mresp);
        assertEquals(con.getMessage(), 0, rc);
        DtaInv muster = (DtaInv) mresp.data;
        DtaInv gut = InvJobs.neu(con, "", "Kein Muster");
        // Both the pattern item and an ordinary item get a three-byte photo, so the query has to
        // pick one of the two.
        for (DtaInv inv : new DtaInv[] { muster, gut }) {
            B3MessagePutRequest put = KaiServerSupport.putReq(MessageFactory.putFotoReq);
            put.getPKeyZeile(0).copyFrom(fotoKey(inv));
            ((DtaInvFotoPutReq) put.getDataZeile(0)).dtaInvFoto.data.daten.setByteContent(new byte[] { 1, 2, 3 });
            assertEquals(con.getMessage(), 0, con.anfragen3("FOTOPUT", "IPUT", put, MessageFactory.newPutResp(MessageFactory.putFotoResp)));
        }
        B3MessageQryRequest qry = MessageFactory.newQryReq(MessageFactory.qryFotoReq);
        man((DtaMandantPKey) qry.sKey, BUCKR);
        B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryFotoResp);
        assertEquals(con.getMessage(), 0, con.anfragen3("FOTOQRY", "IQRM", qry, resp));
        assertEquals(1, resp.count.getContent());
        assertEquals(muster.pKey.nummer.toString(), ((DtaInvFotoPKey) resp.getZeile(0)).nummer.toString());
    }
}
