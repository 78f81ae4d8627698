// Stand-in for the host framework's datatype: a counter.
package com.me.devicemanagement.framework.utility.datatype.auto;

/**
 * from(n) starts at n; next() advances by one and returns the new value, so from(0) hands out
 * 1, 2, 3 ...
 */
public final class AutoIncrement {

    private int value;

    private AutoIncrement(int start) {
        this.value = start;
    }

    public static AutoIncrement from(int start) {
        return new AutoIncrement(start);
    }

    public synchronized int get() {
        return value;
    }

    public synchronized int next() {
        return ++value;
    }

    @Override
    public String toString() {
        return String.valueOf(get());
    }
}
