// Stand-in for the host framework's boolean-check helpers.
package com.me.devicemanagement.framework.utility.conditions;

public final class Booleanz {

    private Booleanz() {
    }

    /**
     * Returns the condition (true); throws IllegalArgumentException when it is false.
     */
    public static boolean requiresTrue(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException("Condition must be true");
        }
        return true;
    }

    /**
     * Returns the condition (false); throws IllegalArgumentException when it is true.
     */
    public static boolean requiresFalse(boolean condition) {
        if (condition) {
            throw new IllegalArgumentException("Condition must be false");
        }
        return false;
    }
}
