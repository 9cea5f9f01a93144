package de.ixnovo.halloServer.dump;

/**
 * Immutable description of one table to dump. It holds the catalog, schema pattern, table name and
 * table types used for the metadata lookup, plus optional filter and change rules and a record
 * limit. All fields are set once in the constructor and are only read through getters.
 */
public class Selector {
	/**
	 * Exposed through getMaxRecordCount.
	 */
	private final int recordCount;
	
	private final String catalog;
    private final String schemaPattern;
    private final String tableName;
    private final String[] types;

    private final ColumnFilterValues columnFilterValues;
    private final ColumnChangeValues columnChangeValues;

    public Selector(String catalog,
					 String schemaPattern, String tableName,
					 String[] types, ColumnFilterValues columnFilterValues,
					 ColumnChangeValues columnChangeValues,
					 int recordCount) {
		this.recordCount = recordCount;
		
        this.catalog = catalog;
        this.schemaPattern = schemaPattern;
        this.tableName = tableName;
        this.types = types;
        this.columnFilterValues = columnFilterValues;
        this.columnChangeValues = columnChangeValues;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchemaPattern() {
        return schemaPattern;
    }

    public String getTableName() {
        return tableName;
    }

    public String[] getTypes() {
        return types;
    }

    public int getMaxRecordCount() {
		return recordCount;
	}

    public ColumnFilterValues getColumnFilterValues() {
        return columnFilterValues;
    }
    
    public ColumnChangeValues getColumnChangeValues() {
        return columnChangeValues;
    }

    @Override
    public String toString() {
        // Example: types {"TABLE"}, a null catalog, schema "public" and table "orders" give
        // "[TABLE]: null.public.orders".
        return java.util.Arrays.toString(types)+": "+catalog+"."+schemaPattern+"."+tableName;
    }
}
