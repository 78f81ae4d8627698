// Stand-in for the host framework's datatype: a percentage within 0 and 100.
package com.me.devicemanagement.framework.utility.datatype;

/**
 * A value within [0, 100]; outside values (and NaN) throw IllegalArgumentException.
 * Equality compares the values.
 */
public final class Percentage_0_100 {

    private final double value;

    public Percentage_0_100(double value) {
        if (!(value >= 0 && value <= 100)) {
            throw new IllegalArgumentException("Percentage not within 0 and 100 : " + value);
        }
        this.value = value;
    }

    public static Percentage_0_100 ZERO() {
        return new Percentage_0_100(0);
    }

    /**
     * Parses a number such as "80" or "12.5" (a trailing "%" is allowed).
     */
    public static Percentage_0_100 convert(String text) {
        String number = text.trim();
        if (number.endsWith("%")) {
            number = number.substring(0, number.length() - 1).trim();
        }
        return new Percentage_0_100(Double.parseDouble(number));
    }

    public Double get() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Percentage_0_100 && Double.compare(value, ((Percentage_0_100) o).value) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    /**
     * "80" for whole values, "12.5" otherwise.
     */
    @Override
    public String toString() {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
