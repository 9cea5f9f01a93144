/*
 * Copies tables between a database and a directory of files. Export reads each selected table's
 * columns, primary key and indexes through JDBC, streams its rows into a .dat file and writes the
 * collected XML last. Import reads that XML back, optionally creates missing tables and indexes
 * from it, and loads each .dat file with prepared statements. Both directions pass rows through
 * the same filter and change step, and readValue and bind use the same UTF-8 text or raw-byte
 * encoding. The column order stored in the metadata must therefore match the value order inside
 * every .dat row.
 */
package de.ixnovo.halloServer.dump;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Export and import of database tables into a directory:
 * <ul>
 * <li>.metadata.xml: per table its columns (name, JDBC type, type name, size, scale, nullable,
 * auto increment), primary key and (with index management) indexes; with table management the
 * views of the schema with their definition,</li>
 * <li>&lt;table&gt;.dat: the rows; per column a flag (0 = NULL, 1 = value), then the length and the
 * bytes of the value (binary columns as they are, all others as UTF-8 text),</li>
 * <li>create.sql: a copy of the create script of the database, if given.</li>
 * </ul>
 * Table names in the files are lower case. Column filter values select rows: a row is taken only
 * if its value of each filtered column is one of the filter values. Column change values replace
 * values on export and import.
 */
public class DBDump {

    public static final String METADATA = ".metadata.xml";
    /**
     * Rows per executeBatch when inserts are batched, that is when no key is used to replace rows.
     */
    private static final int BATCH = 500;

    /**
     * Only static methods; no instances.
     */
    private DBDump() {
    }

    /* ---------------- selectors ---------------- */

    /**
     * Selectors for the given tables of the current catalog and schema; without tables for every
     * table there.
     */
    public static SelectorList createSelectorList(AbstractSql sql, ColumnFilterValues columnFilterValues,
                                                  ColumnChangeValues columnChangeValues, List<String> tables) throws SQLException {
        String catalog = sql.getCatalog();
        String schema = sql.getSchema();
        // Without a table list, every table of type TABLE in the current catalog and schema is
        // listed, lower cased to match the dump's file names.
        if (tables == null) {
            tables = new ArrayList<>();
            Connection con = sql.getConnection();
            try (ResultSet rs = con.getMetaData().getTables(catalog, schema, null, new String[]{"TABLE"})) {
                while (rs.next())
                    tables.add(rs.getString("TABLE_NAME").toLowerCase());
            } finally {
                // The connection goes back through releaseConnection even when reading the
                // metadata fails.
                sql.releaseConnection(con);
            }
        }
        SelectorList sl = new SelectorList();
        // Every selector gets the same filter and change values; -1 as maximum record count means
        // no limit, as exportTable reads it.
        for (String table : tables)
            sl.add(catalog, schema, table, null, columnFilterValues, columnChangeValues, -1);
        return sl;
    }

    /** the table names in a metadata file, in file order */
    public static ArrayList<String> createTablenameListFromMetadata(String metadataXml) throws Exception {
        ArrayList<String> list = new ArrayList<>();
        for (Element t : readMetadata(metadataXml).getChildren("table"))
            list.add(t.getAttributeValue("name"));
        return list;
    }

    /**
     * per table of a metadata file its CREATE TABLE statement for the database type, followed per
     * index of the table by its CREATE INDEX statement (key: the index name), after the tables per
     * view its CREATE VIEW statement
     */
    public static Map<String, String> createCreateTableStatementsFromMetadata(String dbType, String metadataXml) throws Exception {
        // Insertion order is kept, so running the values in order creates each table before its
        // indexes and all tables before the views; a second entry with the same name replaces the
        // first in place.
        Map<String, String> map = new LinkedHashMap<>();
        Element root = readMetadata(metadataXml);
        for (Element t : root.getChildren("table")) {
            map.put(t.getAttributeValue("name"), createTableStatement(dbType, t));
            for (Element index : t.getChildren("index"))
                map.put(index.getAttributeValue("name"), createIndexStatement(t.getAttributeValue("name"), index));
        }
        for (Element v : root.getChildren("view")) {
            // INFORMATION_SCHEMA.VIEWS may give the query only
            String definition = v.getText().trim();
            // Compares the first six characters ignoring case: a stored create view v as select 1
            // stays as it is, a bare select a from t for view v becomes CREATE VIEW v AS select a
            // from t.
            if (!definition.regionMatches(true, 0, "CREATE", 0, 6))
                definition = "CREATE VIEW " + v.getAttributeValue("name") + " AS " + definition;
            map.put(v.getAttributeValue("name"), definition);
        }
        return map;
    }

    /**
     * drops the views of a metadata file, so that the tables they use can be dropped; a failed
     * drop, for example because the view does not exist, is only logged
     */
    public static void dropViewsFromMetadata(AbstractSql sql, String metadataXml) throws Exception {
        for (Element v : readMetadata(metadataXml).getChildren("view")) {
            // Each view is dropped on its own, so one failure does not stop the rest.
            try {
                sql.executeUpdate("drop view " + v.getAttributeValue("name"), null);
            } catch (Exception e) {
                B2Protocol.getInstance().severe(e.getMessage());
            }
        }
    }

    private static Element readMetadata(String metadataXml) throws Exception {
        // The root is the dump element written by executeExport.
        return new SAXBuilder().build(new File(metadataXml)).getRootElement();
    }

    private static String createTableStatement(String dbType, Element table) {
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(table.getAttributeValue("name")).append(" (");
        String sep = "";
        for (Element c : table.getChildren("column")) {
            // Example: id (INTEGER, auto increment), name (VARCHAR, size 40, not nullable) and
            // primary key id with dbType MySql give CREATE TABLE t (id INTEGER AUTO_INCREMENT,
            // name VARCHAR(40) NOT NULL, PRIMARY KEY(id)).
            sb.append(sep).append(c.getAttributeValue("name")).append(' ').append(typeOf(c));
            // An auto increment column gets the identity clause instead of NOT NULL, never both.
            if ("true".equals(c.getAttributeValue("autoIncrement")))
                sb.append(identityClause(dbType));
            else if ("false".equals(c.getAttributeValue("nullable")))
                sb.append(" NOT NULL");
            sep = ", ";
        }
        // A dump made without table management has no primaryKey element, and then no PRIMARY KEY
        // clause is written; an empty element gives none either.
        List<Element> pk = table.getChild("primaryKey") != null ? table.getChild("primaryKey").getChildren("column") : new ArrayList<>();
        if (!pk.isEmpty()) {
            sb.append(", PRIMARY KEY(");
            for (int i = 0; i < pk.size(); i++)
                sb.append(i > 0 ? ", " : "").append(pk.get(i).getAttributeValue("name"));
            sb.append(')');
        }
        return sb.append(')').toString();
    }

    private static String typeOf(Element c) {
        String type = c.getAttributeValue("typeName");
        // Throws NumberFormatException if the jdbcType attribute is missing or not a number.
        int jdbcType = Integer.parseInt(c.getAttributeValue("jdbcType"));
        switch (jdbcType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
                // Only character and decimal types carry a length; e.g. NUMERIC with size 10 and
                // scale 2 becomes NUMERIC(10,2), other types use the type name alone.
                return type + "(" + c.getAttributeValue("size") + ")";
            case Types.DECIMAL:
            case Types.NUMERIC:
                return type + "(" + c.getAttributeValue("size") + "," + c.getAttributeValue("scale") + ")";
            default:
                return type;
        }
    }

    private static String identityClause(String dbType) {
        // The dbType strings compare case-sensitively; an unknown type gets the standard identity
        // clause, and SQLite gets none, leaving the column type alone.
        if ("MSSql".equals(dbType))
            return " IDENTITY(1,1)";
        if ("MySql".equals(dbType) || "MariaDB".equals(dbType))
            return " AUTO_INCREMENT";
        if ("Oracle".equals(dbType))
            return " GENERATED BY DEFAULT ON NULL AS IDENTITY";
        if ("SQLite".equals(dbType))
            return "";
        return " GENERATED BY DEFAULT AS IDENTITY";
    }

    /* ---------------- export ---------------- */

    /**
     * Writes the selected tables (null: all tables) into dir.
     *
     * @param createSqlScript create script (class path resource or file) copied as create.sql, or null
     * @param tableMgmt       the table definitions go into the metadata
     * @param indexMgmt       the indexes go into the metadata
     * @param level           level of the progress messages
     */
    public static void executeExport(AbstractSql sql, String dir, SelectorList selectorList, String createSqlScript,
                                     boolean tableMgmt, boolean indexMgmt, Level level) throws Exception {
        // No selectors: all tables of the current catalog and schema, without filter or change
        // values.
        if (selectorList == null)
            selectorList = createSelectorList(sql, null, null, null);
        new File(dir).mkdirs();
        B2Protocol protocol = B2Protocol.getInstance();

        if (createSqlScript != null) {
            // The script name is tried as a class path resource first and as a file path only if
            // no resource is found; a missing file throws FileNotFoundException.
            InputStream is = DBDump.class.getResourceAsStream(createSqlScript);
            if (is == null)
                is = new FileInputStream(createSqlScript);
            try {
                // An existing create.sql from an earlier export is overwritten.
                Files.copy(is, new File(dir, "create.sql").toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                is.close();
            }
        }

        Element root = new Element("dump");
        root.setAttribute("dbType", String.valueOf(sql.getDataBaseType()));
        // One connection serves every table and the view query and is released in finally.
        Connection con = sql.getConnection();
        try {
            DatabaseMetaData meta = con.getMetaData();
            for (Selector selector : selectorList.getAll()) {
                TableInfo ti = new TableInfo(con, selector);
                // The lower-cased name names both the table element and the .dat file; import
                // finds the element ignoring case and opens the file by the element's name.
                String name = ti.getTable().toLowerCase();
                Element table = new Element("table").setAttribute("name", name);
                List<Column> columns = readColumns(meta, ti);
                for (Column c : columns)
                    table.addContent(c.toElement());
                if (tableMgmt) {
                    // With table management the element is written even for a table without
                    // primary key, then empty.
                    Element pk = new Element("primaryKey");
                    for (String col : ti.getPrimaryKeys())
                        pk.addContent(new Element("column").setAttribute("name", col.toLowerCase()));
                    table.addContent(pk);
                }
                if (indexMgmt)
                    for (Element index : readIndexes(meta, ti))
                        table.addContent(index);
                root.addContent(table);

                // The column list read from the metadata fixes the order of values in each .dat
                // row, the same order import takes from the XML.
                int count = exportTable(con, ti, selector, name, columns, new File(dir, name + ".dat"));
                if (protocol.showLevel(level))
                    B2Protocol.getInstance().info("Export " + name + ": " + count + " Zeilen");
            }
            if (tableMgmt)
                for (Element view : readViews(sql, con))
                    root.addContent(view);
        } finally {
            sql.releaseConnection(con);
        }
        // The metadata is written only after every table and view was read, so a failure during
        // export writes no new metadata file.
        try (OutputStream os = new FileOutputStream(new File(dir, METADATA))) {
            new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), os);
        }
    }

    private static int exportTable(Connection con, TableInfo ti, Selector selector, String name, List<Column> columns, File file) throws Exception {
        StringBuilder select = new StringBuilder("select ");
        // Example: columns ID and NAME give select "ID", "NAME" from the name TableInfo.getName
        // returns for a double quote.
        for (int i = 0; i < columns.size(); i++)
            select.append(i > 0 ? ", " : "").append('"').append(columns.get(i).name).append('"');
        select.append(" from ").append(ti.getName("\""));
        int count = 0;
        try (Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery(select.toString());
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // The maximum counts written rows only, so rows dropped by the filter do not use it
            // up; rs.next() runs before the check, so one row past the maximum is fetched but not
            // written.
            while (rs.next() && (selector.getMaxRecordCount() < 0 || count < selector.getMaxRecordCount())) {
                byte[][] row = new byte[columns.size()][];
                for (int i = 0; i < columns.size(); i++)
                    row[i] = readValue(rs, i + 1, columns.get(i));
                if (!change(selector, name, columns, row))
                    continue;
                // Per value: one flag byte, then for a non-null value a four-byte big-endian
                // length and the bytes; e.g. text abc takes 8 bytes, NULL one byte, an empty
                // string 5 bytes.
                for (byte[] value : row) {
                    if (value == null) {
                        out.writeByte(0);
                    } else {
                        out.writeByte(1);
                        out.writeInt(value.length);
                        out.write(value);
                    }
                }
                count++;
            }
        }
        return count;
    }

    /**
     * Applies the filter (false: skip the row) and the change values of the selector to a row.
     */
    private static boolean change(Selector selector, String table, List<Column> columns, byte[][] row) {
        // Both may be null; then rows pass unchanged.
        ColumnFilterValues filter = selector.getColumnFilterValues();
        ColumnChangeValues changer = selector.getColumnChangeValues();
        for (int i = 0; i < columns.size(); i++) {
            Column c = columns.get(i);
            // Binary columns are neither filtered nor changed.
            if (c.isBinary())
                continue;
            String col = c.name.toLowerCase();
            String value = row[i] == null ? null : new String(row[i], StandardCharsets.UTF_8);
            // Lookups use the selector's table name and the lower-cased column name; a column with
            // filter entries keeps the row only when checkValueMustFiltered returns true for its
            // value, NULL included.
            if (filter != null && filter.getColumnMap(selector.getTableName()).containsKey(col)
                    && !filter.checkValueMustFiltered(selector.getTableName(), col, value))
                return false;
            // Only non-null values are changed; the new bytes go into the row in place, and a null
            // answer from getNewColumnValue keeps the value.
            if (changer != null && value != null) {
                String newValue = changer.getNewColumnValue(selector.getTableName(), col, value);
                if (newValue != null)
                    row[i] = newValue.getBytes(StandardCharsets.UTF_8);
            }
        }
        return true;
    }

    private static byte[] readValue(ResultSet rs, int ix, Column c) throws SQLException {
        String s;
        // Binary values go out as raw bytes, all others as UTF-8 text.
        if (c.isBinary())
            return rs.getBytes(ix);
        switch (c.jdbcType) {
            // Date and time values use the text of toString, which the valueOf methods of
            // java.sql.Date, Time and Timestamp in bind parse back.
            case Types.DATE:
                s = rs.getDate(ix) == null ? null : rs.getDate(ix).toString();
                break;
            case Types.TIME:
                s = rs.getTime(ix) == null ? null : rs.getTime(ix).toString();
                break;
            case Types.TIMESTAMP:
                s = rs.getTimestamp(ix) == null ? null : rs.getTimestamp(ix).toString();
                break;
            default:
                s = rs.getString(ix);
        }
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    private static List<Column> readColumns(DatabaseMetaData meta, TableInfo ti) throws SQLException {
        List<Column> list = new ArrayList<>();
        // A null column pattern returns all columns; they come ordered by position, which becomes
        // the dump's column order.
        try (ResultSet rs = meta.getColumns(ti.getCatalog(), ti.getSchema(), ti.getTable(), null)) {
            while (rs.next()) {
                Column c = new Column();
                c.name = rs.getString("COLUMN_NAME");
                c.jdbcType = rs.getInt("DATA_TYPE");
                c.typeName = rs.getString("TYPE_NAME");
                c.size = rs.getInt("COLUMN_SIZE");
                c.scale = rs.getInt("DECIMAL_DIGITS");
                // columnNullableUnknown counts as nullable.
                c.nullable = rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls;
                // An empty IS_AUTOINCREMENT, meaning unknown, counts as no auto increment.
                c.autoIncrement = "YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT"));
                list.add(c);
            }
        }
        return list;
    }

    private static List<Element> readIndexes(DatabaseMetaData meta, TableInfo ti) throws SQLException {
        Map<String, Element> indexes = new LinkedHashMap<>();
        // unique false asks for all indexes, not only unique ones.
        try (ResultSet rs = meta.getIndexInfo(ti.getCatalog(), ti.getSchema(), ti.getTable(), false, false)) {
            while (rs.next()) {
                // Rows without index name, such as table statistics, and rows without column are
                // skipped as well.
                String name = rs.getString("INDEX_NAME");
                String column = rs.getString("COLUMN_NAME");
                // generated names (e.g. of the primary key) are left to the database
                if (name == null || column == null || name.startsWith("SQL"))
                    continue;
                // Rows of one index merge into one element keyed by the original name; the unique
                // flag comes from its first row, and columns follow in result order.
                Element index = indexes.get(name);
                if (index == null) {
                    index = new Element("index").setAttribute("name", name.toLowerCase())
                            .setAttribute("unique", String.valueOf(!rs.getBoolean("NON_UNIQUE")));
                    indexes.put(name, index);
                }
                Element c = new Element("column").setAttribute("name", column.toLowerCase());
                if ("D".equals(rs.getString("ASC_OR_DESC")))
                    c.setAttribute("descending", "true");
                index.addContent(c);
            }
        }
        return new ArrayList<>(indexes.values());
    }

    /* the views of the schema with their definition as the database gives it */
    private static List<Element> readViews(AbstractSql sql, Connection con) throws SQLException {
        List<Element> list = new ArrayList<>();
        // Derby's views are read from its system catalog, all other types from
        // information_schema.views, both restricted to one schema name.
        String query = "Derby".equals(sql.getDataBaseType())
                ? "select t.tablename, v.viewdefinition from sys.sysviews v, sys.systables t, sys.sysschemas s"
                  + " where v.tableid=t.tableid and t.schemaid=s.schemaid and s.schemaname=?"
                : "select table_name, view_definition from information_schema.views where table_schema=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            // The schema name comes from the connection, else its catalog name.
            ps.setString(1, con.getSchema() != null ? con.getSchema() : con.getCatalog());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    list.add(new Element("view").setAttribute("name", rs.getString(1).toLowerCase()).setText(rs.getString(2)));
            }
        } catch (SQLException e) {
            // On a failing query the views collected so far are returned, usually none, and the
            // export goes on.
            B2Protocol.getInstance().warning("Views werden für " + sql.getDataBaseType() + " nicht exportiert: " + e.getMessage());
        }
        return list;
    }

    /* ---------------- import ---------------- */

    /**
     * Reads the selected tables (null: all tables of the metadata) from dir into the database.
     *
     * @param tableMgmt a missing table is created; rows with the key of an imported row are
     *                  replaced
     * @param indexMgmt the indexes of the metadata are created for tables created here
     * @param sequences auto increment values are imported and the counter is set behind the
     *                  highest value; without, the database gives new values
     * @param level     level of the progress messages
     */
    public static void executeImport(AbstractSql sql, String dir, SelectorList selectorList, boolean tableMgmt,
                                     boolean indexMgmt, boolean sequences, Level level) throws Exception {
        // The metadata is parsed once for all tables; the second parse below serves only to build
        // default selectors.
        Element root = readMetadata(new File(dir, METADATA).getPath());
        if (selectorList == null) {
            selectorList = createSelectorList(sql, null, null, createTablenameListFromMetadata(new File(dir, METADATA).getPath()));
        }
        B2Protocol protocol = B2Protocol.getInstance();
        for (Selector selector : selectorList.getAll()) {
            Element table = null;
            // The last table element whose name matches ignoring case is used.
            for (Element t : root.getChildren("table"))
                if (t.getAttributeValue("name").equalsIgnoreCase(selector.getTableName()))
                    table = t;
            if (table == null) {
                B2Protocol.getInstance().warning("Tabelle " + selector.getTableName() + " nicht im Dump.");
                continue;
            }
            // Columns and their order come from the dump, not from the target table.
            List<Column> columns = new ArrayList<>();
            for (Element c : table.getChildren("column"))
                columns.add(Column.fromElement(c));

            Connection con = sql.getConnection();
            TableInfo ti;
            try {
                try {
                    // Any failure to describe the table counts as a missing table: without table
                    // management it is rethrown, with it the table and, with index management, its
                    // indexes are created and the table described again.
                    ti = new TableInfo(con, selector);
                } catch (Exception e) {
                    if (!tableMgmt)
                        throw e;
                    try (Statement stmt = con.createStatement()) {
                        stmt.execute(createTableStatement(sql.getDataBaseType(), table));
                        if (indexMgmt)
                            for (Element index : table.getChildren("index"))
                                stmt.execute(createIndexStatement(table.getAttributeValue("name"), index));
                    }
                    ti = new TableInfo(con, selector);
                }
                // The .dat file is opened by the element's name, which export wrote lower case.
                int count = importTable(sql, con, ti, selector, table, columns, new File(dir, table.getAttributeValue("name") + ".dat"), tableMgmt, sequences);
                if (protocol.showLevel(level))
                    B2Protocol.getInstance().info("Import " + ti.getTable() + ": " + count + " Zeilen");
            } finally {
                sql.releaseConnection(con);
            }
        }
    }

    private static String createIndexStatement(String table, Element index) {
        // Example: a unique index idx_ab on t with a and descending b gives CREATE UNIQUE INDEX
        // idx_ab ON t(a, b DESC).
        StringBuilder sb = new StringBuilder("CREATE ");
        if ("true".equals(index.getAttributeValue("unique")))
            sb.append("UNIQUE ");
        sb.append("INDEX ").append(index.getAttributeValue("name")).append(" ON ").append(table).append('(');
        List<Element> cols = index.getChildren("column");
        for (int i = 0; i < cols.size(); i++)
            sb.append(i > 0 ? ", " : "").append(cols.get(i).getAttributeValue("name"))
                    .append("true".equals(cols.get(i).getAttributeValue("descending")) ? " DESC" : "");
        return sb.append(')').toString();
    }

    private static int importTable(AbstractSql sql, Connection con, TableInfo ti, Selector selector, Element table, List<Column> columns,
                                   File file, boolean tableMgmt, boolean sequences) throws Exception {
        String name = ti.getName("\"");
        // the columns to insert: without auto increment columns unless their values are imported
        List<Integer> insertCols = new ArrayList<>();
        // Example: id (auto increment), name, price with sequences false gives insert into T
        // (name, price) values (?, ?), and the database fills id.
        for (int i = 0; i < columns.size(); i++)
            if (sequences || !columns.get(i).autoIncrement)
                insertCols.add(i);
        StringBuilder insert = new StringBuilder("insert into ").append(name).append(" (");
        StringBuilder values = new StringBuilder();
        for (int j = 0; j < insertCols.size(); j++) {
            insert.append(j > 0 ? ", " : "").append(quote(ti, columns.get(insertCols.get(j)).name));
            values.append(j > 0 ? ", " : "").append('?');
        }
        insert.append(") values (").append(values).append(')');

        // the key of a row: a unique index, else the primary key, without auto increment columns
        List<Integer> keyCols = new ArrayList<>();
        // Rows are replaced by key only with table management; otherwise keyCols stays empty and
        // every row is just inserted.
        if (tableMgmt)
            keyCols = keyColumns(table, columns, sequences);
        PreparedStatement delete = null;
        if (!keyCols.isEmpty()) {
            StringBuilder d = new StringBuilder("delete from ").append(name).append(" where ");
            for (int j = 0; j < keyCols.size(); j++)
                d.append(j > 0 ? " and " : "").append(quote(ti, columns.get(keyCols.get(j)).name)).append("=?");
            // Example: key column code gives delete from T where code=?.
            delete = con.prepareStatement(d.toString());
        }

        int count = 0;
        try (PreparedStatement ins = con.prepareStatement(insert.toString());
             DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // One array is reused for every row; readRow overwrites each slot.
            byte[][] row = new byte[columns.size()][];
            while (readRow(in, row)) {
                if (!change(selector, selector.getTableName(), columns, row))
                    continue;
                // Delete before insert, so a row with the same key already in the table, or
                // earlier in the file, gives way to this one.
                if (delete != null) {
                    for (int j = 0; j < keyCols.size(); j++)
                        bind(delete, j + 1, columns.get(keyCols.get(j)), row[keyCols.get(j)]);
                    delete.executeUpdate();
                }
                for (int j = 0; j < insertCols.size(); j++)
                    bind(ins, j + 1, columns.get(insertCols.get(j)), row[insertCols.get(j)]);
                // With a delete statement each insert runs at once: batched inserts would run
                // after later deletes, so a key repeated in the file would be inserted twice.
                if (delete != null) {
                    ins.executeUpdate();
                } else {
                    ins.addBatch();
                    // Sends every 500th row: count is 499 for the 500th, so (count+1) % 500 is 0;
                    // the rest goes with the executeBatch after the loop.
                    if ((count + 1) % BATCH == 0)
                        ins.executeBatch();
                }
                count++;
            }
            if (delete == null)
                ins.executeBatch();
        } finally {
            if (delete != null)
                delete.close();
        }

        // Counters are set only after all rows are in, so they start behind the imported values.
        if (sequences)
            for (Column c : columns)
                if (c.autoIncrement)
                    restartIdentity(sql, con, ti, c);
        return count;
    }

    /* the names in the dump are lower case: unquoted they match the column of any case */
    private static String quote(TableInfo ti, String column) {
        // Used for every column name in both the insert and the delete statement.
        return column;
    }

    private static List<Integer> keyColumns(Element table, List<Column> columns, boolean sequences) {
        List<List<String>> candidates = new ArrayList<>();
        for (Element index : table.getChildren("index"))
            if ("true".equals(index.getAttributeValue("unique"))) {
                List<String> cols = new ArrayList<>();
                for (Element c : index.getChildren("column"))
                    cols.add(c.getAttributeValue("name"));
                candidates.add(cols);
            }
        if (table.getChild("primaryKey") != null) {
            List<String> cols = new ArrayList<>();
            for (Element c : table.getChild("primaryKey").getChildren("column"))
                cols.add(c.getAttributeValue("name"));
            candidates.add(cols);
        }
        // A candidate counts only if each of its columns is in the dump and usable; with sequences
        // false a primary key of only an auto increment id gives no key, and rows are batch
        // inserted.
        for (List<String> names : candidates) {
            List<Integer> ix = new ArrayList<>();
            for (String n : names)
                for (int i = 0; i < columns.size(); i++)
                    if (columns.get(i).name.equalsIgnoreCase(n) && (sequences || !columns.get(i).autoIncrement))
                        ix.add(i);
            // An empty candidate, such as an empty primaryKey element, is never taken.
            if (!names.isEmpty() && ix.size() == names.size())
                return ix;
        }
        return new ArrayList<>();
    }

    private static boolean readRow(DataInputStream in, byte[][] row) throws IOException {
        for (int i = 0; i < row.length; i++) {
            int flag;
            try {
                // End of file before the first value is the normal end; within a row it means a
                // truncated file and is rethrown.
                flag = in.readByte();
            } catch (EOFException e) {
                if (i == 0)
                    return false;
                throw e;
            }
            // Any flag other than 0 is read as a value; export writes only 0 and 1.
            if (flag == 0) {
                row[i] = null;
            } else {
                row[i] = new byte[in.readInt()];
                in.readFully(row[i]);
            }
        }
        return true;
    }

    private static void bind(PreparedStatement ps, int ix, Column c, byte[] value) throws SQLException {
        if (value == null) {
            // NULL is bound with the dump's JDBC type.
            ps.setNull(ix, c.jdbcType);
            return;
        }
        if (c.isBinary()) {
            ps.setBytes(ix, value);
            return;
        }
        String s = new String(value, StandardCharsets.UTF_8);
        switch (c.jdbcType) {
            case Types.DATE:
                ps.setDate(ix, java.sql.Date.valueOf(s));
                break;
            case Types.TIME:
                ps.setTime(ix, java.sql.Time.valueOf(s));
                break;
            case Types.TIMESTAMP:
                ps.setTimestamp(ix, java.sql.Timestamp.valueOf(s));
                break;
            case Types.BIT:
            case Types.BOOLEAN:
                // True for true in any case or for 1; any other text, e.g. t or yes, binds false.
                ps.setBoolean(ix, Boolean.parseBoolean(s) || s.equals("1"));
                break;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                // Numbers go through BigDecimal of the trimmed text, so 1E+3 or 12.50 parse; text
                // that is no number throws NumberFormatException.
                ps.setBigDecimal(ix, new BigDecimal(s.trim()));
                break;
            default:
                ps.setString(ix, s);
        }
    }

    /* the auto increment counter behind the highest value of the column */
    private static void restartIdentity(AbstractSql sql, Connection con, TableInfo ti, Column c) throws SQLException {
        // An empty table makes max NULL, which getLong reads as 0, so the counter restarts at 1.
        long max = 0;
        try (Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery("select max(" + c.name + ") from " + ti.getName("\""))) {
            if (rs.next())
                max = rs.getLong(1);
        }
        String type = sql.getDataBaseType();
        String cmd;
        // Derby restarts the identity column, MySql and MariaDB set the table's next value; other
        // types only log a warning and keep their counter.
        if ("Derby".equals(type))
            cmd = "ALTER TABLE " + ti.getName("\"") + " ALTER COLUMN " + c.name + " RESTART WITH " + (max + 1);
        else if ("MySql".equals(type) || "MariaDB".equals(type))
            cmd = "ALTER TABLE " + ti.getTable() + " AUTO_INCREMENT = " + (max + 1);
        else {
            B2Protocol.getInstance().warning("Zähler von " + ti + "." + c.name + " wird für " + type + " nicht gesetzt.");
            return;
        }
        try (Statement stmt = con.createStatement()) {
            stmt.execute(cmd);
        }
    }

    /* ---------------- column description ---------------- */

    private static class Column {
        /**
         * Name as the database gives it on export, lower case when read from the metadata.
         */
        String name;
        /**
         * A java.sql.Types constant; it decides binary handling, the length clause and how values
         * are read and bound.
         */
        int jdbcType;
        String typeName;
        /**
         * size and scale matter only for character and DECIMAL or NUMERIC types in typeOf.
         */
        int size;
        int scale;
        boolean nullable;
        boolean autoIncrement;

        /**
         * Binary types are stored raw and skipped by filter and change.
         */
        boolean isBinary() {
            return jdbcType == Types.BLOB || jdbcType == Types.BINARY || jdbcType == Types.VARBINARY
                    || jdbcType == Types.LONGVARBINARY;
        }

        /**
         * The name is lower cased here, which is where the dump's lower-case column names come
         * from.
         */
        Element toElement() {
            return new Element("column").setAttribute("name", name.toLowerCase())
                    .setAttribute("jdbcType", String.valueOf(jdbcType))
                    .setAttribute("typeName", typeName)
                    .setAttribute("size", String.valueOf(size))
                    .setAttribute("scale", String.valueOf(scale))
                    .setAttribute("nullable", String.valueOf(nullable))
                    .setAttribute("autoIncrement", String.valueOf(autoIncrement));
        }

        /**
         * Missing numeric attributes throw NumberFormatException; missing boolean ones read as
         * false.
         */
        static Column fromElement(Element e) {
            Column c = new Column();
            c.name = e.getAttributeValue("name");
            c.jdbcType = Integer.parseInt(e.getAttributeValue("jdbcType"));
            c.typeName = e.getAttributeValue("typeName");
            c.size = Integer.parseInt(e.getAttributeValue("size"));
            c.scale = Integer.parseInt(e.getAttributeValue("scale"));
            c.nullable = Boolean.parseBoolean(e.getAttributeValue("nullable"));
            c.autoIncrement = Boolean.parseBoolean(e.getAttributeValue("autoIncrement"));
            return c;
        }
    }
}
