/*
 * Rebuilds layoutdef with a primary key over userid, mandant, haushalt and layout by copying the
 * rows through tmplayoutdef. The steps are: create the copy table, fill it, drop layoutdef,
 * recreate it with the same definition, copy the rows back, drop the copy. On DB2 the index
 * layoutdef_idx is then replaced by a unique one. Any failure is logged and rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class ExtendLayoutDefPKey
{
    public static void execute(AbstractSql sql)
    {
        try
        {
            // The copy depends on existing values fitting these column sizes and on userid,
            // haushalt and layout being non-null, because beforehand only rows with a null mandant
            // are removed.
            String sql_CreateTmpLayoutDef = "CREATE TABLE tmplayoutdef (" +
            "userid char(8) not null, " +    // hier war varchar 50
            "mandant char(3) not null, " +
            "haushalt char(4) not null, " +
            "layout char(8) not null, " +
            "name varchar(50), " +
            "pagebreaklevel int, " +
            "level0 varchar(50), " +
            "level1 varchar(50), " +
            "level2 varchar(50), " +
            "level3 varchar(50), " +
            "level4 varchar(50), " +
            "level5 varchar(50), " +
            "level6 varchar(50), " +
            "level7 varchar(50), " +
            "freeitems varchar(255), " +
            "freeitems2 varchar(255), " +
            "freeitems3 varchar(255), " +
            "hisfelder1 varchar(255), " +
            "hisfelder2 varchar(255), " +
            "hisfelder3 varchar(255), " +
            "PRIMARY KEY (userid, mandant, haushalt, layout)" +
            ")";

            // Has to come before the copy, since the not null constraint on mandant would reject
            // these rows; they are deleted, not migrated.
            sql.executeUpdate("DELETE FROM layoutdef where mandant is null", null);
            sql.executeUpdate(sql_CreateTmpLayoutDef, null);

            // The select lists the columns in the new table's order, userid first, because an
            // INSERT without a column list fills columns by position.
            String sql_InsertTmLayoutDef = "INSERT INTO tmplayoutdef select userid, mandant, haushalt, layout, name, pagebreaklevel, " +
                "level0, level1, level2, level3, level4, level5, level6, level7, " +
                "freeitems, freeitems2, freeitems3, hisfelder1, hisfelder2, hisfelder3 from layoutdef";
            sql.executeUpdate(sql_InsertTmLayoutDef, null);

            sql.executeUpdate("DROP TABLE layoutdef", null);

            // Same definition as tmplayoutdef, so the select * below maps each column onto itself.
            sql_CreateTmpLayoutDef = "CREATE TABLE layoutdef (" +
            "userid char(8) not null, " +    // hier war varchar 50
            "mandant char(3) not null, " +
            "haushalt char(4) not null, " +
            "layout char(8) not null, " +
            "name varchar(50), " +
            "pagebreaklevel int, " +
            "level0 varchar(50), " +
            "level1 varchar(50), " +
            "level2 varchar(50), " +
            "level3 varchar(50), " +
            "level4 varchar(50), " +
            "level5 varchar(50), " +
            "level6 varchar(50), " +
            "level7 varchar(50), " +
            "freeitems varchar(255), " +
            "freeitems2 varchar(255), " +
            "freeitems3 varchar(255), " +
            "hisfelder1 varchar(255), " +
            "hisfelder2 varchar(255), " +
            "hisfelder3 varchar(255), " +
            "PRIMARY KEY (userid, mandant, haushalt, layout)" +
            ")";
            sql.executeUpdate(sql_CreateTmpLayoutDef, null);
            sql.executeUpdate("INSERT INTO layoutdef select * from tmplayoutdef", null);
            sql.executeUpdate("DROP TABLE tmplayoutdef", null);

            if (sql.getDataBaseType().equals("DB2"))
            {
                sql.executeUpdate("DROP INDEX layoutdef_idx ON layoutdef", null);
                // On DB2 only, the index is recreated as unique over the same four key columns as
                // the primary key.
                sql.executeUpdate("CREATE UNIQUE INDEX layoutdef_idx ON layoutdef (userid, mandant, haushalt, layout)", null);
            }
        }
        catch (Exception ee)
        {
            B2Protocol.getInstance().printError(ee);
            // Rethrowing needs no throws clause, because the try block can only raise unchecked
            // exceptions; Java's precise rethrow allows this.
            throw ee;
        }
    }
}
