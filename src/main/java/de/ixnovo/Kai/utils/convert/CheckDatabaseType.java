/*
 * Throws an exception naming the type unless the database type string is exactly one of six
 * accepted names; matching is case-sensitive.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.halloServer.AbstractSql;

public class CheckDatabaseType {
    public static void execute(AbstractSql sql) throws Exception {
        String dbType = sql.getDataBaseType();
        boolean ok = dbType.equals("Derby") || dbType.equals("Oracle") || dbType.equals("MySql") || dbType.equals("MariaDB") || dbType.equals("MSSql") || dbType.equals("SQLite");
        if(!ok) throw new Exception("Datenbanktyp " + dbType + " wird nicht mehr unterstützt.");
    }
}
