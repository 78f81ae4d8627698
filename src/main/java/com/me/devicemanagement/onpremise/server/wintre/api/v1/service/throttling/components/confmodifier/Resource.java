/*
 * Holds the nginx zones and the per-agent-group maps for one throttled resource; NgxConfMaps keeps
 * one instance for connections and one for request rate.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier;

import com.me.devicemanagement.framework.utility.collections.map.AutoKeyMap;
import com.me.devicemanagement.framework.utility.collections.map.StrictMap;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier.map.NginxMap;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.AgentGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreZone;

public class Resource {
    
    /**
     * Each AutoKeyMap is given v -> v.zone, so its key comes from the stored NgxZone's zone field
     * rather than being passed in.
     */
    public AutoKeyMap<WintreZone<?,?>,NgxZone>
        overall         = new AutoKeyMap<>(v -> v.zone),
        perAgent        = new AutoKeyMap<>(v -> v.zone),
        customOverall   = new AutoKeyMap<>(v -> v.zone),
        others_customOverall = new AutoKeyMap<>(v -> v.zone),
        customPerAgent  = new AutoKeyMap<>(v -> v.zone),
        others_customPerAgent = new AutoKeyMap<>(v -> v.zone);

    /**
     * Maps keyed by agent group. Within NgxConfMaps, each put into these is also recorded in
     * allMaps.
     */
    public StrictMap<AgentGroup, NginxMap> othersAgent = new StrictMap<>(), othersOverall = new StrictMap<>();
  
}
