package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf;

/**
 * Whether bandwidth limiting may be applied at all (main XML switch).
 */
public enum BW_LIMITING_SWITCH {
    ON,
    OFF
}
