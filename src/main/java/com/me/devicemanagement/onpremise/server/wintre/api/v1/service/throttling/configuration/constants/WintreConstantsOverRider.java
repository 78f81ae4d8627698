/*
 * Every method is a default that returns null, so an implementation overrides only the settings it
 * wants to replace and inherits null for the rest. An implementation that overrides nothing
 * changes no value. The interface has no abstract method, so it is not a functional interface and
 * cannot be a lambda target; an implementation has to be a class, anonymous or named.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.constants;

import com.me.devicemanagement.framework.utility.datatype.Percentage_0_100;
import com.me.devicemanagement.framework.utility.file.FolderX;
import com.me.devicemanagement.framework.utility.log.LoggerX;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf.BW_LIMITING_SWITCH;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf.BW_THR_TYPE;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf.REQ_RATE_LIMITING_SWITCH;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf.SystemProperty;

/**
 * Replaces constants read from the XML. A method that returns null keeps the XML value.
 */
public interface WintreConstantsOverRider {

    default BW_LIMITING_SWITCH overRide_bandwidthLimiting() {
        return null;
    }

    default REQ_RATE_LIMITING_SWITCH overRide_requestRateLimiting() {
        return null;
    }

    default Percentage_0_100 overRide_usableBandwidthPercentage() {
        return null;
    }

    default SystemProperty overRide_serverLocation() {
        return null;
    }

    default FolderX overRide_BackupPath() {
        return null;
    }

    default LoggerX overRide_logger() {
        return null;
    }

    default BW_THR_TYPE overRide_bandwidthThrottlingType() {
        return null;
    }
}
