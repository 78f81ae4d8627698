/*
 * Describes the bandwidth rule for one zone: either no limit, or a percentage of the overall
 * bandwidth shared among a connection zone's connections. getValue turns the rule into the rate
 * text for nginx, toLocationString wraps that text in a limit_rate line, and toString gives a
 * short label.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration;

import com.me.devicemanagement.framework.utility.datatype.Fraction;
import com.me.devicemanagement.framework.utility.datatype.Percentage_0_100;
import com.me.devicemanagement.framework.utility.number.Positive;
import com.me.devicemanagement.framework.utility.string.StringBuilderX;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier.NgxString;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.BWState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Bandwidth;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Zone;

import java.util.Objects;

public class BandwidthZone {

    /**
     * Only state is null-checked. percent and connectionZone may be null and are read only in the
     * PERCENT case.
     */
    public final BWState state;
    public final Percentage_0_100 percent;
    public final Zone<Positive<Integer>> connectionZone;

    public BandwidthZone(BWState state, Percentage_0_100 percent, Zone<Positive<Integer>> connectionZone) {
        this.state = Objects.requireNonNull(state);
        this.percent = percent;
        this.connectionZone = connectionZone;
    }

    /**
     * Rule with no limit; getValue renders it as 0, which nginx limit_rate treats as unlimited.
     */
    public static BandwidthZone dont_limit() {
        return new BandwidthZone(BWState.DONT_LIMIT, null, null);
    }

    public NgxString getValue(final Bandwidth overallBandwidth) {
        switch (state) {
            case DONT_LIMIT:
                return new NgxString("0");
            case PERCENT:
                // Takes percent of the overall bandwidth, then 100/n percent of that, which
                // divides it by the zone's connection value n. For example, 1000 at 50% with n = 4
                // gives 500, then 500 / 4 = 125.
                return new NgxString(
                    overallBandwidth.getPercent(percent.get())
                        .getPercent(new Fraction(100L, connectionZone.value.get()))
                        .toString()
                );
            // ABSOLUTE and any other state land here and render 0, the same as DONT_LIMIT.
            default:
                return new NgxString("0");
        }
    }

    public StringBuilderX toLocationString(final Bandwidth overallBandwidth) {
        StringBuilderX sb = new StringBuilderX();
        sb.append("limit_rate " + getValue(overallBandwidth) + ";");
        return sb;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        switch (state) {
            case DONT_LIMIT:
                return "Not-Limited";
            case PERCENT:
                // For example, 50 percent with zone name z reads "50%  |  Connection : z".
                return sb.append(percent.get()).append("%")
                    .append("  |  Connection : ").append(connectionZone.zoneName).toString();
            case ABSOLUTE:
                return "Absolute";
            default:
                return "Unknown";
        }

    }

}
