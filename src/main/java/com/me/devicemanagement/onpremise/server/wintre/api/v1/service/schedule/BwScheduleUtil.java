package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.schedule;

import com.me.devicemanagement.framework.utility.function.ThrowableConsumer;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwUserProfile;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwUserProfileSlot;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.WintreTrackingDataV2;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Re-applies the saved time-slot settings at the next slot boundary (reinitialize), and keeps the
 * scheduler fields of the tracking GeneralData: lastSchedulerNeedToRunTime (epoch ms as a string),
 * lastSchedulerRunTime and the skipped-run counters.
 */
public class BwScheduleUtil {

    /** A run that has not started this long after its time was missed. */
    private static final long MISSED_AFTER_MS = TimeUnit.MINUTES.toMillis(1);

    /** One thread runs every scheduled reinitialize, one after another. */
    static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "WintreScheduler");
        thread.setDaemon(true);
        return thread;
    });

    private static ScheduledFuture<?> scheduled = null;
    private static long catchUpFor = -1;

    /**
     * Schedules a re-apply at the next start or end of a slot of today's profile (null: none),
     * or at midnight, when the next day's profile takes over.
     */
    public static synchronized void scheduleNextSlotBoundary(BwUserProfile todaysProfile, EventLogger event) {
        LocalDateTime now = LocalDateTime.now();
        int minute = now.getHour() * 60 + now.getMinute();
        int next = BwUserProfileSlot.MINUTES_IN_DAY;
        if (todaysProfile != null && todaysProfile.timeSlots != null) {
            for (BwUserProfileSlot slot : todaysProfile.timeSlots) {
                for (int boundary : new int[] {slot.fromTimeInMinute(), slot.toTimeInMinute()}) {
                    if (boundary > minute && boundary < next) {
                        next = boundary;
                    }
                }
            }
        }
        long runTime = now.toLocalDate().atTime(LocalTime.MIDNIGHT).plusMinutes(next).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        cancel();
        record(data -> data.lastSchedulerNeedToRunTime = String.valueOf(runTime));
        // a second late, so that the new slot surely covers the time of the run
        scheduled = EXECUTOR.schedule(BwScheduleUtil::run, runTime - System.currentTimeMillis() + 1000L, TimeUnit.MILLISECONDS);
    }

    public static synchronized void stopSchedule(EventLogger event) {
        cancel();
        record(data -> data.lastSchedulerNeedToRunTime = null);
    }

    /**
     * Runs, now, a scheduled re-apply whose time passed more than a minute ago without it starting
     * (e.g. the machine slept), and counts it as skipped.
     */
    public static synchronized void runSchedulerIfNotRan(EventLogger event) throws Exception {
        WintreTrackingDataV2.GeneralData data = WintreData.Tracker.getGeneralData();
        if (data.lastSchedulerNeedToRunTime == null || !WintreInstances.AppServerInstance.hasInstance()) {
            return;
        }
        long dueTime = Long.parseLong(data.lastSchedulerNeedToRunTime);
        long now = System.currentTimeMillis();
        boolean ran = data.lastSchedulerRunTime != null && data.lastSchedulerRunTime >= dueTime;
        if (ran || now < dueTime + MISSED_AFTER_MS || catchUpFor == dueTime) {
            return;
        }
        WintreData.Tracker.updatedGenericData(d -> {
            d.schedulerSkippedCount = (d.schedulerSkippedCount == null ? 0L : d.schedulerSkippedCount) + 1;
            d.schedulerLastSkippedTime = dueTime;
            d.schedulerLastSkippedDelay = now - dueTime;
        });
        cancel();
        catchUpFor = dueTime;
        scheduled = EXECUTOR.schedule(BwScheduleUtil::run, 0L, TimeUnit.MILLISECONDS);
    }

    private static void run() {
        record(data -> data.lastSchedulerRunTime = System.currentTimeMillis());
        WintreInstances.AppServerInstance.reinitialize();
    }

    private static void cancel() {
        if (scheduled != null) {
            scheduled.cancel(false);
            scheduled = null;
        }
    }

    private static synchronized void record(ThrowableConsumer<WintreTrackingDataV2.GeneralData, Exception> change) {
        try {
            WintreData.Tracker.updatedGenericData(change);
        } catch (Exception ex) {
            WintreInstances.AppServerInstance.getLogger().exception("Unable to update the scheduler tracking data", ex);
        }
    }
}
