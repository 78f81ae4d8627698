/*
 * Persists and caches the bandwidth-throttling settings and keeps a log of each attempt to apply
 * them. ValidationValues keeps one parsed copy of a properties file in a static field, and writes
 * the file back only when an update changes that copy. Configuration, UserProfile and
 * UserProfileSlot map rows of the configuration, profile, day and slot tables to and from their
 * objects, with the latest configuration chosen by the highest CONFIGURATION_ID. Tracker adds one
 * log row per apply attempt, always closing the previous latest row first, and later fills in
 * status, webserver and traffic columns by LOG_ID. StaticData holds shared counts that Tracker
 * copies into a log row on success.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.query.basics.select.SelectColumnOnly;
import com.me.devicemanagement.framework.server.util.query.basics.update.UpdateColumnOnly;
import com.me.devicemanagement.framework.server.util.query.insert.EcInsertAddRow;
import com.me.devicemanagement.framework.server.util.query.insert.EcInsertQuery;
import com.me.devicemanagement.framework.server.util.query.select.EcSelectQuery;
import com.me.devicemanagement.framework.server.util.query.update.EcUpdateQuery;
import com.me.devicemanagement.framework.utility.BooleanBiResult;
import com.me.devicemanagement.framework.utility.datatype.DontLimitable;
import com.me.devicemanagement.framework.utility.datatype.Percentage_0_100;
import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.file.FolderX;
import com.me.devicemanagement.framework.utility.function.ThrowableConsumer;
import com.me.devicemanagement.framework.utility.number.Positive;
import com.me.devicemanagement.framework.utility.properties.PropertiesUtil;
import com.me.devicemanagement.framework.utility.repeat.Repeat;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.AppliedResponse;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.AllocationType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.AppliedStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.ConfigurationType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.Day;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.MinBandwidthWarningType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwUserProfile;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwUserProfileSlot;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwValidationValues;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.ApplyFailedReason;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.ApplyStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.ApplyType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.WebserverTrackingStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.WintreTrackingDataV2;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration.BwThrottlingService;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Holds only static nested classes, each grouping the reads and writes for one table or one conf
 * file; no instance state lives here.
 */
public class WintreData {

    /**
     * Manage Wintre Validation Values
     */
    public static class ValidationValues {
        /**
         * Cached parse of the settings file; null means not loaded yet. It is read and replaced
         * only inside the class's synchronized static methods, which share the class monitor.
         */
        private static BwValidationValues         validationValues = null;
        /**
         * Resolves to conf/DeviceManagementOnpremise/Wintre/wintre_settings.conf under the server
         * home.
         */
        private static final FileX DEFAULT_CONF_FILE       = FolderX.SERVER_HOME().cd("conf").cd("DeviceManagementOnpremise").cd("Wintre").file("wintre_settings.conf");

        public static boolean doesFileExists() {
            return DEFAULT_CONF_FILE.exists();
        }

        /**
         * Retrieves the validation values.The values are fetched from the conf file
         * which is "wintre_settings.conf".The properties are parsed as
         * BwValidationValue if not the method returns the default values.
         *
         * @param event - we log
         * @return BwValidationValues
         */
        public synchronized static BwValidationValues get(EventLogger event) {
            // Once loaded, the file is not read again until reload clears the cache; each caller
            // gets a clone, while update() is the path that changes the cached instance itself.
            if (validationValues != null) {
                return validationValues.clone();
            }
            try {
                // If reading or mapping throws, the assignment never happens, so the cache stays
                // null and the next call tries the file again.
                validationValues = DEFAULT_CONF_FILE.readAsProperties().map(new BwValidationValues());
                // The warning bandwidth and its type are meant to appear together; both missing is
                // a valid state and logs nothing.
                if (! validationValues.warningMinimumBandwidth.isPresent() ||
                    ! validationValues.warningType.isPresent()) {
                        // Example: warningMinimumBandwidth present but warningType missing logs
                        // the type-missing event; the reverse case logs the bandwidth-missing
                        // event.
                        if (validationValues.warningMinimumBandwidth.isPresent()) {
                            event.dataActions.EXPECTED_WARNING_BANDWIDTH_TYPE_PROP_NOT_PRESENT();
                        }
                        else if (validationValues.warningType.isPresent()) {
                            event.dataActions.EXPECTED_WARNING_BANDWIDTH_PROP_NOT_PRESENT();
                        }
                }
                return validationValues.clone();
            } catch (Exception ex) {
                // Errors are logged and not thrown, so callers always get a usable value, falling
                // back to the defaults.
                event.dataActions.ERROR_FETCHING_VALIDATION_VALUES(ex);
                return BwValidationValues.DEFAULT();
            }
        }

        /**
         * This method empties the cached data var to reload it in next request
         * @param event - we log
         */
        public synchronized static BwValidationValues reload(EventLogger event) {
            // Clearing first forces get() to skip its cached branch and parse the file again.
            validationValues = null;
            return get(event);
        }

        /**
         * This method will update the minimum bandwidth value in the file.
         * @param event - we log
         * @param minimumBandwidth - minimum bandwidth in mbps
         * @see ValidationValues#update(Consumer) update method is used to write into the file.
         */
        public synchronized static void updateMinimumBandwidth(EventLogger event, int minimumBandwidth) {
            // Failures are caught and logged here, so callers get no signal that the file was not
            // written.
            try {
                // The intent is logged before the write is tried, so a failed update leaves both
                // this entry and the error entry in the log.
                event.dataActions.UPDATING_MIN_REQ_BANDWIDTH(minimumBandwidth);
                update(v -> v.minimumBandwidth = minimumBandwidth);
            } catch (Exception ex) {
                event.dataActions.ERROR_UPDATING_MIN_REQ_BANDWIDTH_IN_FILE(DEFAULT_CONF_FILE, minimumBandwidth, ex);
            }
        }

        /**
         * Works Same as {@link ValidationValues#updateMinimumBandwidth(EventLogger, int)}
         * This method will update the warning minimum bandwidth value in the file.
         * @param event - we log
         * @param warningBandwidth - warning minimum bandwidth in mbps
         * @param warningType - determines what is the warning related to this bandwidth value
         * @see MinBandwidthWarningType - what warning type are possible
         */
        public synchronized static void updateWarnMinimumBandwidth(EventLogger event, int warningBandwidth, MinBandwidthWarningType warningType) {
            try {
                event.dataActions.UPDATING_WARN_MIN_REQ_BANDWIDTH(warningBandwidth, warningType);
                // Both fields are set in one consumer, so they are compared and written together
                // and the file keeps them as a pair.
                update( v -> {
                    v.warningMinimumBandwidth = Optional.of(warningBandwidth);
                    v.warningType = Optional.of(warningType);
                });
            } catch(Exception ex) {
                event.dataActions.ERROR_UPDATING_WARN_MIN_REQ_BANDWIDTH_IN_FILE(DEFAULT_CONF_FILE, warningBandwidth, warningType, ex);
            }
        }

        /**
         * Reads the cache directly instead of calling get(), so the settings must already have
         * been loaded by get() or reload() before this runs.
         */
        public synchronized static void clearWarnMinimumBandwidth(EventLogger event) {
            try {
                // Returns early without touching the file when no warning bandwidth is stored.
                if (! validationValues.warningMinimumBandwidth.isPresent()) {
                    event.dataActions.ALREADY_CLEARED_WARN_MIN_REQ_BANDWIDTH();
                    return;
                }
    
                event.dataActions.CLEARING_WARN_MIN_REQ_BANDWIDTH();
                // Empties both Optionals together, so the pair is written out as absent, which
                // get() treats as the valid no-warning state.
                update( v -> {
                    v.warningMinimumBandwidth = Optional.empty();
                    v.warningType = Optional.empty();
                });
            } catch(Exception ex) {
                // Errors are only logged
                event.dataActions.ERROR_CLEARING_WARN_MIN_REQ_BANDWIDTH_IN_FILE(DEFAULT_CONF_FILE, ex);
            }
        }

        /**
         * Same pattern as the bandwidth updates: log, apply through update(), and only log any
         * failure.
         */
        public synchronized static void updateMetrackExpireTime(EventLogger event, long newExpireTime) {
            try {
                event.dataActions.UPDATING_METRACK_EXPIRE_TIME(newExpireTime);
                update(v -> {
                    v.metrackExpireTime = newExpireTime;
                });
            } catch(Exception ex) {
                event.dataActions.ERROR_UPDATING_METRACK_EXPIRE_TIME(DEFAULT_CONF_FILE, newExpireTime, ex);
            }
        }

        /**
         * This method will update the validation values in the file if the consumer changed them.
         * @param    consumer    applies the new data to the cached validation values
         */
        private static void update(Consumer<BwValidationValues> consumer) throws InvocationTargetException, IllegalAccessException, IOException {
            // Uses the cached instance, so get() or reload() must have loaded it first. The whole
            // object is mapped back to properties and the file is overwritten only when isChanged
            // reports a difference, so an update to the same value skips the write.
            if ( validationValues.isChanged(consumer) ) {
                PropertiesUtil.mapToProperty(validationValues).writeToFile(DEFAULT_CONF_FILE);
            }
        }
    }

    /**
     * Reads and writes rows of the BandwidthConfiguration table, where each save adds a new row
     * and the newest row is the one in effect.
     */
    public static class Configuration {
        /**
         * Retrieves the complete Bandwidth Configuration details incuding user
         * profile details from the latest inserted row in BandwidthConfiguration
         * table or an empty Optional if no data
         *
         * @return Bandwidth Configuration
         */
        public static Optional<BwConfiguration> get() throws DataAccessException {
            // Sorting CONFIGURATION_ID descending with a limit of one picks the most recently
            // inserted configuration.
            DataObject dataObject = EcSelectQuery
                                            .from("BandwidthConfiguration")
                                                .selectFrom("BandwidthConfiguration").all()
                                            .limitOne().sort("BandwidthConfiguration", "CONFIGURATION_ID").desc()
                                   .build().getThroughPersistence();

            if (dataObject.isEmpty()) {
                return Optional.empty();
            }

            // Profiles are fetched by the same CONFIGURATION_ID; when none exist, userProfiles
            // keeps whatever value parse left.
            Optional<BwConfiguration> configuration = Optional.of(parse(dataObject.getRow("BandwidthConfiguration")));
            UserProfile.get(configuration.get().configurationId).ifPresent( p -> configuration.get().userProfiles = p );
            return configuration;
        }

        /**
         * Counts configurations whose UPDATED_TIME falls in the last nDay days; for nDay = 7 the
         * cutoff is now minus 604,800,000 ms.
         */
        public static int getConfigurationCount(int nDay) throws DataAccessException {
            return EcSelectQuery
                            .from("BandwidthConfiguration")
                                .selectFrom("BandwidthConfiguration").column("CONFIGURATION_ID")
                                    .where("UPDATED_TIME").greaterThanOrEqual(System.currentTimeMillis()-TimeUnit.DAYS.toMillis(nDay))
                        .build().getThroughPersistence().size("BandwidthConfiguration");
        }

        /**
         * At most count rows are fetched, so this is true when the table holds at least count
         * rows, not exactly count. Example: count = 2 with five rows returns two rows and gives
         * true.
         */
        public static boolean isConfigurationCountEquals(int count) throws MetaDataException, DataAccessException {
            return EcSelectQuery
                        .from("BandwidthConfiguration")
                            .selectFrom("BandwidthConfiguration").column("CONFIGURATION_ID")
                    .limit(count).autoSort()
                            .build().getThroughPersistence().size("BandwidthConfiguration") == count;
        }

        /**
         * True when at least one configuration row exists.
         */
        public static boolean isPresent() throws MetaDataException, DataAccessException {
            return isConfigurationCountEquals(1);
        }

        /**
         * Inserts new Bandwidth Configuration details into Bandwidth Configuration table
         *
         * @param configuration
         * @return the inserted Bandwidth Configuration
         */
        public static BwConfiguration add(BwConfiguration configuration) throws DataAccessException {
            // The result is parsed from the row the insert returned, so it carries the
            // CONFIGURATION_ID from that row; user profiles are not stored here and are absent
            // from the result.
            return parse(EcInsertQuery
                            .into("BandwidthConfiguration")
                            .newRow( row -> {
                                row.set("IS_BANDWIDTH_CONTROL_ENABLED", configuration.isBandwidthControlEnabled);
                                row.set("CONFIGURATION_TYPE", configuration.configurationType.id);
                                // Only a MANUAL configuration keeps its outgoing bandwidth; any
                                // other type stores -1.
                                row.set("OUTGOING_BANDWIDTH", (configuration.configurationType==ConfigurationType.MANUAL) ? configuration.outgoingBandwidth : -1);
                                // UPDATED_TIME is stamped here, not taken from the caller, and
                                // getConfigurationCount filters on it.
                                row.set("UPDATED_TIME", System.currentTimeMillis());
                                row.set("ALLOCATION_TYPE", configuration.allocationType.id);
                                row.set("ALLOCATED_BANDWIDTH_FOR_ALL_DAYS", configuration.allocatedBandwidthForAllDays);
                            })
                        .build().insertThroughPersistence().getRow("BandwidthConfiguration"));
        }

        /**
         * Parses the row information from Bandwidth Configuration Table into Bandwidth Configuration POJO
         *
         * @param row
         * @return Bandwidth Configuration
         */
        private static BwConfiguration parse(Row row) {
            BwConfiguration c = new BwConfiguration();
            c.configurationId = row.getLong("CONFIGURATION_ID");
            c.isBandwidthControlEnabled = row.getBoolean("IS_BANDWIDTH_CONTROL_ENABLED");
            c.outgoingBandwidth = row.getInt("OUTGOING_BANDWIDTH");
            c.setLastUpdatedTime(row.getLong("UPDATED_TIME"));
            c.configurationType = ConfigurationType.convert(row.getInt("CONFIGURATION_TYPE"));
            c.allocationType = AllocationType.convert(row.getInt("ALLOCATION_TYPE"));
            // The all-days bandwidth is read only for the ALL_DAYS allocation type; for other
            // types the field keeps its default.
            if (c.allocationType == AllocationType.ALL_DAYS) {
                c.allocatedBandwidthForAllDays = row.getInt("ALLOCATED_BANDWIDTH_FOR_ALL_DAYS");
            }
            return c;
        }

        /**
         * Compares a caller's id with the newest configuration's id, to tell whether that
         * configuration is still the latest one.
         */
        public static boolean isLastConfigurationIdEquals(long configurationId) throws DataAccessException {
            DataObject dataObject = EcSelectQuery
                                                        .from("BandwidthConfiguration")
                                                        .selectFrom("BandwidthConfiguration").column("CONFIGURATION_ID")
                                                    .limitOne()
                                                    .sort("BandwidthConfiguration", "CONFIGURATION_ID").desc()
                                            .build().getThroughPersistence();
            // With no rows, only the sentinel id -1 counts as matching.
            if (dataObject.isEmpty()) {
                return configurationId == -1;
            }
            return dataObject.getRow("BandwidthConfiguration").getLong("CONFIGURATION_ID") == configurationId;
        }

        public static AppliedStatus getAppliedStatus() throws DataAccessException {
            return getAppliedStatus(true);
        }

        /**
         * When checkCurrentlyRunning is set and the save-complete-detail flag is up, the database
         * is not read and IN_PROGRESS is returned.
         */
        public static AppliedStatus getAppliedStatus(boolean checkCurrentlyRunning) throws DataAccessException {
            if (checkCurrentlyRunning && BwThrottlingService.IS_SAVE_COMPLETE_DETAIL_API_RUNNING.get()) {
                return AppliedStatus.IN_PROGRESS;
            }
            DataObject dataObject = EcSelectQuery
                                                        .from("BandwidthConfiguration")
                                                        .selectFrom("BandwidthConfiguration").columns("CONFIGURATION_ID", "APPLIED_STATUS")
                                                    .limitOne()
                                                    .sort("BandwidthConfiguration", "CONFIGURATION_ID").desc()
                                            .build().getThroughPersistence();
            // INVALID_ID means the table has no configuration at all.
            if (dataObject.isEmpty()) {
                return AppliedStatus.INVALID_ID;
            }
            return AppliedStatus.convert(dataObject.getRow("BandwidthConfiguration").getInt("APPLIED_STATUS"));
        }

        public static AppliedResponse getFinalAppliedResponse() throws InterruptedException, DataAccessException {
            // Polls getAppliedStatus() through Repeat with retry(10, 1000L) until isFinalStatus
            // accepts a status; isSuccess is false when the retries run out first.
            BooleanBiResult<AppliedStatus> status = Repeat.codeWithoutException(Configuration::getAppliedStatus)
                                                                  .until(AppliedStatus::isFinalStatus)
                                                                  .retry(10, 1000L)
                                                                  .execute();

            AppliedResponse response = new AppliedResponse();
            // A status that never became final is reported as IN_PROGRESS.
            if (status.isSuccess) {
                response.status  = status.result;
            }
            else {
                response.status = AppliedStatus.IN_PROGRESS;
            }
            // FAILED, IN_PROGRESS and SKIPPED all carry the same localized error message; other
            // final statuses leave errorMessage unset.
            if (response.status == AppliedStatus.FAILED || response.status == AppliedStatus.IN_PROGRESS || response.status == AppliedStatus.SKIPPED) {
                response.errorMessage = I18N.getMsg("ems.admin.bwsettings.error.Unable_To_Apply_Bw");
            }
            return response;
        }

        /**
         * Writes the status id onto the configuration row with the given id.
         */
        public static void updateAppliedStatus(long id, AppliedStatus status) throws DataAccessException {
            EcUpdateQuery
            .into("BandwidthConfiguration")
                .set("APPLIED_STATUS", status.getId())
                .where("CONFIGURATION_ID").equal(id)
            .build().updateThroughPersistence();
        }
    }

    /**
     * Maps a configuration's user profiles together with their days and time slots.
     */
    public static class UserProfile {

        /**
         * Returns an empty Optional, not an empty set, when the configuration has no profiles.
         */
        public static Optional<Set<BwUserProfile>> get(long configurationId) throws DataAccessException {

                // Days join on both PROFILE_ID and CONFIGURATION_ID, slots on PROFILE_ID only; the
                // joined result is split back per profile by parse.
                DataObject dataObject = EcSelectQuery
                                                .from("BandwidthUserProfile")
                                                .leftJoin("BandwidthUserProfileDays").on("PROFILE_ID", "CONFIGURATION_ID").equals("BandwidthUserProfile", "PROFILE_ID", "CONFIGURATION_ID")
                                                .leftJoin("BandwidthUserProfileSlots").on("PROFILE_ID").equals("BandwidthUserProfile", "PROFILE_ID")
                                                .selectFrom("BandwidthUserProfile").all()
                                                .selectFrom("BandwidthUserProfileDays").all()
                                                .selectFrom("BandwidthUserProfileSlots").all()
                                                .where("CONFIGURATION_ID").equal(configurationId)
                                        .build().getThroughPersistence();

                return parse(dataObject);
        }

        /**
         * Inserts in a fixed order: first the profile row, to get the generated PROFILE_ID, then
         * its day rows and slot rows, which both reference that id.
         */
        public static BwUserProfile add(BwUserProfile profile) throws DataAccessException {
            DataObject profileDO = EcInsertQuery
            .into("BandwidthUserProfile")
                .newRow(row -> {
                    row.set("CONFIGURATION_ID", profile.configurationId);
                    row.set("PROFILE_NAME", profile.profileName);
                })
            .build().insertThroughPersistence();


            Row profileRow = profileDO.getRow("BandwidthUserProfile");
            long profileId = profileRow.getLong("PROFILE_ID");


            // All days go into one insert query, one row per day, each also recording the
            // profile's configuration id.
            EcInsertQuery daysQuery = EcInsertQuery.into("BandwidthUserProfileDays");
            profile.days.forEach( day -> {
                daysQuery.newRow(row -> {
                    row.set("PROFILE_ID", profileId);
                    row.set("CONFIGURATION_ID", profile.configurationId);
                    row.set("DAY", day.id);
                });
            } );
            DataObject daysDO = daysQuery.build().insertThroughPersistence();


            // Slots are queued onto one shared query and inserted together. Each slot object
            // passed in gets its profileId overwritten with the new id.
            EcInsertQuery slotsQuery = EcInsertQuery.into("BandwidthUserProfileSlots");
            for (BwUserProfileSlot slot : profile.timeSlots) {
                slot.profileId = profileId;
                UserProfileSlot.add(slot, slotsQuery);
            }
            DataObject slotsDO = slotsQuery.build().insertThroughPersistence();


            // The returned profile is built from the inserted rows, so it holds the stored ids and
            // values rather than the caller's objects.
            return parse(profileRow, daysDO.getRows("BandwidthUserProfileDays"), slotsDO.getRows("BandwidthUserProfileSlots"));
        }

        /**
         * For each profile row, picks its day and slot rows out of the joined result by matching
         * PROFILE_ID.
         */
        private static Optional<Set<BwUserProfile>> parse(DataObject dataObject) throws DataAccessException {
            // LinkedHashSet keeps profiles in the order their rows come back.
            Set<BwUserProfile> profiles = new LinkedHashSet<>();
            Iterator<Row> itr = dataObject.getRows("BandwidthUserProfile");
            while(itr.hasNext()) {
                Row row = itr.next();
                long profileId = row.getLong("PROFILE_ID");

                profiles.add(parse(row,
                                   dataObject.getRows("BandwidthUserProfileDays", new Criteria(Column.getColumn("BandwidthUserProfileDays", "PROFILE_ID"), profileId, Criteria.EQUAL)),
                                   dataObject.getRows("BandwidthUserProfileSlots", new Criteria(Column.getColumn("BandwidthUserProfileSlots", "PROFILE_ID"), profileId, Criteria.EQUAL))
                                   ));
            }
            if (profiles.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(profiles);
        }

        /**
         * Drains both iterators; an empty iterator gives an empty set instead of null.
         */
        private static BwUserProfile parse(Row row,Iterator<Row> daysItr, Iterator<Row> slotsItr) {
            Set<Day> days = new LinkedHashSet<>();
            while(daysItr.hasNext()) {
                days.add(Day.convert(daysItr.next().getInt("DAY")));
            }
            Set<BwUserProfileSlot> slots = new LinkedHashSet<>();
            while(slotsItr.hasNext()) {
                slots.add(UserProfileSlot.get(slotsItr.next()));
            }


            BwUserProfile p = new BwUserProfile(row.getLong("PROFILE_ID"), row.getLong("CONFIGURATION_ID"));
            p.profileName = row.getString("PROFILE_NAME");
            p.days = days;
            p.timeSlots = slots;
            return p;
        }
    }

    /**
     * Converts a time slot between its object form and a BandwidthUserProfileSlots row, storing
     * times as minute counts.
     */
    public static class UserProfileSlot {

        public static BwUserProfileSlot get(Row row) {
            return parse(row);
        }

        /**
         * Only adds a row to the given query; the caller builds and runs the insert, so several
         * slots go into one insert.
         */
        public static void add(BwUserProfileSlot slot, EcInsertQuery slotsTableQuery) {
            slotsTableQuery
                .newRow(row -> {
                    row.set("PROFILE_ID", slot.profileId);
                    row.set("SLOT_FROM", slot.fromTimeInMinute());
                    row.set("SLOT_TO", slot.toTimeInMinute());
                    row.set("BANDWIDTH", slot.bandwidth);
                });
        }

        /**
         * minuteToTime turns the stored minute counts back into from and to, matching what
         * fromTimeInMinute and toTimeInMinute wrote.
         */
        private static BwUserProfileSlot parse(Row row) {
            BwUserProfileSlot slot = new BwUserProfileSlot(row.getLong("SLOT_ID"), row.getLong("PROFILE_ID"));
            slot.from = BwUserProfileSlot.minuteToTime(row.getInt("SLOT_FROM"));
            slot.to = BwUserProfileSlot.minuteToTime(row.getInt("SLOT_TO"));
            slot.bandwidth = row.getInt("BANDWIDTH");
            return slot;
        }
    }

    /**
     * A Tracker instance stands for one row of the apply log; static factories insert a new row
     * and instance methods update that row afterwards.
     */
    public static class Tracker {
        /**
         * LOG_ID of the log row that this instance's updates target.
         */
        private final long trackId;

        // ---- Variables/Methods for managing latest data, data present in table
        private static final String TABLE = "BandwidthConfigurationLog";
        /**
         * Resolves to conf/DeviceManagementOnpremise/Wintre/wintre_tracking.conf under the server
         * home.
         */
        private static final FileX TRACKER_FILE = FolderX.SERVER_HOME()
                                        .cd("conf").cd("DeviceManagementOnpremise")
                                        .cd("Wintre")
                                        .file("wintre_tracking.conf");
        /**
         * Lazily loaded tracking data; null until getGeneralData first runs.
         */
        private static WintreTrackingDataV2.GeneralData trackingGeneralData = null;


        private Tracker(long trackId) {
            this.trackId = trackId;
        }

        /**
         * Creates an empty file when none exists, so the first load maps empty properties; later
         * calls return the same cached object.
         */
        public static WintreTrackingDataV2.GeneralData getGeneralData() throws IOException, InvocationTargetException, IllegalAccessException, NoSuchMethodException, InstantiationException {
            if (trackingGeneralData == null) {
                if (! TRACKER_FILE.exists()) {
                    TRACKER_FILE.createNewFile();
                }
                trackingGeneralData = TRACKER_FILE.readAsProperties().map(new WintreTrackingDataV2.GeneralData());
            }
            return trackingGeneralData;
        }

        /**
         * Writes the cached object as it stands, so getGeneralData must have loaded it first.
         */
        public static void updatedGenericData() throws InvocationTargetException, IllegalAccessException, IOException {
            trackingGeneralData.toProperties().writeToFile(TRACKER_FILE);
        }

        /**
         * Loading through getGeneralData first means this form works even when the cache is still
         * empty.
         */
        public static void updatedGenericData(ThrowableConsumer<WintreTrackingDataV2.GeneralData, Exception> consumer) throws Exception {
            consumer.accept(getGeneralData());
            trackingGeneralData.toProperties().writeToFile(TRACKER_FILE);
        }

        // Operation Methods
        public static <X extends Exception> void consumeAllRows(ThrowableConsumer<Row, X> consumer) throws MetaDataException, DataAccessException, X {
            DataObject dobj;
            int from = 0;
            int range = 500;
            do {
                dobj = EcSelectQuery.from(TABLE).selectFrom(TABLE).all()
                                        .range(from, range).autoSort()
                                    .build().getThroughPersistence();
                for (Iterator<Row> itr = dobj.getRows(TABLE); itr.hasNext(); ) {
                    consumer.accept(itr.next());
                }
                from += range;
            } while (dobj.size(TABLE) >= range);
        }

        /**
         * Selects the request counts, data sizes, request times and 503/200 counts for the two
         * request groups, plus the other-traffic size, for rows applied in the last n days.
         */
        public static DataObject getLastNDaysDataForAnalyser(int n) throws DataAccessException {
            return getLastNDaysData(n, query -> query
                    .selectFrom(TABLE)
                    .columns("LOG_ID",
                             "CONF_APPLYING_TIME",
                             "CONF_END_TIME",
                             "TOTAL_STORE_REQUEST",
                             "TOTAL_STORE_DATA_TRANSFERRED_IN_MB",
                             "TOTAL_STORE_REQUEST_TIME_IN_MILLI",
                             "TOTAL_STORE_503",
                             "TOTAL_STORE_200",
                             "UNIQUE_STORE_RES_ID",
                             "TOTAL_SWD_REQUEST",
                             "TOTAL_SWD_DATA_TRANSFERRED_IN_MB",
                             "TOTAL_SWD_REQUEST_TIME_IN_MILLI",
                             "TOTAL_SWD_503",
                             "TOTAL_SWD_200",
                             "UNIQUE_SWD_RES_ID",
                             "TOTAL_OTHER_DATA_TRANSFERRED_IN_MB")
                        );
        }

        /**
         * Selects the apply status, webserver start result and timing columns for rows applied in
         * the last n days.
         */
        public static DataObject getLastNDaysStatusData(int n) throws DataAccessException {
            return getLastNDaysData(n, query -> query
                                                    .selectFrom(TABLE)
                                                    .columns( "LOG_ID",
                                                    // APPLIED STATUS BASED
                                                            "APPLIED_STATUS",
                                                            "APPLY_FAILED_REASON",
                                                    // WEBSERVER
                                                            "WEBSERVER_START_STATUS",
                                                            "WEBSERVER_ERROR_MESSAGE",
                                                            "WEBSERVER_START_DURATION",
                                                            "CURRENT_BANDWIDTH",
                                                    // TIME
                                                            "CONF_APPLYING_TIME",
                                                            "CONF_END_TIME",
                                                            "TOTAL_STORE_DATA_TRANSFERRED_IN_MB",
                                                            "TOTAL_SWD_DATA_TRANSFERRED_IN_MB",
                                                            "TOTAL_STORE_REQUEST_TIME_IN_MILLI",
                                                            "TOTAL_SWD_REQUEST_TIME_IN_MILLI"
                                                ));
        }

        /**
         * Filters on CONF_APPLYING_TIME; for n = 1 the cutoff is now minus 86,400,000 ms. The
         * columnChooser decides which columns come back.
         */
        public static DataObject getLastNDaysData(int n, Consumer<SelectColumnOnly> columnChooser) throws DataAccessException {
            return EcSelectQuery
                .from(TABLE)
                    .acceptColumnsSelector(columnChooser)
                    .where("CONF_APPLYING_TIME").greaterThanOrEqual( System.currentTimeMillis()-TimeUnit.DAYS.toMillis(n) )
                .build().getThroughPersistence();
        }

        public static Row getRow(long logId) throws DataAccessException {
            return EcSelectQuery.from(TABLE).selectFrom(TABLE).all()
                                    .where("LOG_ID").equal(logId)
                                .build().getThroughPersistence().getRow(TABLE);
        }

        /**
         * Same update as the instance update(), but aimed at a log id the caller gives.
         */
        public static void updateAccessLogAnalysedData(long logId, Consumer<UpdateColumnOnly<EcUpdateQuery>> columnUpdater) throws DataAccessException {
            EcUpdateQuery updateQuery = EcUpdateQuery.into(TABLE);
            updateQuery.acceptColumnUpdater(columnUpdater);
            updateQuery
                .where("LOG_ID").equal(logId)
            .build().updateThroughPersistence();
        }

        // Closes the latest log row by setting its end time and returns that time
        private static long updatePreviousRow() throws DataAccessException {
            // Takes one timestamp and uses it both as the previous row's end and as the return
            // value, so the new row starts exactly where the old one ended.
            EventLogger event = WintreInstances.AppServerInstance.getEventLogger();
            long currentTime = System.currentTimeMillis();
            DataObject dataObject = EcSelectQuery
                                        .from(TABLE)
                                            .selectFrom(TABLE).columns("LOG_ID", "CONF_END_TIME")
                                        .limitOne()
                                        .sort(TABLE, "LOG_ID").desc()
                                    .build().getThroughPersistence();

            // An empty table has nothing to close; the time is still returned for the first row.
            if (! dataObject.isEmpty()) {
                Long logId = dataObject.getRow(TABLE)
                                       .getLong("LOG_ID");

                Long confEndTime = dataObject.getRow(TABLE)
                                       .getLong("CONF_END_TIME");

                // An end time already set is logged and left unchanged.
                if (confEndTime != null) {
                    event.eventData.UNEXPECTED_END_TIME_ALREADY_PRESENT(logId);
                }
                else {
                    EcUpdateQuery
                        .into(TABLE)
                            .set("CONF_END_TIME", currentTime)
                            .where(TABLE, "LOG_ID").equal(logId)
                    .build().updateThroughPersistence();
                }
            }
            return currentTime;
        }

        /**
         * Inserts one row filled in by the consumer and returns a Tracker bound to its generated
         * LOG_ID.
         */
        private static <X extends Exception> Tracker newRow(ThrowableConsumer<EcInsertAddRow<?, ?, ?>, X> consumer) throws DataAccessException, X{
            return new Tracker(EcInsertQuery.into(TABLE)
                                    .newRowx(row -> consumer.accept(row))
                                .build().insertThroughPersistence()
                                    .getRow(TABLE).getLong("LOG_ID"));
        }

        /**
         * Changes only this tracker's row, selected by trackId.
         */
        public void update(Consumer<UpdateColumnOnly<EcUpdateQuery>> columnUpdater) throws DataAccessException {
            EcUpdateQuery
                .into(TABLE)
                    .acceptColumnUpdater(columnUpdater)
                    .where("LOG_ID").equal(trackId)
            .build().updateThroughPersistence();
        }

        // Applying Status

        public static Tracker applyingAllDay(long configurationId, int bandwidthInMbps) throws DataAccessException {
            // updatePreviousRow runs while the row is built, before the insert, so it closes the
            // prior latest row; run after the insert, it would pick the new row instead.
            return newRow( row -> row
                .set("CONFIGURATION_ID", configurationId)
                .set("CONF_APPLYING_TIME", updatePreviousRow())
                .set("CURRENT_BANDWIDTH", bandwidthInMbps)
                .set("APPLY_TYPE", ApplyType.ALL_DAY.getId())
            );
        }

        /**
         * Same as applyingAllDay but also records the slot in effect and marks the type as a time
         * slot.
         */
        public static Tracker applyingSlot(long configurationId, long slotId, int bandwidthInMbps) throws DataAccessException {
            return newRow( row -> row
                .set("CONFIGURATION_ID", configurationId)
                .set("SLOT_ID", slotId)
                .set("CONF_APPLYING_TIME", updatePreviousRow())
                .set("CURRENT_BANDWIDTH", bandwidthInMbps)
                .set("APPLY_TYPE", ApplyType.TIME_SLOT.getId())
            );
        }

        public static Tracker applyingDisabled(long configurationId) throws DataAccessException {
            // A configurationId of -1 means there is no configuration, and CONFIGURATION_ID is
            // then left unset.
            return newRow( row -> row
                .if_(configurationId!=-1).set("CONFIGURATION_ID", configurationId)
                .set("CONF_APPLYING_TIME", updatePreviousRow())
                .set("APPLY_TYPE", ApplyType.DISABLED.getId())
            );
        }

        /**
         * Records an apply with no configuration, so no configuration id or bandwidth is set.
         */
        public static Tracker applyingNoConfiguration() throws DataAccessException {
            return newRow( row -> row
                .set("CONF_APPLYING_TIME", updatePreviousRow())
                .set("APPLY_TYPE", ApplyType.NO_CONFIGURATION.getId())
            );
        }

        /**
         * Used when a configuration exists but no time slot covers the moment; the bandwidth
         * passed in is recorded.
         */
        public static Tracker applyingNoSlot(long configurationId, int bandwidthInMbps) throws DataAccessException {
            return newRow( row -> row
                .set("CONFIGURATION_ID", configurationId)
                .set("CONF_APPLYING_TIME", updatePreviousRow())
                .set("CURRENT_BANDWIDTH", bandwidthInMbps)
                .set("APPLY_TYPE", ApplyType.NO_TIME_SLOT.getId())
            );
        }

        /**
         * Records a failure before any apply started. A null reason stores a null text instead of
         * failing.
         */
        public static Tracker preApplyingError(ApplyFailedReason reason) throws DataAccessException {
            return newRow(row -> row
                .set("CONF_APPLYING_TIME", updatePreviousRow())
                .set("APPLIED_STATUS", ApplyStatus.PRE_APPLY_ERROR.getId())
                .set("APPLY_FAILED_REASON", reason != null ? reason.getText() : null)
            );
        }

        /**
         * reason must be non-null, since its text is read directly.
         */
        public void failedApplying(ApplyStatus status, ApplyFailedReason reason) throws DataAccessException {
            update(row -> row
                .set("APPLIED_STATUS", status.getId())
                .set("APPLY_FAILED_REASON", reason.getText())
            );
        }

        public void failedApplying(ApplyStatus status) throws DataAccessException {
            update(row -> row.set("APPLIED_STATUS", status.getId()));
        }

        /**
         * Closes the previous row, then inserts a row with only the status and reason; no Tracker
         * is returned and CONF_APPLYING_TIME stays unset, so later updates cannot reach this row.
         */
        public static void untracablyFailedApplying(ApplyFailedReason reason) throws DataAccessException {
            updatePreviousRow();
            newRow( row -> row
                .set("APPLIED_STATUS", ApplyStatus.UNTRACEABLE_EXCEPTION_OCCURRED.getId())
                .set("APPLY_FAILED_REASON", reason.getText())
            );
        }

        /**
         * Copies the StaticData counts into this row. A connection count or bandwidth share with
         * no limit is stored as -1, otherwise the wrapped number.
         */
        public void successfullyApplied() throws DataAccessException {
            update(row -> row
                .set("APPLIED_STATUS", ApplyStatus.SUCCESSFULLY_APPLIED.getId())
                .set("DIRECT_AGENT_COUNT", StaticData.directAgentCount)
                .set("DS_COUNT", StaticData.dsCount)
                .set("DS_AGENT_COUNT", StaticData.dsAgentCount)
                .set("DC_CONNECTION_COUNT", StaticData.directAgentConnCount.isDontLimit()?Integer.valueOf(-1):StaticData.directAgentConnCount.getValue().get())
                .set("DS_CONNECTION_COUNT",  StaticData.dsConnCount.isDontLimit()?Integer.valueOf(-1):StaticData.dsConnCount.getValue().get())
                .set("DS_BANDWIDTH_PERCENT", StaticData.dsBandwidth.isDontLimit()? -1 : StaticData.dsBandwidth.getValue().get().intValue())
            );
        }

        // Webserver

        public void successStartingWebserver(int duration) throws DataAccessException {
            // Stores how long the webserver start took, along with the success status.
            update(row -> row
                .set("WEBSERVER_START_STATUS", WebserverTrackingStatus.SUCCESS_START.getId())
                .set("WEBSERVER_START_DURATION", duration)
            );
        }

        public void successRestartingWebserver(int duration) throws DataAccessException {
            update(row -> row
                .set("WEBSERVER_START_STATUS", WebserverTrackingStatus.SUCCESS_RESTART.getId())
                .set("WEBSERVER_START_DURATION", duration)
            );
        }

        /**
         * Failure variant: stores the caller's status, the error text and the duration on this
         * tracker's row.
         */
        public void failedApplyingToWebserver(WebserverTrackingStatus status, String errorMessage, int duration) throws DataAccessException {
            update(row -> row
                .set("WEBSERVER_START_STATUS", status.getId())
                .set("WEBSERVER_ERROR_MESSAGE", errorMessage)
                .set("WEBSERVER_START_DURATION", duration)
            );
        }

    }

    /**
     * Shared mutable counts with no synchronization. successfullyApplied reads them, so the three
     * DontLimitable fields must be non-null before that call.
     */
    public static class StaticData {
        public static int                                   directAgentCount;
        public static int                                   dsCount;
        public static int                                   dsAgentCount;
        public static DontLimitable<Positive<Integer>>      directAgentConnCount;
        public static DontLimitable<Positive<Integer>>      dsConnCount;
        public static DontLimitable<Percentage_0_100>       dsBandwidth;
        public static Set<String>                             dsList;
    }

}
