// Stand-in for the host framework's null-check helpers.
package com.me.devicemanagement.framework.utility.conditions;

import java.util.function.Supplier;

public final class Objectz {

    private Objectz() {
    }

    /**
     * Returns value, or throws the exception the supplier makes when value is null.
     */
    public static <T, X extends Throwable> T throwIfNull(T value, Supplier<? extends X> exception) throws X {
        if (value == null) {
            throw exception.get();
        }
        return value;
    }

    public static <T> T getOrDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * Returns value (always null); throws IllegalArgumentException when it is not null.
     */
    public static <T> T requireNull(T value) {
        if (value != null) {
            throw new IllegalArgumentException("Expected null but was : " + value);
        }
        return null;
    }
}
