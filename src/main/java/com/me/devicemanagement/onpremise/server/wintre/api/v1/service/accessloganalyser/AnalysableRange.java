package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.accessloganalyser;

/**
 * The time range (epoch ms) in which one BandwidthConfigurationLog row was in force.
 */
public class AnalysableRange {

    public final long logId;
    public final long startTime;
    public final long endTime;

    public AnalysableRange(final long logId, final long startTime, final long endTime) {
        this.logId = logId;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
