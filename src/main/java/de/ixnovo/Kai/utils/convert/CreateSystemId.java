package de.ixnovo.Kai.utils.convert;

import de.ixnovo.halloServer.AbstractSql;

/**
 * Erzeugt die eindeutige systemnummer für diese Datenbank.
 */
public class CreateSystemId
{
    public static void execute(AbstractSql sql)
    {
        // The current time in milliseconds as lowercase hex, e.g. 255 ms gives "ff". It is written
        // to every btfsystem row.
        Object params[] = { Long.toHexString(System.currentTimeMillis()) };
        sql.executeUpdate("update btfsystem set systemid=?", params);
    }
}
