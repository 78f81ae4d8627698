// Stand-in for the host framework's select query builder: builds a SELECT with ? parameters and reads the rows
// into a DataObject through JDBC.
package com.me.devicemanagement.framework.server.util.query.select;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.query.JdbcRunner;
import com.me.devicemanagement.framework.server.util.query.basics.Condition;
import com.me.devicemanagement.framework.server.util.query.basics.select.SelectColumnOnly;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

public class EcSelectQuery implements SelectColumnOnly {

    private final String fromTable;
    private final StringBuilder joins = new StringBuilder();
    /** The tables something is selected from, in the order they were chosen. */
    private final List<String> tables = new ArrayList<>();
    private final List<String> selectList = new ArrayList<>();
    private final List<String> conditions = new ArrayList<>();
    private final List<Object> params = new ArrayList<>();
    private final List<String> orders = new ArrayList<>();
    private int offset = 0;
    private Integer count = null;

    private EcSelectQuery(String fromTable) {
        JdbcRunner.name(fromTable);
        this.fromTable = fromTable;
    }

    public static EcSelectQuery from(String table) {
        return new EcSelectQuery(table);
    }

    public Join leftJoin(String table) {
        return new Join(JdbcRunner.name(table));
    }

    @Override
    public TableSelection selectFrom(String table) {
        JdbcRunner.name(table);
        return new TableSelection(table);
    }

    public EcSelectQuery acceptColumnsSelector(Consumer<? super SelectColumnOnly> selector) {
        selector.accept(this);
        return this;
    }

    /** A condition on a column of the from table. */
    public Condition<EcSelectQuery> where(String column) {
        return new Condition<>(this, JdbcRunner.name(fromTable) + "." + JdbcRunner.name(column), conditions, params);
    }

    public Order sort(String table, String column) {
        return new Order(JdbcRunner.name(table) + "." + JdbcRunner.name(column));
    }

    public EcSelectQuery limitOne() {
        return limit(1);
    }

    public EcSelectQuery limit(int count) {
        return range(0, count);
    }

    /** Skips the first {@code from} rows and reads at most {@code count} rows. */
    public EcSelectQuery range(int from, int count) {
        this.offset = from;
        this.count = count;
        return this;
    }

    /** Orders by the from table's primary key, ascending, so that limits and ranges read a stable order. */
    public EcSelectQuery autoSort() throws MetaDataException {
        TreeMap<Integer, String> key = new TreeMap<>();
        try (Connection connection = JdbcRunner.connect()) {
            String table = connection.getMetaData().storesUpperCaseIdentifiers() ? fromTable.toUpperCase(Locale.ROOT) : fromTable;
            try (ResultSet rs = connection.getMetaData().getPrimaryKeys(null, null, table)) {
                while (rs.next()) {
                    key.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                }
            }
        } catch (SQLException ex) {
            throw new MetaDataException("Cannot read the primary key of " + fromTable, ex);
        }
        if (key.isEmpty()) {
            throw new MetaDataException(fromTable + " has no primary key to sort by");
        }
        key.values().forEach(column -> orders.add(JdbcRunner.name(fromTable) + ".\"" + column + '"'));
        return this;
    }

    public Built build() {
        if (tables.isEmpty()) {
            throw new IllegalStateException("Nothing is selected from " + fromTable);
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", selectList))
                                  .append(" FROM ").append(JdbcRunner.name(fromTable)).append(joins);
        List<Object> allParams = new ArrayList<>(params);
        if (! conditions.isEmpty()) {
            sql.append(" WHERE ").append(String.join(" AND ", conditions));
        }
        if (! orders.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(", ", orders));
        }
        if (count != null) {
            sql.append(" OFFSET ? ROWS FETCH FIRST ? ROWS ONLY");
            allParams.add(offset);
            allParams.add(count);
        }
        return new Built(sql.toString(), allParams, fromTable, new ArrayList<>(tables));
    }

    public class TableSelection {
        private final String table;

        private TableSelection(String table) {
            this.table = table;
        }

        public EcSelectQuery all() {
            return add(JdbcRunner.name(table) + ".*");
        }

        public EcSelectQuery column(String column) {
            return columns(column);
        }

        public EcSelectQuery columns(String... columns) {
            for (String column : columns) {
                add(JdbcRunner.name(table) + "." + JdbcRunner.name(column));
            }
            return EcSelectQuery.this;
        }

        private EcSelectQuery add(String item) {
            if (! tables.contains(table)) {
                tables.add(table);
            }
            selectList.add(item);
            return EcSelectQuery.this;
        }
    }

    /** A left join: the on-columns of the joined table equal, position by position, the columns of a table already in the query. */
    public class Join {
        private final String table;     // as it goes into the SQL
        private String[] columns = {};

        private Join(String table) {
            this.table = table;
        }

        public Join on(String... columns) {
            this.columns = columns;
            return this;
        }

        public EcSelectQuery equals(String table, String... columns) {
            if (columns.length == 0 || columns.length != this.columns.length) {
                throw new IllegalArgumentException("Join of " + this.table + " needs as many columns on each side");
            }
            joins.append(" LEFT JOIN ").append(this.table).append(" ON ");
            for (int i = 0; i < columns.length; i++) {
                joins.append(i == 0 ? "" : " AND ")
                     .append(this.table).append('.').append(JdbcRunner.name(this.columns[i])).append(" = ")
                     .append(JdbcRunner.name(table)).append('.').append(JdbcRunner.name(columns[i]));
            }
            return EcSelectQuery.this;
        }
    }

    public class Order {
        private final String column;

        private Order(String column) {
            this.column = column;
        }

        public EcSelectQuery desc() {
            orders.add(column + " DESC");
            return EcSelectQuery.this;
        }
    }

    public static class Built {
        private final String sql;
        private final List<Object> params;
        private final String fromTable;
        private final List<String> tables;

        private Built(String sql, List<Object> params, String fromTable, List<String> tables) {
            this.sql = sql;
            this.params = params;
            this.fromTable = fromTable;
            this.tables = tables;
        }

        /**
         * Runs the query. Each result row is split into one row per selected table; a joined table's row
         * that is all null (no match in the left join) is dropped, and so is a row equal to one already read.
         */
        public DataObject getThroughPersistence() throws DataAccessException {
            DataObject result = new DataObject();
            try (Connection connection = JdbcRunner.connect();
                 PreparedStatement statement = JdbcRunner.prepare(connection, sql, params);
                 ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                String[] tableOf = new String[meta.getColumnCount() + 1];
                for (int i = 1; i < tableOf.length; i++) {
                    tableOf[i] = tableOf(meta.getTableName(i), meta.getColumnLabel(i));
                }
                while (rs.next()) {
                    Map<String, Row> rows = new LinkedHashMap<>();
                    Set<String> withValue = new HashSet<>();
                    for (int i = 1; i < tableOf.length; i++) {
                        Object value = rs.getObject(i);
                        rows.computeIfAbsent(tableOf[i], Row::new).set(meta.getColumnLabel(i), value);
                        if (value != null) {
                            withValue.add(tableOf[i]);
                        }
                    }
                    rows.forEach((table, row) -> {
                        if (table.equals(fromTable) || withValue.contains(table)) {
                            result.addRow(row);
                        }
                    });
                }
            } catch (SQLException ex) {
                throw new DataAccessException("Select failed: " + sql + ": " + ex.getMessage(), ex);
            }
            return result;
        }

        private String tableOf(String resultTable, String column) throws SQLException {
            if (tables.size() == 1) {
                return tables.get(0);
            }
            for (String table : tables) {
                if (table.equalsIgnoreCase(resultTable)) {
                    return table;
                }
            }
            throw new SQLException("Cannot tell which selected table the column " + column + " belongs to");
        }

        @Override
        public String toString() {
            return sql;
        }
    }
}
