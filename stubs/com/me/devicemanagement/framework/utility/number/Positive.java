// Stand-in for the host framework's number type: a number above zero.
package com.me.devicemanagement.framework.utility.number;

import com.me.devicemanagement.framework.utility.datatype.ContainsComparisonOperations;

import java.util.Objects;

/**
 * A non-null number above 0; anything else throws IllegalArgumentException. Equality compares
 * the values.
 */
public final class Positive<T extends Number> implements ContainsComparisonOperations<Positive<T>, T> {

    private final T value;

    public Positive(T value) {
        if (value == null || !(value.doubleValue() > 0)) {
            throw new IllegalArgumentException("Not a positive number : " + value);
        }
        this.value = value;
    }

    public T get() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Positive && Objects.equals(value, ((Positive<?>) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
