package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier;

import com.me.devicemanagement.framework.utility.collections.Pair;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier.map.NginxMap;

import java.util.Set;

/**
 * The skip-throttling condition as two key maps: when the condition variable holds one of the
 * values, the agent key and the overall key become "", which no zone counts.
 */
public class Skip {

    private static final NgxString EMPTY = new NgxString("");

    public NginxMap agent, overall;

    public boolean isPresent() {
        return agent != null;
    }

    /** condition: the nginx variable name (without "$") and the values that skip throttling. */
    public void init(Pair<String, Set<String>> condition, NgxVariable agentId) {
        NgxVariable variable = new NgxVariable(condition.getKey().replaceFirst("^\\$", ""));
        agent = new NginxMap("wintre: agent key, empty when throttling is skipped", variable, new NgxVariable("wintre_agent"), agentId);
        overall = new NginxMap("wintre: overall key, empty when throttling is skipped", variable, new NgxVariable("wintre_all"), new NgxString("all"));
        for (String value : condition.getValue()) {
            agent.put(new NgxString(value), EMPTY);
            overall.put(new NgxString(value), EMPTY);
        }
    }
}
