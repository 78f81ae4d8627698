package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.BwErrorControlStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.MinBandwidthWarningType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;

/**
 * The warnings shown with the settings: the error state of bandwidth control and the low-bandwidth
 * warning (Mbps) of wintre_settings.conf, if any.
 */
public class BwWarnings {

    public BwErrorControlStatus errorStatus;

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public Integer warningMinimumBandwidth;

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public MinBandwidthWarningType warningType;

    /**
     * The warnings now: THROTTLER_FAILED while no throttler runs, and the warning of the settings.
     */
    public static BwWarnings of(final BwValidationValues values) {
        BwWarnings warnings = new BwWarnings();
        warnings.errorStatus = WintreInstances.AppServerInstance.hasInstance() ? BwErrorControlStatus.NO_ERROR : BwErrorControlStatus.THROTTLER_FAILED;
        warnings.warningMinimumBandwidth = values.warningMinimumBandwidth.orElse(null);
        warnings.warningType = values.warningType.orElse(null);
        return warnings;
    }
}
