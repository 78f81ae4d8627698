/*
 * Top level of the throttling group tree: a named, numbered group that owns minor groups and looks
 * them up by name. Children are stored in an AutoStrictMap keyed by each child's getName with the
 * child itself as value, so addChild, getChild and hasChild all go through that name. A major
 * group has no parent of its own; minor groups point back to it.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group;

import com.me.devicemanagement.framework.utility.collections.map.AutoStrictMap;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.AbstractGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ContainsChild;

import java.util.Collection;

public class MajorGroup extends AbstractGroup<MajorGroup> implements ContainsChild<MajorGroup, MinorGroup<MajorGroup, ?>> {
    private final AutoStrictMap<MinorGroup<MajorGroup, ?>, String, MinorGroup<MajorGroup, ?>> children;

    public MajorGroup(String name, int id, EventLogger event) {
        super(name, id, event);
        children = new AutoStrictMap<>(MinorGroup::getName, t -> t);
    }

    @Override
    public void addChild(MinorGroup<MajorGroup, ?> minorGroup) {
        children.put(minorGroup);
    }

    @Override
    public Collection<MinorGroup<MajorGroup, ?>> getChildren() {
        return children.values();
    }

    @Override
    public MinorGroup<MajorGroup, ?> getChild(String name) {
        // Uses the same name that the key function read from the child when it was added.
        return children.get(name);
    }

    @Override
    public boolean hasChild(String name) {
        return children.containsKey(name);
    }
}
