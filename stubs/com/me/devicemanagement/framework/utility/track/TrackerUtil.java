// Stand-in for the host framework's usage-tracking helpers.
package com.me.devicemanagement.framework.utility.track;

import org.json.JSONObject;

public class TrackerUtil {

    private TrackerUtil() {
    }

    /** The payload sent when a module has nothing to report: {"noData":true}. */
    public static JSONObject noData() {
        return new JSONObject().put("noData", true);
    }
}
