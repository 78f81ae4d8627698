// Stand-in for the host framework's collection utility: a map that creates missing values on request.
package com.me.devicemanagement.framework.utility.collections.map;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * A view over the given backing map. putIfAbsent(key) stores a new value from the factory when the
 * key is absent; get does not create values.
 */
public class AutoValueMap<K, V> extends AbstractMap<K, V> {

    private final Map<K, V> backing;
    private final Supplier<? extends V> factory;

    public AutoValueMap(Map<K, V> backing, Supplier<? extends V> factory) {
        this.backing = backing;
        this.factory = factory;
    }

    /**
     * Returns the value now held for key, created when it was absent.
     */
    public V putIfAbsent(K key) {
        if (!backing.containsKey(key)) {
            backing.put(key, factory.get());
        }
        return backing.get(key);
    }

    @Override
    public V put(K key, V value) {
        return backing.put(key, value);
    }

    @Override
    public V get(Object key) {
        return backing.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return backing.containsKey(key);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return backing.entrySet();
    }
}
