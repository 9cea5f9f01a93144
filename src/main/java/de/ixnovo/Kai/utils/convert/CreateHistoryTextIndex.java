/*
 * Creates an index on historie over mandant, haushalt, nummer and text2; if creation fails, the
 * error is logged at severe level and not rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class CreateHistoryTextIndex
{
    public static void execute(AbstractSql sql)
    {
        try
        {
            String s = "CREATE INDEX idx_history_text on historie (mandant,haushalt,nummer,text2)";
            sql.executeUpdate(s, null);
        }
        catch (Exception ee)
        {
            B2Protocol.getInstance().severe("Index idx_history_text kann nicht erzeugt werden: " + ee.getMessage());
        }
    }
}
