/*
 * Creates the layoutdef table and then its unique key, letting AbstractSql build both statements
 * from one shared definition string. Any failure is logged and not rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class CreateLayoutDef
{
    /**
     * This string is never executed directly; it is only passed to the two AbstractSql helpers in
     * execute.
     */
    private static String cmd = "CREATE TABLE layoutdef (mandant varchar(3), haushalt varchar(4), userid varchar(50), layout varchar(8), name varchar(50), pagebreaklevel int, " +
    "level0 varchar(50), level1 varchar(50), level2 varchar(50), level3 varchar(50), level4 varchar(50), level5 varchar(50), level6 varchar(50), level7 varchar(50), " +
    "freeitems varchar(255), freeitems2 varchar(255), freeitems3 varchar(255), " +
    "hisfelder1 varchar(255), hisfelder2 varchar(255), hisfelder3 varchar(255), " +
    "BUSINESS KEY (mandant, haushalt, userid, layout)" +
    ")";
    
    public static void execute(AbstractSql sql)
    {
        try
        {
            String tmpCmd = AbstractSql.createCreateTableCmd(sql.getDataBaseType(), cmd);
            sql.executeUpdate(tmpCmd, null);
            // Runs only after the table statement succeeded; if that statement throws, this step
            // is skipped.
            tmpCmd = AbstractSql.createCreateUniqueKeyCmd(cmd);
            sql.executeUpdate(tmpCmd, null);
        }
        catch (Exception ee)
        {
            B2Protocol.getInstance().severe(ee.getMessage());
        }
    }
}
