/*
 * Drops the tables journal and journaldetail independently. A success is logged at severe level;
 * any failure is silently ignored.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

/**
 * Alte Tabellen journal und journaldetail löschen
 */
public class DropOldJournal {
    public static void execute(AbstractSql sql) {
        try {
            String s = "DROP TABLE journal";
            sql.executeUpdate(s, null);
            B2Protocol.getInstance().severe("Alte Tabelle journal gelöscht.");
        }
        catch (Exception ee) {}

        try {
            String s = "DROP TABLE journaldetail";
            sql.executeUpdate(s, null);
            B2Protocol.getInstance().severe("Alte Tabelle journaldetail gelöscht.");
        }
        catch (Exception ee) {}
    }
}
