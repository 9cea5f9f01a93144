/*
 * Writes a DtaInv into an in-memory inventar table and a DtaRubrik into rubrik, then reads each
 * back by its primary key with the record's select string and compares content. The asserts pin
 * how values land in Derby: a date as yyyyMMdd text, menge as a decimal with scale 2, a flag as
 * "X" in a varchar column or 1/0 in an int column, the free-items data in a clob, and applid in
 * the column aapplid.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.formatter.StandardPattern;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.Derby;
import org.junit.BeforeClass;
import org.junit.Test;

import java.math.BigDecimal;
import java.sql.ResultSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Dta records written into Derby with their insert string and column names and read back with
 * their select string, as the server handlers do.
 */
public class DtaDerbyTest {
    private static AbstractSql sql;

    @BeforeClass
    public static void createTables() {
        // A database name of its own keeps these tables apart from other in-memory Derby tests in
        // the same JVM.
        sql = Derby.getInstance("memory:h5DtaDerbyTest", null, null, null);
        sql.executeUpdate("CREATE TABLE inventar (mandant varchar(3), haushalt varchar(4), nummer varchar(30), haupttyp varchar(3), untertyp varchar(3), orgeinheit varchar(10), bereich varchar(4), invMuster varchar(30), bezeichnung varchar(50), beschreibung varchar(255), gebaeude varchar(10), etage varchar(4), raum varchar(6), kzAbgang varchar(1), datumZugang varchar(8), datumAbgang varchar(8), menge decimal(14,2), einheit varchar(3), freeitemsdata clob, grundabgang varchar(100), abinummer varchar(10), aapplid varchar(4), anlkey varchar(40), noaanlbu varchar(1), batchnum varchar(18), iskoppelnummer varchar(1), datumletzteinvent varchar(8), datumerfassung varchar(8), withfoto varchar(1), datumstatusaenderung varchar(8), useridstatusaenderung varchar(50), PRIMARY KEY (mandant, haushalt, nummer))");
        sql.executeUpdate("CREATE TABLE rubrik (mandant varchar(3), haushalt varchar(4), rubrik varchar(8), bezeichnung varchar(255), pos int, bewegung int, aenderbar int, fsichtbar varchar(255), PRIMARY KEY (mandant, haushalt, rubrik))");
    }

    /** insert into inventar / select from inventar: renamed columns, date, decimal, flags, clob. */
    @Test
    public void inventarInsertAndSelect() throws Exception {
        // The number formatter is registered before nummer is set from its external form.
        InvNumFormatterFactory.getInstance().setFormatter(StandardPattern.class.getName());
        DtaInv inv = new DtaInv();
        inv.pKey.manHH.mandant.setContent("001");
        inv.pKey.manHH.haushalt.setContent("0002");
        inv.pKey.nummer.fromExternalString("4711");
        inv.data.bez.setContent("Schreibtisch");
        inv.data.beschreib.setContent("Eiche");
        inv.data.hauptTyp.setContent("MOE");
        inv.data.applid.setContent("AB");
        inv.data.datumZugang.fromInternalString("20240131");
        inv.data.datumLetzteInventur.fromInternalString("20241231");
        inv.data.menge.setContent(new BigDecimal("3.25"));
        inv.data.noaAnlBu.setTrue();
        inv.data.freeItemsData.setContent("<fi/>");
        // no column of inventar (it comes from inventarfremd), excluded like the handlers do
        inv.data.fremdschluessel.setDbFieldName(null);
        // The whole record is one parameter matching the columns of its insert string.
        assertEquals(1, sql.executeUpdate("insert into inventar " + inv.getInsertString(), new Object[]{inv}));

        DtaInv read = new DtaInv();
        // The reading record must leave out the same column, or its select string would name a
        // column inventar lacks.
        read.data.fremdschluessel.setDbFieldName(null);
        // No space is added before "from", so the select string must end with one; the key
        // parameter fills the placeholders of its where string.
        ResultSet rs = sql.executeQuery("select " + read.getSelectString() + "from inventar where " + inv.pKey.getWhereString(), new Object[]{inv.pKey});
        try {
            assertTrue(rs.next());
            read.setContent(rs);
        } finally {
            sql.close(rs);
        }
        assertTrue(read.isContentEqual(inv));
        assertEquals("Schreibtisch", read.data.bez.getContent().trim());
        assertEquals("AB", read.data.applid.getContent().trim());
        assertEquals("20241231", read.data.datumLetzteInventur.toInternalString());
        // 3.25 held with scale 2 gives the unscaled value 325.
        assertEquals(325, read.data.menge.getContentUnscaled());
        assertTrue(read.data.noaAnlBu.isTrue());
        // withFoto was never set and reads back as false.
        assertFalse(read.data.withFoto.isTrue());
        assertEquals("<fi/>", read.data.freeItemsData.getContent().trim());

        // A plain string and a key item can be mixed as parameters; the true flag is stored as
        // "X", and applid is found in the column aapplid.
        ResultSet rs2 = sql.executeQuery("select noaanlbu, aapplid from inventar where mandant=? and nummer=?", new Object[]{"001", inv.pKey.nummer});
        try {
            assertTrue(rs2.next());
            assertEquals("X", rs2.getString(1));
            assertEquals("AB", rs2.getString(2).trim());
        } finally {
            sql.close(rs2);
        }
    }

    /** rubrik: flags in int columns are bound as 1/0 and read back. */
    @Test
    public void rubrikIntegerFlags() throws Exception {
        DtaRubrik r = new DtaRubrik();
        r.pKey.manHH.mandant.setContent("001");
        r.pKey.manHH.haushalt.setContent("0000");
        r.pKey.rubrik.setContent("WARTUNG");
        r.data.bezeichnung.setContent("Wartung");
        r.data.pos.setContent(3);
        r.data.bewegung.setTrue();
        r.data.aenderbar.setFalse();
        sql.executeUpdate("insert into rubrik " + r.getInsertString(), new Object[]{r});

        // A query without parameters; only the row whose bewegung was set to true matches 1, and
        // aenderbar reads 0.
        ResultSet rs = sql.executeQuery("select bewegung, aenderbar from rubrik where bewegung=1");
        try {
            assertTrue(rs.next());
            assertEquals(0, rs.getInt(2));
        } finally {
            sql.close(rs);
        }
        DtaRubrik read = new DtaRubrik();
        rs = sql.executeQuery("select " + read.getSelectString() + "from rubrik where " + r.pKey.getWhereString(), new Object[]{r.pKey});
        try {
            assertTrue(rs.next());
            read.setContent(rs);
        } finally {
            sql.close(rs);
        }
        assertTrue(read.isContentEqual(r));
        assertTrue(read.data.bewegung.isTrue());
        // The rubrik's string form yields its bezeichnung.
        assertEquals("Wartung", read.toString().trim());
    }
}
