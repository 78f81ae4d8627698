// Stand-in for the host framework's exception helpers.
package com.me.devicemanagement.framework.utility.exception;

import com.me.devicemanagement.framework.utility.function.ThrowableSupplier;

public final class Exceptionz {

    private Exceptionz() {
    }

    /**
     * Runs the code once and tells whether it threw an exception (checked or unchecked).
     */
    public static boolean hasException(ThrowableSupplier<?, ?> code) {
        try {
            code.get();
            return false;
        } catch (Exception ex) {
            return true;
        }
    }
}
