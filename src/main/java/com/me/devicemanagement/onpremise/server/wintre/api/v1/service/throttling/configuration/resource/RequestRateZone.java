/*
 * Builds the two nginx directives for a request-rate limit. The zone line declares limit_req_zone
 * with the caller's key and the rate, and the limit line applies it with limit_req. The rate
 * appears only in the zone declaration, so a changed rate alters that line and leaves the limit
 * line as it was.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.Group;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.RequestRateState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ZonedUBL;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.RequestRate;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Variable;

/**
 * A request-rate zone: limit_req_zone / limit_req, with no burst (excess requests get 503).
 */
public class RequestRateZone extends WintreZone<RequestRate, RequestRateState> {

    public RequestRateZone(Group<?> actualGroup, Variable<ZonedUBL<RequestRate, RequestRateState>> variable) {
        super(actualGroup, variable);
    }

    @Override
    public String toZoneDirective(String key) {
        // The rate text comes from RequestRate.toString, so 10 requests per second gives
        // "limit_req_zone $k zone=z:10m rate=10r/s;".
        return "limit_req_zone " + key + " zone=" + getZoneName() + ":" + SIZE + " rate=" + getValue() + ";";
    }

    @Override
    public String toLimitDirective() {
        // There is no burst or nodelay, so nginx rejects any request over the zone's rate instead
        // of queueing it.
        return "limit_req zone=" + getZoneName() + ";";
    }
}
