/*
 * Drops column fremdschluessel from inventar. Any failure is reported as the column being absent,
 * whatever its cause, and is not rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class DeleteSpalteFremdschluessel
{
    public static void execute(AbstractSql sql)
    {
        try
        {
            String cmd = "ALTER TABLE inventar DROP COLUMN fremdschluessel";
            sql.executeUpdate(cmd, null);
        }
        catch (Exception ee)
        {
            B2Protocol.getInstance().severe("Spalte fremdschluessel nicht vorhanden.");
        }
    }
}
