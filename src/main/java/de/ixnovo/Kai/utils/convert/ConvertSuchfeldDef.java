/*
 * Reads every row of suchfelddef. For each non-blank refname1 to refname6, it writes that column's
 * position as suchfeldnr into the freeitemsdef row keyed by mandant, haushalt, haupttyp, untertyp
 * and that name. Any exception is logged and swallowed, so the caller gets no failure signal. The
 * result set is handed to sql.close in every case.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.data.DtaFreeItemPKey;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;

public class ConvertSuchfeldDef {

    /**
     * Konvertiert die Suchfelddef-Tabelle
     * <p>
     * Aus: mandant, haushalt, HauptTyp, untertyp, refname1, refname2, ... refname6
     * <p>
     * Macht:
     * <p>
     * [FreeItemsDef] mandant, haushalt, HauptTyp, untertyp, name (= refname), suchfeldnr [1..6]
     *
     * @param sql {@link AbstractSql}
     */
    public static void execute(AbstractSql sql) {
        // Declared outside the try so the finally block can reach it.
        ResultSet rs = null;
        try {
            rs = sql.executeQuery("select * from suchfelddef", null);
            while (rs.next()) {
                DtaFreeItemPKey key = new DtaFreeItemPKey();
                key.typeKey.hauptTypeKey.manHH.mandant.setContent(rs.getString("mandant"));
                key.typeKey.hauptTypeKey.manHH.haushalt.setContent(rs.getString("haushalt"));
                key.typeKey.hauptTypeKey.haupttyp.setContent(rs.getString("haupttyp"));
                key.typeKey.untertyp.setContent(rs.getString("untertyp"));
                // The same key object is reused for all six positions; only its name changes
                // between updates.
                for (int i = 1; i <= 6; i++) {
                    String name = rs.getString("refname" + i);
                    // Null names and names that are only whitespace are skipped, and their
                    // positions are left unset.
                    if (name != null && name.trim().length() > 0) {
                        key.name.setContent(name);

                        // The position is passed as a string, for example "3" for refname3. The
                        // key object follows as the second parameter, for the where clause built
                        // by getWhereString.
                        Object[] objects = new Object[]{"" + i, key};
                        sql.executeUpdate("update freeitemsdef set " +
                                "suchfeldnr=? where " + key.getWhereString(), objects);
                    }
                }
            }

        } catch (Exception e) {
            B2Protocol.getInstance().severe(
                    "Fehler bei der Datenbank-Konvertierung [ConvertSuchfeldDef]: " + e.getMessage());
            B2Protocol.getInstance().printError(e);
        } finally {
            sql.close(rs);
        }
    }
}
