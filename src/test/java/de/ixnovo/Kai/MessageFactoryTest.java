/*
 * Checks MessageFactory templates for INVGET, ZLSTQRY and RLSTPUT. A message is built from a
 * template, serialized with schreibDich into a buffer, then read with liesDich into a second
 * message from the same template. The read message must match field by field. send does the
 * writing and rewinds the buffer, and setUp fixes the inventory number formatter before each test.
 */
package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaRaumListeData;
import de.ixnovo.Kai.data.DtaRaumListePKey;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.formatter.StandardPattern;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import org.junit.Before;
import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * A message written by one side (schreibDich) and read by the other (liesDich into a fresh message
 * from the same template) carries the same fields.
 */
public class MessageFactoryTest {

    /**
     * getInstance returns one shared factory, so each test starts with StandardPattern whatever an
     * earlier test set.
     */
    @Before
    public void setUp() {
        InvNumFormatterFactory.getInstance().setFormatter(StandardPattern.class.getName());
    }

    /**
     * The position must go back to 0 after writing, or liesDich would start reading at the end of
     * the written bytes.
     */
    private static B2ByteBuffer send(B2DataGroupItem msg) {
        B2ByteBuffer buf = new B2ByteBuffer();
        msg.schreibDich(buf);
        buf.position = 0;
        return buf;
    }

    /** INVGET: key request and the record response (pKey + data). */
    @Test
    public void getInvRequestAndRecordResponse() {
        // Each newGetReq call gives a fresh message, so the request and readReq never share items.
        B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getInvReq);
        DtaInvPKey key = (DtaInvPKey) req.pKey;
        key.manHH.mandant.setContent("001");
        key.manHH.haushalt.setContent("0002");
        key.nummer.fromExternalString("4711");
        B3MessageGetRequest readReq = MessageFactory.newGetReq(MessageFactory.getInvReq);
        readReq.liesDich(send(req));
        // isContentEqual compares the whole key, and the haushalt check adds one field by name.
        assertTrue(readReq.pKey.isContentEqual(key));
        assertEquals("0002", ((DtaInvPKey) readReq.pKey).manHH.haushalt.getContent());

        B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getInvResp);
        DtaInv inv = (DtaInv) resp.data;
        inv.pKey.copyFrom(key);
        inv.data.bez.setContent("Schreibtisch");
        // 12.50 is stored at scale 2, so getContentUnscaled below returns 1250.
        inv.data.menge.setContent(new BigDecimal("12.50"));
        // The internal date form is yyyyMMdd, here 20240131, and it must come back unchanged.
        inv.data.datumZugang.fromInternalString("20240131");
        inv.data.withFoto.setTrue();
        inv.data.hauptTyp.setContent("ABC");
        B3MessageGetResponse readResp = MessageFactory.newGetResp(MessageFactory.getInvResp);
        readResp.liesDich(send(resp));
        DtaInv got = (DtaInv) readResp.data;
        assertTrue(got.isContentEqual(inv));
        assertEquals(key.nummer.toExternalString(), got.pKey.nummer.toExternalString());
        assertEquals("Schreibtisch", got.data.bez.getContent().trim());
        assertEquals(1250, got.data.menge.getContentUnscaled());
        assertEquals("20240131", got.data.datumZugang.toInternalString());
        assertTrue(got.data.withFoto.isTrue());
    }

    /** ZLSTQRY: search key with token, response with count, token and rows. */
    @Test
    public void queryRequestAndResponseWithTokenAndRows() {
        // The search key sits in sKey; the token is sent along with it.
        B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryZlstReq);
        DtaGangPKey gang = (DtaGangPKey) req.sKey;
        gang.abikey.manHH.mandant.setContent("001");
        gang.abikey.abinummer.setContent("INV2024");
        gang.gangnr.setContent("007");
        req.token.setContent("4711");
        B3MessageQryRequest readReq = MessageFactory.newQryReq(MessageFactory.qryZlstReq);
        readReq.liesDich(send(req));
        assertTrue(readReq.sKey.isContentEqual(gang));
        assertEquals("4711", readReq.token.toString().trim());

        B3MessageQryResponse resp = MessageFactory.newQryResp(MessageFactory.qryZlstResp);
        // Only two rows are filled; count is set to 2 afterwards, so the reader reads just those
        // rows.
        for (int i = 0; i < 2; i++) {
            DtaZaehlListe z = (DtaZaehlListe) resp.getZeile(i);
            z.pKey.gangkey.copyFrom(gang);
            // Gives numbers 100 and 101 and quantities 1 and 2, so the two rows differ.
            z.pKey.nummer.fromExternalString("10" + i);
            z.data.bezeichnung.setContent("Stuhl " + i);
            z.data.istmenge.setContent(new BigDecimal(i + 1));
        }
        resp.count.setContent(2);
        resp.token.setContent("101");
        B3MessageQryResponse readResp = MessageFactory.newQryResp(MessageFactory.qryZlstResp);
        readResp.liesDich(send(resp));
        assertEquals(2, readResp.count.getContent());
        assertEquals("101", readResp.token.toString().trim());
        for (int i = 0; i < 2; i++) {
            DtaZaehlListe z = (DtaZaehlListe) readResp.getZeile(i);
            assertTrue(z.isContentEqual(resp.getZeile(i)));
            assertEquals("Stuhl " + i, z.data.bezeichnung.getContent().trim());
            assertEquals("007", z.pKey.gangkey.gangnr.getContent());
        }
    }

    /** RLSTPUT: several key/data rows; the listeners given to newPutReq run after reading. */
    @Test
    public void putRequestWithSeveralRows() {
        B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putRlstReq);
        // Makes sure the template has room for the three rows written below.
        assertTrue(req.getMaxZeilen() > 3);
        for (int i = 0; i < 3; i++) {
            DtaRaumListePKey k = (DtaRaumListePKey) req.getPKeyZeile(i);
            k.gangkey.abikey.manHH.mandant.setContent("001");
            k.gebaeude.setContent("G" + i);
            k.raum.setContent("R" + i);
            ((DtaRaumListeData) req.getDataZeile(i)).status.setContent(i);
            ((DtaRaumListeData) req.getDataZeile(i)).bemerkung.setContent("Bemerkung " + i);
        }
        req.count.setContent(3);
        // A one-element array, because the lambda cannot assign to a local variable.
        final int[] gelesen = {0};
        // The listener is expected to run once per message read, not once per row, so gelesen ends
        // at 1.
        B3MessagePutRequest readReq = MessageFactory.newPutReq(MessageFactory.putRlstReq, item -> gelesen[0]++);
        readReq.liesDich(send(req));
        assertEquals(1, gelesen[0]);
        assertEquals(3, readReq.count.getContent());
        for (int i = 0; i < 3; i++) {
            assertTrue(readReq.getPKeyZeile(i).isContentEqual(req.getPKeyZeile(i)));
            assertEquals("G" + i, ((DtaRaumListePKey) readReq.getPKeyZeile(i)).gebaeude.getContent().trim());
            assertEquals(i, ((DtaRaumListeData) readReq.getDataZeile(i)).status.getContent());
            assertEquals("Bemerkung " + i, ((DtaRaumListeData) readReq.getDataZeile(i)).bemerkung.getContent().trim());
        }
        // the template itself stays untouched
        assertNotSame(req, MessageFactory.putRlstReq);
        // The template's count is still 0 after filling and reading, which shows that newPutReq
        // copied it.
        assertEquals(0, MessageFactory.putRlstReq.count.getContent());
    }
}
