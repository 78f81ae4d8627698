package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants;

/**
 * What a low-bandwidth warning is about; stored by name in wintre_settings.conf.
 */
public enum MinBandwidthWarningType {
    /**
     * The bandwidth allocated now is below the minimum required bandwidth.
     */
    ALLOCATED_BANDWIDTH
}
