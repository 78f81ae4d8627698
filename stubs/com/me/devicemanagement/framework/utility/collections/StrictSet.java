// Stand-in for the host framework's collection utility: an insertion-ordered set that rejects duplicates.
package com.me.devicemanagement.framework.utility.collections;

import java.util.LinkedHashSet;

/**
 * Adding an element that is already present throws IllegalArgumentException (addAll goes through
 * add, so it throws at the first duplicate, keeping the elements added before it).
 */
public class StrictSet<E> extends LinkedHashSet<E> {

    public StrictSet() {
    }

    @Override
    public boolean add(E element) {
        if (!super.add(element)) {
            throw new IllegalArgumentException("Element already present : " + element);
        }
        return true;
    }
}
