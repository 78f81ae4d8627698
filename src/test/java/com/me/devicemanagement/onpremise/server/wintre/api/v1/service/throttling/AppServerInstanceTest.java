/*
 * Drives WintreInstances.AppServerInstance through initialize, reinitialize and modified against a
 * fresh database and a real nginx, then checks the generated nginx.conf rates, the tracker rows
 * and the stored applied status. Helpers save configurations and time-slot profiles, read tracker
 * rows in order and compute the expected per-connection rate. Other tests share the product,
 * inventory and fault-bridge files, so each test that edits one restores it in a finally block.
 * After each test a partial shutdown and stopNginx leave no webserver running for the next test.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling;

import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.TestHome;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.AllocationType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.AppliedStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.ConfigurationType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.Day;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwUserProfile;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwUserProfileSlot;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.faultbridge.FaultBridgeFetcher;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.ApplyStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.ApplyType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.WebserverTrackingStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.schedule.BwScheduleUtil;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.schedule.WintreModificationScheduler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

class AppServerInstanceTest {
    static final Path CONF = TestHome.file("nginx/conf/nginx.conf");
    static final Path PRODUCT = TestHome.file("conf/product.conf");
    static final Path INVENTORY = TestHome.file("conf/agent_inventory.conf");
    static final Path BRIDGE = TestHome.file("conf/DeviceManagementOnpremise/Wintre/wintre_fault_bridge.conf");

    @BeforeAll
    static void home() {
        assertNotNull(TestHome.HOME);
    }

    @BeforeEach
    void database() {
        TestHome.freshDatabase();
    }

    @AfterEach
    void stop() throws Exception {
        // Shuts down only if initialize created an instance; nginx is stopped either way because
        // some outcomes run nginx with no instance.
        if (WintreInstances.AppServerInstance.hasInstance()) WintreInstances.AppServerInstance.getInstance().partialShutdown();
        new AppServerWebserverActions(WintreInstances.AppServerInstance.getEventLogger()).stopNginx();
    }

    /**
     * Stores a manual configuration with 200 Mbps outgoing bandwidth; allDays is null for
     * time-slot allocations.
     */
    static BwConfiguration save(boolean enabled, AllocationType allocation, Integer allDays) throws Exception {
        BwConfiguration c = new BwConfiguration();
        c.isBandwidthControlEnabled = enabled;
        c.configurationType = ConfigurationType.MANUAL;
        c.outgoingBandwidth = 200;
        c.allocationType = allocation;
        c.allocatedBandwidthForAllDays = allDays;
        return WintreData.Configuration.add(c);
    }

    static BwUserProfileSlot saveSlots(Day day, int to, int bandwidth) throws Exception {
        // Each call stores a new TIME_SLOTS configuration with one profile for a single day and
        // one slot from midnight to minute to; the returned slot carries its stored id.
        BwUserProfile p = new BwUserProfile(-1, save(true, AllocationType.TIME_SLOTS, null).configurationId);
        p.profileName = "p";
        p.days = Set.of(day);
        BwUserProfileSlot slot = new BwUserProfileSlot();
        slot.from = "00:00";
        slot.to = BwUserProfileSlot.minuteToTime(to);
        slot.bandwidth = bandwidth;
        p.timeSlots = Set.of(slot);
        return WintreData.UserProfile.add(p).timeSlots.iterator().next();
    }

    static List<Row> rows() throws Exception {
        List<Row> rows = new ArrayList<>();
        WintreData.Tracker.consumeAllRows(rows::add);
        return rows;
    }

    /** Waits until n rows exist and the last one has its webserver outcome (a scheduled re-apply ended). */
    static List<Row> awaitRows(int n) throws Exception {
        for (int i = 0; i < 200; i++) {
            List<Row> rows = rows();
            // The caller must pass n of at least 1. Row n-1 having a webserver status means its
            // apply has finished, not merely started.
            if (rows.size() >= n && rows.get(n - 1).getInt("WEBSERVER_START_STATUS") != null) return rows;
            Thread.sleep(100);
        }
        // After 200 polls of 100 ms (about 20 s) it returns what exists, so the caller's
        // assertions fail instead of hanging.
        return rows();
    }

    static String at(LocalDateTime now, int minute) {
        // Epoch milliseconds of local midnight today plus the given minutes, as a string in the
        // form lastSchedulerNeedToRunTime uses; for example minute 90 gives 01:30 today.
        return String.valueOf(now.toLocalDate().atStartOfDay().plusMinutes(minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    /** initialize() succeeds and opens one log row with the success statuses. */
    static Row started(ApplyType type, Integer bandwidth) throws Exception {
        WebserverStartedStatus status = WintreInstances.AppServerInstance.initialize();
        assertTrue(status.isWebserverStarted && status.isThrottlingApplied, status.toString());
        List<Row> rows = rows();
        assertEquals(1, rows.size());
        Row row = rows.get(0);
        assertEquals(type.getId(), row.getInt("APPLY_TYPE"));
        assertEquals(bandwidth, row.getInt("CURRENT_BANDWIDTH"));
        assertEquals(ApplyStatus.SUCCESSFULLY_APPLIED.getId(), row.getInt("APPLIED_STATUS"));
        assertEquals(WebserverTrackingStatus.SUCCESS_START.getId(), row.getInt("WEBSERVER_START_STATUS"));
        return row;
    }

    /** The per-connection rate of agents of no group in a location, -1 without limit_rate. */
    static long rate(String group) throws Exception {
        String conf = Files.readString(CONF);
        // Matches the default value of the nginx map block for $wintre_bw_<group>.
        Matcher m = Pattern.compile("\\$wintre_bw_" + group + " \\{\\s*default\\s+(\\d+);").matcher(conf);
        // -1 when the conf has no limit_rate at all, -2 when it has limit_rate but no map default
        // for this group.
        return conf.contains("limit_rate") ? (m.find() ? Long.parseLong(m.group(1)) : -2) : -1;
    }

    /** N Mbps, 80 % usable, store 40 % / swd 60 %, over 22 connections (40 direct agents). */
    static long expected(int mbps, int percent) {
        // One Mbps is 125000 bytes/s. expected(100, 40) = 12 500 000 × 80/100 = 10 000 000, ×
        // 40/100 = 4 000 000, /22 = 181 818 with integer division; with 60 % it is 6 000 000/22 =
        // 272 727.
        return mbps * 125000L * 80 / 100 * percent / 100 / 22;
    }

    static void assertNotStarted() throws Exception {
        assertFalse(WintreInstances.AppServerInstance.initialize().isWebserverStarted);
        // A refused start must leave nginx down and log no tracker row.
        assertTrue(new AppServerWebserverActions(WintreInstances.AppServerInstance.getEventLogger()).isNginxNotRunning());
        assertTrue(rows().isEmpty());
    }

    @Test
    void allDaysConfigurationLimitsNginxAndLogsTheSuccess() throws Exception {
        save(true, AllocationType.ALL_DAYS, 100);
        Row row = started(ApplyType.ALL_DAY, 100);
        assertEquals(expected(100, 40), rate("store"));
        assertEquals(expected(100, 60), rate("swd"));
        // The row records the inventory counts in use, and its 22 connections match the divisor in
        // expected.
        assertEquals(List.of(40, 2, 120, 22), List.of(row.getInt("DIRECT_AGENT_COUNT"), row.getInt("DS_COUNT"),
                row.getInt("DS_AGENT_COUNT"), row.getInt("DC_CONNECTION_COUNT")));
        // A successful apply marks the stored configuration APPLIED.
        assertEquals(AppliedStatus.APPLIED, WintreData.Configuration.getAppliedStatus());
    }

    @Test
    void disabledConfigurationGivesNoLimitRate() throws Exception {
        save(false, AllocationType.ALL_DAYS, 100);
        // A disabled configuration still starts nginx and logs a row, but with no bandwidth and no
        // limit_rate in the conf.
        started(ApplyType.DISABLED, null);
        assertEquals(-1, rate("store"));
        assertEquals(AppliedStatus.APPLIED, WintreData.Configuration.getAppliedStatus());
    }

    @Test
    void noConfigurationLogsNoConfiguration() throws Exception {
        Row row = started(ApplyType.NO_CONFIGURATION, null);
        // With nothing saved the row has no configuration id.
        assertNull(row.getLong("CONFIGURATION_ID"));
        assertEquals(-1, rate("store"));
    }

    @Test
    void slotConfigurationAppliesTheSlotAndSchedulesTheNextBoundary() throws Exception {
        LocalDateTime now = LocalDateTime.now();
        // The slot runs from midnight to 30 minutes from now, capped at minute 1440 so that it
        // stays within today near midnight.
        int to = Math.min(24 * 60, now.getHour() * 60 + now.getMinute() + 30);
        BwUserProfileSlot slot = saveSlots(Day.convert(now.getDayOfWeek().getValue()), to, 50);
        Row row = started(ApplyType.TIME_SLOT, 50);
        assertEquals(slot.getSlotId(), row.getLong("SLOT_ID"));
        assertEquals(expected(50, 40), rate("store"));
        // The next scheduler run is set to the slot's end, the next boundary.
        assertEquals(at(now, to), WintreData.Tracker.getGeneralData().lastSchedulerNeedToRunTime);

        // reinitialize: today has no profile now, so the outgoing bandwidth applies until midnight
        saveSlots(Day.convert(now.getDayOfWeek().plus(1).getValue()), 60, 50);
        WebserverStartedStatus status = WintreInstances.AppServerInstance.reinitialize();
        assertTrue(status.isThrottlingApplied, status.toString());
        List<Row> rows = rows();
        assertEquals(2, rows.size());
        assertEquals(ApplyType.NO_TIME_SLOT.getId(), rows.get(1).getInt("APPLY_TYPE"));
        assertEquals(WebserverTrackingStatus.SUCCESS_RESTART.getId(), rows.get(1).getInt("WEBSERVER_START_STATUS"));
        // The second row starts exactly where the first one ends, so the rows leave no gap in
        // time.
        assertEquals(rows.get(0).getLong("CONF_END_TIME"), rows.get(1).getLong("CONF_APPLYING_TIME"));
        assertEquals(expected(200, 40), rate("store"));
        // With no slot left today, the next boundary is midnight, minute 1440.
        assertEquals(at(now, 24 * 60), WintreData.Tracker.getGeneralData().lastSchedulerNeedToRunTime);

        // a run due two minutes ago that never started runs now and counts as skipped
        long due = System.currentTimeMillis() - 120000;
        WintreData.Tracker.updatedGenericData(d -> d.lastSchedulerNeedToRunTime = String.valueOf(due));
        // The due time lies two minutes in the past and no run happened, so the scheduler starts a
        // run now, which adds a third row.
        BwScheduleUtil.runSchedulerIfNotRan(WintreInstances.AppServerInstance.getEventLogger());
        assertEquals(3, awaitRows(3).size());
        // The missed due time is stored as the skipped time, and the real run time comes after it.
        assertEquals(due, WintreData.Tracker.getGeneralData().schedulerLastSkippedTime);
        assertTrue(WintreData.Tracker.getGeneralData().lastSchedulerRunTime > due);
    }

    @Test
    void productNotAllowedOrSummaryServerStartsNothing() throws Exception {
        String product = Files.readString(PRODUCT);
        // Unhides the low-bandwidth alert first, so that an empty shown-message list means a
        // refused start raised no alert.
        MessageProvider.getInstance().unhideMessage("LOW_BANDWIDTH_ALERT");
        try {
            // Any other product code refuses the start.
            Files.writeString(PRODUCT, "productcode=OTHER\n");
            assertNotStarted();
            assertTrue(MessageProvider.getInstance().getShownMessages().isEmpty());
            Files.writeString(PRODUCT, product);
            // The original product code with the summary.server property set also refuses the
            // start.
            System.setProperty("summary.server", "true");
            assertNotStarted();
        } finally {
            Files.writeString(PRODUCT, product);
            System.clearProperty("summary.server");
        }
    }

    @Test
    void noTraceForWintreStartsNothingAndReinitializeShutsDown() throws Exception {
        try {
            noTrace(true);
            assertNotStarted();
            noTrace(false);
            started(ApplyType.NO_CONFIGURATION, null);
            noTrace(true);
            // Turning noTrace on and reinitializing keeps nginx running, but with every limit_
            // directive removed.
            assertTrue(WintreInstances.AppServerInstance.reinitialize().isWebserverStarted);
            assertFalse(Files.readString(CONF).contains("limit_"));
            assertTrue(new AppServerWebserverActions(WintreInstances.AppServerInstance.getEventLogger()).isNginxRunning());
            // No new tracker row is logged for that shutdown of throttling; only the start row
            // remains.
            assertEquals(1, rows().size());
        } finally {
            noTrace(false);
        }
    }

    static void noTrace(boolean on) throws Exception {
        // The override file holds only this key; turning it off deletes the file. Either way a
        // reload is needed before the change takes effect.
        if (on) Files.writeString(BRIDGE, "noTraceForWintre=true\n");
        else Files.deleteIfExists(BRIDGE);
        FaultBridgeFetcher.reload();
    }

    @Test
    void rejectedConfRunsNginxUnthrottledAndLogsTheFailure() throws Exception {
        Path binary = Files.createTempFile(TestHome.HOME, "nginx", ".sh");
        // The wrapper exits 1 whenever it is called with -t, failing nginx's configuration test,
        // and otherwise runs the real nginx with the same arguments.
        Files.writeString(binary, "#!/bin/sh\nfor a; do [ \"$a\" = -t ] && exit 1; done\nexec nginx \"$@\"\n");
        binary.toFile().setExecutable(true);
        save(true, AllocationType.ALL_DAYS, 100);
        System.setProperty("wintre.nginx.binary", binary.toString());
        try {
            WebserverStartedStatus status = WintreInstances.AppServerInstance.initialize();
            // nginx still comes up, unthrottled, after the rejected configuration.
            assertTrue(status.isWebserverStarted && !status.isThrottlingApplied, status.toString());
        } finally {
            // Cleared rather than restored: the test assumes the property was unset beforehand.
            System.clearProperty("wintre.nginx.binary");
        }
        assertFalse(WintreInstances.AppServerInstance.hasInstance());
        assertFalse(Files.readString(CONF).contains("limit_"));
        Row row = rows().get(0);
        // The apply step itself succeeded; the failure is recorded only in the webserver status,
        // and the configuration is marked FAILED.
        assertEquals(ApplyStatus.SUCCESSFULLY_APPLIED.getId(), row.getInt("APPLIED_STATUS"));
        assertEquals(WebserverTrackingStatus.STARTED_BUT_FAILED_THROTTLING.getId(), row.getInt("WEBSERVER_START_STATUS"));
        assertEquals(AppliedStatus.FAILED, WintreData.Configuration.getAppliedStatus());
    }

    @Test
    void modifiedInventorySchedulesOneReapply() throws Exception {
        save(true, AllocationType.ALL_DAYS, 100);
        started(ApplyType.ALL_DAY, 100);
        assertFalse(WintreModificationScheduler.isModified());
        String inventory = Files.readString(INVENTORY);
        try {
            // Raising direct agents from 40 to 55 must make the scheduler see a modification.
            Files.writeString(INVENTORY, inventory.replace("directAgentCount=40", "directAgentCount=55"));
            assertTrue(WintreModificationScheduler.isModified());
            WintreInstances.AppServerInstance.modified();
            // Two modified calls in a row must lead to a single re-apply.
            WintreInstances.AppServerInstance.modified();
            awaitRows(2);
            // After the first re-apply ends, this extra pause gives any second re-apply time to
            // add a row, so that the count of two proves none was added.
            Thread.sleep(3000);
            List<Row> rows = rows();
            assertEquals(2, rows.size());
            assertEquals(55, rows.get(1).getInt("DIRECT_AGENT_COUNT"));
            assertEquals(WebserverTrackingStatus.SUCCESS_RESTART.getId(), rows.get(1).getInt("WEBSERVER_START_STATUS"));
            // With 55 direct agents the connection divisor becomes 28: 4 000 000 / 28 = 142 857.
            assertEquals(100 * 125000L * 80 / 100 * 40 / 100 / 28, rate("store"));
        } finally {
            // Restores the inventory so that later tests see 40 direct agents again.
            Files.writeString(INVENTORY, inventory);
        }
    }
}
