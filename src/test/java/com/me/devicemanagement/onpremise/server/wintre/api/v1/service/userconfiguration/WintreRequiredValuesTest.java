/*
 * Tests the numeric rules of WintreRequiredValues through its static helpers, which take count
 * suppliers so that each case needs no inventory. The tests cover rounding up with a floor on
 * minimum bandwidth, tiered connection counts, bounds on the DS bandwidth share, and fallbacks
 * when a supplier throws. Counts replaces the overridable count sources with plain fields so that
 * change detection can be tested against values that were cached earlier.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.TestHome;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class WintreRequiredValuesTest {

    @BeforeAll
    static void home() {
        assertNotNull(TestHome.HOME);
    }

    /**
     * The fields are mutable, so a test can change a count after the cached values have been
     * taken.
     */
    static class Counts extends WintreRequiredValues {
        int direct, ds, dsAgents;
        Set<Long> dsIds = new HashSet<>();

        Counts(int direct, int ds, int dsAgents) {
            this.direct = direct;
            this.ds = ds;
            this.dsAgents = dsAgents;
            // The DS ids are simply 1 through ds, so the id set always has as many entries as the
            // DS count.
            for (long id = 1; id <= ds; id++) dsIds.add(id);
        }

        @Override public int getAllAgentCount() { return direct + dsAgents; }
        @Override protected int getDSCount() { return ds; }
        @Override protected int getDirectCommunicationCount() { return direct; }
        @Override protected int getAgentCommunicationCountThroughDS() { return dsAgents; }
        @Override protected Set<Long> getDistributionServerIds() { return dsIds; }
    }

    @Test
    void minRequiredBandwidthRoundsUpWithAFloor() {
        assertEquals(200, WintreRequiredValues.getMinRequiredBandwidth(() -> 10, () -> 1340));
        assertEquals(80, WintreRequiredValues.getMinRequiredBandwidth(() -> 0, () -> 500));
        assertEquals(16, WintreRequiredValues.getMinRequiredBandwidth(() -> 0, () -> 50));
        // A first supplier that throws gives 16, the same result as a count of 0 with the same
        // second value.
        assertEquals(16, WintreRequiredValues.getMinRequiredBandwidth(() -> { throw new Exception("no count"); }, () -> 50));
    }

    @Test
    void connectionCountsAreTiered() {
        assertEquals(131, WintreRequiredValues.getMaxDirectAgentConnectionCountOnly(() -> 1200).connection.getValue().get());
        // With no direct agents the result is 1, not 0.
        assertEquals(1, WintreRequiredValues.getMaxDirectAgentConnectionCountOnly(() -> 0).connection.getValue().get());
        assertEquals(6, WintreRequiredValues.getMaxDSConnectionCountOnly(() -> 12).connection.getValue().get());
        // When the count cannot be read, count is reported as -1 and a fixed connection value of
        // 100 is used.
        CountAndConnection failed = WintreRequiredValues.getMaxDSConnectionCountOnly(() -> { throw new Exception("no count"); });
        assertEquals(-1, failed.count);
        assertEquals(100, failed.connection.getValue().get());
    }

    @Test
    void dsBandwidthShareStaysBetweenTheBounds() {
        assertEquals(42.0, WintreRequiredValues.getDSGroupBandwidthOnly(() -> 100, () -> 50, () -> 300).bandwidth.getValue().get().doubleValue());
        // When the second and third counts are both 0, the share is "don't limit" rather than a
        // number.
        assertTrue(WintreRequiredValues.getDSGroupBandwidthOnly(() -> 100, () -> 0, () -> 0).bandwidth.isDontLimit());
        assertEquals(85.0, WintreRequiredValues.getDSGroupBandwidthOnly(() -> 0, () -> 5, () -> 10).bandwidth.getValue().get().doubleValue());
        assertEquals(10.0, WintreRequiredValues.getDSGroupBandwidthOnly(() -> 100, () -> 5, () -> 0).bandwidth.getValue().get().doubleValue());
    }

    @Test
    void isDSorAgentChangedComparesWithTheCachedValues() throws Exception {
        Counts counts = new Counts(1200, 12, 300);
        // These four calls fill the cached values that isDSorAgentChanged later compares against,
        // so they must run before it.
        counts.getMaxDirectAgentConnectionCount();
        counts.getMaxDSConnectionCount();
        counts.getDSGroupBandwidth();
        counts.getDSList();
        assertFalse(counts.isDSorAgentChanged(WintreInstances.AppServerInstance.getEventLogger()));

        counts.direct = 1300;    // 131 -> 133 connections, under 2 %
        // 131 to 133 is a change of about 1.5 %, which the one-argument overload reports as a
        // change.
        assertTrue(counts.isDSorAgentChanged(WintreInstances.AppServerInstance.getEventLogger()));
        // With a threshold of 10 the same 1.5 % change is ignored.
        assertFalse(counts.isDSorAgentChanged(WintreInstances.AppServerInstance.getEventLogger(), 10));

        counts.direct = 2000;    // 131 -> 147 connections, over 10 %
        // 131 to 147 is a change of about 12.2 %, which is over the 10 threshold.
        assertTrue(counts.isDSorAgentChanged(WintreInstances.AppServerInstance.getEventLogger(), 10));
    }
}
