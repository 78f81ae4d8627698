// Stand-in for the host framework's datatype: a limit value, or "don't limit".
package com.me.devicemanagement.framework.utility.datatype;

import com.me.devicemanagement.framework.utility.exception.InvalidOperationException;
import com.me.devicemanagement.framework.utility.number.Positive;

import java.util.Objects;

/**
 * Either a value or the don't-limit marker. Equality compares the values. The text DONT_LIMIT
 * (any case) parses to don't-limit and is what toString gives for it.
 */
public final class DontLimitable<T> {

    public static final String DONT_LIMIT = "DONT_LIMIT";

    private final boolean dontLimit;
    private final T value;

    private DontLimitable(boolean dontLimit, T value) {
        this.dontLimit = dontLimit;
        this.value = value;
    }

    public static <T> DontLimitable<T> dont_limit() {
        return new DontLimitable<>(true, null);
    }

    public static DontLimitable<Percentage_0_100> percentage(Percentage_0_100 percentage) {
        return new DontLimitable<>(false, Objects.requireNonNull(percentage));
    }

    /**
     * DONT_LIMIT, or a number within 0 and 100; anything else throws IllegalArgumentException.
     */
    public static DontLimitable<Percentage_0_100> percentage(String text) {
        return isDontLimit(text) ? dont_limit() : percentage(Percentage_0_100.convert(text));
    }

    /**
     * DONT_LIMIT, or an integer above 0; anything else throws IllegalArgumentException.
     */
    public static DontLimitable<Positive<Integer>> positiveInteger(String text) {
        return isDontLimit(text) ? dont_limit() : new DontLimitable<>(false, new Positive<>(Integer.valueOf(text.trim())));
    }

    private static boolean isDontLimit(String text) {
        return DONT_LIMIT.equalsIgnoreCase(text.trim());
    }

    public static Count count(DontLimitable<?>... values) {
        int count = 0;
        for (DontLimitable<?> value : values) {
            if (value.isDontLimit()) {
                count++;
            }
        }
        return new Count(count);
    }

    public boolean isDontLimit() {
        return dontLimit;
    }

    /**
     * The value; a don't-limit value has none and throws InvalidOperationException.
     */
    public T getValue() {
        if (dontLimit) {
            throw new InvalidOperationException("A don't-limit value has no value");
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DontLimitable && dontLimit == ((DontLimitable<?>) o).dontLimit && Objects.equals(value, ((DontLimitable<?>) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dontLimit, value);
    }

    @Override
    public String toString() {
        return dontLimit ? DONT_LIMIT : String.valueOf(value);
    }

    /**
     * How many of the counted values are don't-limit.
     */
    public static final class Count {

        public final int count;

        private Count(int count) {
            this.count = count;
        }

        public boolean equal(int expected) {
            return count == expected;
        }
    }
}
