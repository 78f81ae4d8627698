// Stand-in for the host framework's query condition: one column compared with a ? parameter.
package com.me.devicemanagement.framework.server.util.query.basics;

import java.util.List;

public class Condition<Q> {

    private final Q query;
    private final String column;
    private final List<String> conditions;
    private final List<Object> params;

    /** Adds the condition and its parameter to the query's lists and then returns the query. */
    public Condition(Q query, String column, List<String> conditions, List<Object> params) {
        this.query = query;
        this.column = column;
        this.conditions = conditions;
        this.params = params;
    }

    public Q equal(Object value) {
        return add(" = ?", value);
    }

    public Q greaterThanOrEqual(Object value) {
        return add(" >= ?", value);
    }

    private Q add(String operator, Object value) {
        conditions.add(column + operator);
        params.add(value);
        return query;
    }
}
