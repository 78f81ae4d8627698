package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.schedule;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration.WintreRequiredValues;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Re-applies the throttling when the agents or distribution servers changed, so that the new
 * connection counts and DS share take effect.
 */
public class WintreModificationScheduler {

    /** Changes that arrive together lead to one re-apply. */
    private static final long DELAY_IN_SECONDS = 5;
    private static ScheduledFuture<?> pending = null;

    /**
     * Whether the limits computed from the agents and DS differ from the ones in force.
     */
    public static boolean isModified() {
        if (!WintreInstances.AppServerInstance.hasInstance()) {
            return false;
        }
        WintreRequiredValues requiredValues = WintreRequiredValues.DC_INSTANCE();
        return requiredValues != null && requiredValues.isDSorAgentChanged(WintreInstances.AppServerInstance.getEventLogger());
    }

    /**
     * Runs reinitialize() once, a few seconds from now, unless a run is already waiting.
     */
    public static synchronized void schedule() {
        if (pending == null || pending.isDone()) {
            pending = BwScheduleUtil.EXECUTOR.schedule(WintreInstances.AppServerInstance::reinitialize, DELAY_IN_SECONDS, TimeUnit.SECONDS);
        }
    }
}
