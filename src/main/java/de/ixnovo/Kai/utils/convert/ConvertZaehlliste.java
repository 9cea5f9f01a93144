/*
 * Clears the target location and quantity of zaehlliste rows flagged neu='X' and lowers every
 * abistamm status above 2 to 2. Any failure is logged, not thrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class ConvertZaehlliste
{
    public static void execute(AbstractSql sql)
    {
        try
        {
            String cmd = "update zaehlliste set sollgebaeude='', solletage='', sollraum='', sollmenge=0 where neu='X'";
            sql.executeUpdate(cmd, null);
            cmd = "update abistamm set status=2 where status>2";
            sql.executeUpdate(cmd, null);
        }
        catch (Exception ee)
        {
            B2Protocol.getInstance().severe("Fehler bei der Datenbank-Konvertierung [ConvertZaehlliste]: " + ee.getMessage());
            B2Protocol.getInstance().printError(ee);
        }
    }
}
