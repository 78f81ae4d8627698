package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components;

/**
 * Controls the web server. The "running" checks wait a bounded time for the state they ask about,
 * so a negative answer takes a few seconds.
 */
public interface WebserverActions {

    /** Starts the web server and returns its output. */
    String startNginx() throws Exception;

    void stopNginx() throws Exception;

    boolean isNginxConfValid() throws Exception;

    boolean isNginxRunning() throws Exception;

    boolean isNginxNotRunning() throws Exception;

    /** Makes the running web server load its conf again, without dropping it. */
    RestartOutput quickRestart() throws Exception;

    final class RestartOutput {
        public final boolean isSuccess;
        public final long durationInMs;

        public RestartOutput(boolean isSuccess, long durationInMs) {
            this.isSuccess = isSuccess;
            this.durationInMs = durationInMs;
        }

        @Override
        public String toString() {
            return "RestartOutput{isSuccess=" + isSuccess + ", durationInMs=" + durationInMs + "}";
        }
    }
}
