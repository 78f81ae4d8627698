package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier;

import com.me.devicemanagement.framework.utility.collections.map.StrictMap;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier.map.NginxMap;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.AgentGroup;

/**
 * Key maps per agent group. forward gives the group's name for its agents (one counter for the
 * whole group); forwardEachAgent gives the agent's own id (one counter per agent of the group).
 * Other agents get "", which nginx does not count.
 */
public class Agent {

    public StrictMap<AgentGroup, NginxMap> forward = new StrictMap<>(), forwardEachAgent = new StrictMap<>();
}
