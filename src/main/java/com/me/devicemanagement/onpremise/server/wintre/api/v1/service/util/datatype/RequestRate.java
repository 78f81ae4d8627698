package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype;

import com.me.devicemanagement.framework.utility.datatype.ContainsComparisonOperations;
import com.me.devicemanagement.framework.utility.number.Positive;

import java.util.Objects;

/**
 * A request rate in requests per second, as nginx's limit_req_zone rate= takes it.
 */
public final class RequestRate implements ContainsComparisonOperations<RequestRate, Integer> {

    private final Positive<Integer> requestsPerSecond;

    /** A rate of the given requests per second. */
    public RequestRate(Positive<Integer> requestsPerSecond) {
        this.requestsPerSecond = Objects.requireNonNull(requestsPerSecond);
    }

    /** The nginx rate value, e.g. "10r/s". */
    @Override
    public String toString() {
        return requestsPerSecond.get() + "r/s";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RequestRate && ((RequestRate) o).requestsPerSecond.equals(requestsPerSecond);
    }

    @Override
    public int hashCode() {
        return requestsPerSecond.hashCode();
    }
}
