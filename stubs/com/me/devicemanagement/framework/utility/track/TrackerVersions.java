// Stand-in for the host framework's registry of usage-tracking payload versions.
package com.me.devicemanagement.framework.utility.track;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

/** Version number to payload factory; a version can be registered once. */
public class TrackerVersions {

    private final Map<Integer, Supplier<? extends TrackerData>> versions = new TreeMap<>();

    public TrackerVersions addVersion(int version, Supplier<? extends TrackerData> factory) {
        if (versions.putIfAbsent(version, factory) != null) {
            throw new IllegalArgumentException("Tracker version already added : " + version);
        }
        return this;
    }

    /** A new empty payload of that version; IllegalArgumentException when the version is unknown. */
    public TrackerData create(int version) {
        Supplier<? extends TrackerData> factory = versions.get(version);
        if (factory == null) {
            throw new IllegalArgumentException("Unknown tracker version : " + version);
        }
        return factory.get();
    }
}
