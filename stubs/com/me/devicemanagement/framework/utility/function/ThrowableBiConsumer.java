// Stand-in for the host framework's two-argument consumer that may throw a checked exception.
package com.me.devicemanagement.framework.utility.function;

@FunctionalInterface
public interface ThrowableBiConsumer<A, B, X extends Exception> {

    void accept(A a, B b) throws X;
}
