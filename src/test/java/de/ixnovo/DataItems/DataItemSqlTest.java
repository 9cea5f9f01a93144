/*
 * Writes a filled TestRecord into an in-memory Derby table through AbstractSql, reads it back by
 * key, updates it, and checks the SQL fragments the group items generate. Statements receive the
 * groups themselves as parameters. Groups listed in the parameter array supply the ? values in the
 * order the placeholders appear, so the update passes rec's six values before where's key.
 */
package de.ixnovo.DataItems;

import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.Derby;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;

import java.sql.ResultSet;

import static org.junit.Assert.*;

public class DataItemSqlTest {

    @BeforeClass
    public static void derbyLogToTemp() {
        // Sends Derby's log file to the temp directory; without this property Derby writes
        // derby.log into the working directory.
        System.setProperty("derby.stream.error.file", new File(System.getProperty("java.io.tmpdir"), "h1items-derby.log").getPath());
    }

    @Test
    public void insertAndSelectThroughAbstractSql() throws Exception {
        AbstractSql sql = Derby.getInstance("memory:h1items", null, null, null);
        sql.executeUpdate("create table rec (bezeichnung varchar(10), nummer char(6), anzahl int, menge decimal(9,2), "
                + "datum char(8), neu char(1))", null);
        TestRecord rec = new TestRecord();
        rec.fill();
        // The insert string lists the column names, then one ? for each column.
        assertEquals("(bezeichnung, nummer, anzahl, menge, datum, neu) values (?, ?, ?, ?, ?, ?)",
                rec.getInsertString().toString());
        assertEquals(1, sql.executeUpdate("insert into rec " + rec.getInsertString(), new Object[]{rec}));

        TestRecord key = new TestRecord();
        key.nummer.fromExternalString("28");
        key.nummer.setFAttribut(' ');
        // The where group holds only nummer ("28" stored as "000028", as in the char(6) column),
        // so the where string has a single condition with the alias prefix.
        B3DataGroupItem where = new B3DataGroupItem();
        where.registerItem("nummer", key.nummer);
        assertEquals("r.nummer=? ", where.getWhereString("r").toString());
        ResultSet rs = sql.executeQuery("select " + rec.getSelectString("r") + "from rec r where " + where.getWhereString("r"),
                new Object[]{where});
        TestRecord read = new TestRecord();
        assertTrue(rs.next());
        read.setContent(rs);
        sql.close(rs);
        // Every column read back must equal rec, including the negative decimal, which shows as
        // "-1.234,50".
        assertTrue(read.isContentEqual(rec));
        assertEquals("-1.234,50", read.menge.toExternalString());

        rec.anzahl.setContent(7);
        assertEquals("bezeichnung=?, nummer=?, anzahl=?, menge=?, datum=?, neu=? ", rec.getUpdateString().toString());
        sql.executeUpdate("update rec set " + rec.getUpdateString() + "where " + where.getWhereString(), new Object[]{rec, where});
        // a bare group takes only the columns it has; unknown labels are skipped
        B3DataGroupItem bare = new B3DataGroupItem();
        B2DataElementIntegerItem anzahl = new B2DataElementIntegerItem(4);
        // The item is registered under "ANZAHL" in upper case, yet it receives column anzahl,
        // while the extra column "other" has no item and is skipped; 7 is the value written by the
        // update.
        bare.registerItem("ANZAHL", anzahl);
        rs = sql.executeQuery("select anzahl, 1 as other from rec", null);
        assertTrue(rs.next());
        bare.setContent(rs);
        sql.close(rs);
        assertEquals(7, anzahl.getContent());
    }
}
