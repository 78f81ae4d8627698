// Stand-in for the host framework's supplier that may throw a checked exception.
package com.me.devicemanagement.framework.utility.function;

@FunctionalInterface
public interface ThrowableSupplier<T, X extends Exception> {

    T get() throws X;

    /**
     * Calls get(); a checked exception is rethrown wrapped in a RuntimeException (its cause),
     * an unchecked one as it is.
     */
    default T getWithoutException() {
        try {
            return get();
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
