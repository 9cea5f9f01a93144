/*
 * Removes every anltabfields row whose record type, after trimming, is not "F". Only those rows
 * are kept, and failures are logged and swallowed, so the caller carries on.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;

public class ConvertAnlTabFields {
	public static void execute(AbstractSql dbConn) {
        try {
            final ResultSet set = dbConn.executeQuery("select mandant, haushalt, tabname, fieldname, recordtype from anltabfields",null);
            try {
            while (set.next()) {
                final String mandant = set.getString(1);
                final String haushalt = set.getString(2);
                final String tabname = set.getString(3);
                final String fieldname = set.getString(4);
                String recordtyp = set.getString(5);
                // Trimming lets padded values such as "F  " still count as "F"; a null type stays
                // null and its row is deleted.
                if (recordtyp!=null)
                    recordtyp = recordtyp.trim();

                if (!"F".equals(recordtyp)) {
                    // The delete is keyed on the four identifying columns, so it removes every row
                    // sharing that key, not only the row just read.
                    dbConn.executeUpdate(
                            "delete from anltabfields where mandant=? and haushalt=? and tabname=? and fieldname=?",
                            new Object[]{mandant, haushalt, tabname, fieldname}

                    );
                }
            }
            } finally {
                dbConn.close(set);
            }
        } catch (Exception e) {
            B2Protocol.getInstance().severe("Fehler bei der Datenbank-Konvertierung [ConvertAnlTabFields]: " + e.getMessage());
            B2Protocol.getInstance().printError(e);
        }
    }
}
