package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants;

import com.me.devicemanagement.framework.utility.IFaceUtils;
import com.me.devicemanagement.framework.utility.conditions.Objectz;
import com.me.devicemanagement.framework.utility.contains.ContainsId;
import com.me.devicemanagement.framework.utility.track.anno.TrackerCreator;

/**
 * How the bandwidth is allocated: one value for all days, or per time slot of the user profiles.
 */
public enum AllocationType implements ContainsId {
    /**
     * Ids are matched by convert(), so keep them stable.
     */
    ALL_DAYS(1),
    TIME_SLOTS(2);

    public final int id;

    AllocationType(int id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @TrackerCreator
    public static AllocationType convert(int id) {
        return Objectz.throwIfNull(
                IFaceUtils.convert(values(), id),
                () -> new IllegalArgumentException("Illegal argument for AllocationType : " + id));
    }
}
