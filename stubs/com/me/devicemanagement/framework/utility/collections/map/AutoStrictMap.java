// Stand-in for the host framework's collection utility: a strict map that derives key and value from one input.
package com.me.devicemanagement.framework.utility.collections.map;

import java.util.function.Function;

/**
 * put(input) stores valueOf(input) under keyOf(input); a duplicate key throws
 * IllegalArgumentException as in StrictMap.
 */
public class AutoStrictMap<I, K, V> extends StrictMap<K, V> {

    private final Function<? super I, ? extends K> keyOf;
    private final Function<? super I, ? extends V> valueOf;

    public AutoStrictMap(Function<? super I, ? extends K> keyOf, Function<? super I, ? extends V> valueOf) {
        this.keyOf = keyOf;
        this.valueOf = valueOf;
    }

    public void put(I input) {
        put(keyOf.apply(input), valueOf.apply(input));
    }
}
