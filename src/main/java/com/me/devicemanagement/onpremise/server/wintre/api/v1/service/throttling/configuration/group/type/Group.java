package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type;

import com.me.devicemanagement.framework.utility.contains.ContainsName;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreResource;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.InvalidWintreConfigException;

/**
 * A node of the group tree that a profile gives a resource to. SELF is the implementing type.
 */
public interface Group<SELF> extends ContainsName {

    /** The resource set by the last profile apply, or null before any. */
    WintreResource getResource();

    /** Sets the resource of the profile being applied. */
    void setResource(WintreResource resource);

    /** Computes the applied zones of this group's resource from its own and its parent's; parents first. */
    void allocate() throws InvalidWintreConfigException;
}
