/*
 * Supplies the agent and distribution-server counts that bandwidth throttling needs and turns them
 * into limits: a minimum bandwidth, connection caps for direct agents and for DSs, and the DS
 * group's share of bandwidth. Subclasses provide the raw counts, and the static *Only methods do
 * the arithmetic from suppliers; fault-bridge settings can force or disable a result before any
 * arithmetic runs. The instance getters store each result and its counts in WintreData.StaticData.
 * isDSorAgentChanged recomputes fresh values and compares them against that stored baseline
 * without replacing it, so the getters must run first.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration;

import com.google.common.collect.Sets;
import com.me.devicemanagement.framework.utility.datatype.DontLimitable;
import com.me.devicemanagement.framework.utility.datatype.Percentage_0_100;
import com.me.devicemanagement.framework.utility.function.ThrowableSupplier;
import com.me.devicemanagement.framework.utility.number.Positive;
import com.me.devicemanagement.framework.utility.properties.PropertiesCreator;
import com.me.devicemanagement.framework.utility.properties.PropertiesValue;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.faultbridge.FaultBridgeFetcher;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Provides the values required for wintre bandwidth and connection calculations
 *
 */
public abstract class WintreRequiredValues
{
    /**
     * Loads the named class and calls its no-argument constructor; the cast throws
     * ClassCastException if the class is not a subclass. For a class with an accessible
     * no-argument constructor, create(x.getName()) builds a new instance of x's class.
     */
    @PropertiesCreator
    public static WintreRequiredValues create(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        return (WintreRequiredValues) Class.forName(className).newInstance();
    }

    @PropertiesValue
    public String getName()
    {
        return this.getClass().getName();
    }

    /**
     * Reflectively builds the implementation under the fixed class name; any failure in loading or
     * constructing it is logged and returns null, so callers must check for null.
     */
    public static WintreRequiredValues DC_INSTANCE()
    {
        try
        {
            return (WintreRequiredValues) Class.forName("com.adventnet.sym.server.wintre.DCWintreRequiredValues").newInstance();
        }
        catch (Exception ex)
        {
            WintreInstances.AppServerInstance.getEventLogger().minBwUpdate.EXCEPTION_GETTING_POINT_UTIL(ex);
            return null;
        }
    }

    /**
     * Reports zero for every count and an empty DS set; the direct count delegates to
     * getAllAgentCount, so it is zero too. Unless fault-bridge settings apply, both connection
     * caps then come out as 1 and the DS group bandwidth as no-limit.
     */
    public static WintreRequiredValues DEFAULT()
    {

        return new WintreRequiredValues()
        {
            @Override
            public int getDirectCommunicationCount() throws Exception
            {
                return getAllAgentCount();
            }

            @Override
            public int getDSCount() throws Exception
            {
                return 0;
            }

            @Override
            public int getAgentCommunicationCountThroughDS() throws Exception
            {
                return 0;
            }

            @Override
            public Set<Long> getDistributionServerIds() throws Exception
            {
                return new HashSet<>();
            }

            @Override
            public int getAllAgentCount() throws Exception
            {
                return 0;
            }
        };
    }

    public abstract int getAllAgentCount() throws Exception;

    protected abstract int getDSCount() throws Exception;

    protected abstract int getDirectCommunicationCount() throws Exception;

    protected abstract int getAgentCommunicationCountThroughDS() throws Exception;

    /**
     * getDSListOnly converts these ids to strings before they are stored or compared.
     */
    protected abstract Set<Long> getDistributionServerIds() throws Exception;

    // Minimum bandwidth derived from the DS and direct agent counts, rounded up to a step; falls back to MIN on error
    public static int getMinRequiredBandwidth(ThrowableSupplier<Integer, Exception> dsCountSupplier, ThrowableSupplier<Integer, Exception> directAgentCountSupplier)
    {
        EventLogger event = WintreInstances.AppServerInstance.getEventLogger();
        int MIN = 16;
        try
        {
            int dsCount = dsCountSupplier.get();
            int directAgentCount = directAgentCountSupplier.get();
            // Each integer division truncates: 10 DSs plus 990 direct agents give 1000*800/1080 =
            // 740, then 740/5 = 148, which is above MIN, and customCeil raises 148 to 160.
            int minBand = Math.max(MIN, (dsCount + directAgentCount) * 100 * 8 / 1080 / 5);
            minBand = customCeil(minBand);
            event.minBwUpdate.CALCULATED_MIN_BANDWIDTH(dsCount, directAgentCount, MIN);
            return minBand;
        }
        catch (Exception ex)
        {
            // A supplier failure returns the floor unrounded; 16 is already a multiple of 4, so it
            // equals what customCeil would give.
            event.minBwUpdate.EXCEPTION_CALCULATING_MIN_BANDWIDTH(ex, MIN);
            return MIN;
        }
    }

    /**
     * Computes the direct-agent cap and records both the cap and the raw count in the shared
     * static data that isDSorAgentChanged reads as the previous values.
     */
    public DontLimitable<Positive<Integer>> getMaxDirectAgentConnectionCount()
    {
        CountAndConnection cc = getMaxDirectAgentConnectionCountOnly(this::getDirectCommunicationCount);
        WintreData.StaticData.directAgentConnCount = cc.connection; //setting the value here explicitly instead of directly returning because static data is important otherwise values wont be updated in static data. so it's direct coupling with the state
        WintreData.StaticData.directAgentCount = cc.count;

        return WintreData.StaticData.directAgentConnCount;
    }

    /**
     * Same as the direct-agent getter, but refreshes the stored DS cap and DS count.
     */
    public DontLimitable<Positive<Integer>> getMaxDSConnectionCount()
    {
        CountAndConnection cc = getMaxDSConnectionCountOnly(this::getDSCount);
        WintreData.StaticData.dsConnCount = cc.connection;
        WintreData.StaticData.dsCount = cc.count;

        return WintreData.StaticData.dsConnCount;
    }

    /**
     * Records the current DS id set as the baseline; unlike the other getters, it lets exceptions
     * from the lookup propagate.
     */
    public Set<String> getDSList() throws Exception
    {
        WintreData.StaticData.dsList = getDSListOnly();

        return WintreData.StaticData.dsList;
    }

    /**
     * Stores the bandwidth along with all three counts it was built from; the stored counts are -1
     * when limiting is disabled or forced, and -2 after a failure.
     */
    public DontLimitable<Percentage_0_100> getDSGroupBandwidth()
    {
        CountAndBandwidth countAndBandwidth = getDSGroupBandwidthOnly(this::getDirectCommunicationCount, this::getDSCount, this::getAgentCommunicationCountThroughDS);

        WintreData.StaticData.dsBandwidth = countAndBandwidth.bandwidth;
        WintreData.StaticData.directAgentCount = countAndBandwidth.directAgentCount;
        WintreData.StaticData.dsCount = countAndBandwidth.dsCount;
        WintreData.StaticData.dsAgentCount = countAndBandwidth.dsAgentCount;

        return WintreData.StaticData.dsBandwidth;
    }

    /**
     * A zero threshold treats any difference at all as a change.
     */
    public boolean isDSorAgentChanged(EventLogger event)
    {
        return isDSorAgentChanged(event, 0);
    }

    /**
     * Recomputes all four values without storing them. With a non-zero threshold, the three
     * DontLimitable.count checks run first in a fixed order, and the first match is logged and
     * returns true. After that, each value that was limited before is compared by its relative
     * change, in percent of the old value, and last the DS list by the size of its symmetric
     * difference. Any exception is logged and treated as no change.
     */
    public boolean isDSorAgentChanged(EventLogger event, float threshold)
    {
        try
        {
            DontLimitable<Positive<Integer>> oldDirectAgentConnCount = WintreData.StaticData.directAgentConnCount;
            DontLimitable<Positive<Integer>> oldDSConnCount = WintreData.StaticData.dsConnCount;
            DontLimitable<Percentage_0_100> oldDSBandwidth = WintreData.StaticData.dsBandwidth;
            Set<String> oldDSList = WintreData.StaticData.dsList;

            DontLimitable<Positive<Integer>> directAgentConnCount = getMaxDirectAgentConnectionCountOnly(this::getDirectCommunicationCount).connection;
            DontLimitable<Positive<Integer>> dsConnCount = getMaxDSConnectionCountOnly(this::getDSCount).connection;
            DontLimitable<Percentage_0_100> dsBandwidth = getDSGroupBandwidthOnly(this::getDirectCommunicationCount, this::getDSCount, this::getAgentCommunicationCountThroughDS).bandwidth;
            Set<String> dsList = getDSListOnly();
            if (threshold == 0)
            {

                boolean isDSListSame = Objects.equals(oldDSList, dsList);
                return !directAgentConnCount.equals(oldDirectAgentConnCount) || !dsConnCount.equals(oldDSConnCount) || !dsBandwidth.equals(oldDSBandwidth) || !isDSListSame;
            }

            if (DontLimitable.count(oldDirectAgentConnCount, directAgentConnCount).equal(1))
            {
                event.modified.DIRECT_AGENT_CONNECTION_COUNT_DONT_LIMIT(oldDirectAgentConnCount, directAgentConnCount);
                return true;
            }
            else if (DontLimitable.count(oldDSConnCount, dsConnCount).equal(1))
            {
                event.modified.DS_CONNECTION_COUNT_DONT_LIMIT(oldDSConnCount, dsConnCount);
                return true;
            }
            else if (DontLimitable.count(oldDSBandwidth, dsBandwidth).equal(1))
            {
                event.modified.DS_BANDWIDTH_DONT_LIMIT(oldDSBandwidth, dsBandwidth);
                return true;
            }

            // Skipped when the old cap is no-limit. An old cap of 40 and a new one of 50 give
            // 100*10/40 = 25%, a change for any threshold up to 25.
            if (!oldDirectAgentConnCount.isDontLimit())
            {
                int diff = Math.abs(oldDirectAgentConnCount.getValue().get() - directAgentConnCount.getValue().get());

                float diffPercent = 100f * diff / oldDirectAgentConnCount.getValue().get();
                if (diffPercent >= threshold)
                {
                    event.modified.DIRECT_AGENT_CONNECTION_COUNT_EXCEEDS_THRESHOLD(oldDirectAgentConnCount, directAgentConnCount);
                    return true;
                }
            }

            if (!oldDSConnCount.isDontLimit())
            {
                int diff = Math.abs(oldDSConnCount.getValue().get() - dsConnCount.getValue().get());

                float diffPercent = 100f * diff / oldDSConnCount.getValue().get();
                if (diffPercent >= threshold)
                {
                    event.modified.DS_CONNECTION_COUNT_EXCEEDS_THRESHOLD(oldDSConnCount, dsConnCount);
                    return true;
                }
            }

            // Float arithmetic on percentages: a move from 20% to 29% is a 45% relative change.
            if (!oldDSBandwidth.isDontLimit())
            {
                float diff = Math.abs(oldDSBandwidth.getValue().get().floatValue() - dsBandwidth.getValue().get().floatValue());

                float diffPercent = 100f * diff / oldDSBandwidth.getValue().get().floatValue();
                if (diffPercent >= threshold)
                {
                    event.modified.DS_BANDWIDTH_COUNT_EXCEEDS_THRESHOLD(oldDSBandwidth, dsBandwidth);
                    return true;
                }
            }

            // Old {1,2,3,4} and new {1,2,3,5} give (5-3)/4 = 50%. An empty old set gives infinity,
            // a change, if the new set has entries, and NaN, no change, if both are empty.
            int diff = Sets.union(oldDSList, dsList).size() - Sets.intersection(oldDSList, dsList).size();
            float diffPercent = 100f * diff / oldDSList.size();
            return diffPercent >= threshold;
        }
        catch (Exception ex)
        {
            event.modified.EXCEPTION_WHILE_CHECKING_IS_DS_CHANGED(ex);
        }
        return false;
    }

    /**
     * Static methods for default fetch and calculation
     */

    public static CountAndConnection getMaxDirectAgentConnectionCountOnly(ThrowableSupplier<Integer, Exception> directAgentCountSupplier)
    {
        // Turns a direct agent count into a connection cap by tiers. The count stays -1 if the
        // supplier throws, which marks a failed fetch in the result.
        int actualDirectAgentCount = -1;
        DontLimitable<Positive<Integer>> result;
        try
        {
            actualDirectAgentCount = directAgentCountSupplier.get();
            int directAgentCount = actualDirectAgentCount; // copy variable
            // A forced cap from the fault bridge replaces the tiered calculation, but the result
            // still carries the real count.
            if (FaultBridgeFetcher.get().forceDirectAgentConnCount.isPresent())
            {
                return new CountAndConnection(directAgentCount, FaultBridgeFetcher.get().forceDirectAgentConnCount.get());
            }
            int connection = 0;

            // Only the part of the count above each threshold is charged at that tier's rate, then
            // the count drops to the threshold; both arrays must keep the same length and matching
            // order.
            int[] thresholds = { 10000, 5000, 1000, 500, 100, 50, 5, 0 }; // thresholds in descending order (add extra from the last 0, if needed NOTE: ensure that this thresholds match with the rates array)
            double[] rates = { 0.005, 0.01, 0.02, 0.05, 0.15, 0.30, 0.5, 1.00 }; // rates corresponding to each threshold range (add extra from the last 0, if needed)

            // Each tier's share is truncated on its own: 60 agents give 10*0.30 = 3 above 50,
            // 45*0.5 = 22.5 truncated to 22 for 5-50, and 5*1.0 = 5, so a cap of 30.
            for (int i = 0; i < thresholds.length; i++)
            {
                if (directAgentCount > thresholds[i])
                {
                    connection += (int) ((directAgentCount - thresholds[i]) * rates[i]);
                    directAgentCount = thresholds[i];
                }
            }
            // A count of zero or below adds nothing, so the cap has a floor of 1.
            result = DontLimitable.positiveInteger(connection > 0 ? connection + "" : "1");
        }
        catch (Exception ex)
        {
            WintreInstances.AppServerInstance.getLogger().exception("Exception while fetching direct agent count for getMaxDirectAgentConnectionCount", ex);
            result = DontLimitable.positiveInteger("100");
        }
        return new CountAndConnection(actualDirectAgentCount, result);
    }

    /**
     * Same tiered scheme for DSs with coarser tiers: 20 DSs give 10*0.25 = 2.5 truncated to 2,
     * then 7*0.5 = 3.5 truncated to 3, then 3*1.0 = 3, so a cap of 8. A failure falls back to 100,
     * with a count of -1 if the supplier threw.
     */
    public static CountAndConnection getMaxDSConnectionCountOnly(ThrowableSupplier<Integer, Exception> dsCountSupplier)
    {
        int actualDSCount = -1;
        DontLimitable<Positive<Integer>> result;
        try
        {
            actualDSCount = dsCountSupplier.get();
            int dsCount = actualDSCount; // copy variable
            if (FaultBridgeFetcher.get().forceDSConnCount.isPresent())
            {
                return new CountAndConnection(dsCount, FaultBridgeFetcher.get().forceDSConnCount.get());
            }
            int connection = 0;
            int[] thresholds = { 100, 50, 10, 3, 0 }; //descending order
            double[] rates = { 0.05, 0.1, 0.25, 0.5, 1.0 }; //corresponding to above thresholds

            for (int i = 0; i < thresholds.length; i++)
            {
                if (dsCount > thresholds[i])
                {
                    connection += (int) ((dsCount - thresholds[i]) * rates[i]);
                    dsCount = thresholds[i];
                }
            }
            result = DontLimitable.positiveInteger(connection > 0 ? connection + "" : "1");
        }
        catch (Exception ex)
        {
            WintreInstances.AppServerInstance.getLogger().exception("Exception while fetching ds count for getMaxDSConnectionCount", ex);
            result = DontLimitable.positiveInteger("100");
        }
        return new CountAndConnection(actualDSCount, result);

    }

    /**
     * Returns an empty set when the fault bridge disables DS limiting; otherwise returns the DS
     * ids as strings.
     */
    private Set<String> getDSListOnly() throws Exception
    {
        if (FaultBridgeFetcher.get().disableDSLimiting.orElse(false))
        {
            return new LinkedHashSet<>();
        }
        return getDistributionServerIds().stream().map(String::valueOf).collect(Collectors.toSet());
    }

    /**
     * Fault-bridge settings are checked before any counting and return counts of -1: disabled
     * limiting gives no-limit, and a forced value is returned as is.
     */
    public static CountAndBandwidth getDSGroupBandwidthOnly(ThrowableSupplier<Integer, Exception> directAgentCountSupplier, ThrowableSupplier<Integer, Exception> dsCountSupplier, ThrowableSupplier<Integer, Exception> agentUnderDSCountSupplier)
    {
        if (FaultBridgeFetcher.get().disableDSLimiting.orElse(false))
        {
            return CountAndBandwidth.noCount(DontLimitable.dont_limit());
        }
        if (FaultBridgeFetcher.get().forceDSBandwidth.isPresent())
        {
            return CountAndBandwidth.noCount(FaultBridgeFetcher.get().forceDSBandwidth.get());
        }
        int directAgentCount, dsCount, dsAgentCount;
        final double MIN_DS_PERCENT = 10, MAX_DS_PERCENT = 85;
        try
        {
            directAgentCount = directAgentCountSupplier.get();
            dsCount = dsCountSupplier.get();
            dsAgentCount = agentUnderDSCountSupplier.get();
            CountAndBandwidth result = new CountAndBandwidth(directAgentCount, dsCount, dsAgentCount);
            // Order matters: zero DSs gives no-limit even when direct agents are also zero; then
            // zero direct agents gives the 85% ceiling, and zero agents behind DSs gives the 10%
            // floor.
            if (dsCount == 0)
            {
                return result.bandwidth(DontLimitable.dont_limit());
            }
            if (directAgentCount == 0)
            {
                return result.bandwidth(DontLimitable.percentage(new Percentage_0_100(MAX_DS_PERCENT)));
            }
            if (dsAgentCount == 0)
            {
                return result.bandwidth(DontLimitable.percentage(new Percentage_0_100(MIN_DS_PERCENT)));// Minimum bandwidth
            }
            // Starts from the DS share of all endpoints, clamped to 10-85, then scales it by a
            // weight that rises from 0.5 toward max as more agents sit behind DSs. For 300 direct,
            // 100 DSs and 600 DS agents: start 25, weight 1.0/100*66.7+0.5 = 1.167, so 29.2,
            // rounded to 29%.
            double directRatio = 100.0 * dsCount / (directAgentCount + dsCount);
            double start = Math.max(Math.min(MAX_DS_PERCENT, directRatio), MIN_DS_PERCENT);// initial value, kept between MIN_DS_PERCENT and MAX_DS_PERCENT
            double dsAgentRatio = 100.0 * dsAgentCount / (dsAgentCount + directAgentCount);
            // Capping max at 100/start keeps the scaled start at or below 100.
            double max = Math.min(1.5, 100 / start);
            double min = 0.5;
            double ratioWeight = (max - min) / 100 * dsAgentRatio + min;
            start = start * ratioWeight;
            double p;
            // Applies only when DSs are at most a tenth of direct agents, using integer division.
            // p then moves from start toward 10 by (dsCount-1)/(10*directAgentCount-1), so with
            // one DS p equals start.
            if (dsCount <= directAgentCount / 10)
            {
                p = (10 - start) * (dsCount - 1) / ((10 * directAgentCount) - 1) + start;
            }
            else
            {
                p = start;
            }
            if (p <= 10)
            {
                return result.bandwidth(DontLimitable.percentage(new Percentage_0_100(MIN_DS_PERCENT)));
            }
            double res = Math.min(MAX_DS_PERCENT, Math.max(p, MIN_DS_PERCENT));// ensures the value is at least MIN_DS_PERCENT and at most MAX_DS_PERCENT so that DS never uses all the bandwidth and leaves scope for agent communication
            // Percentage itself constraints within 0 and 100
            return result.bandwidth(DontLimitable.percentage(new Percentage_0_100(Math.round(res)))); // ensure the percentage is rounded since it's not possible to configure decimal percentage
        }
        catch (Exception ex)
        {
            WintreInstances.AppServerInstance.getLogger().exception("Exception while fetching getDSGroupBandwidth", ex);
            // On a failure, returns the 10% floor with counts of -2.
            return CountAndBandwidth.error(DontLimitable.percentage(new Percentage_0_100(MIN_DS_PERCENT)));
        }
    }

    // Rounds n up to a step size that grows with n
    private static int customCeil(int n)
    {
        // The caller applies the floor of 16 first, so 16 stays 16 and 17 becomes 20.
        if (n <= 40)
        {
            return (n + 3) >> 2 << 2;  // 0-40
        }
        else if (n <= 80)
        {
            return (n + 7) >> 3 << 3;  // 41-80
        }
        else if (n <= 200)
        {
            // 148 becomes 160.
            return (n + 19) / 20 * 20; // 81-200
        }
        else if (n <= 400)
        {
            return (n + 39) / 40 * 40; // 201-400
        }
        else if (n <= 800)
        {
            return (n + 79) / 80 * 80; // 401-800
        }
        else if (n <= 1600)
        {
            // 801 becomes 900.
            return (n + 99) / 100 * 100;
        }
        // 1601 becomes 1800.
        return (n + 199) / 200 * 200;
    }
}
