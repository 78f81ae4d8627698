// Stand-in for the host framework's persistence result: the rows of a query or insert, held per table.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataObject {

    /** Rows per table name, in the order they were read; a row equal to one already held is dropped. */
    private final Map<String, Set<Row>> rows = new LinkedHashMap<>();

    public void addRow(Row row) {
        rows.computeIfAbsent(row.getTableName(), t -> new LinkedHashSet<>()).add(row);
    }

    public boolean isEmpty() {
        return rows.values().stream().allMatch(Set::isEmpty);
    }

    /** The first row of the table, or null when it has none. */
    public Row getRow(String table) {
        Iterator<Row> itr = getRows(table);
        return itr.hasNext() ? itr.next() : null;
    }

    public Iterator<Row> getRows(String table) {
        return Collections.unmodifiableCollection(rows.getOrDefault(table, Collections.emptySet())).iterator();
    }

    /** The rows of the table that match the criteria. */
    public Iterator<Row> getRows(String table, Criteria criteria) {
        List<Row> matching = new ArrayList<>();
        getRows(table).forEachRemaining(row -> {
            if (criteria.matches(row)) {
                matching.add(row);
            }
        });
        return matching.iterator();
    }

    public int size(String table) {
        return rows.getOrDefault(table, Collections.emptySet()).size();
    }

    @Override
    public String toString() {
        return rows.toString();
    }
}
