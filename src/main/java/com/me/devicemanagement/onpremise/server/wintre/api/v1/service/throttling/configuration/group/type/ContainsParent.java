package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type;

/**
 * A group that sits below a parent group.
 */
public interface ContainsParent<SELF, PARENT> {

    /** The group this one sits in. */
    PARENT getParent();
}
