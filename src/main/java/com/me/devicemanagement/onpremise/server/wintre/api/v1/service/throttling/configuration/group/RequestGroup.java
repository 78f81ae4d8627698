package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.AbstractGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ContainsParent;

/**
 * The leaf group: one nginx location. Its limit directives go after the line holding its
 * location marker inside that location block.
 */
public class RequestGroup extends AbstractGroup<RequestGroup> implements ContainsParent<RequestGroup, MinorGroup<?, ?>> {

    private final MinorGroup<?, ?> parent;
    private final String locationMarkerPrefix;

    public RequestGroup(String name, int id, MinorGroup<?, ?> parent, String locationMarkerPrefix, EventLogger event) {
        super(name, id, event);
        this.parent = parent;
        this.locationMarkerPrefix = locationMarkerPrefix;
    }

    @Override
    public MinorGroup<?, ?> getParent() {
        return parent;
    }

    /** The marker line of this group's location block: the location marker prefix + the group name. */
    public String getLocationMarker() {
        return locationMarkerPrefix + name;
    }
}
