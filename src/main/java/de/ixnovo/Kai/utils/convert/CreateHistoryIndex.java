/*
 * Creates three indexes, on inventar, hisdetail and historie. Each runs in its own try block, so
 * one failure does not stop the others. Failures are only logged.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class CreateHistoryIndex
{
    public static void execute(AbstractSql sql)
    {
        try
        {
            // Uses the same key columns as inventartmp_maninv in CreateInventurIndex, but on the
            // inventar table.
            String s = "CREATE INDEX inventar_maninv ON inventar (mandant, nummer)";
            sql.executeUpdate(s, null);
        }
        catch (Exception ee)
        {
            B2Protocol.getInstance().severe("Index inventar_maninv kann nicht erzeugt werden: " + ee.getMessage());
        }
        try
        {
            String s = "CREATE INDEX idx_hisdetail on hisdetail (mandant,haushalt,nummer,zeitstempel,lfdnr desc)";
            sql.executeUpdate(s, null);
        }
        catch (Exception ee)
        {
            B2Protocol.getInstance().severe("Index idx_hisdetail kann nicht erzeugt werden: " + ee.getMessage());
        }
        try
        {
            String s = "CREATE INDEX idx_history on historie (mandant,haushalt,nummer,zeitstempel desc)";
            sql.executeUpdate(s, null);
        }
        catch (Exception ee)
        {
            B2Protocol.getInstance().severe("Index idx_history kann nicht erzeugt werden: " + ee.getMessage());
        }
    }
}
