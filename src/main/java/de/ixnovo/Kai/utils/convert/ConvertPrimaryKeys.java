/*
 * On Microsoft SQL Server only, this converts each user table of the current schema that has a
 * primary key, skipping tables whose single key column is auto-increment. For each such table it
 * drops the old key constraint and adds a bigint identity column id as a nonclustered primary key.
 * The former key columns then get a unique constraint and a clustered index. Tables come from a
 * catalog query filtered by schema. Each table's key name, key columns and column attributes are
 * then read through AbstractSql with the same catalog and schema. Timers wrap the whole run and
 * each converted table, and are stopped in finally blocks.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Konvertierung für MSSQL<br>
 * Ersetzt den Primärschlüssel durch eine Identity-Spalte 'id' und einen eindeutigen<br>
 * Business-Schlüssel.
 *
 */
public class ConvertPrimaryKeys {

    /**
     * Konvertiert nur MSSql, bei anderen Datenbanken passiert nichts.
     *
     * @param sql {@link AbstractSql}
     * @throws SQLException wenn dat Dingen nicht klappt
     */
    public static void execute(AbstractSql sql) throws SQLException {
        // The comparison is case-sensitive against exactly "MSSql"; any other type returns before
        // the timer is started, so no stopTimer call is owed.
        if (!sql.getDataBaseType().equals("MSSql"))
            return;

        // Must be paired with the stopTimer call in the outer finally using the same label.
        B2Protocol.startTimer(0, "ConvertPrimaryKeys");
        try {

            // alle Benutzertabellen des Schemas finden
            final String tablesSQL = "SELECT T.name as TableName FROM sys.tables AS T INNER JOIN sys.schemas AS S ON S.schema_id = T.schema_id WHERE S.name=? and T.is_ms_shipped = 0 AND NOT EXISTS (SELECT 1 FROM sys.extended_properties AS EP WHERE EP.major_id = T.[object_id] AND EP.class_desc = 'OBJECT_OR_COLUMN' AND EP.name = 'microsoft_database_tools_support')";
            // The schema is the query parameter and also feeds every metadata lookup below; the
            // catalog is used only for the lookups.
            String schema = sql.getSchema();
            Object[] params = new Object[]{schema};

            String catalog = sql.getCatalog();

            // One row per user table of the schema. Tables marked with the
            // 'microsoft_database_tools_support' property are excluded by the query.
            ResultSet rs = sql.executeQuery(tablesSQL, params);
            try {
                while (rs.next()) {
                    String tableName = rs.getString("TableName");

                    // Tabellen mit einem  Primärschlüssel
                    String keyName = sql.getPrimaryKeyName(catalog, schema, tableName);
                    // Tables without a primary key constraint are left untouched; keyName is
                    // needed later for DROP CONSTRAINT.
                    if (keyName == null) {
                        continue;
                    }

                    // einspaltiger Autoincrement-Schlüssel: Tabelle auslassen
                    List<String> primaryKeyColumns = sql.getPrimaryKeyColumns(catalog, schema, tableName);
                    // Only single-column keys are tested for auto-increment, so a composite key is
                    // always converted. Example: key (mandant, nummer) is converted, key (id) with
                    // IS_AUTOINCREMENT "YES" is skipped.
                    if (primaryKeyColumns.size() == 1) {
                        String primaryKeyColumnName = primaryKeyColumns.get(0);
                        boolean isIncr = sql.getColumnAttribute(catalog, schema, tableName, primaryKeyColumnName, "IS_AUTOINCREMENT").equals("YES");
                        if (isIncr) {
                            continue;
                        }
                    }

                    // Laufzeitmessung
                    B2Protocol.startTimer(0, "  Tabelle: " + tableName);
                    try {

                        // Konvertierung !
                        // 1) Primärschlüssel löschen
                        B2Protocol.getInstance().severe("    Drop Constraint " + keyName);
                        // The old key has to go first, since a table can hold only one primary key
                        // and the ADD PRIMARY KEY below would fail otherwise.
                        sql.executeUpdate("ALTER TABLE " + tableName + " DROP CONSTRAINT " + keyName, null);

                        // 2) id als PK hinzufügen
                        B2Protocol.getInstance().severe("    Add Identity Column");
                        // SQL Server fills the new identity column for existing rows, starting at
                        // 1 with step 1.
                        sql.executeUpdate("ALTER TABLE " + tableName + " ADD id bigint IDENTITY(1,1)", null);
                        B2Protocol.getInstance().severe("    Add Primary Key");
                        // NONCLUSTERED keeps the clustered index free for the _CIDX index created
                        // in step 4.
                        sql.executeUpdate("ALTER TABLE " + tableName + " ADD PRIMARY KEY NONCLUSTERED(id)", null);

                        // 3) bisherige Schlüsselspalten als Business-PK
                        StringBuffer business = new StringBuffer();
                        // Builds a comma list of the old key columns. Example: [mandant, nummer]
                        // gives "mandant,nummer," and the trailing comma is cut to
                        // "mandant,nummer".
                        for (String name : primaryKeyColumns) {
                            business.append(name).append(',');
                        }
                        if (business.length() > 0) {
                            business.delete(business.length() - 1, business.length());
                        }
                        B2Protocol.getInstance().severe("    Create Unique Constraint " + tableName + "_UCON");
                        // The constraint name is the table name plus "_UCON". For example, table
                        // inventar gets inventar_UCON over the old key columns.
                        sql.executeUpdate(" ALTER TABLE " + tableName
                                + " ADD CONSTRAINT " + tableName
                                + "_UCON UNIQUE(" + business.toString() + ")", null);

                        // 4) und noch einen cluster-index
                        B2Protocol.getInstance().severe("    Create Clustered Index " + tableName + "_CIDX");
                        // The clustered index uses the same columns as the unique constraint, so
                        // rows stay physically ordered by the former key.
                        sql.executeUpdate(" CREATE CLUSTERED INDEX " + tableName
                                + "_CIDX ON "  + tableName
                                + " (" + business.toString() + ")", null);

                    } finally {
                        // Runs even when a statement fails. The exception then leaves the loop,
                        // and the tables after it stay unconverted.
                        B2Protocol.stopTimer(0, "  Tabelle: " + tableName);
                    }
                }

            } finally {
                sql.close(rs);
            }


        } finally {
            B2Protocol.stopTimer(0, "ConvertPrimaryKeys");
        }
    }
}
