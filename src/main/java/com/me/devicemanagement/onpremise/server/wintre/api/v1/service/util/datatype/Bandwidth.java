package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype;

import com.me.devicemanagement.framework.utility.datatype.Fraction;

/**
 * An immutable bandwidth. Settings and tables use Mbps; nginx's limit_rate uses bytes per second
 * (1 Mbps = 125000 B/s).
 */
public final class Bandwidth {

    private static final double BYTES_PER_SECOND_IN_MBPS = 125000D;

    private final double bytesPerSecond;

    private Bandwidth(double bytesPerSecond) {
        if (bytesPerSecond < 0 || Double.isNaN(bytesPerSecond) || Double.isInfinite(bytesPerSecond)) {
            throw new IllegalArgumentException("Invalid bandwidth : " + bytesPerSecond + " B/s");
        }
        this.bytesPerSecond = bytesPerSecond;
    }

    /** A bandwidth of the given megabits per second. */
    public static Bandwidth ofMbps(double mbps) {
        return new Bandwidth(mbps * BYTES_PER_SECOND_IN_MBPS);
    }

    /** percent % of this bandwidth, e.g. getPercent(80) of 1000 is 800. */
    public Bandwidth getPercent(Number percent) {
        return new Bandwidth(bytesPerSecond * percent.doubleValue() / 100D);
    }

    /** The fraction's value taken as a percentage of this bandwidth: 100/4 = 25 % is a quarter. */
    public Bandwidth getPercent(Fraction percent) {
        return new Bandwidth(bytesPerSecond * percent.doubleValue() / 100D);
    }

    /** The nginx limit_rate value in whole bytes per second; never "0", which nginx reads as unlimited. */
    @Override
    public String toString() {
        return Long.toString(Math.max(1L, (long) Math.floor(bytesPerSecond)));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Bandwidth && Double.compare(((Bandwidth) o).bytesPerSecond, bytesPerSecond) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(bytesPerSecond);
    }
}
