/*
 * Runs WintreData against a fresh in-memory H2 database for each test and against the settings
 * file in the shared temp home. The tests cover stored configurations and their applied status,
 * and user profiles with their days and slots. They also cover the Tracker log, whose rows chain
 * one applying period to the next, plus the tracking file and the validation-values file. Messages
 * published on the wintre.h8 logger are collected in LOGGED so tests can check which fault was
 * reported. The shipped settings text is read once and written back after all tests, because every
 * test shares one file.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data;

import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.query.JdbcRunner;
import com.me.devicemanagement.framework.utility.datatype.DontLimitable;
import com.me.devicemanagement.framework.utility.datatype.Percentage_0_100;
import com.me.devicemanagement.framework.utility.log.LoggerX;
import com.me.devicemanagement.framework.utility.number.Positive;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.TestHome;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.AppliedResponse;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.*;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.*;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData.*;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.*;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration.BwThrottlingService;
import org.junit.jupiter.api.*;

import java.nio.file.*;
import java.sql.Connection;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.logging.*;
import java.util.stream.Collectors;

import static com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwUserProfileTest.slot;
import static org.junit.jupiter.api.Assertions.*;

class WintreDataTest {
    /**
     * Same name as the LoggerX given to EVENT. The handler added in home records every message
     * published on this java.util.logging logger.
     */
    static final Logger JUL = Logger.getLogger("wintre.h8");
    /**
     * Shared by every test and cleared before each one, so assertions only see messages from the
     * current test.
     */
    static final List<String> LOGGED = new ArrayList<>();
    static final EventLogger EVENT = new EventLogger(new LoggerX("wintre.h8"));
    static Path settings;
    static String shipped;

    @BeforeAll
    static void home() throws Exception {
        // The test writes the temp home's copy, but the restore text is read from the project's
        // server_home. That keeps the original even after earlier tests have changed the copy.
        settings = TestHome.file("conf/DeviceManagementOnpremise/Wintre/wintre_settings.conf");
        shipped = Files.readString(Paths.get("server_home/conf/DeviceManagementOnpremise/Wintre/wintre_settings.conf"));
        JUL.addHandler(new Handler() {
            public void publish(LogRecord r) { LOGGED.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        });
    }

    @BeforeEach
    void fresh() {
        // A new database URL per test, numbered by TestHome's counter, so every test starts empty
        // and ids start again at 1.
        TestHome.freshDatabase();
        LOGGED.clear();
    }

    @AfterAll
    static void restore() throws Exception {
        // Puts the shipped text back so later test classes see the original settings.
        settings(shipped);
    }

    /**
     * Writes the file and then reloads it, so the returned values reflect the new text rather than
     * any earlier load.
     */
    static BwValidationValues settings(String text) throws Exception {
        Files.writeString(settings, text);
        return ValidationValues.reload(EVENT);
    }

    /**
     * Starts from the disabled configuration and turns control on with 100 outgoing and 40 for all
     * days; only the allocation type varies.
     */
    static BwConfiguration configuration(AllocationType allocation) {
        BwConfiguration c = BwConfiguration.disabled();
        c.isBandwidthControlEnabled = true;
        c.outgoingBandwidth = 100;
        c.allocationType = allocation;
        c.allocatedBandwidthForAllDays = 40;
        return c;
    }

    /**
     * Builds an unsaved profile bound to the given configuration id, with days and slots kept in
     * the given order.
     */
    static BwUserProfile profile(long configurationId, String name, List<Day> days, BwUserProfileSlot... slots) {
        BwUserProfile p = new BwUserProfile(-1, configurationId);
        p.profileName = name;
        p.days = new LinkedHashSet<>(days);
        p.timeSlots = new LinkedHashSet<>(Arrays.asList(slots));
        return p;
    }

    static Row row(long logId) throws Exception {
        return Tracker.getRow(logId);
    }

    @Test
    void configurationIsStoredAndItsStatusRead() throws Exception {
        // On an empty database nothing is present, the last id compares equal to -1, the status is
        // INVALID_ID and the count is 0.
        assertFalse(Configuration.get().isPresent());
        assertFalse(Configuration.isPresent());
        assertTrue(Configuration.isLastConfigurationIdEquals(-1));
        assertEquals(AppliedStatus.INVALID_ID, Configuration.getAppliedStatus());
        assertEquals(0, Configuration.getConfigurationCount(1));

        long before = System.currentTimeMillis();
        // Ids are given in insertion order starting at 1. add returns the stored configuration
        // with its id and an update time no earlier than the call.
        assertEquals(1, Configuration.add(configuration(AllocationType.TIME_SLOTS)).configurationId);
        BwConfiguration added = Configuration.add(configuration(AllocationType.ALL_DAYS));
        assertEquals(2, added.configurationId);
        assertTrue(added.getLastUpdatedTime() >= before);
        assertEquals(100, added.outgoingBandwidth);
        assertTrue(Configuration.isPresent());

        BwConfiguration latest = Configuration.get().get();
        assertEquals(2, latest.configurationId);
        assertTrue(latest.isBandwidthControlEnabled);
        assertEquals(AllocationType.ALL_DAYS, latest.allocationType);
        assertEquals(40, latest.allocatedBandwidthForAllDays);
        // An ALL_DAYS configuration reads back with no profile list.
        assertNull(latest.userProfiles);

        assertTrue(Configuration.isLastConfigurationIdEquals(2));
        assertFalse(Configuration.isLastConfigurationIdEquals(1));
        assertFalse(Configuration.isLastConfigurationIdEquals(-1));
        assertTrue(Configuration.isConfigurationCountEquals(2));
        assertFalse(Configuration.isConfigurationCountEquals(3));
        // The count depends on UPDATED_TIME: with configuration 1 moved back to 0,
        // getConfigurationCount(1) finds exactly that one row.
        try (Connection c = JdbcRunner.connect()) {
            c.createStatement().execute("UPDATE BandwidthConfiguration SET UPDATED_TIME = 0 WHERE CONFIGURATION_ID = 1");
        }
        assertEquals(1, Configuration.getConfigurationCount(1));

        // A fresh configuration reads IN_PROGRESS. Only the latest id's status is reported, so
        // FAILED on id 1 leaves APPLIED.
        assertEquals(AppliedStatus.IN_PROGRESS, Configuration.getAppliedStatus());
        Configuration.updateAppliedStatus(2, AppliedStatus.APPLIED);
        Configuration.updateAppliedStatus(1, AppliedStatus.FAILED);
        assertEquals(AppliedStatus.APPLIED, Configuration.getAppliedStatus());
        // While the save flag is set, the no-argument call reports IN_PROGRESS but
        // getAppliedStatus(false) reads the stored value. The finally resets the static flag so
        // other tests are unaffected.
        BwThrottlingService.IS_SAVE_COMPLETE_DETAIL_API_RUNNING.set(true);
        try {
            assertEquals(AppliedStatus.IN_PROGRESS, Configuration.getAppliedStatus());
            assertEquals(AppliedStatus.APPLIED, Configuration.getAppliedStatus(false));
        } finally {
            BwThrottlingService.IS_SAVE_COMPLETE_DETAIL_API_RUNNING.set(false);
        }
    }

    @Test
    void finalAppliedResponseWaitsForAFinalStatus() throws Exception {
        Configuration.add(configuration(AllocationType.ALL_DAYS));
        Configuration.updateAppliedStatus(1, AppliedStatus.APPLIED);
        // A final status returns at once: APPLIED has no error message, and FAILED has the fixed
        // failure text.
        AppliedResponse response = Configuration.getFinalAppliedResponse();
        assertEquals(AppliedStatus.APPLIED, response.status);
        assertNull(response.errorMessage);

        Configuration.updateAppliedStatus(1, AppliedStatus.FAILED);
        assertEquals("Unable to apply the bandwidth settings.", Configuration.getFinalAppliedResponse().errorMessage);

        Configuration.updateAppliedStatus(1, AppliedStatus.IN_PROGRESS);
        // While the call waits on IN_PROGRESS, this thread sets SKIPPED after 1.5 seconds. The
        // call then returns SKIPPED with a message, and join makes sure the thread has ended.
        Thread later = new Thread(() -> {
            try {
                Thread.sleep(1500);
                Configuration.updateAppliedStatus(1, AppliedStatus.SKIPPED);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        later.start();
        response = Configuration.getFinalAppliedResponse();
        later.join();
        assertEquals(AppliedStatus.SKIPPED, response.status);
        assertNotNull(response.errorMessage);

        Configuration.updateAppliedStatus(1, AppliedStatus.IN_PROGRESS);
        // When IN_PROGRESS never changes, the call stops waiting and returns IN_PROGRESS with the
        // failure text.
        response = Configuration.getFinalAppliedResponse();
        assertEquals(AppliedStatus.IN_PROGRESS, response.status);
        assertEquals("Unable to apply the bandwidth settings.", response.errorMessage);
    }

    @Test
    void profilesKeepOnlyTheirOwnDaysAndSlots() throws Exception {
        // Two configurations, so the profile "old" on configuration 1 must not appear among
        // configuration 2's profiles.
        Configuration.add(configuration(AllocationType.TIME_SLOTS));
        Configuration.add(configuration(AllocationType.TIME_SLOTS));
        UserProfile.add(profile(1, "old", List.of(Day.MONDAY), slot("01:00", "02:00", 1)));
        BwUserProfile work = UserProfile.add(profile(2, "work", List.of(Day.MONDAY, Day.FRIDAY),
                slot("09:00", "12:30", 10), slot("12:30", "24:00", 20)));
        UserProfile.add(profile(2, "weekend", List.of(Day.SATURDAY), slot("00:00", "24:00", 5)));
        // A profile with no days and no slots is still stored and reads back with empty sets, not
        // null.
        UserProfile.add(profile(2, "empty", List.of()));

        assertEquals(2, work.configurationId);
        assertEquals(Set.of(Day.MONDAY, Day.FRIDAY), work.days);
        Set<Long> slotIds = new HashSet<>();
        for (BwUserProfileSlot s : work.timeSlots) {
            // Each saved slot gets its own positive slot id and a positive profile id.
            assertTrue(slotIds.add(s.getSlotId()) && s.getSlotId() > 0);
            assertTrue(s.profileId > 0);
        }

        BwConfiguration latest = Configuration.get().get();
        // A TIME_SLOTS configuration reads back without an all-days bandwidth, even though the
        // helper set 40.
        assertNull(latest.allocatedBandwidthForAllDays);
        Map<String, BwUserProfile> byName = new HashMap<>();
        latest.userProfiles.forEach(p -> byName.put(p.profileName, p));
        assertEquals(Set.of("work", "weekend", "empty"), byName.keySet());
        BwUserProfile read = byName.get("work");
        assertTrue(read.isSame(work));
        // The read profile matches the saved one, and its slots keep the ids given at save time.
        assertEquals(slotIds, read.timeSlots.stream().map(BwUserProfileSlot::getSlotId).collect(Collectors.toSet()));
        assertEquals(Set.of(Day.SATURDAY), byName.get("weekend").days);
        assertEquals(1, byName.get("weekend").timeSlots.size());
        assertTrue(byName.get("empty").days.isEmpty());
        assertTrue(byName.get("empty").timeSlots.isEmpty());
        // Configuration 1 keeps its single profile; configuration 3 does not exist, so get returns
        // empty.
        assertEquals(1, UserProfile.get(1).get().size());
        assertFalse(UserProfile.get(3).isPresent());
    }

    @Test
    void trackerChainsRowsAndRecordsOutcomes() throws Exception {
        ApplyFailedReason reason = new ApplyFailedReason(new Exception("boom"));
        // These nine calls create log rows 1 to 9 in order: no configuration, disabled without an
        // id, disabled 5, all day 40, slot 7 at 20, no slot at 30, a pre-apply error, an
        // untraceable failure, and all day 50.
        Tracker noConf = Tracker.applyingNoConfiguration();
        Tracker disabled = Tracker.applyingDisabled(-1);
        Tracker.applyingDisabled(5);
        Tracker allDay = Tracker.applyingAllDay(5, 40);
        Tracker slot = Tracker.applyingSlot(5, 7, 20);
        Tracker noSlot = Tracker.applyingNoSlot(5, 30);
        Tracker.preApplyingError(reason);
        Tracker.untracablyFailedApplying(reason);
        Tracker.applyingAllDay(5, 50);

        // Each applying row starts when the previous one ends, chaining rows 1 to 7. Row 7, the
        // pre-apply error, is closed. Row 8 has no start time, and row 9 starts at row 8's end and
        // stays open.
        for (long id = 1; id < 7; id++) {
            assertEquals(row(id).getLong("CONF_END_TIME"), row(id + 1).getLong("CONF_APPLYING_TIME"));
        }
        assertNotNull(row(7).getLong("CONF_END_TIME"));
        assertNull(row(8).getLong("CONF_APPLYING_TIME"));
        assertEquals(row(8).getLong("CONF_END_TIME"), row(9).getLong("CONF_APPLYING_TIME"));
        assertNull(row(9).getLong("CONF_END_TIME"));
        // APPLY_TYPE for rows 1 to 6 is 4 for no configuration, 3 for both disabled rows, 1 for
        // all day, 2 for a slot and 5 for no slot.
        int[] types = {4, 3, 3, 1, 2, 5};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], row(i + 1).getInt("APPLY_TYPE"));
        }
        // Disabled with -1 stores no configuration id, while disabled with 5 stores 5.
        assertNull(row(2).getLong("CONFIGURATION_ID"));
        assertEquals(5, row(3).getLong("CONFIGURATION_ID"));
        assertEquals(40, row(4).getInt("CURRENT_BANDWIDTH"));
        assertEquals(7, row(5).getLong("SLOT_ID"));
        assertEquals(ApplyStatus.PRE_APPLY_ERROR.getId(), row(7).getInt("APPLIED_STATUS"));
        // The reason text starts with the exception message followed by "==".
        assertTrue(row(7).getString("APPLY_FAILED_REASON").startsWith("boom=="));
        assertEquals(ApplyStatus.UNTRACEABLE_EXCEPTION_OCCURRED.getId(), row(8).getInt("APPLIED_STATUS"));

        // Outcomes are recorded through the original Tracker objects after later rows exist, so
        // each update must reach its own row and not the newest one.
        noConf.failedApplying(ApplyStatus.UNABLE_TO_MODIFY_CONF, reason);
        disabled.failedApplying(ApplyStatus.EXCEPTION_OCCURRED);
        // successfullyApplied copies these StaticData values into row 4. The no-limit direct-agent
        // connection count is stored as -1, and the 25 percent share as 25.
        StaticData.directAgentCount = 3;
        StaticData.dsCount = 1;
        StaticData.dsAgentCount = 2;
        StaticData.directAgentConnCount = DontLimitable.dont_limit();
        StaticData.dsConnCount = DontLimitable.positiveInteger("6");
        StaticData.dsBandwidth = DontLimitable.percentage(new Percentage_0_100(25));
        allDay.successfullyApplied();
        allDay.successStartingWebserver(120);
        slot.successRestartingWebserver(80);
        noSlot.failedApplyingToWebserver(WebserverTrackingStatus.UNABLE_TO_START_AND_APPLY_THROTTLING, "bad", 9);

        // Row 1 stores -4 and the reason text for UNABLE_TO_MODIFY_CONF, and row 2 stores -6 for
        // EXCEPTION_OCCURRED. Row 3 was never finished, so its status stays null.
        assertEquals(-4, row(1).getInt("APPLIED_STATUS"));
        assertEquals(reason.getText(), row(1).getString("APPLY_FAILED_REASON"));
        assertEquals(-6, row(2).getInt("APPLIED_STATUS"));
        assertNull(row(3).getInt("APPLIED_STATUS"));
        Row applied = row(4);
        assertEquals(List.of(1, 3, 1, 2, -1, 6, 25, 1, 120), List.of(applied.getInt("APPLIED_STATUS"),
                applied.getInt("DIRECT_AGENT_COUNT"), applied.getInt("DS_COUNT"), applied.getInt("DS_AGENT_COUNT"),
                applied.getInt("DC_CONNECTION_COUNT"), applied.getInt("DS_CONNECTION_COUNT"),
                applied.getInt("DS_BANDWIDTH_PERCENT"), applied.getInt("WEBSERVER_START_STATUS"),
                applied.getInt("WEBSERVER_START_DURATION")));
        // A restart records start status 2 with its 80 duration. A failure records -3 with its
        // error message.
        assertEquals(2, row(5).getInt("WEBSERVER_START_STATUS"));
        assertEquals(80, row(5).getInt("WEBSERVER_START_DURATION"));
        assertEquals(-3, row(6).getInt("WEBSERVER_START_STATUS"));
        assertEquals("bad", row(6).getString("WEBSERVER_ERROR_MESSAGE"));

        long old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2);
        // updateAccessLogAnalysedData edits a row through the callback; here row 1 is moved back
        // two days and given a store-request total.
        Tracker.updateAccessLogAnalysedData(1, r -> r.set("CONF_APPLYING_TIME", old).set("TOTAL_STORE_REQUEST", 7));
        assertEquals(7, row(1).getInt("TOTAL_STORE_REQUEST"));
        // After the change, the one-day status query returns 7 rows and the three-day analyser
        // query returns 8 of the 9.
        assertEquals(7, Tracker.getLastNDaysStatusData(1).size("BandwidthConfigurationLog"));
        assertEquals(8, Tracker.getLastNDaysDataForAnalyser(3).size("BandwidthConfigurationLog"));

        // Once row 9 has an end time of 1, the next applying call leaves it as it is instead of
        // closing it again.
        Tracker.updateAccessLogAnalysedData(9, r -> r.set("CONF_END_TIME", 1L));
        Tracker.applyingNoConfiguration();
        assertEquals(1L, row(9).getLong("CONF_END_TIME"));
    }

    @Test
    void consumeAllRowsPagesPast500() throws Exception {
        // 501 rows, one more than 500; both the count and the distinct ids show every row is
        // visited exactly once.
        for (int i = 0; i < 501; i++) {
            Tracker.applyingNoConfiguration();
        }
        List<Long> ids = new ArrayList<>();
        Tracker.consumeAllRows(r -> ids.add(r.getLong("LOG_ID")));
        assertEquals(501, ids.size());
        assertEquals(501, new HashSet<>(ids).size());
    }

    @Test
    void generalDataIsWrittenToTheTrackingFile() throws Exception {
        // The current value is saved and written back in finally, so the shared tracking file is
        // left as it was found.
        Long kept = Tracker.getGeneralData().settingsIntroducedTime;
        try {
            // The update is written to wintre_tracking.conf as a key=value line, and
            // getGeneralData then reads 42 back.
            Tracker.updatedGenericData(d -> d.settingsIntroducedTime = 42L);
            assertTrue(Files.readString(TestHome.file("conf/DeviceManagementOnpremise/Wintre/wintre_tracking.conf"))
                    .contains("settingsIntroducedTime=42"));
            assertEquals(42L, Tracker.getGeneralData().settingsIntroducedTime);
        } finally {
            Tracker.updatedGenericData(d -> d.settingsIntroducedTime = kept);
        }
    }

    @Test
    void settingsFileIsRewrittenOnlyOnChange() throws Exception {
        // Loading the shipped file gives a minimum bandwidth of 16.
        BwValidationValues values = settings(shipped);
        assertTrue(ValidationValues.doesFileExists());
        assertEquals(16, values.minimumBandwidth);
        // Changing the returned object does not change what get returns later.
        values.minimumBandwidth = 1;
        assertEquals(16, ValidationValues.get(EVENT).minimumBandwidth);

        // Writing the same minimum and clearing warnings that are absent leave the file text
        // unchanged.
        ValidationValues.updateMinimumBandwidth(EVENT, 16);
        ValidationValues.clearWarnMinimumBandwidth(EVENT);
        assertEquals(shipped, Files.readString(settings));

        // Changed values are written as key=value lines, and a reload reads the new warning
        // minimum back.
        ValidationValues.updateMinimumBandwidth(EVENT, 20);
        ValidationValues.updateWarnMinimumBandwidth(EVENT, 8, MinBandwidthWarningType.ALLOCATED_BANDWIDTH);
        ValidationValues.updateMetrackExpireTime(EVENT, 123L);
        String text = Files.readString(settings);
        assertTrue(text.contains("minimumBandwidth=20") && text.contains("warningMinimumBandwidth=8")
                && text.contains("warningType=ALLOCATED_BANDWIDTH") && text.contains("metrackExpireTime=123"));
        assertEquals(Optional.of(8), ValidationValues.reload(EVENT).warningMinimumBandwidth);

        // The appended comment survives repeating the same three updates, so updates whose value
        // is unchanged do not rewrite the file.
        Files.writeString(settings, text + "#kept\n");
        ValidationValues.updateMinimumBandwidth(EVENT, 20);
        ValidationValues.updateWarnMinimumBandwidth(EVENT, 8, MinBandwidthWarningType.ALLOCATED_BANDWIDTH);
        ValidationValues.updateMetrackExpireTime(EVENT, 123L);
        assertTrue(Files.readString(settings).endsWith("#kept\n"));

        // Clearing removes both warning keys from the file, and the reloaded type is empty.
        ValidationValues.clearWarnMinimumBandwidth(EVENT);
        assertFalse(Files.readString(settings).contains("warning"));
        assertFalse(ValidationValues.reload(EVENT).warningType.isPresent());
    }

    @Test
    void settingsFileFaultsAreLogged() throws Exception {
        // A warning bandwidth without its type, or a type without its bandwidth, is each logged
        // under its own message key.
        settings("warningMinimumBandwidth=5\n");
        assertTrue(LOGGED.contains("dataActions.EXPECTED_WARNING_BANDWIDTH_TYPE_PROP_NOT_PRESENT"));
        settings("warningType=ALLOCATED_BANDWIDTH\n");
        assertTrue(LOGGED.contains("dataActions.EXPECTED_WARNING_BANDWIDTH_PROP_NOT_PRESENT"));

        // A non-numeric minimum falls back to 16, and the most recent message is the fetch error.
        assertEquals(16, settings("minimumBandwidth=abc\n").minimumBandwidth);
        assertTrue(LOGGED.get(LOGGED.size() - 1).startsWith("dataActions.ERROR_FETCHING_VALIDATION_VALUES"));
        // After that failed load, get reads the file again and returns 30 without an explicit
        // reload.
        Files.writeString(settings, "minimumBandwidth=30\n");
        assertEquals(30, ValidationValues.get(EVENT).minimumBandwidth);

        // With the file deleted, doesFileExists is false and a reload gives the default of 16.
        Files.delete(settings);
        assertFalse(ValidationValues.doesFileExists());
        assertEquals(16, ValidationValues.reload(EVENT).minimumBandwidth);
    }
}
