// Stand-in for the host framework's XML tag validation result.
package com.me.devicemanagement.framework.utility.xml;

/** The outcome of XMLTag.validate(): passed, or failed with a message. */
public class Validation {

    private static final Validation PASSED = new Validation(null);

    private final String failure;

    private Validation(String failure) {
        this.failure = failure;
    }

    public static Validation pass() {
        return PASSED;
    }

    public static Validation fail(String message) {
        return new Validation(message);
    }

    /** Fails with the message when the condition is true, otherwise passes. */
    public static Validation failIf(boolean condition, String message) {
        return condition ? fail(message) : PASSED;
    }

    public boolean isFailed() {
        return failure != null;
    }

    /** The failure message, or null when passed. */
    public String getMessage() {
        return failure;
    }

    @Override
    public String toString() {
        return isFailed() ? "FAILED : " + failure : "PASSED";
    }
}
