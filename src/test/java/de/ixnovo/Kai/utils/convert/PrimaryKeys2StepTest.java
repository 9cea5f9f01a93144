/*
 * Rebuilds the schema as it was before ConvertPrimaryKeys2 from the schema the step itself
 * creates. oldTables calls the step's private createNewDatabase on a separate in-memory Derby
 * database, reads each table of schema APP through JDBC metadata and writes create statements
 * without the ID column. The test puts these tables in place of those from ConvertDb.old, inserts
 * rows with trailing blanks and empty texts, adds an old unique index and runs the step. It then
 * checks the ids, the trimmed texts, the version and the indexes.
 */
package de.ixnovo.Kai.utils.convert;

import static de.ixnovo.Kai.server.KaiTestDb.insert;
import static de.ixnovo.Kai.utils.convert.ConvertDb.rows;
import static de.ixnovo.Kai.utils.convert.ConvertDb.run;
import static de.ixnovo.Kai.utils.convert.ConvertDb.upgrade;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.Derby;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * ConvertPrimaryKeys2 auf einer Datenbank mit den 47 Tabellen in der Form davor: ohne id, mit
 * Primärschlüssel auf den fachlichen Spalten und Leerzeichen am Ende der Texte.
 */
public class PrimaryKeys2StepTest {

    /** die 47 Tabellen ohne id, Spalten wie im Schema, das der Schritt anlegt */
    private static List<String> oldTables() throws Exception {
        // A separate in-memory database, so the new schema does not clash with the tables of the
        // database under test.
        AbstractSql scratch = Derby.getInstance("memory:pk2scratch", null, null, null);
        // Reflection is needed because createNewDatabase is private; invoke with a null target
        // works only because the method is static.
        Method create = ConvertPrimaryKeys2.class.getDeclaredMethod("createNewDatabase", AbstractSql.class);
        create.setAccessible(true);
        create.invoke(null, scratch);
        List<String> ddl = new ArrayList<>();
        Connection con = scratch.getConnection();
        try {
            DatabaseMetaData md = con.getMetaData();
            List<String> tables = new ArrayList<>();
            // Only base tables in schema APP are read, so views are left out.
            try (ResultSet rs = md.getTables(null, "APP", null, new String[] {"TABLE"})) {
                while (rs.next())
                    tables.add(rs.getString("TABLE_NAME"));
            }
            for (String table : tables) {
                StringBuilder sb = new StringBuilder("create table " + table + " (");
                try (ResultSet rs = md.getColumns(null, "APP", table, null)) {
                    while (rs.next()) {
                        String name = rs.getString("COLUMN_NAME");
                        // Derby reports names in upper case, hence "ID"; skipping it leaves the
                        // tables without the id column the step adds.
                        if (name.equals("ID"))
                            continue;
                        String type = rs.getString("TYPE_NAME");
                        // Text columns up to 254 long become char, which pads with trailing
                        // blanks, and longer ones varchar: VARCHAR 30 becomes char(30), VARCHAR
                        // 255 becomes varchar(255).
                        if (type.equals("VARCHAR") || type.equals("CHAR"))
                            type = (rs.getInt("COLUMN_SIZE") <= 254 ? "char(" : "varchar(") + rs.getInt("COLUMN_SIZE") + ")";
                        else if (type.equals("DECIMAL"))
                            type = "decimal(" + rs.getInt("COLUMN_SIZE") + "," + rs.getInt("DECIMAL_DIGITS") + ")";
                        // Other types such as INTEGER keep their TYPE_NAME; every column except
                        // the first is preceded by a comma.
                        sb.append(sb.charAt(sb.length() - 1) == '(' ? "" : ", ").append(name).append(' ').append(type);
                    }
                }
                ddl.add(sb.append(")").toString());
            }
        } finally {
            // The connection is handed back through releaseConnection even when reading the
            // metadata fails.
            scratch.releaseConnection(con);
        }
        return ddl;
    }

    @Test
    public void convertPrimaryKeys2() throws Exception {
        List<String> ddl = oldTables();
        // Guards the count of 47 tables in the old shape.
        assertEquals(47, ddl.size());
        AbstractSql sql = ConvertDb.old();
        // The ddl list holds its own btfsystem table, so the one from ConvertDb.old is dropped
        // first to avoid creating it twice.
        sql.executeUpdate("drop table btfsystem", (Object[]) null);
        for (String s : ddl)
            sql.executeUpdate(s, (Object[]) null);
        // dbversion 1 is the state before the step; afterwards it is expected to be 2.
        sql.executeUpdate("insert into btfsystem (dbversion) values (1)", (Object[]) null);
        // A unique index on the business key in the old style; the step is expected to remove it
        // and create INVENTAR_UIDX instead.
        sql.executeUpdate("create unique index inventar_old_idx on inventar (mandant, haushalt, nummer)", (Object[]) null);
        insert(sql, "inventar", "mandant, haushalt, nummer, bezeichnung", "001", "0000", "N1", "Tisch");
        // The empty bezeichnung is padded in the char column and is expected to come out as a
        // single blank.
        insert(sql, "inventar", "mandant, haushalt, nummer, bezeichnung", "001", "0000", "N2", "");
        insert(sql, "inventar", "mandant, haushalt, nummer, bezeichnung", "001", "0000", "N3", "Stuhl");
        insert(sql, "inventarfremd", "mandant, nummer, fremdschluessel", "001", "N1", "A-1");
        // two rows without a foreign key: the copy makes both ' ', which the unique index refuses
        insert(sql, "inventarfremd", "mandant, nummer, fremdschluessel", "001", "N2", "");
        // Two blanks, a second empty foreign key; the view is expected to show null
        // fremdschluessel for both N2 and N3.
        insert(sql, "inventarfremd", "mandant, nummer, fremdschluessel", "001", "N3", "  ");
        // A user with an empty mandant; benutzer is expected to give it id 1.
        insert(sql, "benutzer", "mandant, userid, name", "", "ADMIN", "Admin");
        insert(sql, "hisdetail", "mandant, haushalt, nummer, zeitstempel, lfdnr, feldname", "001", "0000", "N1", "20200101120000000", 1, "feld");

        upgrade(sql, run("ConvertPrimaryKeys2"));

        // No table ending in _TMP may remain; the escape character ! makes the underscore literal
        // rather than a one-character wildcard.
        assertEquals(List.of(), rows(sql, "select tablename from sys.systables where tablename like '%!_TMP' escape '!'"));
        // Texte ohne Leerzeichen am Ende, leere Texte als ein Leerzeichen; neue Spalte id
        assertEquals(List.of("1|N1|[Tisch]|A-1", "2|N2|[ ]|null", "3|N3|[Stuhl]|null"),
                rows(sql, "select id, nummer, '[' || bezeichnung || ']', fremdschluessel from inventar_view order by nummer"));
        assertEquals(List.of("1|ADMIN|Admin"), rows(sql, "select id, userid, name from benutzer"));
        assertEquals(List.of("2"), rows(sql, "select dbversion from btfsystem"));
        // Names starting with SQL are generated by Derby for constraint indexes and are left out,
        // so only named indexes are compared.
        List<String> indexes = rows(sql, "select conglomeratename from sys.sysconglomerates where isindex and conglomeratename not like 'SQL%'");
        assertTrue(indexes.toString(), indexes.contains("INVENTAR_UIDX") && indexes.contains("INVENTARFREMDKEY_IDX") && !indexes.contains("INVENTAR_OLD_IDX"));
        try {
            // Inserting N1 a second time must fail on the new unique index.
            insert(sql, "inventar", "mandant, haushalt, nummer", "001", "0000", "N1");
            throw new AssertionError("business key not unique");
        } catch (Exception e) {
            // String.valueOf guards against a null message, and the message has to name
            // INVENTAR_UIDX, so a failure on another constraint does not count.
            assertTrue(e.toString(), String.valueOf(e.getMessage()).contains("INVENTAR_UIDX"));
        }
    }
}
