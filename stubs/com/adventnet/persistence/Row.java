// Stand-in for the host framework's persistence row: the selected column values of one table row.
package com.adventnet.persistence;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Row {

    private final String tableName;
    /** Column names are matched without regard to case, as SQL does. */
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void set(String column, Object value) {
        values.put(column, value);
    }

    /**
     * The value of a selected column, null for SQL NULL.
     * @throws IllegalArgumentException when the column was not selected
     */
    public Object get(String column) {
        if (! values.containsKey(column)) {
            throw new IllegalArgumentException("Column " + column + " is not in this " + tableName + " row " + values.keySet());
        }
        return values.get(column);
    }

    public Long getLong(String column) {
        Number value = (Number) get(column);
        return value == null ? null : value.longValue();
    }

    public Integer getInt(String column) {
        Number value = (Number) get(column);
        return value == null ? null : value.intValue();
    }

    public String getString(String column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }

    public Boolean getBoolean(String column) {
        return (Boolean) get(column);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Row && ((Row) o).tableName.equals(tableName) && ((Row) o).values.equals(values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName, values);
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
