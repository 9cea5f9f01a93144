/*
 * Widens the thirty search columns suchfeld1 to suchfeld30 of table suchfelder to varchar(255),
 * choosing the SQL by the database type string. For SQLite the table is rebuilt. Its rows go to
 * suchfelder_TMP, the table is recreated with the new column types, and the rows are copied back.
 * The copy is then dropped and the unique index on mandant and nummer is created again. Derby,
 * MSSql and all other types instead alter each column in place in a loop from 1 to 30.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class ConvertSuchfelder2 {

    public static void execute(AbstractSql myDB) throws Exception {
        try {
            // Type names are compared case-sensitively here, unlike the conversion of inventar.
            // Only the exact spellings SQLite, Derby and MSSql select their branches, and any
            // other spelling falls through to the MODIFY loop.
            if (myDB.getDataBaseType().equals("SQLite")) {
                // SQLite cannot change a column's type through ALTER TABLE. The rows are therefore
                // parked in a copy made by CREATE TABLE AS SELECT before the original table is
                // dropped.
                myDB.executeUpdate("CREATE TABLE suchfelder_TMP AS SELECT * FROM suchfelder", null);
                myDB.executeUpdate("DROP TABLE suchfelder", null);
                // The new definition gives every text column COLLATE RTRIM, so comparisons ignore
                // trailing spaces. It also declares id as the primary key, so duplicate ids in the
                // old data make the INSERT below fail.
                myDB.executeUpdate("CREATE TABLE suchfelder (" +
                        "id integer, " +
                        "mandant varchar(3) COLLATE RTRIM, " +
                        "nummer varchar(255) COLLATE RTRIM, " +
                        "suchfeld1 varchar(255) COLLATE RTRIM, " +
                        "suchfeld2 varchar(255) COLLATE RTRIM, " +
                        "suchfeld3 varchar(255) COLLATE RTRIM, " +
                        "suchfeld4 varchar(255) COLLATE RTRIM, " +
                        "suchfeld5 varchar(255) COLLATE RTRIM, " +
                        "suchfeld6 varchar(255) COLLATE RTRIM, " +
                        "suchfeld7 varchar(255) COLLATE RTRIM, " +
                        "suchfeld8 varchar(255) COLLATE RTRIM, " +
                        "suchfeld9 varchar(255) COLLATE RTRIM, " +
                        "suchfeld10 varchar(255) COLLATE RTRIM, " +
                        "suchfeld11 varchar(255) COLLATE RTRIM, " +
                        "suchfeld12 varchar(255) COLLATE RTRIM, " +
                        "suchfeld13 varchar(255) COLLATE RTRIM, " +
                        "suchfeld14 varchar(255) COLLATE RTRIM, " +
                        "suchfeld15 varchar(255) COLLATE RTRIM, " +
                        "suchfeld16 varchar(255) COLLATE RTRIM, " +
                        "suchfeld17 varchar(255) COLLATE RTRIM, " +
                        "suchfeld18 varchar(255) COLLATE RTRIM, " +
                        "suchfeld19 varchar(255) COLLATE RTRIM, " +
                        "suchfeld20 varchar(255) COLLATE RTRIM, " +
                        "suchfeld21 varchar(255) COLLATE RTRIM, " +
                        "suchfeld22 varchar(255) COLLATE RTRIM, " +
                        "suchfeld23 varchar(255) COLLATE RTRIM, " +
                        "suchfeld24 varchar(255) COLLATE RTRIM, " +
                        "suchfeld25 varchar(255) COLLATE RTRIM, " +
                        "suchfeld26 varchar(255) COLLATE RTRIM, " +
                        "suchfeld27 varchar(255) COLLATE RTRIM, " +
                        "suchfeld28 varchar(255) COLLATE RTRIM, " +
                        "suchfeld29 varchar(255) COLLATE RTRIM, " +
                        "suchfeld30 varchar(255) COLLATE RTRIM, " +
                        "PRIMARY KEY(id))", null);
                // All columns, suchfeld1 to suchfeld30 included, are carried over.
                myDB.executeUpdate("INSERT INTO suchfelder(id,mandant,nummer,suchfeld1,suchfeld2,suchfeld3," +
                        "suchfeld4,suchfeld5,suchfeld6,suchfeld7,suchfeld8,suchfeld9,suchfeld10," +
                        "suchfeld11,suchfeld12,suchfeld13,suchfeld14,suchfeld15,suchfeld16,suchfeld17,suchfeld18,suchfeld19," +
                        "suchfeld20, suchfeld21,suchfeld22,suchfeld23,suchfeld24,suchfeld25,suchfeld26," +
                        "suchfeld27,suchfeld28,suchfeld29,suchfeld30) " +
                        "SELECT id,mandant,nummer,suchfeld1,suchfeld2,suchfeld3," +
                        "suchfeld4,suchfeld5,suchfeld6,suchfeld7,suchfeld8,suchfeld9,suchfeld10," +
                        "suchfeld11,suchfeld12,suchfeld13,suchfeld14,suchfeld15,suchfeld16,suchfeld17,suchfeld18,suchfeld19," +
                        "suchfeld20, suchfeld21,suchfeld22,suchfeld23,suchfeld24,suchfeld25,suchfeld26," +
                        "suchfeld27,suchfeld28,suchfeld29,suchfeld30 " +
                        "from suchfelder_TMP", null);
                myDB.executeUpdate("DROP TABLE suchfelder_TMP", null);
                // Dropping the old table also removed its index, so it is recreated here after the
                // rows are back. If any pair of mandant and nummer occurs twice in the copied
                // data, this statement fails.
                myDB.executeUpdate("CREATE UNIQUE INDEX suchfelder_uidx ON suchfelder(mandant,nummer)", null);
            }
            else {
                if (myDB.getDataBaseType().equals("Derby")) {
                    for (int i=1; i<=30; i++) {
                        // Derby spelling is ALTER with SET DATA TYPE, one statement per column.
                        // For example, i = 7 yields ALTER TABLE suchfelder ALTER suchfeld7 SET
                        // DATA TYPE varchar(255).
                        myDB.executeUpdate("ALTER TABLE suchfelder ALTER suchfeld" + i + " SET DATA TYPE varchar(255)", null);
                    }
                }
                else {
                    if (myDB.getDataBaseType().equals("MSSql")) {
                        for (int i=1; i<=30; i++) {
                            // MSSql spelling is ALTER COLUMN followed directly by the new type.
                            myDB.executeUpdate("ALTER TABLE suchfelder ALTER COLUMN suchfeld" + i + " varchar(255)", null);
                        }
                    }
                    else {
                        for (int i=1; i<=30; i++) {
                            // All remaining types use MODIFY with the column name and the new
                            // type.
                            myDB.executeUpdate("ALTER TABLE suchfelder MODIFY suchfeld" + i + " varchar(255)", null);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Failures are logged and rethrown to the caller.
            B2Protocol.getInstance().printError(e);
            throw e;
        }
    }

}
