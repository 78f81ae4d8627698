// Stand-in for the host framework's insert query builder: builds one INSERT with ? parameters per row and runs
// them through JDBC in one transaction, reading back each inserted row with its generated key and defaults.
package com.me.devicemanagement.framework.server.util.query.insert;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.query.JdbcRunner;
import com.me.devicemanagement.framework.utility.function.ThrowableConsumer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class EcInsertQuery {

    private final String table;
    private final List<EcInsertAddRow<?, ?, ?>> rows = new ArrayList<>();

    private EcInsertQuery(String table) {
        JdbcRunner.name(table);
        this.table = table;
    }

    public static EcInsertQuery into(String table) {
        return new EcInsertQuery(table);
    }

    /** Adds a row that the filler sets; nothing is inserted before build().insertThroughPersistence(). */
    public EcInsertQuery newRow(Consumer<? super EcInsertAddRow<?, ?, ?>> filler) {
        EcInsertAddRow<?, ?, ?> row = new EcInsertAddRow<>();
        filler.accept(row);
        rows.add(row);
        return this;
    }

    /** As newRow, with a filler that may throw; its exception passes through. */
    public <X extends Exception> EcInsertQuery newRowx(ThrowableConsumer<? super EcInsertAddRow<?, ?, ?>, X> filler) throws X {
        EcInsertAddRow<?, ?, ?> row = new EcInsertAddRow<>();
        filler.accept(row);
        rows.add(row);
        return this;
    }

    public Built build() {
        List<String> sqls = new ArrayList<>();
        List<List<Object>> params = new ArrayList<>();
        for (EcInsertAddRow<?, ?, ?> row : rows) {
            String insert = row.values.isEmpty()
                    ? "INSERT INTO " + JdbcRunner.name(table) + " DEFAULT VALUES"
                    : "INSERT INTO " + JdbcRunner.name(table) + " (" + String.join(", ", row.values.keySet()) + ") VALUES ("
                      + String.join(", ", Collections.nCopies(row.values.size(), "?")) + ")";
            sqls.add("SELECT * FROM FINAL TABLE (" + insert + ")");
            params.add(new ArrayList<>(row.values.values()));
        }
        return new Built(table, sqls, params);
    }

    public static class Built {
        private final String table;
        private final List<String> sqls;
        private final List<List<Object>> params;

        private Built(String table, List<String> sqls, List<List<Object>> params) {
            this.table = table;
            this.sqls = sqls;
            this.params = params;
        }

        /** Inserts all rows or none, and returns them as stored: generated keys and column defaults included. */
        public DataObject insertThroughPersistence() throws DataAccessException {
            DataObject inserted = new DataObject();
            if (sqls.isEmpty()) {
                return inserted;
            }
            try (Connection connection = JdbcRunner.connect()) {
                connection.setAutoCommit(false);
                try {
                    for (int i = 0; i < sqls.size(); i++) {
                        try (PreparedStatement statement = JdbcRunner.prepare(connection, sqls.get(i), params.get(i));
                             ResultSet rs = statement.executeQuery()) {
                            ResultSetMetaData meta = rs.getMetaData();
                            while (rs.next()) {
                                Row row = new Row(table);
                                for (int c = 1; c <= meta.getColumnCount(); c++) {
                                    row.set(meta.getColumnLabel(c), rs.getObject(c));
                                }
                                inserted.addRow(row);
                            }
                        }
                    }
                    connection.commit();
                } catch (SQLException | RuntimeException ex) {
                    connection.rollback();
                    throw ex;
                }
            } catch (SQLException ex) {
                throw new DataAccessException("Insert into " + table + " failed: " + ex.getMessage(), ex);
            }
            return inserted;
        }

        @Override
        public String toString() {
            return String.join(";\n", sqls);
        }
    }
}
