/*
 * Holds the throttling settings read at startup: bandwidth and request-rate switches, usable
 * bandwidth percentage, server location, backup folder, logger and throttling type. Each value
 * comes from its XML argument unless the overrider returns a non-null replacement, and the XML
 * argument must be non-null either way. Allocated bandwidth starts null and is filled later
 * through setAllocatedBandwidth, which must happen before getUsableBandwidth is called.
 * asLoggableString dumps every value for the log.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.constants;

import com.me.devicemanagement.framework.utility.datatype.Percentage_0_100;
import com.me.devicemanagement.framework.utility.file.FolderX;
import com.me.devicemanagement.framework.utility.file.Location;
import com.me.devicemanagement.framework.utility.function.ThrowableSupplier;
import com.me.devicemanagement.framework.utility.log.ContainsLoggableString;
import com.me.devicemanagement.framework.utility.log.LoggerX;
import com.me.devicemanagement.framework.utility.string.MultiLineString;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf.BW_LIMITING_SWITCH;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf.BW_THR_TYPE;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf.REQ_RATE_LIMITING_SWITCH;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf.SystemProperty;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Bandwidth;

import java.io.FileNotFoundException;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

public class WintreConstants implements ContainsLoggableString {

    private final BW_LIMITING_SWITCH bandwidthLimiting;
    private final REQ_RATE_LIMITING_SWITCH requestRateLimiting;
    /**
     * Null from construction until setAllocatedBandwidth runs; it is the only setting not resolved
     * in the constructor.
     */
    private Bandwidth allocatedBandwidth;
    private final Percentage_0_100 usablePercentage;
    private final SystemProperty serverLocation;
    private final FolderX backupPath;
    private final LoggerX logger;
    private BW_THR_TYPE bandwidthThrottlingType;
    private final EventLogger event;

    public WintreConstants(Location location, BW_LIMITING_SWITCH bandwidthLimiting, REQ_RATE_LIMITING_SWITCH requestRateLimiting, Percentage_0_100 usablePercentage, SystemProperty serverLocation, String backupPath, String infoLogger, BW_THR_TYPE bandwidthThrottlingType, EventLogger event) throws FileNotFoundException {
        // Delegates with an anonymous overrider that adds no methods of its own, so only the
        // overrider type's own results decide whether any override applies.
        this(location, bandwidthLimiting, requestRateLimiting, usablePercentage, serverLocation, backupPath, infoLogger, bandwidthThrottlingType, new WintreConstantsOverRider() {
        }, event);
        // Hands the fully built object to the event logger; the other constructor does not make
        // this call.
        event.initialization.READ_CONSTANTS(this);
    }

    /**
     * Resolves each setting in turn; a null XML value throws NullPointerException naming the
     * location and the setting, even when the overrider has a replacement.
     */
    public WintreConstants(Location location, BW_LIMITING_SWITCH fromXML_bandwidthLimiting, REQ_RATE_LIMITING_SWITCH fromXML_requestRateLimiting, Percentage_0_100 fromXML_UsablePercentage, SystemProperty fromXML_ServerLocation, String fromXML_BackupPath, String fromXML_InfoLogger, BW_THR_TYPE fromXML_bandwidthThrottlingType, WintreConstantsOverRider overRider, EventLogger event) throws FileNotFoundException {
        /**
         * XML Values
         */
        bandwidthLimiting = resolve(fromXML_bandwidthLimiting, overRider.overRide_bandwidthLimiting(), location, () -> "Bandwidth Limiting switch is null");

        requestRateLimiting = resolve(fromXML_requestRateLimiting, overRider.overRide_requestRateLimiting(), location, () -> "Req Rate Limiting switch is null");

        allocatedBandwidth = null;

        usablePercentage = resolve(fromXML_UsablePercentage, overRider.overRide_usableBandwidthPercentage(), location, () -> "Allocated Bandwidth Percentage is null");

        serverLocation = resolve(fromXML_ServerLocation, overRider.overRide_serverLocation(), location, () -> "Server Location is null");

        // The folder is built lazily from the XML server location value plus the backup path and
        // created if absent, but only when the overrider returns null; a missing folder or any
        // failure other than a null pointer becomes a FileNotFoundException carrying the location.
        backupPath = resolve(() -> new FolderX(fromXML_ServerLocation.getValue()).cd(fromXML_BackupPath).mkdirIfNotExist().requiresExist(), overRider.overRide_BackupPath(), location, () -> "Backup Path not found", FileNotFoundException::new);

        // The LoggerX is constructed from the XML logger name even when the overrider supplies its
        // own logger.
        logger = resolve(new LoggerX(fromXML_InfoLogger), overRider.overRide_logger(), location, () -> "Logger is null");

        this.bandwidthThrottlingType = resolve(fromXML_bandwidthThrottlingType, overRider.overRide_bandwidthThrottlingType(), location, () -> "Bandwidth Throttling Type is null");
        // Stored as given, without the null check the other settings get.
        this.event = event;
    }

    public BW_LIMITING_SWITCH getBandwidthLimiting() {
        return bandwidthLimiting;
    }

    public REQ_RATE_LIMITING_SWITCH getRequestRateLimiting() {
        return requestRateLimiting;
    }

    public Bandwidth getAllocatedBandwidth() {
        return allocatedBandwidth;
    }

    /**
     * Throws NullPointerException until setAllocatedBandwidth has been called with a non-null
     * value; otherwise returns the allocated bandwidth's getPercent result for the usable
     * percentage.
     */
    public Bandwidth getUsableBandwidth() {
        return allocatedBandwidth.getPercent(usablePercentage.get());
    }

    public Percentage_0_100 getUsablePercentageBandwidthPercentage() {
        return usablePercentage;
    }

    public SystemProperty getServerLocation() {
        return serverLocation;
    }

    public FolderX getBackupPath() {
        return backupPath;
    }

    public LoggerX getLogger() {
        return logger;
    }

    public void setAllocatedBandwidth(Bandwidth bandwidth) {
        this.allocatedBandwidth = bandwidth;
    }

    /**
     * Checks the XML value first so that null is rejected regardless of the override, then prefers
     * a non-null override. The NullPointerException from requireNonNull is rethrown with the
     * location and the message text.
     */
    private <T> T resolve(T fromXML, T fromOverRider, Location location, Supplier<String> errorMessage) {
        try {
            Objects.requireNonNull(fromXML);
            return fromOverRider != null ? fromOverRider : fromXML;
        } catch (NullPointerException ex) {
            throw new NullPointerException("Null Error in Location [" + location.getLocation() + "] Message : " + errorMessage.get());
        }
    }

    /**
     * Unlike the other resolve, the XML value is a supplier invoked only when the override is
     * null, so its side effects, such as creating a folder, are skipped when an override exists. A
     * null result or a NullPointerException inside the supplier is reported as
     * NullPointerException; any other exception is converted through the exception function, for
     * example FileNotFoundException::new.
     */
    private <T, X extends Exception> T resolve(ThrowableSupplier<T, X> fromXML, T fromOverRider, Location location, Supplier<String> errorMessage, Function<String, X> exception) throws X {
        try {
            return fromOverRider != null ? fromOverRider : Objects.requireNonNull(fromXML.get());
        } catch (NullPointerException ex) {
            throw new NullPointerException("Null Error in Location [" + location.getLocation() + "] Message : " + errorMessage.get());
        } catch (Exception ex) {
            throw exception.apply("Exception in Location [" + location.getLocation() + "] Message : " + errorMessage.get());
        }
    }

    @Override
    public MultiLineString asLoggableString() {
        // Allocated bandwidth prints as null if the setter has not run yet; the logger is shown by
        // its name.
        return new MultiLineString()
                .add("********* Nginx Throttling Constants ********")
                .add("** Bandwidth limiting        : " + bandwidthLimiting)
                .add("** Request Rate              : " + requestRateLimiting)
                .add("** Allocated Bandwidth       : " + allocatedBandwidth)
                .add("** Usable Bandwidth %        : " + usablePercentage)
                .add("** Server Location           : " + serverLocation)
                .add("** Nginx Backup Path         : " + backupPath)
                .add("** Logger Name               : " + logger.getName())
                .add("** Bandwidth Throttling Type : " + bandwidthThrottlingType)
                .add("********* ***** ********** ********* ********");
    }
}
