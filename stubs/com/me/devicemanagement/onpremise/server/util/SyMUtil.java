// Stand-in for the host server's utility class: the summary-server setting and the server-restart request.
package com.me.devicemanagement.onpremise.server.util;

import java.util.logging.Logger;

public class SyMUtil {

    private static final Logger LOGGER = Logger.getLogger(SyMUtil.class.getName());

    private SyMUtil() {
    }

    /** True when this server is a summary server: system property "summary.server", false by default. */
    public static boolean isSummaryServerOP() {
        return Boolean.getBoolean("summary.server");
    }

    /** The host would restart itself; this stand-in only logs the request. */
    public static void triggerServerRestart(String reason) {
        LOGGER.warning("Server restart requested (not performed by this host stand-in) : " + reason);
    }
}
