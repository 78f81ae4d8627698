package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.MinBandwidthWarningType;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * The settings of SERVER_HOME/conf/DeviceManagementOnpremise/Wintre/wintre_settings.conf: each
 * public field is the property of its name. A property missing from the file keeps the default
 * below; an empty Optional or a null is not written.
 */
public class BwValidationValues implements Cloneable {

    /**
     * false turns bandwidth limiting off whatever the saved configuration says.
     */
    public boolean isBandwidthSettingsEnabled = true;

    /**
     * The minimum bandwidth (Mbps) the agents and distribution servers need.
     */
    public int minimumBandwidth = 16;

    /**
     * Set together with warningType while the bandwidth in force (Mbps) is below the minimum.
     */
    public Optional<Integer> warningMinimumBandwidth = Optional.empty();

    public Optional<MinBandwidthWarningType> warningType = Optional.empty();

    /**
     * The days the usage report covers, and how long (minutes) a generated report is served again.
     */
    public int metrackNDays = 30;

    public int metrackRefreshIntervalInMin = 1440;

    /**
     * When the served usage report expires (epoch ms); null until one is generated.
     */
    public Long metrackExpireTime = null;

    /**
     * The values used when the file cannot be read.
     */
    public static BwValidationValues DEFAULT() {
        return new BwValidationValues();
    }

    /**
     * A shallow copy; every field is immutable.
     */
    @Override
    public BwValidationValues clone() {
        try {
            return (BwValidationValues) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Applies the change to this object and tells whether any value differs from before.
     */
    public boolean isChanged(final Consumer<BwValidationValues> change) {
        final BwValidationValues before = clone();
        change.accept(this);
        return isBandwidthSettingsEnabled != before.isBandwidthSettingsEnabled
                || minimumBandwidth != before.minimumBandwidth
                || !Objects.equals(warningMinimumBandwidth, before.warningMinimumBandwidth)
                || !Objects.equals(warningType, before.warningType)
                || metrackNDays != before.metrackNDays
                || metrackRefreshIntervalInMin != before.metrackRefreshIntervalInMin
                || !Objects.equals(metrackExpireTime, before.metrackExpireTime);
    }
}
