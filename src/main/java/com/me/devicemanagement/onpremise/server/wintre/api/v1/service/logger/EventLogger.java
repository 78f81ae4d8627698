/*
 * Turns module events into single log lines. Each group object holds a fixed dotted prefix, and
 * its event methods pass an event name and arguments through Events to line(), which joins them
 * into one string. Groups can nest: Initialization logs its own events and also holds sub-groups
 * whose prefixes begin with "initialization.". Validation events log at info and return the
 * message inside an invalid ValidationResponse. The conflict events for major groups, minor
 * groups, agent groups and resources log at severe and return the exception unthrown. Every group
 * writes to the one LoggerX given to the constructor.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger;

import com.me.devicemanagement.framework.utility.collections.Pair;
import com.me.devicemanagement.framework.utility.datatype.DontLimitable;
import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.log.ContainsLoggableString;
import com.me.devicemanagement.framework.utility.log.LoggerX;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.MinBandwidthWarningType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwUserProfileSlot;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.ValidationResponse;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WebserverSS;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WebserverStartedStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.Wintre;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.WintreConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.WintreProfile;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.apply.ApplicableProfiles;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.constants.WintreConstants;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.AgentGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.MajorGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.Group;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.InvalidWintreConfigException;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Structured events of the module. Each group is a public field whose methods are the events;
 * every event writes one line "group.EVENT : arg | arg" to the logger. Validation events return an
 * invalid ValidationResponse carrying their message, and the events that are thrown return the
 * exception to throw. No event throws.
 */
public class EventLogger {

    /**
     * This is the one sink for every group. The inner classes write through the enclosing
     * instance's final field, so all events of one EventLogger reach the same LoggerX.
     */
    private final LoggerX logger;

    /**
     * These groups are created by field initializers, which run before the constructor body
     * assigns logger. That order is harmless because a group reads logger only when an event is
     * logged, never while it is being built.
     */
    public final Api api = new Api();
    public final DataActions dataActions = new DataActions();
    public final EventData eventData = new EventData();
    public final Tracker tracker = new Tracker();
    public final Schedule schedule = new Schedule();
    public final FaultBridge faultBridge = new FaultBridge();
    public final Initialization initialization = new Initialization();
    public final ConfModify confModify = new ConfModify();
    public final WebserverActions webserverActions = new WebserverActions();
    public final ApplyProfile applyProfile = new ApplyProfile();
    public final MinBwUpdate minBwUpdate = new MinBwUpdate();
    public final Modified modified = new Modified();

    public EventLogger(LoggerX logger) {
        this.logger = logger;
    }

    /**
     * Logs at warning with no group prefix. For example, FAILED_INITIALIZING logs as
     * "STATE_SHOULD_NOT_BE : FAILED_INITIALIZING".
     */
    public void STATE_SHOULD_NOT_BE(Wintre.STATE state) {
        logger.warning(line("STATE_SHOULD_NOT_BE", state));
    }

    /**
     * StringJoiner uses " | " as the delimiter and no suffix. The prefix gets " : " only when
     * arguments exist. So line("x.E", 5, null) gives "x.E : 5 | null", and line("x.E") gives just
     * "x.E".
     */
    private static String line(String event, Object... args) {
        StringJoiner joiner = new StringJoiner(" | ", event + (args.length > 0 ? " : " : ""), "");
        for (Object arg : args) {
            // An argument that supplies its own loggable form starts on a new line with that text.
            // Every other argument goes through String.valueOf, so a null argument prints "null"
            // instead of throwing.
            joiner.add(arg instanceof ContainsLoggableString ? "\n" + ((ContainsLoggableString) arg).asLoggableString() : String.valueOf(arg));
        }
        return joiner.toString();
    }

    /**
     * A group of events; its name prefixes every event it logs.
     */
    private abstract class Events {
        private final String prefix;

        /**
         * The dot is appended here, so each subclass passes its path without one. For example,
         * "api.validation" makes SLOTS_OVERLAP log as "api.validation.SLOTS_OVERLAP".
         */
        Events(String prefix) {
            this.prefix = prefix + ".";
        }

        void info(String event, Object... args) {
            logger.info(line(prefix + event, args));
        }

        void warning(String event, Object... args) {
            logger.warning(line(prefix + event, args));
        }

        void severe(String event, Object... args) {
            logger.severe(line(prefix + event, args));
        }

        /**
         * The exception goes to the logger beside the text, not inside it. An event whose only
         * argument is the exception therefore logs just its prefixed name plus the throwable.
         */
        void exception(String event, Exception ex, Object... args) {
            logger.exception(line(prefix + event, args), ex);
        }

        /**
         * Logs the message at info and returns an invalid result holding the identical string, so
         * the text a caller sends back matches the log line word for word.
         */
        ValidationResponse invalid(String event, String message) {
            info(event, message);
            return ValidationResponse.INVALID(message);
        }
    }

    /**
     * Api logs nothing itself; it only nests the Validation group, so it does not extend Events.
     */
    public class Api {
        public final Validation validation = new Validation();

        public class Validation extends Events {
            Validation() {
                super("api.validation");
            }

            /**
             * The methods of this group that return a ValidationResponse reject the input. The
             * void ones only record a finding at info and leave the decision to their caller.
             */
            public ValidationResponse ATLEAST_1_NOTIFICATION_SHOULD_BE_PRESENT() {
                return invalid("ATLEAST_1_NOTIFICATION_SHOULD_BE_PRESENT", "At least one e-mail id or mobile notification id is needed when notification is enabled");
            }

            public ValidationResponse EMAIL_IDS_SHOULD_NOT_PRESENT_IF_NOTIFICATION_DISABLED() {
                return invalid("EMAIL_IDS_SHOULD_NOT_PRESENT_IF_NOTIFICATION_DISABLED", "E-mail ids must be empty when notification is disabled");
            }

            public ValidationResponse MOBILE_NOTTIFICATION_IDS_SHOULD_NOT_PRESENT_IF_NOTIFICATION_DISABLED() {
                return invalid("MOBILE_NOTTIFICATION_IDS_SHOULD_NOT_PRESENT_IF_NOTIFICATION_DISABLED", "Mobile notification ids must be empty when notification is disabled");
            }

            /**
             * Logs only the flag, for example "api.validation.NOTIFICATION_IN_DIFFERENT_STATE :
             * true".
             */
            public void NOTIFICATION_IN_DIFFERENT_STATE(boolean isEnabled) {
                info("NOTIFICATION_IN_DIFFERENT_STATE", isEnabled);
            }

            /**
             * The current count is logged before the old one: a current count of 3 and an old
             * count of 2 give "... : 3 | 2". The mobile-count event below keeps the same order.
             */
            public void CURRENT_AND_OLD_EMAIL_COUNT_NOT_MATCH(int current, int old) {
                info("CURRENT_AND_OLD_EMAIL_COUNT_NOT_MATCH", current, old);
            }

            public void CURRENT_AND_OLD_EMAIL_LIST_NOT_MATCH() {
                info("CURRENT_AND_OLD_EMAIL_LIST_NOT_MATCH");
            }

            public void CURRENT_AND_OLD_MOB_COUNT_NOT_MATCH(int current, int old) {
                info("CURRENT_AND_OLD_MOB_COUNT_NOT_MATCH", current, old);
            }

            public void CURRENT_AND_OLD_MOB_LIST_NOT_MATCH() {
                info("CURRENT_AND_OLD_MOB_LIST_NOT_MATCH");
            }

            public ValidationResponse PROFILE_NAME_IS_MANDATORY() {
                return invalid("PROFILE_NAME_IS_MANDATORY", "Profile name is mandatory");
            }

            public ValidationResponse EMPTY_DAYS_IN_PROFILE(String profileName) {
                return invalid("EMPTY_DAYS_IN_PROFILE", "Profile [" + profileName + "] has no days");
            }

            public ValidationResponse EMPTY_TIME_IN_PROFILE(String profileName) {
                return invalid("EMPTY_TIME_IN_PROFILE", "Profile [" + profileName + "] has no time slots");
            }

            public ValidationResponse SLOTS_OVERLAP(String profileName) {
                return invalid("SLOTS_OVERLAP", "Time slots of profile [" + profileName + "] overlap");
            }

            /**
             * The slot prints through its toString. A slot from 09:30 to 25:00 at 10 Mbps in
             * profile p reads "Time slot [09:30-25:00 10 Mbps] of profile [p] needs times ...".
             * That slot lands here because 25:00 is past 24:00, so its time parses to -1.
             */
            public ValidationResponse INVALID_SLOT_TIME(String profileName, BwUserProfileSlot slot) {
                return invalid("INVALID_SLOT_TIME", "Time slot [" + slot + "] of profile [" + profileName + "] needs times HH:mm between 00:00 and 24:00");
            }

            /**
             * BwUserProfileSlot.validate checks unparsable times first, so this event is reached
             * only when both times parse but from is not before to, as in 10:00-10:00.
             */
            public ValidationResponse SLOT_START_NOT_BEFORE_END(String profileName, BwUserProfileSlot slot) {
                return invalid("SLOT_START_NOT_BEFORE_END", "Time slot [" + slot + "] of profile [" + profileName + "] must start before it ends");
            }

            public ValidationResponse INVALID_SLOT_BANDWIDTH(String profileName, BwUserProfileSlot slot) {
                return invalid("INVALID_SLOT_BANDWIDTH", "Time slot [" + slot + "] of profile [" + profileName + "] needs a bandwidth above 0 Mbps");
            }

            /**
             * BwUserProfileSlot.validate calls this only with an outgoing bandwidth above 0. For
             * example, a 200 Mbps slot checked against 100 Mbps produces "... exceeds the outgoing
             * bandwidth 100 Mbps".
             */
            public ValidationResponse SLOT_BANDWIDTH_EXCEEDS_OUTGOING(String profileName, BwUserProfileSlot slot, int outgoingBandwidth) {
                return invalid("SLOT_BANDWIDTH_EXCEEDS_OUTGOING", "Time slot [" + slot + "] of profile [" + profileName + "] exceeds the outgoing bandwidth " + outgoingBandwidth + " Mbps");
            }

            public void PROFILE_NAME_NOT_SAME(String current, String old) {
                info("PROFILE_NAME_NOT_SAME", current, old);
            }

            public void DAYS_SIZE_NOT_SAME() {
                info("DAYS_SIZE_NOT_SAME");
            }

            /**
             * Logs the slot through its toString, so the line shows its times and bandwidth but
             * not its ids.
             */
            public void UNABLE_TO_MATCH_SLOT(BwUserProfileSlot slot) {
                info("UNABLE_TO_MATCH_SLOT", slot);
            }

            public void ALREADY_MATCHED_SLOT(BwUserProfileSlot slot) {
                info("ALREADY_MATCHED_SLOT", slot);
            }
        }
    }

    /**
     * Events about the settings values. Each failure to read or write logs the exception, together
     * with the file and any value that was being written.
     */
    public class DataActions extends Events {
        DataActions() {
            super("dataActions");
        }

        /**
         * These two events only warn about an absent property and throw nothing, so the caller
         * decides how to continue.
         */
        public void EXPECTED_WARNING_BANDWIDTH_TYPE_PROP_NOT_PRESENT() {
            warning("EXPECTED_WARNING_BANDWIDTH_TYPE_PROP_NOT_PRESENT");
        }

        public void EXPECTED_WARNING_BANDWIDTH_PROP_NOT_PRESENT() {
            warning("EXPECTED_WARNING_BANDWIDTH_PROP_NOT_PRESENT");
        }

        public void ERROR_FETCHING_VALIDATION_VALUES(Exception ex) {
            exception("ERROR_FETCHING_VALIDATION_VALUES", ex);
        }

        public void UPDATING_MIN_REQ_BANDWIDTH(int bandwidth) {
            info("UPDATING_MIN_REQ_BANDWIDTH", bandwidth);
        }

        public void ERROR_UPDATING_MIN_REQ_BANDWIDTH_IN_FILE(FileX file, int bandwidth, Exception ex) {
            exception("ERROR_UPDATING_MIN_REQ_BANDWIDTH_IN_FILE", ex, file, bandwidth);
        }

        public void UPDATING_WARN_MIN_REQ_BANDWIDTH(int bandwidth, MinBandwidthWarningType type) {
            info("UPDATING_WARN_MIN_REQ_BANDWIDTH", bandwidth, type);
        }

        public void ERROR_UPDATING_WARN_MIN_REQ_BANDWIDTH_IN_FILE(FileX file, int bandwidth, MinBandwidthWarningType type, Exception ex) {
            // The text lists the file, then the bandwidth, then the warning type, in that order,
            // with the exception attached apart from them.
            exception("ERROR_UPDATING_WARN_MIN_REQ_BANDWIDTH_IN_FILE", ex, file, bandwidth, type);
        }

        public void ALREADY_CLEARED_WARN_MIN_REQ_BANDWIDTH() {
            info("ALREADY_CLEARED_WARN_MIN_REQ_BANDWIDTH");
        }

        public void CLEARING_WARN_MIN_REQ_BANDWIDTH() {
            info("CLEARING_WARN_MIN_REQ_BANDWIDTH");
        }

        public void ERROR_CLEARING_WARN_MIN_REQ_BANDWIDTH_IN_FILE(FileX file, Exception ex) {
            exception("ERROR_CLEARING_WARN_MIN_REQ_BANDWIDTH_IN_FILE", ex, file);
        }

        /**
         * The expire time is logged as the raw long, with no date formatting.
         */
        public void UPDATING_METRACK_EXPIRE_TIME(long expireTime) {
            info("UPDATING_METRACK_EXPIRE_TIME", expireTime);
        }

        public void ERROR_UPDATING_METRACK_EXPIRE_TIME(FileX file, long expireTime, Exception ex) {
            exception("ERROR_UPDATING_METRACK_EXPIRE_TIME", ex, file, expireTime);
        }
    }

    public class EventData extends Events {
        EventData() {
            super("eventData");
        }

        /**
         * logId is a boxed Long, so a null id prints "null" and does not fail.
         */
        public void UNEXPECTED_END_TIME_ALREADY_PRESENT(Long logId) {
            warning("UNEXPECTED_END_TIME_ALREADY_PRESENT", logId);
        }
    }

    /**
     * Every tracker event logs at info except the read failure, which logs its exception.
     */
    public class Tracker extends Events {
        Tracker() {
            super("tracker");
        }

        public void RECEIVED() {
            info("RECEIVED");
        }

        public void PREVIOUS_METRACK_EXISTS() {
            info("PREVIOUS_METRACK_EXISTS");
        }

        public void RETURNING_OLD_METRACK() {
            info("RETURNING_OLD_METRACK");
        }

        public void EXCEPTION_OCCURED_WHILE_READING_TRACK_DATA(Exception ex) {
            exception("EXCEPTION_OCCURED_WHILE_READING_TRACK_DATA", ex);
        }

        public void CREATING_NEW_METRACK() {
            info("CREATING_NEW_METRACK");
        }
    }

    public class Schedule extends Events {
        Schedule() {
            super("schedule");
        }

        public void EXCEPTION_OCCURRED_WHILE_CHECKING_AND_RUNNING_SCHEDULER_IF_NOT_RAN(Exception ex) {
            exception("EXCEPTION_OCCURRED_WHILE_CHECKING_AND_RUNNING_SCHEDULER_IF_NOT_RAN", ex);
        }
    }

    public class FaultBridge extends Events {
        FaultBridge() {
            super("faultBridge");
        }

        /**
         * Logs at warning rather than info, so this startup condition stands out among the plain
         * info lines.
         */
        public void WINTRE_COMPLETELY_DISABLED_DURING_STARTUP() {
            warning("WINTRE_COMPLETELY_DISABLED_DURING_STARTUP");
        }
    }

    /**
     * Initialization logs its own events under "initialization" and also holds sub-groups. Each
     * sub-group spells out the full path in its own prefix, because Events never chains a parent's
     * prefix onto a child's.
     */
    public class Initialization extends Events {
        public final Failed failed = new Failed();
        public final Success success = new Success();
        public final Profile profile = new Profile();
        public final MajorGroupEvents majorGroup = new MajorGroupEvents();
        public final MinorGroupEvents minorGroup = new MinorGroupEvents();
        public final AgentGroupEvents agentGroup = new AgentGroupEvents();
        public final Resource resource = new Resource();

        Initialization() {
            super("initialization");
        }

        public void PRODUCT_NOT_ALLOWED() {
            info("PRODUCT_NOT_ALLOWED");
        }

        public void INITIALIZATION_STARTED() {
            info("INITIALIZATION_STARTED");
        }

        public void INITIALIZATION_SKIPPED() {
            info("INITIALIZATION_SKIPPED");
        }

        public void THROTTLING_MAIN_CONF(FileX file) {
            info("THROTTLING_MAIN_CONF", file);
        }

        public void ERROR_INITIALIZING_LOCAL_WINTRE() {
            severe("ERROR_INITIALIZING_LOCAL_WINTRE");
        }

        /**
         * This overload shares its event name with the one above. Without an exception the event
         * logs at severe, and with one it logs the throwable through exception().
         */
        public void ERROR_INITIALIZING_LOCAL_WINTRE(Exception ex) {
            exception("ERROR_INITIALIZING_LOCAL_WINTRE", ex);
        }

        public void UNABLE_TO_RESTORE_CONF_AND_PARTIAL_SHUTDOWN() {
            severe("UNABLE_TO_RESTORE_CONF_AND_PARTIAL_SHUTDOWN");
        }

        public void ERROR_REINITIALIZING_LOCAL_WINTRE() {
            severe("ERROR_REINITIALIZING_LOCAL_WINTRE");
        }

        public void ERROR_REINITIALIZING_LOCAL_WINTRE(Exception ex) {
            exception("ERROR_REINITIALIZING_LOCAL_WINTRE", ex);
        }

        public void INITIALIZING_ACTION(WebserverSS action) {
            info("INITIALIZING_ACTION", action);
        }

        public void GOING_TO_READ_MAIN_CONF() {
            info("GOING_TO_READ_MAIN_CONF");
        }

        public void SUCCESSFULLY_READ_MAIN_XML() {
            info("SUCCESSFULLY_READ_MAIN_XML");
        }

        public void READ_CONSTANTS(WintreConstants constants) {
            info("READ_CONSTANTS", constants);
        }

        public void WINTRE_CONF_CONSTRUCTOR_CALLED(Optional<Pair<String, Set<String>>> skipThrottlingCondition) {
            // An empty Optional logs the fixed text "no skip condition". A present pair logs
            // through String.valueOf.
            info("WINTRE_CONF_CONSTRUCTOR_CALLED", skipThrottlingCondition.map(String::valueOf).orElse("no skip condition"));
        }

        /**
         * These failures log at severe or with their exception and return nothing, so the caller
         * decides what happens after the failure.
         */
        public class Failed extends Events {
            Failed() {
                super("initialization.failed");
            }

            public void CANT_READ_CONFIGURATION_XML(FileX file) {
                severe("CANT_READ_CONFIGURATION_XML", file);
            }

            public void UNABLE_TO_APPLY_THROTTLING(WebserverStartedStatus status) {
                severe("UNABLE_TO_APPLY_THROTTLING", status);
            }

            public void FAILED_INITIALIZATION(Exception ex) {
                exception("FAILED_INITIALIZATION", ex);
            }
        }

        public class Success extends Events {
            Success() {
                super("initialization.success");
            }

            public void THROTTLING_APPLIED_ONSTART() {
                info("THROTTLING_APPLIED_ONSTART");
            }
        }

        /**
         * Profile only nests Major, which gives the path "initialization.profile.major". Profile
         * logs nothing itself.
         */
        public class Profile {
            public final Major major = new Major();

            public class Major extends Events {
                Major() {
                    super("initialization.profile.major");
                }

                public void ADDING(WintreProfile profile) {
                    info("ADDING", profile);
                }
            }
        }

        public class MajorGroupEvents extends Events {
            MajorGroupEvents() {
                super("initialization.majorGroup");
            }

            public void CREATING_MAJOR_GROUP(String name) {
                info("CREATING_MAJOR_GROUP", name);
            }

            public void CREATED_MAJOR_GROUP(String name) {
                info("CREATED_MAJOR_GROUP", name);
            }

            public InvalidWintreConfigException MAJOR_GROUP_ALREADY_EXISTS_CREATION_FAILED(String name, IllegalArgumentException ex) {
                // The message is built once, so the severe line and the returned exception carry
                // the same text. The caught IllegalArgumentException becomes the cause. For
                // example, name g1 gives "Major group [g1] already exists".
                String message = "Major group [" + name + "] already exists";
                severe("MAJOR_GROUP_ALREADY_EXISTS_CREATION_FAILED", message);
                return new InvalidWintreConfigException(message, ex);
            }
        }

        public class MinorGroupEvents extends Events {
            MinorGroupEvents() {
                super("initialization.minorGroup");
            }

            public void CREATING_MINOR_GROUP(String name) {
                info("CREATING_MINOR_GROUP", name);
            }

            public InvalidWintreConfigException MINOR_GROUP_ALREADY_EXISTS_CREATION_FAILED(String name, String parentName) {
                // This event receives no exception to keep as a cause, so the returned exception
                // holds only the message naming the group and its parent.
                String message = "Minor group [" + name + "] already exists in group [" + parentName + "]";
                severe("MINOR_GROUP_ALREADY_EXISTS_CREATION_FAILED", message);
                return new InvalidWintreConfigException(message);
            }

            public void CREATED_MINOR_GROUP(String name) {
                info("CREATED_MINOR_GROUP", name);
            }
        }

        public class AgentGroupEvents extends Events {
            AgentGroupEvents() {
                super("initialization.agentGroup");
            }

            public InvalidWintreConfigException AGENT_GROUP_ALREADY_AVAILABLE(String newGroupName, String existingGroupName) {
                // The message names the new group first and the group that already holds those
                // agents second.
                String message = "Agents of agent group [" + newGroupName + "] are already in agent group [" + existingGroupName + "]";
                severe("AGENT_GROUP_ALREADY_AVAILABLE", message);
                return new InvalidWintreConfigException(message);
            }
        }

        public class Resource extends Events {
            Resource() {
                super("initialization.resource");
            }

            public void CREATING_RESOURCE(boolean isResourceAvailable) {
                info("CREATING_RESOURCE", isResourceAvailable);
            }

            /**
             * This and the overload below log under one event name. The overload adds the agent
             * group's name to the message. Both return the IllegalArgumentException without
             * throwing it.
             */
            public IllegalArgumentException CONNECTION_COUNT_RESOURCE_SHOULD_BE_AVAILABLE() {
                String message = "Connection Count Resource should be available if bandwidth is throttled.";
                severe("CONNECTION_COUNT_RESOURCE_SHOULD_BE_AVAILABLE", message);
                return new IllegalArgumentException(message);
            }

            public IllegalArgumentException CONNECTION_COUNT_RESOURCE_SHOULD_BE_AVAILABLE(AgentGroup agentGroup) {
                String message = "Connection Count Resource should be available if bandwidth is throttled. For Agent Group [" + agentGroup.getName() + "]";
                severe("CONNECTION_COUNT_RESOURCE_SHOULD_BE_AVAILABLE", message);
                return new IllegalArgumentException(message);
            }

            public void CREATED_RESOURCE() {
                info("CREATED_RESOURCE");
            }

            public void CREATING_UNALLOCATED_RESOURCE() {
                info("CREATING_UNALLOCATED_RESOURCE");
            }

            public void LOCKING_RESOURCE() {
                info("LOCKING_RESOURCE");
            }
        }
    }

    public class ConfModify extends Events {
        ConfModify() {
            super("confModify");
        }

        public void PRE_CHECK_BEFORE_MODIFICATION(WintreConfiguration configuration) {
            // Logs two arguments: text built from the UI flag, either "bandwidth throttling in UI
            // enabled" or "bandwidth throttling in UI disabled", and then the constants object.
            info("PRE_CHECK_BEFORE_MODIFICATION", "bandwidth throttling in UI " + (configuration.isBandwidthThrottlingEnabledInUI() ? "enabled" : "disabled"), configuration.getConstants());
        }

        public void FAILED_RESTORING_WEBSERVER_CONF(Exception ex) {
            exception("FAILED_RESTORING_WEBSERVER_CONF", ex);
        }

        public void FAILED_MODIFYING_WEBSERVER_CONF(Exception ex) {
            exception("FAILED_MODIFYING_WEBSERVER_CONF", ex);
        }
    }

    public class WebserverActions extends Events {
        WebserverActions() {
            super("webserverActions");
        }

        public void COMMAND_EXECUTED(List<String> command, int exitCode, String output) {
            // The command list is joined with single spaces, and the exit code is prefixed with
            // "exit". For example, ["cmd", "-t"] with code 0 gives
            // "webserverActions.COMMAND_EXECUTED : cmd -t | exit 0 | " followed by the output.
            info("COMMAND_EXECUTED", String.join(" ", command), "exit " + exitCode, output);
        }

        public void EXCEPTION_IN_STARTING_WEBSERVER(Exception ex) {
            exception("EXCEPTION_IN_STARTING_WEBSERVER", ex);
        }

        /**
         * The duration is computed when the event is logged, from the caller's start time in epoch
         * milliseconds. A start at t logged 850 ms later prints "took 850 ms".
         */
        public void STARTED_WEBSERVER_AFTER_THROTTLING(long startTime) {
            info("STARTED_WEBSERVER_AFTER_THROTTLING", "took " + (System.currentTimeMillis() - startTime) + " ms");
        }

        public void UNABLE_TO_START_WEBSERVER_AFTER_THROTTLING() {
            severe("UNABLE_TO_START_WEBSERVER_AFTER_THROTTLING");
        }

        public void NGINX_CONF_INVALID() {
            severe("NGINX_CONF_INVALID");
        }

        public void STARTED_WEBSERVER_AFTER_RESTORE() {
            warning("STARTED_WEBSERVER_AFTER_RESTORE");
        }

        /**
         * Follows the same elapsed-time rule as the start event, so the caller must pass the time
         * taken just before the stop began.
         */
        public void SUCCESSFULLY_STOPPED_WEBSERVER(long startTime) {
            info("SUCCESSFULLY_STOPPED_WEBSERVER", "took " + (System.currentTimeMillis() - startTime) + " ms");
        }

        public void UNABLE_TO_STOP_WEBSERVER() {
            severe("UNABLE_TO_STOP_WEBSERVER");
        }

        public void EXCEPTION_IN_VALIDATING_AND_STOPPING_WEBSERVER(Exception ex) {
            exception("EXCEPTION_IN_VALIDATING_AND_STOPPING_WEBSERVER", ex);
        }

        public void EXCEPTION_WHILE_RESTARTING_WEBSERVER(Exception ex) {
            exception("EXCEPTION_WHILE_RESTARTING_WEBSERVER", ex);
        }

        public void QUICK_RESTARTING_WEBSERVER() {
            info("QUICK_RESTARTING_WEBSERVER");
        }

        public void WEBSERVER_NOT_RUNNING() {
            warning("WEBSERVER_NOT_RUNNING");
        }

        /**
         * Takes a duration that is already measured, unlike the STARTED and STOPPED events, which
         * compute it from a start time.
         */
        public void TIME_TAKEN(long durationInMs) {
            info("TIME_TAKEN", durationInMs + " ms");
        }

        public void EXCEPTION_WHILE_FORCE_RESTARTING_WEBSERVER(Exception ex) {
            exception("EXCEPTION_WHILE_FORCE_RESTARTING_WEBSERVER", ex);
        }

        /**
         * The partial and full shutdown events come in success and failure pairs. Success logs at
         * info and failure at severe.
         */
        public void PARTIAL_SHUTDOWN_SUCCESSFULLY_DONE() {
            info("PARTIAL_SHUTDOWN_SUCCESSFULLY_DONE");
        }

        public void UNABLE_TO_DO_PARTIAL_SHUTDOWN() {
            severe("UNABLE_TO_DO_PARTIAL_SHUTDOWN");
        }

        public void UNABLE_TO_DO_FULL_SHUTDOWN() {
            severe("UNABLE_TO_DO_FULL_SHUTDOWN");
        }

        public void FULL_SHUTDOWN_SUCCESSFULLY_DONE() {
            info("FULL_SHUTDOWN_SUCCESSFULLY_DONE");
        }
    }

    public class ApplyProfile extends Events {
        ApplyProfile() {
            super("applyProfile");
        }

        public void DEFAULT() {
            info("DEFAULT");
        }

        public void INITIALIZE(ApplicableProfiles profiles) {
            info("INITIALIZE", profiles);
        }

        public void ERROR_INITIALIZING() {
            severe("ERROR_INITIALIZING");
        }

        public void APPLYING_MAJOR_PROFILE(WintreProfile profile, MajorGroup group) {
            info("APPLYING_MAJOR_PROFILE", profile, group);
        }

        /**
         * The level is logged as the text "level N" before the profile and the group:
         * "applyProfile.APPLYING_PROFILE_FOR : level 2 | <profile> | <group>".
         */
        public void APPLYING_PROFILE_FOR(int level, WintreProfile profile, Group<?> group) {
            info("APPLYING_PROFILE_FOR", "level " + level, profile, group);
        }

        /**
         * Follows the same layout as APPLYING_PROFILE_FOR but has no profile argument, so only the
         * level and the group follow the name.
         */
        public void APPLYING_UNALLOCATED_PROFILE_FOR(int level, Group<?> group) {
            info("APPLYING_UNALLOCATED_PROFILE_FOR", "level " + level, group);
        }

        public void CLEARING_APPLIED_ZONES() {
            info("CLEARING_APPLIED_ZONES");
        }
    }

    public class MinBwUpdate extends Events {
        MinBwUpdate() {
            super("minBwUpdate");
        }

        public void EXCEPTION_GETTING_POINT_UTIL(Exception ex) {
            exception("EXCEPTION_GETTING_POINT_UTIL", ex);
        }

        /**
         * Each count is labelled in the text. For example, 3 DS, 40 direct agents and a minimum of
         * 16 log as "DS 3 | direct agents 40 | minimum 16".
         */
        public void CALCULATED_MIN_BANDWIDTH(int dsCount, int directAgentCount, int minimum) {
            info("CALCULATED_MIN_BANDWIDTH", "DS " + dsCount, "direct agents " + directAgentCount, "minimum " + minimum);
        }

        public void EXCEPTION_CALCULATING_MIN_BANDWIDTH(Exception ex, int fallback) {
            // Records the value used in place of the calculation, such as "using 16" when the
            // fallback is 16.
            exception("EXCEPTION_CALCULATING_MIN_BANDWIDTH", ex, "using " + fallback);
        }
    }

    /**
     * Changes of the agent/DS derived limits; each event logs the old and the new value.
     */
    public class Modified extends Events {
        Modified() {
            super("modified");
        }

        public void DIRECT_AGENT_CONNECTION_COUNT_DONT_LIMIT(DontLimitable<?> old, DontLimitable<?> current) {
            info("DIRECT_AGENT_CONNECTION_COUNT_DONT_LIMIT", old, current);
        }

        public void DS_CONNECTION_COUNT_DONT_LIMIT(DontLimitable<?> old, DontLimitable<?> current) {
            info("DS_CONNECTION_COUNT_DONT_LIMIT", old, current);
        }

        public void DS_BANDWIDTH_DONT_LIMIT(DontLimitable<?> old, DontLimitable<?> current) {
            info("DS_BANDWIDTH_DONT_LIMIT", old, current);
        }

        /**
         * The EXCEEDS_THRESHOLD events log the same old and new pair as the DONT_LIMIT events;
         * only the event name tells the two cases apart.
         */
        public void DIRECT_AGENT_CONNECTION_COUNT_EXCEEDS_THRESHOLD(DontLimitable<?> old, DontLimitable<?> current) {
            info("DIRECT_AGENT_CONNECTION_COUNT_EXCEEDS_THRESHOLD", old, current);
        }

        public void DS_CONNECTION_COUNT_EXCEEDS_THRESHOLD(DontLimitable<?> old, DontLimitable<?> current) {
            info("DS_CONNECTION_COUNT_EXCEEDS_THRESHOLD", old, current);
        }

        public void DS_BANDWIDTH_COUNT_EXCEEDS_THRESHOLD(DontLimitable<?> old, DontLimitable<?> current) {
            info("DS_BANDWIDTH_COUNT_EXCEEDS_THRESHOLD", old, current);
        }

        public void EXCEPTION_WHILE_CHECKING_IS_DS_CHANGED(Exception ex) {
            // The exception is logged alone, with no values, so the line shows only the event name
            // and the throwable.
            exception("EXCEPTION_WHILE_CHECKING_IS_DS_CHANGED", ex);
        }
    }
}
