// Stand-in for the host framework's aggregate utility: a running sum, minimum or maximum.
package com.me.devicemanagement.framework.utility.aggregate;

/**
 * Holds one running value. new Calculator() starts at 0 (for add), WITH_MAX() starts at the
 * largest double (for min) and WITH_MIN() at the smallest (for max).
 */
public class Calculator {

    private double result;

    public Calculator() {
        this(0);
    }

    private Calculator(double start) {
        this.result = start;
    }

    public static Calculator WITH_MAX() {
        return new Calculator(Double.MAX_VALUE);
    }

    public static Calculator WITH_MIN() {
        return new Calculator(-Double.MAX_VALUE);
    }

    public Calculator add(double value) {
        result += value;
        return this;
    }

    public Calculator min(double value) {
        result = Math.min(result, value);
        return this;
    }

    public Calculator max(double value) {
        result = Math.max(result, value);
        return this;
    }

    public double getResult() {
        return result;
    }
}
