/*
 * execute does nothing: it takes the connection and issues no statement.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.halloServer.AbstractSql;

public class CreateLizenz
{
    public static void execute(AbstractSql sql)
    {
    }
}
