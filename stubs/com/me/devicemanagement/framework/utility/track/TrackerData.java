// Stand-in for the host framework's usage-tracking payload base class.
package com.me.devicemanagement.framework.utility.track;

/**
 * A versioned usage-tracking payload. Its public fields are what the encoder writes, along with
 * "version".
 */
public abstract class TrackerData {

    public abstract int getVersion();
}
