package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type;

/**
 * How a bandwidth share is given: not limited, a percentage of the usable bandwidth, or an
 * absolute value (not produced by the configuration).
 */
public enum BWState {
    DONT_LIMIT,
    PERCENT,
    ABSOLUTE
}
