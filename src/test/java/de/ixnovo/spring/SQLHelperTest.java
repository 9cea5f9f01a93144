/*
 * Tests SQLHelper's search-key reads and AnnotationHelper's key columns against an in-memory Derby
 * database that is opened once for the whole class. The Probe class is mapped by annotations: the
 * table name, the column types, and which search keys each field belongs to. The tests expect the
 * probe table to hold exactly two rows. One has mandant "002", name "neu" and menge 7.00. The
 * other has mandant "001" and name "neu".
 */
package de.ixnovo.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.Hisdetail;
import de.ixnovo.spring.server.DBFieldInfo;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.Derby;

/**
 * SQLHelper reads annotated pojos by search key from an embedded Derby database.
 */
public class SQLHelperTest {

    @Table("probe")
    public static class Probe {
        @PKey(identity = true)
        @DB(jdbcType = Types.BIGINT)
        private Long id;
        /**
         * Mandant belongs to both keys, so each search below filters on it.
         */
        @DB(jdbcType = Types.VARCHAR, len = 3)
        @SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_NAME"})
        private String mandant;
        @DB(jdbcType = Types.VARCHAR, len = 20)
        @SKey(namen = "SKEY_MANDANT_NAME")
        private String name;
        /**
         * With scale 2, a stored 7 reads back as 7.00. BigDecimal.equals compares the scale, so
         * the test must expect "7.00" and not "7".
         */
        @DB(jdbcType = Types.DECIMAL, len = 14, scale = 2)
        private BigDecimal menge;
    }

    private static AbstractSql sql;

    @BeforeClass
    public static void createDatabase() throws Exception {
        new File("target").mkdirs();
        // Only set when absent, so a value given on the command line wins; the target directory is
        // created first.
        if (System.getProperty("derby.system.home") == null)
            System.setProperty("derby.system.home", "target");
        // A memory: database, so nothing is left on disk between runs.
        sql = Derby.getInstance("memory:sqlhelper", null, null, null);
        sql.checkDBVersion("/de/ixnovo/halloServer/checkdbversion.sql", "btfsystem", "dbversion", null);
    }

    /**
     * Only the search-key fields are set; id and menge stay null until a select fills them.
     */
    private static Probe bean(String mandant, String name) {
        Probe p = new Probe();
        p.mandant = mandant;
        p.name = name;
        return p;
    }

    @Test
    public void selectSearchKeyFillsThePojoOrGivesNull() {
        Probe p = SQLHelper.selectSearchKey(sql, bean("002", "neu"), "SKEY_MANDANT_NAME");
        assertNotNull(p);
        assertEquals("002", p.mandant);
        assertEquals(new BigDecimal("7.00"), p.menge);
        assertNotNull(p.id);
        // A key with no matching row yields null, not an exception.
        assertNull(SQLHelper.selectSearchKey(sql, bean("002", "alt"), "SKEY_MANDANT_NAME"));
    }

    /** a search key of Hisdetail holds mandant and buckr, and the timestamp only where its name says so */
    @Test
    public void hisdetailKeysStartWithMandantAndBuckr() {
        assertEquals(List.of("mandant", "haushalt", "nummer"), keyColumns(Hisdetail.SKEY_MANDANT_BUCKR_NUMMER));
        assertEquals(List.of("mandant", "haushalt", "nummer", "zeitstempel"), keyColumns(Hisdetail.SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL));
    }

    private static List<String> keyColumns(String skeyName) {
        // Keeps only the fields marked as part of the named search key, in the array's order, so
        // the assertions above also check column order.
        return Arrays.stream(AnnotationHelper.getDBAnnotations2(Hisdetail.class, skeyName)).filter(DBFieldInfo::isSKey).map(DBFieldInfo::getDbFieldName).toList();
    }

    @Test
    public void selectAllSearchKeyUsesOnlyTheFieldsOfThatKey() {
        // name is not part of SKEY_MANDANT, so it does not restrict the rows
        List<Probe> list = SQLHelper.selectAllSearchKey(sql, bean("001", "egal"), "SKEY_MANDANT");
        assertEquals(1, list.size());
        assertEquals("neu", list.get(0).name);
        // Without a key both rows come back, so the single row above is the result of filtering by
        // mandant "001".
        assertEquals(2, SQLHelper.selectAll(sql, Probe.class).size());
    }
}
