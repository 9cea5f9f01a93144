/*
 * Sets autoinvnum for every mandanten row from the system property createWithoutNum: 1 when it is
 * absent or exactly "true", otherwise 0.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class InitAutoInvNum {
    public static void execute(AbstractSql sql) {
        try {
            String s ="update mandanten set autoinvnum=?";
            Object[] params= new Object[1];
            params[0] = new Integer(System.getProperty("createWithoutNum", "true").equals("true")?1:0);
            sql.executeUpdate(s, params);
        }
        catch (Exception ee) {
            try {
                B2Protocol.getInstance().printError(ee);
                // A SecurityException, as System.getProperty can raise, is logged at info level
                // and swallowed; any other exception leaves execute.
                throw ee;
            }
            catch (SecurityException ex) {
                B2Protocol.getInstance().info(ex.getMessage());
            }
        }
    }
}
