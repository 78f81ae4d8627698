package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.WintreConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.apply.ApplicableProfiles;

/**
 * Chooses what WebserverSS.act applies and records how it went. The main XML names the
 * implementation, which needs a public no-argument constructor.
 */
public interface WintreProfileBargainer {

    /**
     * Decides what applies now: sets configuration.getConstants().setAllocatedBandwidth(..) and
     * enabled/disabledBandwidthThrottlingInUI(), opens the matching tracking row; returns the
     * profiles to apply.
     */
    ApplicableProfiles bargain(WintreConfiguration configuration, EventLogger event) throws Exception;

    /**
     * Records the outcome on the row bargain opened and sets the configuration's final
     * APPLIED_STATUS. isApplied: the profiles reached nginx (applied and written into its conf);
     * status: the webserver outcome act returns. Never throws.
     */
    void applied(WebserverSS action, boolean isApplied, WebserverStartedStatus status, EventLogger event);
}
