/*
 * Middle level of the group tree: a named, numbered group that keeps a fixed reference to its
 * parent and owns child groups keyed by name. The parent is only recorded in the constructor;
 * nothing here adds this group to the parent's children, so a caller must also call the parent's
 * addChild. Children go into an AutoStrictMap keyed by ContainsName::getName with the child itself
 * as value, and getChild and hasChild look them up by that name.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group;

import com.me.devicemanagement.framework.utility.collections.map.AutoStrictMap;
import com.me.devicemanagement.framework.utility.contains.ContainsName;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.AbstractGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ContainsChild;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ContainsParent;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.Group;

import java.util.Collection;

public class MinorGroup<PARENT_TYPE extends ContainsChild<?, ?>, CHILD_TYPE extends Group<?>> extends AbstractGroup<MinorGroup<PARENT_TYPE, CHILD_TYPE>> implements ContainsChild<MinorGroup<PARENT_TYPE, CHILD_TYPE>, CHILD_TYPE>, ContainsParent<MinorGroup<PARENT_TYPE, CHILD_TYPE>, PARENT_TYPE> {

    /**
     * Fixed at construction and stored as given, without a null check.
     */
    private final PARENT_TYPE parent;
    private final AutoStrictMap<CHILD_TYPE, String, CHILD_TYPE> children;

    public MinorGroup(String name, int id, PARENT_TYPE parent, EventLogger event) {
        super(name, id, event);
        this.parent = parent;
        children = new AutoStrictMap<>(ContainsName::getName, t -> t);
    }

    @Override
    public void addChild(CHILD_TYPE child) {
        children.put(child);
    }

    @Override
    public Collection<CHILD_TYPE> getChildren() {
        return children.values();
    }

    @Override
    public CHILD_TYPE getChild(String name) {
        return children.get(name);
    }

    @Override
    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    @Override
    public PARENT_TYPE getParent() {
        return parent;
    }

}
