package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal;

/**
 * The bandwidth figures of wintre_settings.conf shown with the settings, in Mbps.
 */
public class CurrentBandwidth {

    public int minimumRequiredBandwidth;

    public static CurrentBandwidth of(final BwValidationValues values) {
        CurrentBandwidth currentBandwidth = new CurrentBandwidth();
        currentBandwidth.minimumRequiredBandwidth = values.minimumBandwidth;
        return currentBandwidth;
    }
}
