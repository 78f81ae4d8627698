// Stand-in for the host framework's consumer that may throw a checked exception.
package com.me.devicemanagement.framework.utility.function;

@FunctionalInterface
public interface ThrowableConsumer<T, X extends Exception> {

    void accept(T t) throws X;
}
