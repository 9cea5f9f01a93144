/*
 * Resolves a Selector to exactly one table through JDBC DatabaseMetaData and loads that table's
 * primary-key columns. The constructor does all of the work: it narrows the search, scans
 * getTables for a single matching row, adopts the catalog, schema and name as the database reports
 * them, and then queries getPrimaryKeys. Afterwards the object only answers getters and builds
 * qualified names.
 */
package de.ixnovo.halloServer.dump;

import de.ixnovo.Basics.B2Protocol;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TableInfo {
    private final Selector selector;
    private String catalog;
    private String schema;
    private String table;
    private String type;
    private List<String> primaryKeyList;

    public TableInfo(Connection connection, Selector selector) throws Exception {
        this.selector = selector;
        // If the selector has no catalog, the connection's current catalog is searched.
        catalog = selector.getCatalog()!=null ? selector.getCatalog() : connection.getCatalog();
        // When a schema pattern is set, the query is not narrowed by schema and the pattern is
        // checked in the loop below; otherwise the connection's current schema is used.
        schema = selector.getSchemaPattern()!=null ? null : connection.getSchema();
        // An empty schema would limit JDBC to tables without a schema, so it becomes null, which
        // means no narrowing.
        if ("".equals(schema)) {
            schema = null;
        }
        table = null;

        DatabaseMetaData meta = connection.getMetaData();
        String name = null;
        // The name is cased the way the database stores unquoted identifiers. For mixed-case
        // storage it stays null, so getTables returns every name and the equalsIgnoreCase check
        // below picks the table.
        if (meta.storesLowerCaseIdentifiers()) {
            name = selector.getTableName().toLowerCase();
        }
        else if (meta.storesUpperCaseIdentifiers()) {
            name = selector.getTableName().toUpperCase();
        }

        try (ResultSet rs = meta.getTables(catalog, schema, name,
                selector.getTypes())) {
            while (rs.next()) {
                String type = rs.getString("TABLE_TYPE");
                String cat = rs.getString("TABLE_CAT");
                String sch = rs.getString("TABLE_SCHEM");
                String tbl = rs.getString("TABLE_NAME");

                // Rows with no type, as well as synonyms and indexes, are ignored.
                if (type==null ||
                        type.equals("SYNONYM") ||
                        type.equals("INDEX"))
                    continue;

                if (selector.getSchemaPattern()!=null &&
                        !selector.getSchemaPattern().equalsIgnoreCase(sch))
                    continue;
                if (!selector.getTableName().equalsIgnoreCase(tbl))
                    continue;

                // A second matching row aborts, because the selector must identify exactly one
                // table.
                if (table!=null) {
                    throw new RuntimeException("Tabellen-ID nicht eindeutig: "+ selector.toString());
                }
                // The spellings the database reports replace the searched values, so the getters
                // and getName use the database's own names.
                catalog = cat;
                schema = sch;
                table = tbl;
                this.type = type;
            }
            B2Protocol.getInstance().warning("Selector: "+selector.toString());
            B2Protocol.getInstance().warning("Result  : "+this.type+": "+catalog+"."+schema+"."+table);
        }

        // Reached when nothing matched. The message then holds only the searched catalog and
        // schema, because table is still null.
        if (table==null) {
            throw new Exception("Keine Informationen zu Tabelle "+this.toString()+" verf\u00fcgbar.");
        }

        try (ResultSet rs = meta.getPrimaryKeys(catalog, schema, table)) {
            // Key columns are kept in the order the driver returns them; an empty list means the
            // table has no primary key.
            primaryKeyList = new ArrayList<>();
            while (rs.next()) {
                String column = rs.getString("COLUMN_NAME");
                primaryKeyList.add(column);
            }
        }
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getTable() {
        return table;
    }

    public String getType() {
        return type;
    }

    public List<String> getPrimaryKeys() {
        return Collections.unmodifiableList(primaryKeyList);
    }

    public Selector getSelector() {
        return selector;
    }

    /**
     * Builds a qualified name from the parts that are not empty. Example: quote "\"", a null
     * catalog, schema "public" and table "orders" give \"public\".\"orders\".
     */
    public String getName(String quote) {
        StringBuffer b = new StringBuffer();
        if (this.catalog!=null && !this.catalog.isEmpty()) {
            b.append(quote).append(this.catalog).append(quote).append(".");
        }
        if (this.schema!=null && !this.schema.isEmpty()) {
            b.append(quote).append(this.schema).append(quote).append(".");
        }
        if (this.table!=null && !this.table.isEmpty()) {
            b.append(quote).append(this.table).append(quote);
        }
        return b.toString();
    }

    @Override
    public String toString() {
        return getName("");
    }
}
