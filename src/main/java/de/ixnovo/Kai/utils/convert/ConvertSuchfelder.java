/*
 * Reshapes the search columns of table inventar: suchfeld1 to suchfeld6 are cut to at most 50
 * characters and rebuilt as varchar(50), and suchfeld7 to suchfeld12 are added. The values travel
 * through the temporary columns s1 to s6. Those columns are created and filled from the old ones.
 * The old columns are then dropped and recreated, the values are copied back, and s1 to s6 are
 * dropped again. The SQL text is picked per database type from getDataBaseType, and on DB2 every
 * ALTER is followed by a REORG of the table before the next statement runs.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class ConvertSuchfelder {

    /**
     * Runs all statements strictly in sequence on the given connection. Between dropping suchfeld1
     * to suchfeld6 and the copy back, the search values exist only in s1 to s6, so no step may be
     * moved ahead of the one that fills its source or skipped. The database type is read again
     * before each statement instead of once.
     */
    public static void execute( AbstractSql myDB ) throws Exception {
        try {
            // neue Suchfelder anlegen
            myDB.executeUpdate("ALTER TABLE inventar ADD s1 varchar(50)", null);
            // bei DB2 Reorganisieren
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                // DB2 only: the table is reorganized through SYSPROC.ADMIN_CMD right after the
                // ALTER. The same check and call follow every later ADD and DROP in this method,
                // so a new ALTER added here should get its own REORG block after it.
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null );
            }
            myDB.executeUpdate("ALTER TABLE inventar ADD s2 varchar(50)", null);
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null );
            }
            myDB.executeUpdate("ALTER TABLE inventar ADD s3 varchar(50)", null);
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null );
            }
            myDB.executeUpdate("ALTER TABLE inventar ADD s4 varchar(50)", null);
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null );
            }
            myDB.executeUpdate("ALTER TABLE inventar ADD s5 varchar(50)", null);
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null );
            }
            // s6 is the last temporary column. All six must exist before the UPDATE below, which
            // fills them in a single statement for every row of inventar.
            myDB.executeUpdate("ALTER TABLE inventar ADD s6 varchar(50)", null);
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null );
            }

            //suchfeld in neue Datenbankfelder convertieren
            if (myDB.getDataBaseType().equalsIgnoreCase("MSSQL") ||
                    myDB.getDataBaseType().equalsIgnoreCase("POSTGRESQL")) {
                // MSSQL and PostgreSQL use SUBSTRING. Start 1 and length 50 keep the first 50
                // characters, so an 80-character suchfeld1 lands in s1 as its characters 1 to 50,
                // while shorter values are copied whole. The match on the type name ignores case.
                myDB.executeUpdate("UPDATE inventar set s1 = SUBSTRING(suchfeld1, 1, 50), "
                        + "s2 = SUBSTRING(suchfeld2, 1, 50), s3 = SUBSTRING(suchfeld3, 1, 50), "
                        + "s4 = SUBSTRING(suchfeld4, 1, 50), s5 = SUBSTRING(suchfeld5, 1, 50), "
                        + "s6 = SUBSTRING(suchfeld6, 1, 50)", null);
            } else {
                // Every other type, DB2 and Informix among them, gets the SUBSTR spelling with the
                // same start and length, so the result is the same 50-character cut.
                myDB.executeUpdate("UPDATE inventar set s1 = SUBSTR(suchfeld1, 1, 50), "
                        + "s2 = SUBSTR(suchfeld2, 1, 50), s3 = SUBSTR(suchfeld3, 1, 50), "
                        + "s4 = SUBSTR(suchfeld4, 1, 50), s5 = SUBSTR(suchfeld5, 1, 50), "
                        + "s6 = SUBSTR(suchfeld6, 1, 50)", null);
            }
            
            // suchfelder d.h. Spalten 1 bis 6 löschen
            if (myDB.getDataBaseType().equalsIgnoreCase("INFORMIX")) {
                // Informix gets DROP without the COLUMN keyword, and all other types use DROP
                // COLUMN. The same split repeats for each of suchfeld1 to suchfeld6 and later for
                // s1 to s6.
                myDB.executeUpdate("ALTER TABLE inventar DROP suchfeld1", null);
            } else {
                myDB.executeUpdate("ALTER TABLE inventar DROP COLUMN suchfeld1", null);
            }
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null );
            }
            if (myDB.getDataBaseType().equalsIgnoreCase("INFORMIX")) {
                myDB.executeUpdate("ALTER TABLE inventar DROP suchfeld2", null);
            } else {
                myDB.executeUpdate("ALTER TABLE inventar DROP COLUMN suchfeld2", null);
            }
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null);
            }
            if (myDB.getDataBaseType().equalsIgnoreCase("INFORMIX")) {
                myDB.executeUpdate("ALTER TABLE inventar DROP suchfeld3", null);
            } else {
                myDB.executeUpdate("ALTER TABLE inventar DROP COLUMN suchfeld3", null);
            }
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null);
            }
            if (myDB.getDataBaseType().equalsIgnoreCase("INFORMIX")) {
                myDB.executeUpdate("ALTER TABLE inventar DROP suchfeld4", null);
            } else {
                myDB.executeUpdate("ALTER TABLE inventar DROP COLUMN suchfeld4", null);
            }
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null);
            }
            if (myDB.getDataBaseType().equalsIgnoreCase("INFORMIX")) {
                myDB.executeUpdate("ALTER TABLE inventar DROP suchfeld5", null);
            } else {
                myDB.executeUpdate("ALTER TABLE inventar DROP COLUMN suchfeld5", null);
            }
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null );
            }
            if (myDB.getDataBaseType().equalsIgnoreCase("INFORMIX")) {
                myDB.executeUpdate("ALTER TABLE inventar DROP suchfeld6", null);
            } else {
                myDB.executeUpdate("ALTER TABLE inventar DROP COLUMN suchfeld6", null);
            }
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null );
            }

            // 12 Suchfelder wieder neu anlegen
            myDB.executeUpdate("ALTER TABLE inventar ADD suchfeld1 varchar(50)", null);
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null );
            }
            // Each recreated column is varchar(50), the same width as s1 to s6, so copying s1 to
            // s6 back cannot exceed the column size.
            myDB.executeUpdate("ALTER TABLE inventar ADD suchfeld2 varchar(50)", null);
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null );
            }
            myDB.executeUpdate("ALTER TABLE inventar ADD suchfeld3 varchar(50)", null);
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null );
            }
            myDB.executeUpdate("ALTER TABLE inventar ADD suchfeld4 varchar(50)", null);
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null );
            }
            myDB.executeUpdate("ALTER TABLE inventar ADD suchfeld5 varchar(50)", null);
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null );
            }
            myDB.executeUpdate("ALTER TABLE inventar ADD suchfeld6 varchar(50)", null);
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null );
            }
            // suchfeld7 to suchfeld12 have no source column in the copy below. Since no default is
            // given, they hold NULL on every existing row.
            myDB.executeUpdate("ALTER TABLE inventar ADD suchfeld7 varchar(50)", null);
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null );
            }
            myDB.executeUpdate("ALTER TABLE inventar ADD suchfeld8 varchar(50)", null);
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null );
            }
            myDB.executeUpdate("ALTER TABLE inventar ADD suchfeld9 varchar(50)", null);
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null );
            }
            myDB.executeUpdate("ALTER TABLE inventar ADD suchfeld10 varchar(50)", null);
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null );
            }
            myDB.executeUpdate("ALTER TABLE inventar ADD suchfeld11 varchar(50)", null);
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null );
            }
            myDB.executeUpdate("ALTER TABLE inventar ADD suchfeld12 varchar(50)", null);
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null );
            }

            //DBSpalten in Spalten convertieren
            myDB.executeUpdate("UPDATE inventar set suchfeld1 = s1, suchfeld2 = s2, "
                    + "suchfeld3 = s3, suchfeld4 = s4, suchfeld5 = s5, "
                    + "suchfeld6 = s6", null);
            
            // Spalten s1-s6 wieder löschen
            if (myDB.getDataBaseType().equalsIgnoreCase("INFORMIX")) {
                // s1 to s6 are dropped only after the UPDATE above has copied them into suchfeld1
                // to suchfeld6. Dropping them any earlier would lose the search values for good.
                myDB.executeUpdate("ALTER TABLE inventar DROP s1", null);
            } else {
                myDB.executeUpdate("ALTER TABLE inventar DROP COLUMN s1", null);
            }
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null);
            }
            if (myDB.getDataBaseType().equalsIgnoreCase("INFORMIX")) {
                myDB.executeUpdate("ALTER TABLE inventar DROP s2", null);
            } else {
                myDB.executeUpdate("ALTER TABLE inventar DROP COLUMN s2", null);
            }
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null);
            }
            if (myDB.getDataBaseType().equalsIgnoreCase("INFORMIX")) {
                myDB.executeUpdate("ALTER TABLE inventar DROP s3", null);
            } else {
                myDB.executeUpdate("ALTER TABLE inventar DROP COLUMN s3", null);
            }
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null);
            }
            if (myDB.getDataBaseType().equalsIgnoreCase("INFORMIX")) {
                myDB.executeUpdate("ALTER TABLE inventar DROP s4", null);
            } else {
                myDB.executeUpdate("ALTER TABLE inventar DROP COLUMN s4", null);
            }
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null);
            }
            if (myDB.getDataBaseType().equalsIgnoreCase("INFORMIX")) {
                myDB.executeUpdate("ALTER TABLE inventar DROP s5", null);
            } else {
                myDB.executeUpdate("ALTER TABLE inventar DROP COLUMN s5", null);
            }
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null );
            }
            if (myDB.getDataBaseType().equalsIgnoreCase("INFORMIX")) {
                myDB.executeUpdate("ALTER TABLE inventar DROP s6", null);
            } else {
                myDB.executeUpdate("ALTER TABLE inventar DROP COLUMN s6", null);
            }
            if (myDB.getDataBaseType().equalsIgnoreCase("DB2")) {
                myDB.executeUpdate("CALL SYSPROC.ADMIN_CMD('REORG TABLE inventar')", null );
            }
            
        }
        catch (Exception e) {
            // Any failure is logged through B2Protocol and then rethrown, so the caller learns
            // that the conversion stopped. Statements that already ran are not undone by this
            // method.
            B2Protocol.getInstance().printError(e);
            throw e;
        }
    }

}
