/*
 * Creates a new Access file through UCanAccess with newDatabaseVersion V2010 and checks the
 * reported database type and that the file has content. Running the server's create script must
 * then fail with a DatabaseException naming UCanAccess as no longer supported. Afterwards the same
 * AbstractSql must still create a table, insert a row and read it back.
 */
package de.ixnovo.halloServer.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.UCanAccess;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * UCanAccess öffnet eine Access-Datei (hier neu angelegt) über ApplicationManagedDB; das
 * Schema-Skript des Servers lehnt den Datenbanktyp ab (CheckDatabaseType).
 */
public class UCanAccessTest {

    @Test
    public void opensAccessFileAndRunsServerScript() throws Exception {
        File file = new File("target/h12-dbtools/kai.accdb");
        file.getParentFile().mkdirs();
        // Deleted first so UCanAccess creates a new file instead of opening one left from a
        // previous run.
        file.delete();
        Properties props = new Properties();
        // Passed to UCanAccess as the format in which to create the file.
        props.setProperty("newDatabaseVersion", "V2010");
        AbstractSql sql = UCanAccess.getInstance(file.getAbsolutePath(), null, null, null, props);
        assertEquals("UCanAccess", sql.getDataBaseType());
        assertTrue(file.length() > 0);

        try {
            // Must end in DatabaseException; fail reports the case where the script runs through.
            sql.checkDBVersion("/db/create.sql", "btfsystem", "dbversion", null);
            fail("create.sql ran on UCanAccess");
        } catch (DatabaseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Datenbanktyp UCanAccess wird nicht mehr unterstützt"));
        }

        // die Datei bleibt über AbstractSql les- und schreibbar
        sql.executeUpdate("create table probe (mandant varchar(3), name varchar(20))", (Object[]) null);
        // After the refused script, the connection still takes DDL and DML, and the row reads back
        // as "001|Tisch".
        sql.executeUpdate("insert into probe (mandant, name) values (?, ?)", "001", "Tisch");
        assertEquals(List.of("001|Tisch"), ServerDb.rows(sql, "select mandant, name from probe"));
    }
}
