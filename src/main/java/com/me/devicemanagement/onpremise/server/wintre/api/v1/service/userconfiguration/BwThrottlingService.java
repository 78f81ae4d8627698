package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration;

import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.CompleteDetail;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.AllocationType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwNotification;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwValidationValues;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwWarnings;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.CurrentBandwidth;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.UnexpectedDBDataException;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The bandwidth settings as the UI sees them.
 */
public class BwThrottlingService {

    /**
     * Set while a save of the complete detail runs; the applied status reads IN_PROGRESS meanwhile.
     */
    public static final AtomicBoolean IS_SAVE_COMPLETE_DETAIL_API_RUNNING = new AtomicBoolean(false);

    /**
     * The saved configuration with its profiles, or the default detail when none was saved.
     * Notifications have no storage, so they show disabled.
     *
     * @param withCurrentBandwidth - add the bandwidth figures of wintre_settings.conf
     * @param withWarnings         - add the module's error state and the low-bandwidth warning
     */
    public static CompleteDetail getCompleteDetail(boolean withCurrentBandwidth, boolean withWarnings) throws UnexpectedDBDataException, DataAccessException {
        BwValidationValues values = WintreData.ValidationValues.get(WintreInstances.AppServerInstance.getEventLogger());
        CurrentBandwidth currentBandwidth = withCurrentBandwidth ? CurrentBandwidth.of(values) : null;
        BwWarnings warnings = withWarnings ? BwWarnings.of(values) : null;

        Optional<BwConfiguration> saved = WintreData.Configuration.get();
        if (!saved.isPresent()) {
            return CompleteDetail.DEFAULT(currentBandwidth, warnings);
        }
        BwConfiguration configuration = saved.get();
        if (configuration.allocationType == AllocationType.TIME_SLOTS && configuration.userProfiles == null) {
            throw new UnexpectedDBDataException("Configuration " + configuration.configurationId + " allocates time slots but has no profile");
        }
        return new CompleteDetail(configuration, BwNotification.disabled(), currentBandwidth, warnings);
    }
}
