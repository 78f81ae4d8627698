/*
 * Picks the bandwidth limit to put into a WintreConfiguration from the saved configuration, opens
 * a tracking row describing that choice, and later records how the webserver apply went. bargain()
 * must run before applied() on the same instance, because it sets the tracker, the configuration
 * id and the bargained flag that applied() reads. For per-day profiles it also hands today's
 * profile to BwScheduleUtil, so the next slot boundary triggers another pass. Failures while
 * choosing are tracked and rethrown, while failures while recording the outcome are only logged.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.AllocationType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.AppliedStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.Day;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwUserProfile;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwUserProfileSlot;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.ApplyFailedReason;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.ApplyStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.WebserverTrackingStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.schedule.BwScheduleUtil;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.WintreConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.apply.ApplicableProfiles;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Bandwidth;

import java.time.LocalDateTime;
import java.util.Optional;

/**
 * The application server's bargainer (named in the main XML): applies the bandwidth the user saved
 * (all days, or the slot of today's profile that covers now) and logs each apply in
 * BandwidthConfigurationLog. One instance serves one WebserverSS.act.
 */
public class AppServerProfileBargainer implements WintreProfileBargainer {

    /**
     * Tracking row opened by bargain(). If no row could be opened it stays null, and applied()
     * then skips every tracking update.
     */
    private WintreData.Tracker tracker = null;
    /**
     * Becomes true only after bargain() finishes without an exception. While false, the
     * apply-status part of applied() is skipped.
     */
    private boolean isBargained = false;
    /**
     * Holds -1 until a saved configuration is read. applied() writes the applied status back only
     * for a real id, so the no-configuration case changes no stored configuration.
     */
    private long configurationId = -1;

    @Override
    public ApplicableProfiles bargain(WintreConfiguration configuration, EventLogger event) throws Exception {
        try {
            Optional<BwConfiguration> saved = WintreData.Configuration.get();
            // Throttling starts off in the UI and only the enable() calls below turn it on, so the
            // no-configuration and disabled branches leave it off.
            configuration.disabledBandwidthThrottlingInUI();
            if (!saved.isPresent()) {
                tracker = WintreData.Tracker.applyingNoConfiguration();
            } else {
                BwConfiguration c = saved.get();
                configurationId = c.configurationId;
                if (!c.isBandwidthControlEnabled) {
                    tracker = WintreData.Tracker.applyingDisabled(configurationId);
                } else if (c.allocationType == AllocationType.ALL_DAYS) {
                    int bandwidth = c.allocatedBandwidthForAllDays;
                    enable(configuration, bandwidth);
                    tracker = WintreData.Tracker.applyingAllDay(configurationId, bandwidth);
                } else {
                    LocalDateTime now = LocalDateTime.now();
                    Day today = Day.convert(now.getDayOfWeek().getValue());
                    // The first profile that lists today wins. Profiles with a null days list are
                    // skipped, and a null profile list yields no profile.
                    BwUserProfile profile = c.userProfiles == null ? null : c.userProfiles.stream()
                            .filter(p -> p.days != null && p.days.contains(today)).findFirst().orElse(null);
                    // The minute of the day is passed to the profile's slot lookup; for example,
                    // 14:30 gives 14 * 60 + 30 = 870.
                    Optional<BwUserProfileSlot> slot = profile == null ? Optional.empty() : profile.getTimeSlot(now.getHour() * 60 + now.getMinute());
                    if (slot.isPresent()) {
                        enable(configuration, slot.get().bandwidth);
                        tracker = WintreData.Tracker.applyingSlot(configurationId, slot.get().getSlotId(), slot.get().bandwidth);
                    } else {
                        // Outside every slot only the outgoing bandwidth (when known) limits.
                        if (c.outgoingBandwidth > 0) {
                            // A zero or negative outgoing bandwidth leaves throttling off.
                            enable(configuration, c.outgoingBandwidth);
                        }
                        tracker = WintreData.Tracker.applyingNoSlot(configurationId, c.outgoingBandwidth);
                    }
                    // Runs on both the slot and the no-slot path. With a null profile, the next
                    // re-apply is scheduled for midnight.
                    BwScheduleUtil.scheduleNextSlotBoundary(profile, event);
                }
            }
            // Set only after every step above succeeded.
            isBargained = true;
            return ApplicableProfiles.getDefault(configuration);
        } catch (Exception ex) {
            // Disabled again because enable() may already have turned throttling on before the
            // failure.
            configuration.disabledBandwidthThrottlingInUI();
            try {
                tracker = WintreData.Tracker.preApplyingError(new ApplyFailedReason(ex));
            } catch (Exception trackingError) {
                // A failure while tracking is attached to the original exception instead of
                // replacing it, so the caller still sees the real cause.
                ex.addSuppressed(trackingError);
            }
            throw ex;
        }
    }

    private static void enable(WintreConfiguration configuration, int bandwidthInMbps) {
        // The value is taken as Mbps, so 10 becomes Bandwidth.ofMbps(10); throttling is then
        // marked enabled in the UI.
        configuration.getConstants().setAllocatedBandwidth(Bandwidth.ofMbps(bandwidthInMbps));
        configuration.enabledBandwidthThrottlingInUI();
    }

    @Override
    public void applied(WebserverSS action, boolean isApplied, WebserverStartedStatus status, EventLogger event) {
        // Counts as throttled only when the configuration was applied and the webserver both
        // started and reported throttling applied. Any false flag makes it a failure.
        boolean isThrottled = isApplied && status.isWebserverStarted && status.isThrottlingApplied;
        if (tracker != null) {
            try {
                // a row opened by preApplyingError keeps its status
                if (isBargained && isApplied) {
                    tracker.successfullyApplied();
                } else if (isBargained) {
                    tracker.failedApplying(ApplyStatus.UNABLE_TO_MODIFY_CONF);
                }
            } catch (Exception ex) {
                log("Unable to record the apply status", ex);
            }
            // Kept in a separate try block, so a failure while recording the apply status still
            // lets the webserver status be recorded.
            try {
                // Clamps the long duration to an int; for example, 3,000,000,000 ms becomes
                // 2,147,483,647.
                int duration = (int) Math.min(status.durationInMs, Integer.MAX_VALUE);
                if (isThrottled && action == WebserverSS.START) {
                    tracker.successStartingWebserver(duration);
                } else if (isThrottled) {
                    tracker.successRestartingWebserver(duration);
                } else {
                    tracker.failedApplyingToWebserver(webserverFailure(action, isApplied, status), status.response, duration);
                }
            } catch (Exception ex) {
                log("Unable to record the webserver status", ex);
            }
        }
        // Runs even when tracker is null, so the stored applied status is still updated.
        if (configurationId != -1) {
            try {
                WintreData.Configuration.updateAppliedStatus(configurationId, isThrottled ? AppliedStatus.APPLIED : AppliedStatus.FAILED);
            } catch (Exception ex) {
                log("Unable to update the applied status of configuration " + configurationId, ex);
            }
        }
    }

    private static WebserverTrackingStatus webserverFailure(WebserverSS action, boolean isApplied, WebserverStartedStatus status) {
        boolean start = action == WebserverSS.START;
        // Order matters here. A started webserver that did not throttle is reported first, even if
        // isApplied is true. Next comes an applied configuration whose webserver did not come up,
        // and otherwise both steps failed.
        if (status.isWebserverStarted) {
            return start ? WebserverTrackingStatus.STARTED_BUT_FAILED_THROTTLING : WebserverTrackingStatus.RESTARTED_BUT_FAILED_THROTTLING;
        }
        if (isApplied) {
            return start ? WebserverTrackingStatus.APPLIED_THROTTLING_BUT_UNABLE_TO_START : WebserverTrackingStatus.APPLIED_THROTTLING_BUT_UNABLE_TO_RESTART;
        }
        return start ? WebserverTrackingStatus.UNABLE_TO_START_AND_APPLY_THROTTLING : WebserverTrackingStatus.UNABLE_TO_RESTART_AND_APPLY_THROTTLING;
    }

    private static void log(String message, Exception ex) {
        // applied() routes its recording failures here, so they are logged rather than thrown.
        WintreInstances.AppServerInstance.getLogger().exception(message, ex);
    }
}
