package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type;

/**
 * The state of a limit (unlimited or limited): whether it produces a limiting nginx directive.
 */
public interface UBL {

    /** True when this state limits, so a zone and its limit directive are written. */
    boolean isLimited();
}
