// Stand-in for the host framework's aggregate utility: a percentile of the added values.
package com.me.devicemanagement.framework.utility.aggregate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PercentileCalculator {

    private final List<Double> values = new ArrayList<>();

    public PercentileCalculator add(double value) {
        values.add(value);
        return this;
    }

    /**
     * Nearest-rank percentile: the smallest added value with at least percentile % of the values
     * at or below it. 0 when nothing was added; percentile must be within (0, 100].
     */
    public double getPercentile(double percentile) {
        if (percentile <= 0 || percentile > 100) {
            throw new IllegalArgumentException("Percentile out of (0, 100] : " + percentile);
        }
        if (values.isEmpty()) {
            return 0;
        }
        List<Double> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        int rank = (int) Math.ceil(percentile * sorted.size() / 100);
        return sorted.get(Math.max(rank, 1) - 1);
    }
}
