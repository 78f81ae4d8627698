/*
 * Builds the two nginx directives for a concurrent-connection limit. The zone line declares
 * limit_conn_zone with the caller's key, and the limit line uses limit_conn in a location. Both
 * read the zone name and count through the inherited variable, so they always show its latest
 * calculation.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource;

import com.me.devicemanagement.framework.utility.number.Positive;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ConnectionState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.Group;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ZonedUBL;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Variable;

/**
 * A concurrent-connection zone: limit_conn_zone / limit_conn.
 */
public class ConnectionZone extends WintreZone<Positive<Integer>, ConnectionState> {

    public ConnectionZone(Group<?> actualGroup, Variable<ZonedUBL<Positive<Integer>, ConnectionState>> variable) {
        super(actualGroup, variable);
    }

    @Override
    public String toZoneDirective(String key) {
        // With key $k, zone wintre_conn_3 and the shared SIZE of 10m, this gives "limit_conn_zone
        // $k zone=wintre_conn_3:10m;".
        return "limit_conn_zone " + key + " zone=" + getZoneName() + ":" + SIZE + ";";
    }

    @Override
    public String toLimitDirective() {
        // The value must be present, since get() is called on the Positive count; a count of 5
        // gives "limit_conn wintre_conn_3 5;".
        return "limit_conn " + getZoneName() + " " + getValue().get() + ";";
    }
}
