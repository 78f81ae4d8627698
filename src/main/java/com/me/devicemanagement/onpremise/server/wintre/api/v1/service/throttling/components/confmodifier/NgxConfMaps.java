/*
 * Groups the nginx map directives built for throttling by purpose and also keeps one set holding
 * every map put into those groups. The constructor hooks each grouped StrictMap so that a put also
 * adds the map to allMaps. getSimilarMap then searches that set, so an equal map that is already
 * registered can be reused in place of a newly built one.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier;

import com.me.devicemanagement.framework.utility.collections.map.StrictMap;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier.map.NginxMap;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.RequestGroup;

import java.util.HashSet;
import java.util.Set;

class NgxConfMaps {
    
    public StrictMap<RequestGroup, NginxMap> bandwidthMaps = new StrictMap<>();
    
    public Skip               skip       = new Skip();
    public Agent              agent      = new Agent();
    public Resource           connection = new Resource();
    public Resource           requestRate = new Resource();
    
    public Set<NginxMap> allMaps = new HashSet<>();

    public NgxConfMaps() {
        bandwidthMaps.onPut(allMaps::add);
        
        agent.forwardEachAgent.onPut(allMaps::add);
        agent.forward.onPut(allMaps::add);
        
        connection.othersAgent.onPut(allMaps::add);
        connection.othersOverall.onPut(allMaps::add);
        requestRate.othersAgent.onPut(allMaps::add);
        requestRate.othersOverall.onPut(allMaps::add);
    }
    
    public NginxMap getSimilarMap(final NginxMap requiredMap) {
        // The lambda parameter is typed NginxMap, so this resolves to the equals(NginxMap)
        // overload. When nothing matches, the argument itself is returned.
        return allMaps.stream().filter(map -> map.equals(requiredMap)).findAny().orElse(requiredMap);
    }
    
}
