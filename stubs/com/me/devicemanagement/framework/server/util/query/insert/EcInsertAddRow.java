// Stand-in for the host framework's insert row builder: the column values of one row to insert.
package com.me.devicemanagement.framework.server.util.query.insert;

import com.me.devicemanagement.framework.server.util.query.JdbcRunner;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Callers name this type only as {@code EcInsertAddRow<?, ?, ?>}; its three type parameters carry no behaviour here.
 */
public class EcInsertAddRow<A, B, C> {

    final Map<String, Object> values = new LinkedHashMap<>();
    private boolean skipNext = false;

    EcInsertAddRow() {
    }

    public EcInsertAddRow<A, B, C> set(String column, Object value) {
        if (skipNext) {
            skipNext = false;
        } else {
            values.put(JdbcRunner.name(column), value);
        }
        return this;
    }

    /** The set that follows applies only when the condition holds; later ones always apply. */
    public EcInsertAddRow<A, B, C> if_(boolean condition) {
        skipNext = ! condition;
        return this;
    }
}
