// Stand-in for the host framework's update query builder: builds an UPDATE with ? parameters and runs it through JDBC.
package com.me.devicemanagement.framework.server.util.query.update;

import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.util.query.JdbcRunner;
import com.me.devicemanagement.framework.server.util.query.basics.Condition;
import com.me.devicemanagement.framework.server.util.query.basics.update.UpdateColumnOnly;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class EcUpdateQuery implements UpdateColumnOnly<EcUpdateQuery> {

    private final String table;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final List<String> conditions = new ArrayList<>();
    private final List<Object> params = new ArrayList<>();

    private EcUpdateQuery(String table) {
        JdbcRunner.name(table);
        this.table = table;
    }

    public static EcUpdateQuery into(String table) {
        return new EcUpdateQuery(table);
    }

    @Override
    public EcUpdateQuery set(String column, Object value) {
        values.put(JdbcRunner.name(column), value);
        return this;
    }

    public EcUpdateQuery acceptColumnUpdater(Consumer<? super UpdateColumnOnly<EcUpdateQuery>> updater) {
        updater.accept(this);
        return this;
    }

    public Condition<EcUpdateQuery> where(String column) {
        return where(table, column);
    }

    public Condition<EcUpdateQuery> where(String table, String column) {
        return new Condition<>(this, JdbcRunner.name(table) + "." + JdbcRunner.name(column), conditions, params);
    }

    public Built build() {
        if (values.isEmpty()) {
            throw new IllegalStateException("No column of " + table + " is set to update");
        }
        StringBuilder sql = new StringBuilder("UPDATE ").append(JdbcRunner.name(table)).append(" SET ")
                                  .append(String.join(" = ?, ", values.keySet())).append(" = ?");
        if (! conditions.isEmpty()) {
            sql.append(" WHERE ").append(String.join(" AND ", conditions));
        }
        List<Object> allParams = new ArrayList<>(values.values());
        allParams.addAll(params);
        return new Built(sql.toString(), allParams);
    }

    public static class Built {
        private final String sql;
        private final List<Object> params;

        private Built(String sql, List<Object> params) {
            this.sql = sql;
            this.params = params;
        }

        /** Runs the update and returns the number of rows it changed. */
        public int updateThroughPersistence() throws DataAccessException {
            try (Connection connection = JdbcRunner.connect();
                 PreparedStatement statement = JdbcRunner.prepare(connection, sql, params)) {
                return statement.executeUpdate();
            } catch (SQLException ex) {
                throw new DataAccessException("Update failed: " + sql + ": " + ex.getMessage(), ex);
            }
        }

        @Override
        public String toString() {
            return sql;
        }
    }
}
