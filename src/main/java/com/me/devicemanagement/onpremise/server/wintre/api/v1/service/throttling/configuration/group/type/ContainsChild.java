/*
 * Declares how a parent group adds children and finds them, by name or all together; whether names
 * must be unique, and what getChild returns for an unknown name, is left to implementations.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type;

import com.me.devicemanagement.framework.utility.contains.ContainsName;

import java.util.Collection;

/**
 * A group that holds named children.
 */
public interface ContainsChild<SELF, CHILD> extends ContainsName {

    void addChild(CHILD child);

    Collection<CHILD> getChildren();

    CHILD getChild(String name);

    boolean hasChild(String name);
}
