/*
 * Turns freeitemsdef fields of kategorie Extern with retriever Anlagenbuchhaltung into Werte2
 * fields whose formel calls anlbu with the field name, and clears the retriever. Each matched row
 * is updated by its full key; errors are logged and rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DeleteExternAnlBuFid
{
    public static void execute(AbstractSql sql) throws SQLException
    {
        String cmd = "select mandant, haushalt, haupttyp, untertyp, name from freeitemsdef where kategorie=? and retriever=?";
        Object params[] = new Object[2];
        params[0] = "Extern";
        params[1] = "Anlagenbuchhaltung";
        ResultSet rs = sql.executeQuery(cmd, params);
        try
        {
            while (rs.next())
            {
                // A name of "Wert " gives formel anlbu("Wert"): the formula uses the trimmed name,
                // while the where clause uses the untrimmed value.
                String formel = "anlbu(\"" + rs.getString(5).trim() + "\")";
                cmd = "update freeitemsdef set kategorie=?, formel=?, retriever='' where mandant=? and haushalt=? and haupttyp=? and untertyp=? and name=?";
                // params is reassigned only after the query has been issued, so the select
                // parameters are no longer needed.
                params = new Object[7];
                params[0] = "Werte2";
                params[1] = formel;
                params[2] = rs.getString(1); // mandant
                params[3] = rs.getString(2); // haushalt
                params[4] = rs.getString(3); // haupttyp
                params[5] = rs.getString(4); // untertyp
                params[6] = rs.getString(5); // name
                sql.executeUpdate(cmd, params);
            }
        }
        catch (Exception e2)
        {
            B2Protocol.getInstance().printError(e2);
            throw e2;
        }
        finally
        {
            sql.close(rs);
        }
    }
}
