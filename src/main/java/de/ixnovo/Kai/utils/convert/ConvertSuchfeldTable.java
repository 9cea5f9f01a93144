/*
 * Copies mandant, nummer and suchfeld1 to suchfeld12 from inventar into suchfelder, leaving out
 * rows whose nummer lies between the 98 and 99 bounds. Rows are read in pages of up to 1000,
 * ordered by mandant and nummer. Each page starts strictly after the last key read, so lastMandant
 * and lastNummer carry the position from one query to the next. Duplicate-key insert errors are
 * logged and the row is skipped. Any other exception is logged and rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Überträgt die Felder 'suchfeld' 1 .. 12 der Tabelle 'inventar' in die
 * Tabelle 'suchfelder'.
 * <p>
 * Gelesen wird blockweise in Mandant-/Nummer-Reihenfolge.
 *
 */
public class ConvertSuchfeldTable {

    public static void execute(AbstractSql sql) throws SQLException {

        try {
            Object mandant;
            Object nummer;
            Object suchfeld1;
            Object suchfeld2;
            Object suchfeld3;
            Object suchfeld4;
            Object suchfeld5;
            Object suchfeld6;
            Object suchfeld7;
            Object suchfeld8;
            Object suchfeld9;
            Object suchfeld10;
            Object suchfeld11;
            Object suchfeld12;

            ResultSet rs;

            // The start position is a single blank. The first page therefore begins with mandant
            // greater than " ", or mandant " " with nummer greater than " ".
            Object lastMandant = " ";
            Object lastNummer = " ";

            // Ends only when a page comes back empty.
            while (true) {
                // Hole die nächsten 1000 Datensätze und sortiere nach
                // Mandant, Nummer
                // außer den Nummern 98... bis 99...
                String sqlQuery = "select " + sql.getSelectPrefix(1000) + " mandant, nummer, suchfeld1, suchfeld2, suchfeld3, suchfeld4, suchfeld5, " +
                        "suchfeld6, suchfeld7, suchfeld8, suchfeld9, suchfeld10, suchfeld11, " +
                        "suchfeld12 from inventar where not(nummer>=? and nummer<=?) and " +
                        "(mandant>? or (mandant=? and nummer>?))" + sql.getSelectSuffix("mandant, nummer", 1000);

                // The excluded range runs from "98" filled to 30 characters up to "99" filled with
                // '9' to 30 characters. lastMandant is bound twice, once for each mandant
                // comparison.
                rs = sql.executeQuery(sqlQuery, new Object[]
                        {B2Convert.fill("98", 30),
                                B2Convert.fill("99", 30, '9'), lastMandant, lastMandant, lastNummer});

                // Each page's result set is closed before the next query is issued.
                try {
                    // Wenn nichts mehr selektiert wurde, dann raus
                    if (!rs.next())
                        break;

                    // Wir lesen die Daten und schreiben sie in die Tabelle 'suchfelder'
                    do {
                        mandant = rs.getObject(1);
                        nummer = rs.getObject(2);

                        // aktuelle letzte Nummer merken
                        lastMandant = mandant;
                        // Set before the insert, so a duplicate row still moves the position
                        // forward. Example: a page ending at mandant 001, nummer A123 makes the
                        // next query ask for mandant > 001 or (mandant = 001 and nummer > A123).
                        lastNummer = nummer;

                        // 1 Datensatz in die Suchfelder-Tabelle übertragen
                        try {
                            suchfeld1 = rs.getObject(3);
                            suchfeld2 = rs.getObject(4);
                            suchfeld3 = rs.getObject(5);
                            suchfeld4 = rs.getObject(6);
                            suchfeld5 = rs.getObject(7);
                            suchfeld6 = rs.getObject(8);
                            suchfeld7 = rs.getObject(9);
                            suchfeld8 = rs.getObject(10);
                            suchfeld9 = rs.getObject(11);
                            suchfeld10 = rs.getObject(12);
                            suchfeld11 = rs.getObject(13);
                            suchfeld12 = rs.getObject(14);

                            sql.executeUpdate("insert into suchfelder (mandant, nummer, suchfeld1, suchfeld2, suchfeld3, " +
                                            "suchfeld4, suchfeld5, suchfeld6, suchfeld7, suchfeld8, suchfeld9, " +
                                            "suchfeld10, suchfeld11, suchfeld12) values" +
                                            "(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                                    new Object[]{mandant, nummer,
                                            suchfeld1, suchfeld2,
                                            suchfeld3, suchfeld4,
                                            suchfeld5, suchfeld6,
                                            suchfeld7, suchfeld8,
                                            suchfeld9, suchfeld10,
                                            suchfeld11, suchfeld12});

                        } catch (SQLException e) {
                            // Only duplicate-key errors are tolerated; any other SQL error aborts
                            // the whole copy.
                            if (!sql.isDuplicateKey(e))
                                throw e;

                            // bereits vorhanden: protokollieren und überspringen
                            B2Protocol.getInstance().severe("Inventarnummer nicht eindeutig: "
                                    + lastMandant + "/" + lastNummer);

                            // Der nächste Datensatz!
                        }


                    } while (rs.next());

                } finally {
                    sql.close(rs);
                }
            }

        } catch (Exception e) {
            // The error is logged here and then rethrown unchanged to the caller.
            B2Protocol.getInstance().printError(e);
            throw e;
        }
    }
}
