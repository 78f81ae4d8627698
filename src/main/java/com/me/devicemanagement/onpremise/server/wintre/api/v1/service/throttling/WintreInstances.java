/*
 * Keeps the single application-server Wintre instance in a static field and controls its
 * lifecycle. initialize checks, in order, the product code and summary-server status, the
 * validation-values file and the fault-bridge flag. Only then does it build an instance on the
 * fixed main configuration file and start it. reinitialize fully or partially shuts the current
 * instance down, then builds and restarts a new one. Any failure to apply throttling clears the
 * field, so hasInstance shows whether a working instance exists, and getEventLogger falls back to
 * a fresh logger.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling;

import com.me.devicemanagement.framework.server.wintre.WintreInstancesInFw;
import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.file.FolderX;
import com.me.devicemanagement.framework.utility.log.LoggerX;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.alert.WintreAlerts;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.faultbridge.FaultBridgeFetcher;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.schedule.WintreModificationScheduler;

import java.util.HashSet;
import java.util.Set;

public class WintreInstances {
    public static class AppServerInstance extends WintreInstancesInFw.AppServerInstance {
        private static final LoggerX logger = new LoggerX("WintreLogger");
        private static Wintre throttler = null;
        private static final FileX MAIN_CONFIGURATION_XML = FolderX.SERVER_HOME().cd("conf").cd("DeviceManagementOnpremise").cd("Wintre").file("wintre_main_configuration.xml");
        /**
         * Codes are stored in upper case, and isProductAllowed upper-cases the current code before
         * looking it up, so matching ignores case.
         */
        private static final Set<String> productsAllowed = new HashSet<>();
        static {
            productsAllowed.add("DCEE".toUpperCase());
            productsAllowed.add("PMP".toUpperCase());
            productsAllowed.add("DCMSP".toUpperCase());
        }

        /**
         * Only the product check hides all alerts; the other two early exits leave alerts alone. A
         * failing status from initializeAndStart is returned as it is, while an exception returns
         * notStarted.
         */
        public static WebserverStartedStatus initialize() {
            EventLogger event = getEventLogger();
            try {
                if (!isProductAllowed()) {
                    event.initialization.PRODUCT_NOT_ALLOWED();
                    WintreAlerts.hideAll(event);
                    return WebserverStartedStatus.notStarted();
                }
                event.initialization.INITIALIZATION_STARTED();
                if(!WintreData.ValidationValues.doesFileExists()) {
                    event.initialization.INITIALIZATION_SKIPPED();
                    return WebserverStartedStatus.notStarted();
                }
                // An absent flag counts as false, so Wintre stays enabled.
                if (FaultBridgeFetcher.get().noTraceForWintre.orElse(false)) {
                    event.faultBridge.WINTRE_COMPLETELY_DISABLED_DURING_STARTUP();
                    return WebserverStartedStatus.notStarted();
                }
                event.initialization.THROTTLING_MAIN_CONF(MAIN_CONFIGURATION_XML);
                throttler = new Wintre(AppServerInstance.logger, MAIN_CONFIGURATION_XML, new AppServerWebserverActions(event));
                WebserverStartedStatus status = throttler.initializeAndStart();
                if (!status.isThrottlingApplied) {
                    throttler = null;
                    event.initialization.ERROR_INITIALIZING_LOCAL_WINTRE();
                    WintreAlerts.showOrHideAlerts(event);
                }
                return status;
            } catch (Exception ex) {
                throttler = null;
                event.initialization.ERROR_INITIALIZING_LOCAL_WINTRE(ex);
                WintreAlerts.showOrHideAlerts(event);
            }
            return WebserverStartedStatus.notStarted();
        }

        public static WebserverStartedStatus reinitialize() {
            EventLogger event = getEventLogger();
            try {
                // Returns started(true, ...) only when an existing instance completes
                // fullShutdown; otherwise it returns started(false, ...).
                if (FaultBridgeFetcher.get().noTraceForWintre.orElse(false)) {
                    if (throttler != null && throttler.fullShutdown())
                        return WebserverStartedStatus.started(true, null);
                    return WebserverStartedStatus.started(false, null);
                }
                // With no current instance, the shutdown is skipped. If a partial shutdown fails,
                // the old instance is kept and notThrottled is returned.
                if (throttler != null && !throttler.partialShutdown()) {
                    event.initialization.UNABLE_TO_RESTORE_CONF_AND_PARTIAL_SHUTDOWN();
                    return WebserverStartedStatus.notThrottled();
                }
                throttler = new Wintre(AppServerInstance.logger, MAIN_CONFIGURATION_XML, new AppServerWebserverActions(event));
                WebserverStartedStatus status = throttler.initializeAndRestart();
                if (!status.isThrottlingApplied) {
                    throttler = null;
                    event.initialization.ERROR_REINITIALIZING_LOCAL_WINTRE();
                    WintreAlerts.showOrHideAlerts(event);
                }
                return status;
            } catch (Exception ex) {
                // Unlike initialize, this catch does not refresh alerts.
                throttler = null;
                event.initialization.ERROR_REINITIALIZING_LOCAL_WINTRE(ex);
            }
            return WebserverStartedStatus.notStarted();
        }

        public static void modified() {
            if(WintreModificationScheduler.isModified())
                WintreModificationScheduler.schedule();
        }

        public static Wintre getInstance() {
            return throttler;
        }

        public static boolean hasInstance() {
            return throttler != null;
        }

        public static LoggerX getLogger() {
            return logger;
        }

        public static EventLogger getEventLogger() {
            // The fallback builds a new EventLogger on each call, shared with no instance.
            if(hasInstance()) return getInstance().getEventLogger();
            else return new EventLogger(logger);
        }

        public static boolean isProductAllowed() {
            String currentProduct = ProductUrlLoader.getInstance().getValue("productcode");
            // The product code must be in the set, and the server must not be a summary server.
            return productsAllowed.contains(currentProduct.toUpperCase()) && ! SyMUtil.isSummaryServerOP();
        }
    }
}
