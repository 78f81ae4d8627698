/*
 * Immutable value created only through the static factories, since the constructor is private;
 * each factory fixes the flags, so a status that is not started is never marked as throttled, and
 * a duration nobody measured is stored as 0.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling;

/**
 * The outcome of starting or restarting the web server: whether it runs, and whether it runs with
 * the throttling conf.
 */
public final class WebserverStartedStatus {

    public final boolean isWebserverStarted;
    public final boolean isThrottlingApplied;
    public final String response;
    public final long durationInMs;

    private WebserverStartedStatus(boolean isWebserverStarted, boolean isThrottlingApplied, String response, long durationInMs) {
        this.isWebserverStarted = isWebserverStarted;
        this.isThrottlingApplied = isThrottlingApplied;
        this.response = response;
        this.durationInMs = durationInMs;
    }

    public static WebserverStartedStatus started(boolean isThrottlingApplied, String response, long durationInMs) {
        return new WebserverStartedStatus(true, isThrottlingApplied, response, durationInMs);
    }

    /**
     * For callers that did not time the start; durationInMs is then 0, so a 0 does not mean an
     * instant start.
     */
    public static WebserverStartedStatus started(boolean isThrottlingApplied, String response) {
        return started(isThrottlingApplied, response, 0L);
    }

    /**
     * A server that did not start is never reported as throttled; the response may be null, which
     * is what notStarted() passes.
     */
    public static WebserverStartedStatus notStarted(String response) {
        return new WebserverStartedStatus(false, false, response, 0L);
    }

    public static WebserverStartedStatus notStarted() {
        return notStarted(null);
    }

    /** The web server runs, without the throttling conf. */
    public static WebserverStartedStatus notThrottled() {
        return new WebserverStartedStatus(true, false, null, 0L);
    }

    @Override
    public String toString() {
        return "WebserverStartedStatus{isWebserverStarted=" + isWebserverStarted + ", isThrottlingApplied=" + isThrottlingApplied
                + ", durationInMs=" + durationInMs + ", response=" + response + "}";
    }
}
