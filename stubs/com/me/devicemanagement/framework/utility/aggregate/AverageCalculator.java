// Stand-in for the host framework's aggregate utility: an arithmetic mean.
package com.me.devicemanagement.framework.utility.aggregate;

public class AverageCalculator {

    private double sum;
    private long count;

    public AverageCalculator add(double value) {
        sum += value;
        count++;
        return this;
    }

    /**
     * The mean of the added values, 0 when nothing was added.
     */
    public double getResult() {
        return count == 0 ? 0 : sum / count;
    }
}
