/*
 * Merges the four connection parameter columns into the single configparams column by one of two
 * paths, chosen by database type. On SQLite it reads from a temporary copy of connections and
 * writes the merged text back by id, setting the four old columns to null. On other databases it
 * updates each row in place through an updatable result set and then drops the four columns.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.halloServer.AbstractSql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Konvertierung der Connection-Configparams zu CLOB.
 */
public class ConvertConnectionsToClob {

    /**
     * Joins configparams1..4 in order into configparams. A null part is skipped.
     */
    public static void execute(AbstractSql dbConn) throws SQLException {
        boolean isSqlite = dbConn.getDataBaseType().equals("SQLite");

        if (isSqlite) {
            // configparams1..4 werden über eine Kopie der Tabelle in configparams zusammengeführt
            final String tmp = "connections_TMP";
            // The select reads from this copy, so the open result set does not walk the table that
            // the updates change. The finally below drops the copy even when the loop fails.
            dbConn.executeUpdate("CREATE TABLE " + tmp + " AS SELECT * FROM connections", null);

            try {
                String select = "select id, configparams1, configparams2, configparams3, configparams4 from " + tmp;
                String update = "update " + "connections" + " set configparams=?,"
                        + "configparams1=?, configparams2=?, configparams3=?, configparams4=? where id=?";

                final ResultSet set = dbConn.executeQuery(select, null);
                try {
                    while (set.next()) {
                        StringBuilder sb = new StringBuilder(1024);
                        for (int i = 1; i <= 4; i++) {
                            // Columns 2 to 5 of the select hold configparams1..4; e.g. the parts
                            // "a", null, "b", "c" give "abc".
                            final String part = set.getString(1 + i);
                            if (part != null)
                                sb.append(part);
                        }
                        // In this branch the old columns are only set to null, not dropped as in
                        // the other branch.
                        dbConn.executeUpdate(update, new Object[]{sb.toString(), null, null, null, null, set.getLong(1)});
                    }
                } finally {
                    dbConn.close(set);
                }
            } finally {
                dbConn.executeUpdate("DROP TABLE " + tmp, null);
            }

        } else {
            final Connection conn = dbConn.getConnection();
            try {
                final String select = "select id, configparams, configparams1, configparams2, configparams3, configparams4 from connections";
                // CONCUR_UPDATABLE lets updateRow write configparams straight into the current row
                // without a separate update statement.
                try (final PreparedStatement psmt = conn.prepareStatement(select, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE)) {
                    try (final ResultSet set = psmt.executeQuery()) {
                        while (set.next()) {
                            final StringBuilder sb = new StringBuilder(1024);
                            for (int i = 1; i <= 4; i++) {
                                // Here the parts start at column 3, because column 2 is
                                // configparams itself.
                                final String part = set.getString(2 + i);
                                if (part != null)
                                    sb.append(part);
                            }
                            set.updateObject("configparams", sb.toString());
                            set.updateRow();
                        }
                    }
                }
            } finally {
                dbConn.releaseConnection(conn);
            }
            // Runs only after the loop has finished and the connection has been released; if
            // merging throws, the old columns stay in place.
            for (int i = 1; i <= 4; i++) {
                dbConn.executeUpdate("ALTER TABLE connections DROP COLUMN configparams" + i, null);
            }
        }
    }

}
