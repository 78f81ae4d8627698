package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf;

/**
 * Whether request-rate limiting is applied (main XML switch).
 */
public enum REQ_RATE_LIMITING_SWITCH {
    ON,
    OFF
}
