// Stand-in for the host framework's collection utility: a strict map whose key is derived from the value.
package com.me.devicemanagement.framework.utility.collections.map;

import java.util.function.Function;

/**
 * put(value) stores the value under keyOf(value); a duplicate key throws IllegalArgumentException
 * as in StrictMap.
 */
public class AutoKeyMap<K, V> extends StrictMap<K, V> {

    private final Function<? super V, ? extends K> keyOf;

    public AutoKeyMap(Function<? super V, ? extends K> keyOf) {
        this.keyOf = keyOf;
    }

    public void put(V value) {
        put(keyOf.apply(value), value);
    }
}
