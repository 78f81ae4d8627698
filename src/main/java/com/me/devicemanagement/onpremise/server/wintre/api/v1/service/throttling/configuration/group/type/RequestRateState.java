package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type;

import com.me.devicemanagement.framework.utility.datatype.DontLimitable;

/**
 * Whether a request rate limits.
 */
public enum RequestRateState implements UBL {
    DONT_LIMIT,
    LIMIT;

    @Override
    public boolean isLimited() {
        return this == LIMIT;
    }

    /** DONT_LIMIT for a don't-limit value, else LIMIT. */
    public static RequestRateState of(DontLimitable<?> value) {
        return value.isDontLimit() ? DONT_LIMIT : LIMIT;
    }
}
