/*
 * Deletes the hisdetail rows of every historie entry whose text2 is empty, matching on mandant,
 * haushalt, nummer and zeitstempel.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DeleteHisDetails
{
    public static void execute(AbstractSql sql) throws SQLException
    {
        // Rows whose text2 is NULL are not selected, because comparing NULL with '' is never true
        // in SQL.
        String cmd = "select mandant, haushalt, nummer, zeitstempel from historie where text2 =''";
        ResultSet rs = sql.executeQuery(cmd, null);
        try {
        while (rs.next())
        {
            Object[] params = new Object[4];
            params[0] = rs.getString(1);
            params[1] = rs.getString(2);
            params[2] = rs.getString(3);
            params[3] = rs.getString(4);
            cmd = "delete from hisdetail where mandant=? and haushalt=? and nummer=? and zeitstempel=?";
            sql.executeUpdate(cmd, params);
        }
        } finally {
            sql.close(rs);
        }
    }
}
