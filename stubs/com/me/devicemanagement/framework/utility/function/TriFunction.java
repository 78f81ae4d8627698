// Stand-in for the host framework's three-argument function.
package com.me.devicemanagement.framework.utility.function;

@FunctionalInterface
public interface TriFunction<A, B, C, R> {

    R apply(A a, B b, C c);
}
