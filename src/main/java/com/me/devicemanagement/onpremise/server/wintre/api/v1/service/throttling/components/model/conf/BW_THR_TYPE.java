package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf;

/**
 * How bandwidth shares are given in the main XML: as percentages of the usable bandwidth, or as
 * absolute values. Stored and logged only.
 */
public enum BW_THR_TYPE {
    PERCENT,
    ABSOLUTE
}
