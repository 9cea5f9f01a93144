/*
 * Replaces every benutzer password with the result of B2Utils.crypt, updating each row by userid
 * while the result set is still being read.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CryptPasswords
{
    public static void execute(AbstractSql sql) throws SQLException
    {
        String cmd = "select userid, passwd from benutzer";
        ResultSet rs = sql.executeQuery(cmd, null);
        try
        {
        while (rs.next())
        {
            Object[] params = new Object[2];
            String userid = rs.getString(1);
            // No row is skipped, so running this twice applies crypt to already converted values
            // too.
            String crypt = B2Utils.crypt(rs.getString(2),8);
            params[0] = crypt;
            params[1] = userid;
            cmd = "update benutzer set passwd=? where userid=?";
            sql.executeUpdate(cmd, params);
        }
        }
        finally
        {
            sql.close(rs);
        }
    }
}
