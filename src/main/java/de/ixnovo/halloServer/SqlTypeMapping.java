/*
 * Holds fixed tables that translate java.sql.Types codes into the column type names used in DDL
 * for each supported database dialect. All tables are built once in the static initializer and
 * only read afterwards, and get hands out a read-only view of one dialect's table. The dialect
 * keys MSSql, DB2, MySql, MariaDB, Oracle and Derby are matched exactly. Each table covers the
 * same fifteen JDBC types, and Derby adds two binary types.
 */
package de.ixnovo.halloServer;

import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Map the JDBC data type to the dialect specific data type identifier
 */
public class SqlTypeMapping {

    /**
     * The outer key is the dialect name and the inner key is the java.sql.Types code. MySql and
     * MariaDB point to the same inner map instance.
     */
    private static final Map<String, Map<Integer, String>> dataTypeMappingByDialect;

    static {

        dataTypeMappingByDialect = new HashMap<>();

        // Lookups compare keys with equals, so a caller can query with a plain int code such as
        // Types.VARCHAR, which autoboxes to an equal Integer.
        final Integer sqlChar = Types.CHAR;
        final Integer sqlVarchar = Types.VARCHAR;
        final Integer sqlNvarchar = Types.NVARCHAR;
        final Integer sqlBlob = Types.BLOB;
        final Integer sqlClob = Types.CLOB;
        final Integer sqlDecimal = Types.DECIMAL;
        final Integer sqlDouble = Types.DOUBLE;
        final Integer sqlNumeric = Types.NUMERIC;
        final Integer sqlInteger = Types.INTEGER;
        final Integer sqlTimestamp = Types.TIMESTAMP;
        final Integer sqlDate = Types.DATE;
        final Integer sqlTime = Types.TIME;
        final Integer sqlBoolean = Types.BOOLEAN;
        final Integer sqlBigint = Types.BIGINT;
        final Integer sqlSmallint = Types.SMALLINT;

        Map<Integer, String> dataTypeMapping;

        // ===> MSSql
        dataTypeMapping = new HashMap<>();
        dataTypeMapping.put(sqlChar, "char");
        dataTypeMapping.put(sqlVarchar, "varchar");
        dataTypeMapping.put(sqlNvarchar, "nvarchar");
        dataTypeMapping.put(sqlBlob, "varbinary(max)");
        dataTypeMapping.put(sqlClob, "text");
        dataTypeMapping.put(sqlDecimal, "decimal");
        // MSSql maps DOUBLE to real and all of DATE, TIME and TIMESTAMP to datetime, so the three
        // temporal types become one column type.
        dataTypeMapping.put(sqlDouble, "real");
        dataTypeMapping.put(sqlNumeric, "decimal");
        dataTypeMapping.put(sqlInteger, "integer");
        dataTypeMapping.put(sqlTimestamp, "datetime");
        dataTypeMapping.put(sqlDate, "datetime");
        dataTypeMapping.put(sqlTime, "datetime");
        dataTypeMapping.put(sqlBoolean, "bit");
        dataTypeMapping.put(sqlBigint, "bigint");
        dataTypeMapping.put(sqlSmallint, "smallint");
        dataTypeMappingByDialect.put("MSSql", dataTypeMapping);
        // <== MSSql

        // ===> DB2
        dataTypeMapping = new HashMap<>();
        dataTypeMapping.put(sqlChar, "char");
        dataTypeMapping.put(sqlVarchar, "varchar");
        dataTypeMapping.put(sqlNvarchar, "nvarchar");
        dataTypeMapping.put(sqlBlob, "blob");
        dataTypeMapping.put(sqlClob, "clob");
        dataTypeMapping.put(sqlDecimal, "decimal");
        // DB2 stores DOUBLE as decimal, BOOLEAN as char(1) and BIGINT as decimal(19,0), and folds
        // DATE and TIME into timestamp.
        dataTypeMapping.put(sqlDouble, "decimal");
        dataTypeMapping.put(sqlNumeric, "decimal");
        dataTypeMapping.put(sqlInteger, "integer");
        dataTypeMapping.put(sqlTimestamp, "timestamp");
        dataTypeMapping.put(sqlDate, "timestamp");
        dataTypeMapping.put(sqlTime, "timestamp");
        dataTypeMapping.put(sqlBoolean, "char(1)");
        dataTypeMapping.put(sqlBigint, "decimal(19,0)");
        dataTypeMapping.put(sqlSmallint, "smallint");
        dataTypeMappingByDialect.put("DB2", dataTypeMapping);
        // <== DB2

        // ===> MySql
        dataTypeMapping = new HashMap<>();
        dataTypeMapping.put(sqlChar, "char");
        dataTypeMapping.put(sqlVarchar, "varchar");
        dataTypeMapping.put(sqlNvarchar, "nvarchar");
        dataTypeMapping.put(sqlBlob, "blob");
        // MySql keeps DATE and TIME distinct as date and time, uses mediumtext for CLOB and uses
        // tinyint for BOOLEAN.
        dataTypeMapping.put(sqlClob, "mediumtext");
        dataTypeMapping.put(sqlDecimal, "decimal");
        dataTypeMapping.put(sqlDouble, "decimal");
        dataTypeMapping.put(sqlNumeric, "decimal");
        dataTypeMapping.put(sqlInteger, "integer");
        dataTypeMapping.put(sqlTimestamp, "timestamp");
        dataTypeMapping.put(sqlDate, "date");
        dataTypeMapping.put(sqlTime, "time");
        dataTypeMapping.put(sqlBoolean, "tinyint");
        dataTypeMapping.put(sqlBigint, "bigint");
        dataTypeMapping.put(sqlSmallint, "smallint");
        dataTypeMappingByDialect.put("MySql", dataTypeMapping);
        // MariaDB reuses the MySql map object rather than a copy, so both names always return the
        // same mappings.
        dataTypeMappingByDialect.put("MariaDB", dataTypeMapping);
        // <== MySql

        // ===> Oracle
        dataTypeMapping = new HashMap<>();
        dataTypeMapping.put(sqlChar, "char");
        dataTypeMapping.put(sqlVarchar, "varchar");
        dataTypeMapping.put(sqlNvarchar, "nvarchar");
        dataTypeMapping.put(sqlBlob, "blob");
        dataTypeMapping.put(sqlClob, "clob");
        dataTypeMapping.put(sqlDecimal, "decimal");
        dataTypeMapping.put(sqlDouble, "decimal");
        // Oracle's table differs from DB2's only here, mapping NUMERIC to number instead of
        // decimal.
        dataTypeMapping.put(sqlNumeric, "number");
        dataTypeMapping.put(sqlInteger, "integer");
        dataTypeMapping.put(sqlTimestamp, "timestamp");
        dataTypeMapping.put(sqlDate, "timestamp");
        dataTypeMapping.put(sqlTime, "timestamp");
        dataTypeMapping.put(sqlBoolean, "char(1)");
        dataTypeMapping.put(sqlBigint, "decimal(19,0)");
        dataTypeMapping.put(sqlSmallint, "smallint");
        dataTypeMappingByDialect.put("Oracle", dataTypeMapping);
        // <== Oracle

        // ===> Derby
        dataTypeMapping = new HashMap<>();
        dataTypeMapping.put(sqlChar, "char");
        dataTypeMapping.put(sqlVarchar, "varchar");
        dataTypeMapping.put(sqlNvarchar, "nvarchar");
        dataTypeMapping.put(sqlBlob, "blob");
        dataTypeMapping.put(sqlClob, "clob");
        dataTypeMapping.put(-3, "blob"); // VARBINARY
        dataTypeMapping.put(-4, "blob"); // LONGVARBINARY
        dataTypeMapping.put(sqlDecimal, "decimal");
        dataTypeMapping.put(sqlDouble, "decimal");
        dataTypeMapping.put(sqlNumeric, "number");
        dataTypeMapping.put(sqlInteger, "integer");
        dataTypeMapping.put(sqlTimestamp, "timestamp");
        dataTypeMapping.put(sqlDate, "timestamp");
        dataTypeMapping.put(sqlTime, "timestamp");
        dataTypeMapping.put(sqlBoolean, "boolean");
        // Derby maps BIGINT to plain decimal with no precision, unlike the decimal(19,0) used for
        // DB2 and Oracle.
        dataTypeMapping.put(sqlBigint, "decimal");
        dataTypeMapping.put(sqlSmallint, "smallint");
        // This second put for NUMERIC replaces the number stored above, so Derby's table returns
        // decimal for NUMERIC.
        dataTypeMapping.put(sqlNumeric, "decimal");
        dataTypeMappingByDialect.put("Derby", dataTypeMapping);
        // <== Derby

    }

    /**
     * Returns an unmodifiable view over the stored table, so callers cannot change the shared
     * mappings. A type with no entry, such as Types.FLOAT, gives null from the view. An unknown or
     * differently cased dialect like "mysql" finds no table, and Collections.unmodifiableMap then
     * throws NullPointerException.
     */
    public static Map<Integer, String> get(String dialect) {
        return Collections.unmodifiableMap(dataTypeMappingByDialect.get(dialect));
    }
}
