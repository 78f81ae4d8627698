// Stand-in for the host framework's query criteria, used here to filter the rows a DataObject holds.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.Objects;

public class Criteria {

    /** The one comparator the callers use: the column equals the value. */
    public static final int EQUAL = 0;

    private final Column column;
    private final Object value;

    public Criteria(Column column, Object value, int comparator) {
        if (comparator != EQUAL) {
            throw new IllegalArgumentException("Unsupported comparator " + comparator + ", only EQUAL (0) is known");
        }
        this.column = column;
        this.value = value;
    }

    /** Whether the row is of the criteria's table and its column equals the value (numbers compared by value). */
    public boolean matches(Row row) {
        if (! row.getTableName().equals(column.getTableName())) {
            return false;
        }
        Object actual = row.get(column.getColumnName());
        if (actual instanceof Number && value instanceof Number) {
            return ((Number) actual).longValue() == ((Number) value).longValue();
        }
        return Objects.equals(actual, value);
    }
}
