/*
 * Creates the rubrik rows and points free-field definitions at them. For every distinct mandant,
 * execute inserts one rubrik row per RUBRIKEN entry under haushalt '0000', then calls
 * convertFreifelder to remap freeitemsdef.rubrik from the old tab number to the new key. The RBK_
 * constants index the columns of each RUBRIKEN row, so both steps read the same table.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ConvertTabs2Rubriken
{
    /**
     * Column indexes into each RUBRIKEN row; changing the row layout means changing these
     * constants as well.
     */
    private static final int RBK_ALTER_SCHLUESSEL = 0;
    private static final int RBK_NEUER_SCHLUESSEL = 1;
    private static final int RBK_BEMERKUNG = 2;
    private static final int RBK_SICHTBAR = 3;
    private static final int RBK_POS = 4;

    /**
     * Each row holds the old numeric tab number, the new 8-character key, a blank-padded label,
     * the visibility flag ('' or 'N') and the sort position.
     */
    private static final Object[][] RUBRIKEN = new Object[][]
    {
            { new Integer(1), "KAUFMDAT", "Kaufm. Daten                                     ", "", new Integer(10) },
            { new Integer(2), "TECHDAT ", "Techn. Daten                                     ", "", new Integer(20) },
            { new Integer(3), "ZUSATZ  ", "Zusatzdaten                                      ", "", new Integer(30) },
            { new Integer(4), "ERSTERF ", "Ersterfassung                                    ", "", new Integer(40) },
            { new Integer(9), "NICHTSIB", "nicht sichtbar                                   ", "N", new Integer(0) }
    };

    /**
     * Parameter order is new key, then old tab number, matching the array built in
     * convertFreifelder.
     */
    private static String SQL_FREEITEMS = "UPDATE freeitemsdef set " + "rubrik=? " + "WHERE " + "tabNr=? ";

    private static List getAllMandanten(AbstractSql sql) throws SQLException
    {
        ArrayList res = new ArrayList();
        // Grouping by mandant yields each mandant once, so repeated mandant values do not produce
        // duplicate rubrik rows.
        String command = "SELECT mandant from mandanten group by (mandant)";
        ResultSet rs = sql.executeQuery(command, null);
        try
        {
            while (rs.next())
                res.add(rs.getString("mandant"));
        }
        finally
        {
            sql.close(rs);
        }
        return res;
    }

    private static void convertFreifelder(AbstractSql sql)
    {
        // Issues one update per RUBRIKEN row, e.g. rubrik='KAUFMDAT' where tabNr=1; rows with any
        // other tabNr are left untouched.
        for (int i = 0; i < RUBRIKEN.length; i++)
        {
            Object params[] = { RUBRIKEN[i][RBK_NEUER_SCHLUESSEL], RUBRIKEN[i][RBK_ALTER_SCHLUESSEL] };
            sql.executeUpdate(SQL_FREEITEMS, params);
        }
    }

    public static void execute(AbstractSql sql) throws SQLException
    {
        List mandanten = getAllMandanten(sql);
        for (int m = 0; m < mandanten.size(); m++)
        {
            for (int i = 0; i < RUBRIKEN.length; i++)
            {
                // With two mandanten and five RUBRIKEN rows this issues ten inserts; with no
                // mandanten it issues none, but convertFreifelder still runs.
                Object[] params = new Object[5];
                params[0] = (String) mandanten.get(m);
                params[1] = RUBRIKEN[i][RBK_NEUER_SCHLUESSEL];
                params[2] = RUBRIKEN[i][RBK_BEMERKUNG];
                params[3] = RUBRIKEN[i][RBK_SICHTBAR];
                params[4] = RUBRIKEN[i][RBK_POS];
                sql.executeUpdate("INSERT INTO rubrik (mandant, haushalt, rubrik, bezeichnung, sichtbar, pos) VALUES(?, '0000', ?, ?, ?, ?)", params);
            }
        }
        convertFreifelder(sql);
    }
}
