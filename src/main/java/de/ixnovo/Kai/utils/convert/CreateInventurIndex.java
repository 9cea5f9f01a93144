/*
 * Creates mandant-plus-nummer indexes on inventartmp and zaehlliste. Each runs in a separate try,
 * so the second is still attempted when the first fails; both failures are only logged.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class CreateInventurIndex
{
    public static void execute(AbstractSql sql)
    {
        try {
            String s = "CREATE INDEX inventartmp_maninv ON inventartmp (mandant, nummer)";
            sql.executeUpdate(s, null);
        }
        catch (Exception ee) {
            B2Protocol.getInstance().severe("Index inventartmp_maninv kann nicht erzeugt werden: " + ee.getMessage());
        }
        try {
            String s = "CREATE INDEX zaehlliste_maninv on zaehlliste (mandant,nummer)";
            sql.executeUpdate(s, null);
        }
        catch (Exception ee) {
            B2Protocol.getInstance().severe("Index zaehlliste_maninv kann nicht erzeugt werden: " + ee.getMessage());
        }
    }
}
