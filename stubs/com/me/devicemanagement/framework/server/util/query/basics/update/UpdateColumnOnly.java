// Stand-in for the host framework's set-list view of an update query: only the column values are open.
package com.me.devicemanagement.framework.server.util.query.basics.update;

public interface UpdateColumnOnly<T> {

    T set(String column, Object value);
}
