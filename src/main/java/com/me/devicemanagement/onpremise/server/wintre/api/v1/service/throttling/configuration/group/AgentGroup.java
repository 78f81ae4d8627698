package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group;

import com.me.devicemanagement.framework.utility.contains.ContainsName;
import com.me.devicemanagement.framework.utility.function.ThrowableSupplier;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.InvalidWintreConfigException;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A named set of agent ids, matched against the resourceID of a request. The ids come from a
 * supplier and are read again on every reload(). OTHERS stands for the agents of no configured
 * group; it is one shared instance and is never registered.
 */
public class AgentGroup implements ContainsName {

    /** The reserved name of the OTHERS group (matched ignoring case). */
    public static final String OTHERS_NAME = "OTHERS";

    private static AgentGroup others;

    private final String name;
    private final ThrowableSupplier<Set<String>, InvalidWintreConfigException> agentsSupplier;
    private final EventLogger event;
    private Set<String> agents = Collections.emptySet();

    public AgentGroup(String name, ThrowableSupplier<Set<String>, InvalidWintreConfigException> agentsSupplier, EventLogger event) {
        this.name = name;
        this.agentsSupplier = agentsSupplier;
        this.event = event;
    }

    /** The single OTHERS group: agents that belong to no configured group. */
    public static synchronized AgentGroup OTHERS(EventLogger event) {
        if (others == null) {
            others = new AgentGroup(OTHERS_NAME, Collections::emptySet, event);
        }
        return others;
    }

    @Override
    public String getName() {
        return name;
    }

    /** True for the OTHERS group. */
    public boolean isOthers() {
        return this == others;
    }

    /** The agent ids as of the last reload(); empty for OTHERS. */
    public Set<String> getAgents() {
        return agents;
    }

    /** Reads the agent ids again from the supplier. */
    public void reload() throws InvalidWintreConfigException {
        Set<String> reloaded = agentsSupplier.get();
        if (reloaded == null) {
            throw new InvalidWintreConfigException("Agent group [" + name + "] has no agent list");
        }
        agents = Collections.unmodifiableSet(new LinkedHashSet<>(reloaded));
    }

    /** True when the two groups share an agent (as of their last reload). */
    public boolean isAgentsAlreadyAvailable(AgentGroup other) {
        return !Collections.disjoint(agents, other.getAgents());
    }

    @Override
    public String toString() {
        return name + agents;
    }
}
