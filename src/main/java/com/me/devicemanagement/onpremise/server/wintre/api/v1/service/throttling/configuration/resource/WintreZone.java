package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource;

import com.me.devicemanagement.framework.utility.datatype.ContainsComparisonOperations;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.Group;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.UBL;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ZonedUBL;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Variable;

/**
 * A resource's nginx zone as applied from one group. It reads the resource variable, so it sees
 * recalculated values. Equality is identity: the one instance inherited by every descendant makes
 * the zone be declared once and counted across all their locations.
 */
public abstract class WintreZone<V extends ContainsComparisonOperations<V, ?>, S extends UBL> {

    /** The size of each nginx shared-memory zone. */
    public static final String SIZE = "10m";

    /** The group whose resource created this zone. */
    public final Group<?> actualGroup;
    private final Variable<ZonedUBL<V, S>> variable;

    protected WintreZone(Group<?> actualGroup, Variable<ZonedUBL<V, S>> variable) {
        this.actualGroup = actualGroup;
        this.variable = variable;
    }

    /** The state and zone from the variable's last calculation. */
    public ZonedUBL<V, S> getZonedUBL() {
        return variable.get();
    }

    /** The nginx zone name, e.g. wintre_conn_3. */
    public String getZoneName() {
        return getZonedUBL().zone.zoneName;
    }

    /** The current limit, or null when not limited. */
    public V getValue() {
        return getZonedUBL().zone.value;
    }

    /** True when the current state limits. */
    public boolean isLimited() {
        return getZonedUBL().state.isLimited() && getValue() != null;
    }

    /** The http-level zone declaration keyed by the given nginx key, e.g. "limit_conn_zone $k zone=z:10m;". */
    public abstract String toZoneDirective(String key);

    /** The location-level directive that enforces this zone, e.g. "limit_conn z 5;". */
    public abstract String toLimitDirective();

    @Override
    public String toString() {
        return getZoneName() + "(" + getValue() + ", from " + actualGroup.getName() + ")";
    }
}
