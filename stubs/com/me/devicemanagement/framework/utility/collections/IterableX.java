// Stand-in for the host framework's collection utility: an Iterable whose forEachX lets the consumer's checked exception through.
package com.me.devicemanagement.framework.utility.collections;

import com.me.devicemanagement.framework.utility.function.ThrowableConsumer;

@FunctionalInterface
public interface IterableX<T> extends Iterable<T> {

    default <X extends Exception> void forEachX(ThrowableConsumer<? super T, X> consumer) throws X {
        for (T t : this) {
            consumer.accept(t);
        }
    }
}
