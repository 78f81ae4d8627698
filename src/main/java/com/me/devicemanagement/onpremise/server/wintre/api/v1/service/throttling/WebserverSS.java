package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling;

import com.me.devicemanagement.framework.utility.BooleanBiResult;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;

/**
 * What initialization does with the web server: START it (at boot) or RESTART it (reload, after
 * the settings changed). Either way it ends with the web server running, throttled when the conf
 * could be applied, unthrottled otherwise.
 */
public enum WebserverSS {
    START,
    RESTART;

    /**
     * Asks the configuration's bargainer what applies, applies it, writes the nginx conf and starts
     * or reloads nginx. On failure the conf is restored and nginx runs without throttling. The
     * bargainer is told the outcome last.
     */
    public WebserverStartedStatus act(Wintre wintre) {
        final EventLogger event = wintre.getEventLogger();
        WintreProfileBargainer bargainer = null;
        boolean isApplied = false;
        WebserverStartedStatus status = null;
        try {
            bargainer = wintre.getConfiguration().getProfileBargainer();
            wintre.applyProfile(bargainer.bargain(wintre.getConfiguration(), event));
            isApplied = wintre.modifyConf();
            if (isApplied) {
                // forceStartNginx restores the conf and starts nginx itself when the conf is invalid.
                // A reload that did not take (nginx down, conf rejected) is retried as a start.
                status = this == START ? wintre.forceStartNginx(true) : wintre.forceRestartNginx();
                if (!status.isThrottlingApplied && this == RESTART) {
                    status = wintre.forceStartNginx(true);
                }
            }
        } catch (Exception ex) {
            event.confModify.FAILED_MODIFYING_WEBSERVER_CONF(ex);
        }
        if (status == null) {
            status = withoutThrottling(wintre);
        }
        if (bargainer != null) {
            bargainer.applied(this, isApplied, status, event);
        }
        return status;
    }

    /** Restores the conf and starts nginx with it (a running nginx reloads it). */
    private WebserverStartedStatus withoutThrottling(Wintre wintre) {
        if (!wintre.restoreConf()) {
            return WebserverStartedStatus.notStarted();
        }
        long startTime = System.currentTimeMillis();
        BooleanBiResult<String> started = wintre.startWebserver(true);
        long duration = System.currentTimeMillis() - startTime;
        return started.isSuccess ? WebserverStartedStatus.started(false, started.result, duration) : WebserverStartedStatus.notStarted(started.result);
    }
}
