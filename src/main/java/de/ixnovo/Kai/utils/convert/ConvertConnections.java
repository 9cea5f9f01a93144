/*
 * Adds a haushalt column to the connections table by rebuilding it. The steps create
 * connections_tmp with the new layout and copy all rows into it with haushalt '0000'. They then
 * drop connections, recreate it with the same layout, copy the rows back and drop the temporary
 * table. The order matters, because the original is dropped only after its rows are in the copy.
 * Any failure is logged and rethrown, and the remaining statements are skipped.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class ConvertConnections {

    public static void execute(AbstractSql dbConn)
    {
        try {
            // Only the type string "Oracle" selects the first branch; every other database uses
            // plain column lengths.
            boolean isOracle = dbConn.getDataBaseType().equals("Oracle");

            // Methode zur Änderung der Connections Tabelle für multimandantenfähigkeit
            // Spalte Haushalt wird dazu gefügt
            if (isOracle)
            {
                // The "CHAR" length qualifiers make Oracle count column sizes in characters rather
                // than bytes.
                String connectionsTmpTable = "CREATE TABLE connections_tmp (mandant char(3 CHAR), haushalt char(4 CHAR), name char(8 CHAR), bezeichnung varchar(50 CHAR), applid char(4 CHAR), type char(8 CHAR), url varchar(255 CHAR), port int, timeout int, configparams1 varchar(255 CHAR), configparams2 varchar(255 CHAR), configparams3 varchar(255 CHAR), configparams4 varchar(255 CHAR), PRIMARY KEY  (mandant,haushalt,name))";
                dbConn.executeUpdate(connectionsTmpTable, null);
                // Every existing connection is assigned to haushalt '0000'. With the new primary
                // key (mandant, haushalt, name), two old rows with equal mandant and name would
                // make this insert fail.
                String connAddHaushalt = "INSERT INTO connections_tmp (mandant, haushalt, name, bezeichnung, applid, type, url, port, timeout, configparams1, configparams2, configparams3, configparams4) SELECT mandant, '0000', name, bezeichnung, applid, type, url, port, timeout, configparams1, configparams2, configparams3, configparams4 FROM connections";
                dbConn.executeUpdate(connAddHaushalt, null);
                String dropTable =  "DROP TABLE connections";
                // From here until the copy-back finishes, the rows exist only in connections_tmp,
                // and a failure in between leaves them there.
                dbConn.executeUpdate(dropTable, null);
                String newconnection = "CREATE TABLE connections (mandant char(3 CHAR), haushalt char(4 CHAR), name char(8 CHAR), bezeichnung varchar(50 CHAR), applid char(4 CHAR), type char(8 CHAR), url varchar(255 CHAR), port int, timeout int, configparams1 varchar(255 CHAR), configparams2 varchar(255 CHAR), configparams3 varchar(255 CHAR), configparams4 varchar(255 CHAR), PRIMARY KEY  (mandant,haushalt,name))";
                dbConn.executeUpdate(newconnection, null);
                // SELECT * works because both tables are created with identical column lists in
                // the same order.
                String connUpdatedReIns = "INSERT INTO connections SELECT * FROM connections_tmp";
                dbConn.executeUpdate(connUpdatedReIns, null);
                String connUpdateddropTmp =  "DROP TABLE connections_tmp";
                dbConn.executeUpdate(connUpdateddropTmp, null);
            } else {
                // Same steps as the Oracle branch, differing only in the column length syntax.
                String connectionsTmpTable = "CREATE TABLE connections_tmp (mandant char(3), haushalt char(4), name char(8), bezeichnung varchar(50), applid char(4), type char(8), url varchar(255), port int, timeout int, configparams1 varchar(255), configparams2 varchar(255), configparams3 varchar(255), configparams4 varchar(255), PRIMARY KEY  (mandant,haushalt,name))";
                dbConn.executeUpdate(connectionsTmpTable, null);
                String connAddHaushalt = "INSERT INTO connections_tmp (mandant, haushalt, name, bezeichnung, applid, type, url, port, timeout, configparams1, configparams2, configparams3, configparams4) SELECT mandant, '0000', name, bezeichnung, applid, type, url, port, timeout, configparams1, configparams2, configparams3, configparams4 FROM connections";
                dbConn.executeUpdate(connAddHaushalt, null);
                String dropTable =  "DROP TABLE connections";
                dbConn.executeUpdate(dropTable, null);
                String newconnection = "CREATE TABLE connections (mandant char(3), haushalt char(4), name char(8), bezeichnung varchar(50), applid char(4), type char(8), url varchar(255), port int, timeout int, configparams1 varchar(255), configparams2 varchar(255), configparams3 varchar(255), configparams4 varchar(255), PRIMARY KEY  (mandant,haushalt,name))";
                dbConn.executeUpdate(newconnection, null);
                String connUpdatedReIns = "INSERT INTO connections SELECT * FROM connections_tmp";
                dbConn.executeUpdate(connUpdatedReIns, null);
                String connUpdateddropTmp =  "DROP TABLE connections_tmp";
                dbConn.executeUpdate(connUpdateddropTmp, null);
            }
        }
        catch (Exception e) {
            B2Protocol.getInstance().severe("Fehler bei der Datenbank-Konvertierung [ConvertUserid - changeConnections]: " + e.getMessage());
            B2Protocol.getInstance().printError(e);
            // The exception is passed on after logging, so the caller sees that the conversion
            // failed.
            throw e;
        }
    }
}
