package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.AllocationType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.ConfigurationType;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A saved bandwidth configuration (a BandwidthConfiguration row with its profiles). Bandwidths are
 * in Mbps. allocatedBandwidthForAllDays is set only for ALL_DAYS, userProfiles only for TIME_SLOTS.
 */
public class BwConfiguration {

    @JsonIgnore
    public long configurationId = -1;

    public boolean isBandwidthControlEnabled;

    public ConfigurationType configurationType;

    /**
     * -1 for every type but MANUAL.
     */
    public int outgoingBandwidth = -1;

    public AllocationType allocationType;

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public Integer allocatedBandwidthForAllDays;

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonDeserialize(as = LinkedHashSet.class)
    public Set<BwUserProfile> userProfiles;

    private Long lastUpdatedTime;

    /**
     * What a never-saved configuration shows: bandwidth control disabled.
     */
    public static BwConfiguration disabled() {
        BwConfiguration configuration = new BwConfiguration();
        configuration.isBandwidthControlEnabled = false;
        configuration.configurationType = ConfigurationType.MANUAL;
        configuration.allocationType = AllocationType.ALL_DAYS;
        return configuration;
    }

    /**
     * Read-only in JSON: the time the configuration was saved.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public Long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(final Long lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }
}
