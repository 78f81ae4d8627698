package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype;

/**
 * One nginx shared-memory zone: a fixed name and the limit it currently holds. One instance is
 * shared by every value computed from the same resource variable, so updating value updates all.
 */
public class Zone<T> {

    /** The nginx zone name, e.g. wintre_conn_3. */
    public final String zoneName;
    /** The current limit (connection count or request rate); null when not limited. */
    public T value;

    public Zone(String zoneName, T value) {
        this.zoneName = zoneName;
        this.value = value;
    }

    @Override
    public String toString() {
        return zoneName + "=" + value;
    }
}
