package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwNotification;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwWarnings;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.CurrentBandwidth;

/**
 * The whole bandwidth settings view: the configuration, its notification, the current bandwidth
 * and the warnings. The last two are left null when not asked for.
 */
public class CompleteDetail {

    public BwConfiguration bandwidthConfiguration;

    public BwNotification notification;

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public CurrentBandwidth currentBandwidth;

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public BwWarnings warnings;

    @JsonIgnore
    private boolean isDefault = false;

    public CompleteDetail() {
    }

    public CompleteDetail(final BwConfiguration bandwidthConfiguration, final BwNotification notification, final CurrentBandwidth currentBandwidth, final BwWarnings warnings) {
        this.bandwidthConfiguration = bandwidthConfiguration;
        this.notification = notification;
        this.currentBandwidth = currentBandwidth;
        this.warnings = warnings;
    }

    /**
     * The detail shown while no configuration was ever saved: control and notification disabled.
     */
    public static CompleteDetail DEFAULT(final CurrentBandwidth currentBandwidth, final BwWarnings warnings) {
        CompleteDetail detail = new CompleteDetail(BwConfiguration.disabled(), BwNotification.disabled(), currentBandwidth, warnings);
        detail.isDefault = true;
        return detail;
    }

    @JsonIgnore
    public boolean isDefault() {
        return isDefault;
    }
}
