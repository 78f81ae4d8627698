// Stand-in for the host framework's select-list view of a select query: only the column choice is open.
package com.me.devicemanagement.framework.server.util.query.basics.select;

import com.me.devicemanagement.framework.server.util.query.select.EcSelectQuery;

public interface SelectColumnOnly {

    EcSelectQuery.TableSelection selectFrom(String table);
}
