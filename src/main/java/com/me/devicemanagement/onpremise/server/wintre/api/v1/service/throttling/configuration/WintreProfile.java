/*
 * Holds a profile's name, its default flag and the resource it gives to each group it covers.
 * WintreXMLReader builds one per profile element, calls containsResource before each addResource
 * so it can report a located error, and then hands the finished profile to the configuration. The
 * reader also reads isDefault to see which major groups already have a default minor profile.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration;

import com.me.devicemanagement.framework.utility.collections.map.StrictMap;
import com.me.devicemanagement.framework.utility.contains.ContainsName;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.Group;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreResource;

/**
 * A named set of resources, one per group it covers.
 */
public class WintreProfile implements ContainsName {

    private final String name;
    private final boolean isDefault;
    /**
     * Keyed by the group object itself, so the same map type holds resources for major groups,
     * minor groups or requests alike.
     */
    private final StrictMap<Group<?>, WintreResource> resourceMap = new StrictMap<>();

    public WintreProfile(String name, boolean isDefault) {
        this.name = name;
        this.isDefault = isDefault;
    }

    /** Adds the resource of a group; a second one for the same group throws IllegalArgumentException. */
    public void addResource(Group<?> group, WintreResource resource) {
        resourceMap.put(group, resource);
    }

    /**
     * Returns the field itself, so anything put through it changes this profile.
     */
    public StrictMap<Group<?>, WintreResource> getResourceMap() {
        return resourceMap;
    }

    public boolean containsResource(Group<?> group) {
        return resourceMap.containsKey(group);
    }

    public WintreResource getResource(Group<?> group) {
        return resourceMap.get(group);
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public String toString() {
        // Prints only the covered groups, not their limits, e.g. a default profile shows as its
        // name, " (default)", then the key set.
        return name + (isDefault ? " (default)" : "") + " " + resourceMap.keySet();
    }
}
