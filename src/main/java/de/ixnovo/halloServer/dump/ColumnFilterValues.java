/*
 * Collects, per table and column, the values whose rows are to be filtered out, and answers
 * membership queries against them. add builds a table map and then a column list, and
 * checkValueMustFiltered tests a value against that list. Table and column keys are matched
 * case-sensitively.
 */
package de.ixnovo.halloServer.dump;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ColumnFilterValues {
    private Map<String,Map<String,List<String>>> tableMap = new HashMap<>();

    public void add(String table, String column, String value) {
        // Null filter values are rejected with a RuntimeException whose message names the column.
        if (value==null) {
            throw new RuntimeException("Filter (hier Spalte '"+column+"') mit " +
                    "null werden nicht unterst\u00fczt!");
        }
        Map<String,List<String>> columnFilterValueMap = tableMap.get(table);
        if (columnFilterValueMap == null) {
            columnFilterValueMap = new LinkedHashMap<>();
            tableMap.put(table, columnFilterValueMap);
        }

        List<String> filterValueList = columnFilterValueMap.get(column);
        if (filterValueList==null) {
            filterValueList = new ArrayList<>();
            columnFilterValueMap.put(column, filterValueList);
        }

        // Duplicate values are kept; they do not change the result of the contains check.
        filterValueList.add(value);
    }

    private List<String> getValueList(String table, String column) {
        Map<String,List<String>> columnFilterValueMap = tableMap.get(table);
        if (columnFilterValueMap!=null) {
            return columnFilterValueMap.get(column);
        }
        else {
            return null;
        }
    }

    public Map<String,List<String>> getColumnMap(String table) {
        Map<String,List<String>> columnFilterValueMap = tableMap.get(table);
        if (columnFilterValueMap!=null) {
            // Returns the stored map itself, so changes the caller makes alter the filter set; an
            // unknown table gets a fresh empty map that is not stored.
            return columnFilterValueMap;
        }
        else {
            return new HashMap<>();
        }
    }

    public boolean checkValueMustFiltered(String table, String column, String value) {
        List<String> filterValueList = getValueList(table, column);
        if (filterValueList!=null) {
            // Uses equals for the comparison, so a null value never matches, because add never
            // stores null.
            return filterValueList.contains(value);
        }
        return false;
    }
}
