/*
 * Creates index inventar_zaehl on inventar, covering mandant, haushalt, abinummer and the location
 * columns; a failure is logged at severe level and otherwise ignored.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class CreateInventarIndex
{
    public static void execute(AbstractSql sql)
    {
        try
        {
            String s = "create index inventar_zaehl on inventar (mandant, haushalt, abinummer, gebaeude, etage, raum)";
            sql.executeUpdate(s, null);
        }
        catch (Exception ee)
        {
            B2Protocol.getInstance().severe("Index inventar_zaehl kann nicht erzeugt werden: " + ee.getMessage());
        }
    }
}
