/*
 * Builds the Wintre metrack report against a fresh database and a running throttler, feeding it
 * tracker rows and nginx access-log lines, then reads the JSON that WintreMetrack.getMetrackData
 * returns. The report is cached until an expiry time kept in ValidationValues, so each test pushes
 * that time into the past before it expects a rebuild. The tracker rows opened by initialize and
 * by each test count toward every total. The after-each hook shuts the instance down and stops
 * nginx so that the next test starts clean.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.metrack;

import com.me.devicemanagement.framework.utility.track.TrackerUtil;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.TestHome;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.BwErrorControlStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData.Configuration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData.Tracker;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData.ValidationValues;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.ApplyFailedReason;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.WebserverTrackingStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.AppServerWebserverActions;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances.AppServerInstance;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration.BwThrottlingService;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class WintreMetrackTest {

    /**
     * A fresh database plus initialize opens one tracker row with start statuses; the test fails
     * here if throttling was not applied.
     */
    static void start() {
        TestHome.freshDatabase();
        assertTrue(AppServerInstance.initialize().isThrottlingApplied);
        // Forces the first report to be built rather than read from a cache left over by an
        // earlier test.
        expire();
    }

    static void expire() {
        ValidationValues.get(AppServerInstance.getEventLogger());
        // An expiry one millisecond in the past makes the next getMetrackData rebuild the report
        // instead of serving the cached one.
        ValidationValues.updateMetrackExpireTime(AppServerInstance.getEventLogger(), System.currentTimeMillis() - 1);
    }

    @AfterEach
    void stop() throws Exception {
        // Shuts down fully only when initialize actually created an instance; stopNginx still runs
        // so that a webserver started without an instance does not leak into the next test.
        if (AppServerInstance.hasInstance()) AppServerInstance.getInstance().fullShutdown();
        new AppServerWebserverActions(AppServerInstance.getEventLogger()).stopNginx();
    }

    @Test
    void reportCountsEachReasonUnderItsStatusWithRestartDurations() throws Exception {
        start();
        // Each pass opens and closes a successful row with a restart duration of 100, 600 or 200
        // ms, giving three restart rows.
        for (int duration : new int[]{100, 600, 200}) {
            Tracker ok = Tracker.applyingAllDay(1, 10);
            ok.successfullyApplied();
            ok.successRestartingWebserver(duration);
        }
        ApplyFailedReason reason = new ApplyFailedReason(new Exception("boom"));
        // Logged as a failure before applying, so it lands under apply status -1 keyed by the
        // reason text.
        Tracker.preApplyingError(reason);
        Tracker bad = Tracker.applyingAllDay(1, 10);
        bad.successfullyApplied();
        bad.failedApplyingToWebserver(WebserverTrackingStatus.RESTARTED_BUT_FAILED_THROTTLING, "bad conf", 900);

        JSONObject report = WintreMetrack.getMetrackData();
        JSONObject apply = report.getJSONObject("applyStatusInLastNDays");
        // Five successful applies: the start row, the three loop rows and the bad row, which
        // applied fine and failed only at the webserver.
        assertEquals(5, apply.getJSONObject("1").getJSONObject("reasonCount").getInt(""));
        assertEquals(1, apply.getJSONObject("-1").getJSONObject("reasonCount").getInt(reason.getText()));
        JSONObject webserver = report.getJSONObject("webserver").getJSONObject("webserverStatusInLastNDays");
        assertEquals(1, webserver.getJSONObject("1").getJSONObject("reasonCount").getInt(""));
        // Webserver status 1 holds only the start row from initialize, while status 2 holds the
        // three restarts.
        assertEquals(3, webserver.getJSONObject("2").getJSONObject("reasonCount").getInt(""));
        assertEquals(1, webserver.getJSONObject("-2").getJSONObject("reasonCount").getInt("bad conf"));
        // the start row and the failed row have no restart duration
        assertTrue(new JSONObject("{min:100,max:600,average:300,percentile90:600,count:3}")
                .similar(report.getJSONObject("webserver").getJSONObject("webserverRestartDurationInLastNDays")));
        // No configuration was saved, so the report has no current-settings section.
        assertFalse(report.has("currentSettings"));
        // The built report is also written to metrack.json, and the file must match what was
        // returned.
        assertTrue(report.similar(new JSONObject(Files.readString(TestHome.file("conf/DeviceManagementOnpremise/Wintre/metrack.json")))));
    }

    @Test
    void servedFromCacheUntilExpiryThenBuiltAgain() throws Exception {
        start();
        long before = System.currentTimeMillis();
        JSONObject first = WintreMetrack.getMetrackData();
        // Only the start row exists here, and the test expects the apply and webserver sections to
        // be absent from this first report.
        assertFalse(first.has("applyStatusInLastNDays"));
        assertFalse(first.has("webserver"));
        long expiry = ValidationValues.get(AppServerInstance.getEventLogger()).metrackExpireTime;
        // A build sets the next expiry to one day after the build time, so the expiry must fall
        // between one day after before and one day after now.
        assertTrue(expiry >= before + TimeUnit.DAYS.toMillis(1) && expiry <= System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1));

        BwConfiguration saved = BwConfiguration.disabled();
        saved.isBandwidthControlEnabled = true;
        saved.allocatedBandwidthForAllDays = 20;
        Configuration.add(saved);
        // The saved configuration is not visible yet, because the cached report is served until it
        // expires.
        assertFalse(WintreMetrack.getMetrackData().has("currentSettings"));

        expire();
        JSONObject again = WintreMetrack.getMetrackData();
        // After expiry the rebuilt report counts the one saved configuration as a modification.
        assertEquals(1, again.getJSONObject("generalData").getInt("modificationCountInLastNDays"));
        JSONObject settings = again.getJSONObject("currentSettings");
        assertEquals(20, settings.getInt("allocatedBandwidthForAllDays"));
        assertEquals((int) BwErrorControlStatus.NO_ERROR.getId(), settings.getInt("latestErrorStatus"));
    }

    /**
     * Opens a successful row, then rewrites its times and transfer totals so that it covers the
     * given minutes starting startAgo ms ago, with mb megabytes and mb store requests.
     */
    static void served(long startAgo, long minutes, int mb) throws Exception {
        Tracker row = Tracker.applyingAllDay(1, 10);
        row.successfullyApplied();
        row.successRestartingWebserver(50);
        long start = System.currentTimeMillis() - startAgo;
        row.update(r -> r.set("CONF_APPLYING_TIME", start).set("CONF_END_TIME", start + TimeUnit.MINUTES.toMillis(minutes))
                .set("TOTAL_STORE_DATA_TRANSFERRED_IN_MB", mb).set("TOTAL_SWD_DATA_TRANSFERRED_IN_MB", 0)
                .set("TOTAL_STORE_REQUEST_TIME_IN_MILLI", 1).set("TOTAL_SWD_REQUEST_TIME_IN_MILLI", 1).set("TOTAL_STORE_REQUEST", mb));
    }

    @Test
    void accessLogSlotPrefersALongSlowSlotOverAShortFastOne() throws Exception {
        start();
        // 100 MB over 60 minutes is 800 Mb / 3600 s, about 0.2 Mbps.
        served(TimeUnit.HOURS.toMillis(3), 60, 100);  // 0.2 Mbps of 10
        // 1000 MB over 10 minutes is 8000 Mb / 600 s, about 13 Mbps.
        served(TimeUnit.HOURS.toMillis(1), 10, 1000); // 13 Mbps of 10
        JSONObject log = WintreMetrack.getMetrackData().getJSONObject("accessLog");
        // The chosen slot is the 60-minute one (3 600 000 ms), and its 100 store requests give the
        // count of 100.
        assertEquals(TimeUnit.HOURS.toMillis(1), log.getJSONObject("slotDetail").getLong("durationInMs"));
        assertEquals(10, log.getJSONObject("slotDetail").getInt("bandwidthInMbps"));
        assertEquals(100, log.getJSONObject("store").getInt("count"));
    }

    /**
     * Appends one access-log line made of epoch seconds with three-digit milliseconds, the status,
     * the byte count, a fixed 0.250 s request time, the resource id and the URI.
     */
    static void logged(long time, int status, int bytes, String resourceId, String uri) throws Exception {
        Files.writeString(TestHome.file("nginx/logs/access.log"), String.format("%d.%03d %d %d 0.250 %s %s%n",
                time / 1000, time % 1000, status, bytes, resourceId, uri), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    @Test
    void accessLogLinesAddOnceToTheRowInForceAtTheirTime() throws Exception {
        start();
        Tracker row = Tracker.applyingAllDay(1, 10);
        row.successfullyApplied();
        row.successRestartingWebserver(50);
        // The pause puts the log timestamps after the moment the row was opened.
        Thread.sleep(5);
        long now = System.currentTimeMillis();
        logged(now, 200, 3_000_000, "555", "/store/a.bin");
        logged(now, 503, 0, "555", "/store/a.bin");
        logged(now, 200, 1_000_000, "556", "/store/b bin");
        logged(now, 200, 2_000_000, "556", "/swd/c.exe");
        // A URI outside /store and /swd counts only toward otherDataTransferredInMB, here 5 MB.
        logged(now, 404, 5_000_000, "-", "/other");
        // This line is stamped an hour before the row opened, so none of the expected totals
        // include it.
        logged(now - TimeUnit.HOURS.toMillis(1), 200, 9_000_000, "557", "/store/d.bin");
        JSONObject log = WintreMetrack.getMetrackData().getJSONObject("accessLog");
        // Store: three lines, 3 MB + 0 + 1 MB = 4 MB, ids 555 and 556, 3 × 250 ms = 750 ms; the
        // URI containing a space still counts.
        JSONObject store = new JSONObject("{count:3,status200:2,status503:1,dataTransferInMB:4,uniqueResourceId:2,requestTimeInMilli:750}");
        assertTrue(store.similar(log.getJSONObject("store")), log.toString());
        assertTrue(new JSONObject("{count:1,status200:1,status503:0,dataTransferInMB:2,uniqueResourceId:1,requestTimeInMilli:250}")
                .similar(log.getJSONObject("swd")), log.toString());
        assertEquals(5, log.getInt("otherDataTransferredInMB"));

        // A new swd line after the first build; the store lines already counted must not be added
        // a second time.
        logged(System.currentTimeMillis(), 503, 1_000_000, "555", "/swd/c.exe");
        expire();
        log = WintreMetrack.getMetrackData().getJSONObject("accessLog");
        assertTrue(store.similar(log.getJSONObject("store")), log.toString());
        // Swd now has two lines: 2 MB + 1 MB = 3 MB, ids 556 and 555, 2 × 250 ms = 500 ms.
        assertTrue(new JSONObject("{count:2,status200:1,status503:1,dataTransferInMB:3,uniqueResourceId:2,requestTimeInMilli:500}")
                .similar(log.getJSONObject("swd")), log.toString());
        assertEquals(5, log.getInt("otherDataTransferredInMB"));
    }

    @Test
    void noThrottlerGivesNoData() throws Exception {
        String binary = System.getProperty("wintre.nginx.binary");
        // Points the throttler at a binary that does not exist, so initialize cannot start nginx
        // and leaves no instance.
        System.setProperty("wintre.nginx.binary", TestHome.file("no-nginx").toString());
        try {
            TestHome.freshDatabase();
            AppServerInstance.initialize();
            assertFalse(AppServerInstance.hasInstance());
            // Without an instance the report is the tracker's no-data object.
            assertTrue(TrackerUtil.noData().similar(WintreMetrack.getMetrackData()));
            assertEquals(BwErrorControlStatus.THROTTLER_FAILED, BwThrottlingService.getCompleteDetail(false, true).warnings.errorStatus);
        } finally {
            // Restores the earlier property value, or removes it if there was none, so that later
            // tests use the normal binary.
            if (binary == null) System.clearProperty("wintre.nginx.binary");
            else System.setProperty("wintre.nginx.binary", binary);
        }
    }
}
