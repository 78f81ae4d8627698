// Stand-in for the host framework's collection utility: an insertion-ordered map that rejects duplicate keys.
package com.me.devicemanagement.framework.utility.collections.map;

import com.me.devicemanagement.framework.utility.collections.IterableX;
import com.me.devicemanagement.framework.utility.function.ThrowableBiConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * put (and putAll, and the copy constructor) on a key that is already present throws
 * IllegalArgumentException and leaves the map unchanged. Null values are accepted; get of a missing
 * key returns null. Callbacks registered with onPut receive the value of every later put.
 */
public class StrictMap<K, V> extends LinkedHashMap<K, V> {

    private final List<Consumer<? super V>> putListeners = new ArrayList<>();

    public StrictMap() {
    }

    public StrictMap(Map<? extends K, ? extends V> map) {
        putAll(map);
    }

    @Override
    public V put(K key, V value) {
        if (containsKey(key)) {
            throw new IllegalArgumentException("Key already present : " + key);
        }
        super.put(key, value);
        putListeners.forEach(listener -> listener.accept(value));
        return null;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        map.forEach(this::put);
    }

    public void onPut(Consumer<? super V> listener) {
        putListeners.add(listener);
    }

    public <X extends Exception> void forEachx(ThrowableBiConsumer<? super K, ? super V, X> consumer) throws X {
        for (Map.Entry<K, V> entry : entrySet()) {
            consumer.accept(entry.getKey(), entry.getValue());
        }
    }

    public IterableX<V> valuesX() {
        return values()::iterator;
    }
}
