// Stand-in for the host framework's datatype: a numerator over a denominator.
package com.me.devicemanagement.framework.utility.datatype;

/**
 * The number numerator / denominator, e.g. new Fraction(100, 4) is 25.
 */
public class Fraction extends Number {

    private final long numerator;
    private final long denominator;

    public Fraction(long numerator, long denominator) {
        if (denominator == 0) {
            throw new ArithmeticException("Denominator is zero : " + numerator + "/0");
        }
        this.numerator = numerator;
        this.denominator = denominator;
    }

    @Override
    public double doubleValue() {
        return (double) numerator / denominator;
    }

    @Override
    public float floatValue() {
        return (float) doubleValue();
    }

    @Override
    public long longValue() {
        return numerator / denominator;
    }

    @Override
    public int intValue() {
        return (int) longValue();
    }

    @Override
    public String toString() {
        return numerator + "/" + denominator;
    }
}
