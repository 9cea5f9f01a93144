/*
 * Records, per table and column, a replacement from an old value to a new value, and answers
 * whether a given value should be replaced. add fills a two-level map keyed by table and then by
 * column. getNewColumnValue looks up an entry and returns the new value only when the old value
 * matches.
 */
package de.ixnovo.halloServer.dump;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ColumnChangeValues {
    private Map<String,Map<String,ColumnChangeValue>> tableMap = new HashMap<>();

    /**
     * Immutable pair of the value to look for and the value that replaces it.
     */
    private class ColumnChangeValue {
        private final String oldValue;
        private final String newValue;

        private ColumnChangeValue(String oldValue, String newValue) {
            this.oldValue = oldValue;
            this.newValue = newValue;
        }
    }

    public void add(String table, String column, String oldValue, String newValue) {
        Map<String,ColumnChangeValue> columnChangeValueMap = tableMap.get(table);
        if (columnChangeValueMap == null) {
            columnChangeValueMap = new LinkedHashMap<>();
            tableMap.put(table, columnChangeValueMap);
        }
        // A later add for the same table and column replaces the earlier pair.
        columnChangeValueMap.put(column, new ColumnChangeValue(oldValue, newValue));
    }

    private ColumnChangeValue getColumnValue(String table, String column) {
        Map<String,ColumnChangeValue> columnChangeValueMap = tableMap.get(table);
        if (columnChangeValueMap!=null) {
            // The column is lowercased before the lookup, so only entries added under a lowercase
            // column name are found; the table key is matched exactly as given.
            return columnChangeValueMap.get(column.toLowerCase());
        }
        else {
            return null;
        }
    }

    public String getNewColumnValue(String table, String column, String value) {
        ColumnChangeValue columnChangeValue = getColumnValue(table, column);
        if (columnChangeValue!=null) {
            // Example: after add("orders","status","A","B"), the value "A" returns "B", while "B"
            // or a null value returns null. Both stored values are dereferenced here, so they must
            // be non-null.
            if (columnChangeValue.oldValue.equals(value) &&
                    !columnChangeValue.newValue.equals(value)) {
                return columnChangeValue.newValue;
            }
        }
        return null;
    }
}
