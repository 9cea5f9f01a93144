/*
 * Registry of Selectors keyed by a lowercased catalog.schema.table string, kept in insertion
 * order. add builds the key and rejects a second selector for the same key. get rebuilds the key
 * the same way for the lookup, so lookups ignore case.
 */
package de.ixnovo.halloServer.dump;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class SelectorList {
    private Map<String,Selector> selectors = new LinkedHashMap<>();

    private String createKey(String catalog, String schemaPattern, String tableName) {
        StringBuilder b = new StringBuilder();
        // Null parts become empty but the dots stay, so ("Main", null, "Orders") gives
        // "main..orders".
        if (catalog!=null)
            b.append(catalog);
        b.append(".");
        if (schemaPattern!=null)
            b.append(schemaPattern);
        b.append(".");
        if (tableName!=null)
            b.append(tableName);
        return b.toString().toLowerCase();
    }

    public Selector get(String catalog, String schemaPattern, String tableName) {
        String key = createKey(catalog, schemaPattern, tableName);
        return selectors.get(key);
    }

    public Collection<Selector> getAll() {
        // Live view of the map's values, in the order the selectors were added.
        return selectors.values();
    }

    public int size() {
        return selectors.size();
    }

    public Selector add(String catalog, String schemaPattern, String tableName,
                      String[] types, ColumnFilterValues columnFilterValues,
                        int recordCount) {
        // Creates the selector without change rules.
        return add(catalog, schemaPattern, tableName, types, columnFilterValues, null, recordCount);
    }

    public Selector add(String catalog, String schemaPattern, String tableName,
                      String[] types, ColumnFilterValues columnFilterValues,
                      ColumnChangeValues columnChangeValues, int recordCount) {
        String key = createKey(catalog, schemaPattern, tableName);
        // A duplicate key, including one that differs only in case, throws and leaves the list
        // unchanged.
        if (selectors.containsKey(key)) {
            throw new RuntimeException("Selector f\u00fcr  "+key+" bereits vorhanden.");
        }

        Selector selector = new Selector(catalog, schemaPattern, tableName, types,
                columnFilterValues, columnChangeValues, recordCount);

        selectors.put(key, selector);

        return selector;
    }
}
