/*
 * Round-trips items through the byte-buffer wire format. A message prefix followed by a record is
 * written with schreibDich and read back with liesDich, and a group built at run time is rebuilt
 * by createFromBuf without a target class. Reading and writing both advance the buffer, so reads
 * must follow the order of the writes, ending with position equal to len.
 */
package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.halloServer.messages.MsgPrefix3;
import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.*;

public class DataItemWireTest {

    @Test
    public void messageWithRecordRoundTrip() {
        MsgPrefix3 mp = new MsgPrefix3();
        mp.userID.fromExternalString("meier");
        mp.opeCode.fromExternalString("GET");
        mp.fehlermeldung.fromExternalString("Fehler ü");
        TestRecord rec = new TestRecord();
        rec.fill();
        B2ByteBuffer buf = new B2ByteBuffer(16);
        mp.schreibDich(buf);
        // After the prefix alone, buf.len equals lenOnBuffer, so the prefix's size on the buffer
        // is known before writing.
        assertEquals(mp.lenOnBuffer(), buf.len);
        rec.schreibDich(buf);

        B2ByteBuffer in = new B2ByteBuffer();
        // Reading works on a copy of buf, and each liesDich continues where the previous one
        // stopped.
        in.copyFrom(buf);
        MsgPrefix3 mp2 = new MsgPrefix3();
        TestRecord rec2 = new TestRecord();
        mp2.liesDich(in);
        rec2.liesDich(in);
        assertEquals(in.len, in.position);
        assertTrue(mp2.isContentEqual(mp));
        // opeCode is wider than "GET" and comes back blank-padded; umlauts and ß survive in the
        // message and the record, and nummer keeps its zero fill.
        assertEquals("GET ", mp2.opeCode.getContent());
        assertEquals("Fehler ü", mp2.fehlermeldung.toExternalString().trim());
        assertTrue(rec2.isContentEqual(rec));
        assertEquals("Stuhl äß  ", rec2.name.getContent());
        assertEquals("000028", rec2.nummer.toString());
        assertEquals(42, rec2.anzahl.getContent());
        assertEquals(new BigDecimal("-1234.50"), rec2.menge.getContent());
        assertEquals("20241231", rec2.datum.getContent());
        assertTrue(rec2.neu.isTrue());
    }

    @Test
    public void runtimeGroupIntoBareGroup() {
        B3DataGroupItem group = new B3DataGroupItem();
        B2DataElementDecimalItem wert = new B2DataElementDecimalItem(5, 1, 0, false, false);
        wert.fromExternalString("12,5");
        group.registerItem("Wert", wert);
        TestRecord header = new TestRecord();
        header.fill();
        group.registerItem("_bewegungen", header);
        B2DataElementStringItem bild = new B2DataElementStringItem(32767);
        // Five raw bytes, among them 0 and 0x81, are set into a 32767-wide item; they must come
        // back byte for byte, with length 5 kept rather than the declared width.
        bild.setByteContent(new byte[]{1, 0, 32, (byte) 0x81, 32}, 5);
        group.registerItem("bild", bild);
        B2ByteBuffer buf = new B2ByteBuffer();
        group.schreibDich(buf);

        // createFromBuf rebuilds the group from what schreibDich wrote: the same three field names
        // in order, the decimal with its format, and the nested record as a TestRecord.
        B3DataGroupItem bare = (B3DataGroupItem) B2DataItem.createFromBuf(buf);
        assertEquals(buf.len, buf.position);
        assertEquals("[Wert, _bewegungen, bild]", bare.fieldNames().toString());
        assertEquals("12,5", ((B2DataElementDecimalItem) bare.getItemByFieldName("Wert")).toExternalString());
        assertEquals(5, ((B2DataElementItem) bare.getItemByFieldName("bild")).myContent.len);
        assertArrayEquals(bild.getByteContent(), ((B2DataElementItem) bare.getItemByFieldName("bild")).getByteContent());
        // the nested record arrives as its own class, with its column names
        assertTrue(bare.getItemByFieldName("_bewegungen") instanceof TestRecord);
        assertTrue(bare.isContentEqual(group));
        // The select string lists the nested record's columns in place of its field name
        // _bewegungen, between Wert and bild.
        assertEquals("Wert, bezeichnung, nummer, anzahl, menge, datum, neu, bild ", bare.getSelectString().toString());
    }
}
