// Stand-in for the host framework's collection utility: a map whose keys are compared through a derived primary key.
package com.me.devicemanagement.framework.utility.collections.map;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Key K maps to primary key PK = keyOf(K), and PK maps to one value V. Two keys with the same
 * primary key are the same entry. The backing map comes from the supplier, so a StrictMap
 * backing rejects a second put of the same primary key. entrySet and forEach give the keys and
 * values as they were put, in the backing map's order.
 */
public class AutoKey2PK2V1Map<K, PK, V> extends AbstractMap<K, V> {

    private final Map<PK, Map.Entry<K, V>> backing;
    private final Function<? super K, ? extends PK> keyOf;

    public AutoKey2PK2V1Map(Supplier<? extends Map<PK, Map.Entry<K, V>>> backingFactory, Function<? super K, ? extends PK> keyOf) {
        this.backing = backingFactory.get();
        this.keyOf = keyOf;
    }

    @Override
    public V put(K key, V value) {
        Map.Entry<K, V> previous = backing.put(keyOf.apply(key), new SimpleEntry<>(key, value));
        return previous == null ? null : previous.getValue();
    }

    @Override
    @SuppressWarnings("unchecked")
    public V get(Object key) {
        Map.Entry<K, V> entry = backing.get(keyOf.apply((K) key));
        return entry == null ? null : entry.getValue();
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean containsKey(Object key) {
        return backing.containsKey(keyOf.apply((K) key));
    }

    @Override
    public int size() {
        return backing.size();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                return backing.values().iterator();
            }

            @Override
            public int size() {
                return backing.size();
            }
        };
    }
}
