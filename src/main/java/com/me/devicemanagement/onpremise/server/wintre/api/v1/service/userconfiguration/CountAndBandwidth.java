/*
 * Holds the direct agent, DS and DS-agent counts that a DS group bandwidth was worked out from,
 * together with that bandwidth. The counts are fixed at construction, while the bandwidth can be
 * set afterwards through the chaining setter. Counts of -1 mark a result where no counting was
 * done, and -2 marks a result built after a failure.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration;

import com.me.devicemanagement.framework.utility.datatype.DontLimitable;
import com.me.devicemanagement.framework.utility.datatype.Percentage_0_100;

class CountAndBandwidth
{
    final int directAgentCount;
    final int dsCount;
    final int dsAgentCount;
    DontLimitable<Percentage_0_100> bandwidth;

    public CountAndBandwidth(int directAgentCount, int dsCount, int dsAgentCount, DontLimitable<Percentage_0_100> bandwidth)
    {
        this.directAgentCount = directAgentCount;
        this.dsCount = dsCount;
        this.dsAgentCount = dsAgentCount;
        this.bandwidth = bandwidth;
    }

    /**
     * Leaves bandwidth null until bandwidth(...) is called on the new object.
     */
    public CountAndBandwidth(int directAgentCount, int dsCount, int dsAgentCount)
    {
        this.directAgentCount = directAgentCount;
        this.dsCount = dsCount;
        this.dsAgentCount = dsAgentCount;
    }

    public CountAndBandwidth bandwidth(DontLimitable<Percentage_0_100> bandwidth)
    {
        this.bandwidth = bandwidth;
        return this;
    }

    public static CountAndBandwidth noCount(DontLimitable<Percentage_0_100> bandwidth)
    {
        return new CountAndBandwidth(-1, -1, -1, bandwidth);
    }

    public static CountAndBandwidth error(DontLimitable<Percentage_0_100> bandwidth)
    {
        return new CountAndBandwidth(-2, -2, -2, bandwidth);
    }
}
