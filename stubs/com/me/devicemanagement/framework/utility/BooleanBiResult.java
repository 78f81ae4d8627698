// Stand-in for the host framework's utility: a success flag paired with a result.
package com.me.devicemanagement.framework.utility;

/**
 * Immutable pair of a success flag and a result. failed() has no result (null).
 */
public class BooleanBiResult<T> {

    public final boolean isSuccess;
    public final T result;

    public BooleanBiResult(boolean isSuccess, T result) {
        this.isSuccess = isSuccess;
        this.result = result;
    }

    public static <T> BooleanBiResult<T> failed() {
        return new BooleanBiResult<>(false, null);
    }

    @Override
    public String toString() {
        return (isSuccess ? "Success" : "Failed") + " : " + result;
    }
}
