/*
 * Copies quelle into kategorie for every anltabfields row. Each row is read, then updated through
 * its key of mandant, haushalt, tabname and fieldname. Errors are logged and swallowed, so callers
 * never see an exception.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;

/**
 * In der Tabelle anltabfields wird die alte Spalte "quelle" in die neue Spalte "kategorie" kopiert.
 */
public class CopyQuelle2Kategorie
{
    public static void execute(AbstractSql sql)
    {
        try
        {
            String cmd = "select mandant, haushalt, tabname, fieldname, quelle from anltabfields";
            ResultSet rs = sql.executeQuery(cmd, null);
            try
            {
            while (rs.next())
            {
                // Index 0 is the new kategorie value; indexes 1 to 4 are the where-clause key, in
                // the order of the update statement.
                Object[] params = new Object[5];
                String mandant = rs.getString(1);
                String ouclient = rs.getString(2);
                String tabname = rs.getString(3);
                String fieldname = rs.getString(4);
                params[0] = rs.getString(5);
                params[1] = mandant;
                params[2] = ouclient;
                params[3] = tabname;
                params[4] = fieldname;
                // Rows sharing all four key values end up with the quelle of whichever matching
                // row is processed last.
                cmd = "update anltabfields set kategorie=? where mandant=? and haushalt=? and tabname=? and fieldname=?";
                sql.executeUpdate(cmd, params);
            }
            }
            finally
            {
                sql.close(rs);
            }
        }
        catch (Exception ee)
        {
            B2Protocol.getInstance().severe("Fehler bei der Datenbank-Konvertierung [CopyQuelle2Kategorie]: " + ee.getMessage());
            B2Protocol.getInstance().printError(ee);
        }
    }
}
