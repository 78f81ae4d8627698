/*
 * Runs webserver throttling from one configuration XML. initialize maps the XML into a
 * configuration, builds the profile applier and the conf modifier, and backs up the webserver
 * conf. It then lets the chosen start or restart action run against this instance and records
 * INITIALIZED or FAILED_INITIALIZING. Later calls apply profiles, rewrite the conf with bandwidth
 * and request-rate settings, or restore it. The start and restart methods check that the conf is
 * valid and, when the modified conf cannot start, restore it and start again. The shutdown methods
 * stop the schedule, reload shared data and restore the conf, and a full shutdown also restarts
 * the webserver.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling;

import com.me.devicemanagement.framework.utility.BooleanBiResult;
import com.me.devicemanagement.framework.utility.anno.NotNull;
import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.log.LoggerX;
import com.me.devicemanagement.framework.utility.xml.XMLMapper;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.alert.WintreAlerts;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.faultbridge.FaultBridgeFetcher;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.schedule.BwScheduleUtil;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.WebserverActions;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier.NgxConfModifier;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier.NgxVariable;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf.BW_LIMITING_SWITCH;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf.REQ_RATE_LIMITING_SWITCH;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf.WintreConfXML;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.WintreConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.WintreXMLReader;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.apply.ApplicableProfiles;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.apply.WintreProfileApplier;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.InvalidWintreConfigException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Wintre {
    private final LoggerX logger;
    private final EventLogger event;
    private final FileX configurationXML;
    private final WebserverActions webserverActions;
    /**
     * Null until initialize ends; it is set only through jump.
     */
    private STATE state;
    private WintreConfiguration configuration;
    private WintreProfileApplier profileApplier;
    private NgxConfModifier confModifier;

    /**
     * Nothing is parsed here. The XML is read again on every initialize call.
     */
    public Wintre(LoggerX initialLogger, FileX configurationXML, WebserverActions webserverActions) throws IOException {
        logger = initialLogger;
        event = new EventLogger(logger);
        this.configurationXML = configurationXML.requiresExist();
        this.webserverActions = webserverActions;
    }

    public WebserverStartedStatus initializeAndStart() {
        return initialize(WebserverSS.START);
    }

    public WebserverStartedStatus initializeAndRestart() {
        return initialize(WebserverSS.RESTART);
    }

    /**
     * START and RESTART take the same path. If reading the XML, building the configuration or
     * backing up the conf fails, it is logged as an unreadable configuration and rethrown to the
     * outer catch. The outer catch marks FAILED_INITIALIZING, refreshes alerts, and returns
     * notStarted for START and notThrottled for any other action.
     */
    public WebserverStartedStatus initialize(@NotNull WebserverSS action) {
        try {
            event.initialization.INITIALIZING_ACTION(action);
            switch (action) {
                case RESTART:
                case START:
                default: {
                    try {
                        event.initialization.GOING_TO_READ_MAIN_CONF();
                        WintreConfXML confModel = XMLMapper.map(logger, configurationXML, new WintreConfXML());
                        event.initialization.SUCCESSFULLY_READ_MAIN_XML();
                        configuration = WintreXMLReader.readConfiguration(event, confModel);

                        profileApplier = new WintreProfileApplier(configuration, event);
                        confModifier = new NgxConfModifier(configuration.getWebserverConfFiles(), configuration.getConstants().getBackupPath(), configuration.getMarkers(), event);
                        // The backup is taken before action.act runs, so any restoreConf reached
                        // during the action follows it.
                        confModifier.backupConf();
                    } catch (Exception ex) {
                        event.initialization.failed.CANT_READ_CONFIGURATION_XML(configurationXML);
                        throw ex;
                    }
                }
            }
            // isThrottlingApplied alone decides the recorded state. A status that did not apply
            // throttling is still returned normally, after FAILED_INITIALIZING is set.
            WebserverStartedStatus status = action.act(this);
            if (status.isThrottlingApplied) {
                event.initialization.success.THROTTLING_APPLIED_ONSTART();
                jump(STATE.INITIALIZED);
            } else {
                event.initialization.failed.UNABLE_TO_APPLY_THROTTLING(status);
                jump(STATE.FAILED_INITIALIZING);
            }
            return status;
        } catch (Exception ex) {
            event.initialization.failed.FAILED_INITIALIZATION(ex);
            jump(STATE.FAILED_INITIALIZING);
            WintreAlerts.showOrHideAlerts(getEventLogger());
            return action == WebserverSS.START ? WebserverStartedStatus.notStarted() : WebserverStartedStatus.notThrottled();
        }
    }

    /**
     * This only logs an event. The caller carries on whatever the state is.
     */
    private void stateShouldNotBe(STATE state) {
        if (this.state == state)
            event.STATE_SHOULD_NOT_BE(state);
    }

    private STATE jump(STATE state) {
        return this.state = state;
    }

    public STATE getState() {
        return state;
    }

    public WintreConfiguration getConfiguration() {
        return configuration;
    }

    public void applyProfile(ApplicableProfiles applicableProfiles) throws InvalidWintreConfigException {
        stateShouldNotBe(STATE.FAILED_INITIALIZING); //Cannot be applied
        profileApplier.applyProfile(applicableProfiles);
    }

    public boolean modifyConf() {
        stateShouldNotBe(STATE.FAILED_INITIALIZING); //Cannot be applied
        event.confModify.PRE_CHECK_BEFORE_MODIFICATION(configuration);
        // Bandwidth limiting needs all three conditions: the conf switch ON, the UI flag, and the
        // bandwidth setting in the WintreData validation values. When it is off, null is passed as
        // the usable bandwidth.
        final boolean isBandwidthLimitingEnabled = configuration.getConstants().getBandwidthLimiting() == BW_LIMITING_SWITCH.ON
                && configuration.isBandwidthThrottlingEnabledInUI() && WintreData.ValidationValues.get(event).isBandwidthSettingsEnabled;
        final boolean isRequestRateLimitingEnabled = configuration.getConstants().getRequestRateLimiting() == REQ_RATE_LIMITING_SWITCH.ON;
        // The boolean from confModifier.apply is returned unchanged.
        if (confModifier.apply(configuration.getAgentGroups(), configuration.getAllRequestGroup(),
                new NgxVariable("arg_resourceID"),
                isBandwidthLimitingEnabled ? configuration.getConstants().getUsableBandwidth() : null,
                isBandwidthLimitingEnabled, isRequestRateLimitingEnabled,
                configuration.getSkipThrottlingCondition())) {
            return true; //Modification successful
        }
        return false; //Unable to apply modification
    }

    /**
     * Any exception from the restore is logged and turned into false, so callers branch only on
     * the returned value.
     */
    public boolean restoreConf() {
        try {
            confModifier.restoreConf();
            return true;
        } catch (Exception ex) {
            event.confModify.FAILED_RESTORING_WEBSERVER_CONF(ex);
        }
        return false;
    }

    /**
     * startNginx runs once, and the running check is made up to twice before the start counts as
     * failed. With restartServerInFailure false, the result is returned whether it succeeded or
     * threw. With true, a failed start or an exception triggers a server restart, and the failed
     * result is still returned.
     */
    public BooleanBiResult<String> startWebserver(boolean restartServerInFailure) {
        BooleanBiResult<String> isWebserverStarted = BooleanBiResult.failed();

        try {
            String response = webserverActions.startNginx();
            if (webserverActions.isNginxRunning())
                isWebserverStarted = new BooleanBiResult<>(true, response);
            else if (webserverActions.isNginxRunning())
                isWebserverStarted = new BooleanBiResult<>(true, response);
            else isWebserverStarted = new BooleanBiResult<>(false, response);

            if (!restartServerInFailure)
                return isWebserverStarted;

            if (isWebserverStarted.isSuccess)
                return isWebserverStarted;
        } catch (Exception e) {
            event.webserverActions.EXCEPTION_IN_STARTING_WEBSERVER(e);
        }

        if (restartServerInFailure)
            SyMUtil.triggerServerRestart("Unable to start webserver | for Wintre");

        return isWebserverStarted;
    }

    /**
     * A valid conf is tried first, without allowing a server restart, and success returns
     * started(true, ...). Otherwise the conf is restored and a second start is tried, which alone
     * may trigger a server restart; success then returns started(false, ...). The duration covers
     * only the startWebserver call.
     */
    public WebserverStartedStatus forceStartNginx(boolean restartServerInFailure) throws Exception {
        stateShouldNotBe(STATE.FAILED_INITIALIZING);

        boolean isConfValid = webserverActions.isNginxConfValid();
        if (isConfValid) {
            long startTime = System.currentTimeMillis();
            BooleanBiResult<String> started = startWebserver(false);
            long duration = System.currentTimeMillis() - startTime;
            if (started.isSuccess) {
                event.webserverActions.STARTED_WEBSERVER_AFTER_THROTTLING(startTime);
                return WebserverStartedStatus.started(true, started.result, duration);
            }
            event.webserverActions.UNABLE_TO_START_WEBSERVER_AFTER_THROTTLING();
        }
        event.webserverActions.NGINX_CONF_INVALID();

        // If the restore fails, no second start is attempted.
        if (!restoreConf())
            return WebserverStartedStatus.notStarted();

        long startTime = System.currentTimeMillis();
        BooleanBiResult<String> started = startWebserver(restartServerInFailure);
        long duration = System.currentTimeMillis() - startTime;
        if (started.isSuccess) {
            event.webserverActions.STARTED_WEBSERVER_AFTER_RESTORE();
            return WebserverStartedStatus.started(false, started.result, duration);
        }
        return WebserverStartedStatus.notStarted(started.result);
    }

    /**
     * Returns true only when the conf is valid, the server was running, and stopNginx left it not
     * running by either of two checks. Any exception gives false.
     */
    private boolean validateAndStopBeforeRestart() {
        try {
            //Do validations
            boolean isConfValid = webserverActions.isNginxConfValid();
            if (!isConfValid) return false;
            boolean isWebserverRunning = webserverActions.isNginxRunning();
            if (!isWebserverRunning) return false;
            long startTime = System.currentTimeMillis();
            webserverActions.stopNginx();
            boolean isWebserverStopped;
            if (webserverActions.isNginxNotRunning())
                isWebserverStopped = true;
            else if (webserverActions.isNginxNotRunning())
                isWebserverStopped = true;
            else isWebserverStopped = false;
            if (isWebserverStopped) {
                event.webserverActions.SUCCESSFULLY_STOPPED_WEBSERVER(startTime);
                return true;
            }
            event.webserverActions.UNABLE_TO_STOP_WEBSERVER();
        } catch (Exception e) {
            event.webserverActions.EXCEPTION_IN_VALIDATING_AND_STOPPING_WEBSERVER(e);
        }
        return false;
    }

    /**
     * A start is attempted only after a successful stop, and that start may trigger a server
     * restart if it fails.
     */
    public BooleanBiResult<String> restartNginx() {
        try {
            if (validateAndStopBeforeRestart())
                return startWebserver(true);

        } catch (Exception e) {
            event.webserverActions.EXCEPTION_WHILE_RESTARTING_WEBSERVER(e);
        }
        return BooleanBiResult.failed();
    }

    /**
     * The checks run in order: conf validity, then whether the server is running, then
     * quickRestart. If the quick restart reports failure, the method waits 2 s and counts a
     * running server as started. If the server is still not running, it falls back to
     * forceStartNginx with server restart allowed.
     */
    public WebserverStartedStatus forceRestartNginx() {
        try {
            event.webserverActions.QUICK_RESTARTING_WEBSERVER();

            final boolean isConfValid = webserverActions.isNginxConfValid();
            if (!isConfValid) {
                event.webserverActions.NGINX_CONF_INVALID();
                return WebserverStartedStatus.notThrottled();
            }

            final boolean isWebserverRunning = webserverActions.isNginxRunning();
            if (!isWebserverRunning) {
                event.webserverActions.WEBSERVER_NOT_RUNNING();
                return WebserverStartedStatus.notThrottled();
            }

            long startTime = System.currentTimeMillis();
            WebserverActions.RestartOutput output = webserverActions.quickRestart();
            // A zero duration is not logged.
            if (output.durationInMs != 0L)
                event.webserverActions.TIME_TAKEN(output.durationInMs);

            if (output.isSuccess)
                return WebserverStartedStatus.started(true , null, output.durationInMs);

            TimeUnit.MILLISECONDS.sleep(2000L);

            // This duration includes the 2 s wait, unlike the quickRestart success path.
            long duration = System.currentTimeMillis() - startTime;
            if (webserverActions.isNginxRunning())
                return WebserverStartedStatus.started(true, null, duration);

            return forceStartNginx(true);

        } catch (Exception e) {
            event.webserverActions.EXCEPTION_WHILE_FORCE_RESTARTING_WEBSERVER(e);
            try {
                // When the exception path is taken, the result is notThrottled if the server is
                // still running. It is notStarted if the server is not running or the check itself
                // throws.
                return webserverActions.isNginxRunning() ? WebserverStartedStatus.notThrottled() : WebserverStartedStatus.notStarted();
            } catch (Exception e1) {
                event.webserverActions.EXCEPTION_WHILE_FORCE_RESTARTING_WEBSERVER(e1);
            }
            return WebserverStartedStatus.notStarted();
        }
    }

    public boolean partialShutdown() {
        BwScheduleUtil.stopSchedule(event);
        // This local variable hides the field. The schedule stop above uses this instance's
        // logger, while the later events use whatever AppServerInstance currently returns.
        EventLogger event = WintreInstances.AppServerInstance.getEventLogger();
        WintreData.ValidationValues.reload(event);
        FaultBridgeFetcher.reload();
        boolean isSuccess = restoreConf();
        if (isSuccess)
            event.webserverActions.PARTIAL_SHUTDOWN_SUCCESSFULLY_DONE();
        else event.webserverActions.UNABLE_TO_DO_PARTIAL_SHUTDOWN();
        return isSuccess;
    }

    public boolean fullShutdown() {
        BwScheduleUtil.stopSchedule(event);
        // As in partialShutdown, the later events go to the logger from AppServerInstance. The
        // restore must succeed before restartNginx is tried, and either failure ends the shutdown
        // with false.
        EventLogger event = WintreInstances.AppServerInstance.getEventLogger();
        WintreData.ValidationValues.reload(event);
        FaultBridgeFetcher.reload();
        if (!restoreConf()) {
            event.webserverActions.UNABLE_TO_DO_FULL_SHUTDOWN();
            return false;
        }

        if (!restartNginx().isSuccess) {
            event.webserverActions.UNABLE_TO_DO_FULL_SHUTDOWN();
            return false;
        }

        event.webserverActions.FULL_SHUTDOWN_SUCCESSFULLY_DONE();
        return true;
    }

    public LoggerX getLogger() {
        return logger;
    }

    public EventLogger getEventLogger() {
        return event;
    }

    public enum STATE {
        INITIALIZED,
        FAILED_INITIALIZING
    }
}
