/*
 * Picks one UI banner from the stored low-bandwidth warning and the throttler's state, or hides
 * every banner. Each method catches any exception and only logs it, so a caller running in a
 * failure path is never interrupted by a banner problem.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.alert;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.Wintre;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;

/**
 * Brings the UI banners in line with the module's state. Never throws: it is called from catch blocks.
 */
public class WintreAlerts {

    public static void showOrHideAlerts(EventLogger event) {
        try {
            Wintre throttler = WintreInstances.AppServerInstance.getInstance();
            // The low-bandwidth warning outranks a missing or failed throttler. While a warning is
            // stored, this branch shows LOW_BANDWIDTH_ALERT even if Wintre failed to initialize.
            if (WintreData.ValidationValues.get(event).warningMinimumBandwidth.isPresent()) {
                MessageBanner.LOW_BANDWIDTH_ALERT.show();
            } else if (throttler == null || throttler.getState() == Wintre.STATE.FAILED_INITIALIZING) {
                MessageBanner.WINTRE_FAILURE_ALERT.show();
            } else {
                MessageBanner.hideAll();
            }
        } catch (Exception ex) {
            WintreInstances.AppServerInstance.getLogger().exception("Unable to show or hide the Wintre alerts", ex);
        }
    }

    public static void hideAll(EventLogger event) {
        try {
            // hiding LOW_BANDWIDTH_ALERT clears the stored warning, which needs the settings loaded
            WintreData.ValidationValues.get(event);
            MessageBanner.hideAll();
        } catch (Exception ex) {
            WintreInstances.AppServerInstance.getLogger().exception("Unable to hide the Wintre alerts", ex);
        }
    }
}
