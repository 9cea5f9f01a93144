/*
 * Runs against an in-memory Derby database created once for the class, holding hisdetail and
 * freeitemsdef tables. One test inserts three history details of one entry and replays the resume
 * query from a token of zeitstempel and lfdnr; the other inserts a free-item definition, updates
 * its data part by key and reads it back through a key query that also tests the sync flag. Both
 * tests bind whole records or keys as single parameters and let the records supply their column
 * lists.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.Derby;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Nested keys flatten in the column order of the handlers' literal SQL, and the paging tokens cut
 * from the key items find the next rows (hisdetail IQRW, freeitemsdef IUPD and the laptop sync).
 */
public class DtaAHDerbyKeyTest {
    private static AbstractSql sql;

    @BeforeClass
    public static void createTables() {
        // Sends Derby's error log to the temp directory instead of a derby.log in the working
        // directory.
        System.setProperty("derby.stream.error.file", new File(System.getProperty("java.io.tmpdir"), "h4dta-derby.log").getPath());
        // A database name of its own keeps these tables apart from other in-memory Derby databases
        // in the same JVM.
        sql = Derby.getInstance("memory:h4DtaAHDerbyKeyTest", null, null, null);
        sql.executeUpdate("CREATE TABLE hisdetail (mandant varchar(3), haushalt varchar(4), nummer varchar(30), zeitstempel varchar(18), lfdnr int, feldname varchar(15), oldvalue varchar(255), newvalue varchar(255))");
        sql.executeUpdate("CREATE TABLE freeitemsdef (mandant varchar(3), haushalt varchar(4), haupttyp varchar(3), untertyp varchar(3), name varchar(8), bezeichnung varchar(100), datatyp varchar(10), len int, scale int, withthousandseparator int, withleadingzeroes int, blankwhenzeroes int, withsign int, keyformat varchar(12), fillchar varchar(1), alignment varchar(12), dateformat varchar(10), numtyp varchar(10), rubrik varchar(8), pos int, pflichtfeld int, laptoppflichtfeld int, laptopsyncfeld int, suchfeldnr int, kategorie varchar(8), formel varchar(255), werte varchar(255), aufteilung varchar(20), retriever varchar(255), musterflag varchar(1), fremdschluessel varchar(50))");
    }

    /** writeHistorie inserts the details, the IQRW query resumes after the token of the last row sent. */
    @Test
    public void hisDetailPagingByToken() throws Exception {
        DtaHisDetail hisDetail = new DtaHisDetail();
        // All three rows share this history key; only lfdnr and feldname change per row.
        hisDetail.pKey.hisPKey.invPKey.manHH.mandant.setContent("001");
        hisDetail.pKey.hisPKey.invPKey.manHH.haushalt.setContent("0000");
        hisDetail.pKey.hisPKey.invPKey.nummer.setContent("4711");
        hisDetail.pKey.hisPKey.zeitstempel.setContent("202612161315000000");
        for (int i = 0; i < 3; i++) {
            hisDetail.pKey.lfdnr.setContent(i);
            hisDetail.data.feldname.setContent("feld" + i);
            // The whole record is one parameter; its insert string supplies the column list and
            // placeholders.
            sql.executeUpdate("insert into hisdetail " + hisDetail.getInsertString(), new Object[]{hisDetail});
        }
        // the last row sent was lfdnr 1
        DtaHisDetail sent = new DtaHisDetail();
        sent.copyFrom(hisDetail);
        sent.pKey.lfdnr.setContent(1);
        // The cuts at 18 and 22 below rely on zeitstempel taking 18 characters and lfdnr four in
        // this token.
        String token = sent.pKey.hisPKey.zeitstempel.toString() + sent.pKey.lfdnr.toString();

        DtaHisSKey01 sKey = new DtaHisSKey01();
        sKey.invPkey.copyFrom(hisDetail.pKey.hisPKey.invPKey);
        // Separate items carry the two token parts and get column names so they can be bound as
        // parameters.
        B2DataElementKeyItem bedat = new B2DataElementKeyItem(18);
        bedat.setDbFieldName("zeitstempel");
        B2DataElementIntegerItem lfdnr = new B2DataElementIntegerItem(4);
        lfdnr.setDbFieldName("lfdnr");
        bedat.fromExternalString(token.substring(0, 18));
        lfdnr.fromExternalString(token.substring(18, 22));
        List<String> felder = new ArrayList<>();
        // No space is added before "from", so the select string must end with one. The key fills
        // the three key placeholders, bedat fills both zeitstempel placeholders and lfdnr the
        // last; with token lfdnr 1 only the row with lfdnr 2 qualifies.
        ResultSet rs = sql.executeQuery("select " + new DtaHisDetail().getSelectString()
                + "from hisdetail where mandant=? and haushalt=? and nummer=? and (zeitstempel<? or (zeitstempel=? and lfdnr>?)) order by lfdnr",
                new Object[]{sKey.invPkey, bedat, bedat, lfdnr});
        try {
            while (rs.next()) {
                DtaHisDetail row = new DtaHisDetail();
                row.setContent(rs);
                // Every returned row must belong to the same history entry.
                assertTrue(row.pKey.hisPKey.isContentEqual(hisDetail.pKey.hisPKey));
                felder.add(row.data.feldname.toString().trim());
            }
        } finally {
            sql.close(rs);
        }
        assertEquals(List.of("feld2"), felder);
    }

    /** a free item definition is written, changed and read by its five-column key; laptopsyncfeld is 1/0. */
    @Test
    public void freeItemKeyAndSyncFlag() throws Exception {
        DtaFreeItem fi = new DtaFreeItem();
        fi.pKey.typeKey.hauptTypeKey.manHH.mandant.setContent("001");
        fi.pKey.typeKey.hauptTypeKey.manHH.haushalt.setContent("0000");
        fi.pKey.typeKey.hauptTypeKey.haupttyp.setContent("PC");
        fi.pKey.typeKey.untertyp.setContent("NB");
        fi.pKey.name.setContent("FARBE");
        fi.data.datatyp.fromExternalString("Text");
        fi.data.len.setContent(20);
        sql.executeUpdate("insert into freeitemsdef " + fi.getInsertString(), new Object[]{fi});

        // The flag set to true is bound as 1, which the laptopsyncfeld=1 condition below depends
        // on.
        fi.data.laptopsyncfeld.setContent(true);
        fi.data.suchfeldnr.setContent(12);
        // The data part fills the set clause and the key the where clause; exactly one row must
        // change.
        assertEquals(1, sql.executeUpdate("update freeitemsdef set " + fi.data.getUpdateString() + " where " + fi.pKey.getWhereString(),
                new Object[]{fi.data, fi.pKey}));

        DtaFreeItem read = new DtaFreeItem();
        // The one key parameter fills all five key placeholders.
        ResultSet rs = sql.executeQuery("select " + read.getSelectString() + " from freeitemsdef where mandant=? and haushalt=? and haupttyp=? and untertyp=? and name=? and laptopsyncfeld=1",
                new Object[]{fi.pKey});
        try {
            assertTrue(rs.next());
            read.setContent(rs);
        } finally {
            sql.close(rs);
        }
        // The row read back equals the record in memory, including the updated suchfeldnr of 12.
        assertTrue(read.isContentEqual(fi));
        assertTrue(read.data.laptopsyncfeld.isTrue());
        // getBucKr answers the key's haushalt.
        assertEquals("0000", read.pKey.getBucKr());
    }
}
