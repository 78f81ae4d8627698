package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants;

import com.me.devicemanagement.framework.utility.IFaceUtils;
import com.me.devicemanagement.framework.utility.conditions.Objectz;
import com.me.devicemanagement.framework.utility.contains.ContainsId;
import com.me.devicemanagement.framework.utility.track.anno.TrackerCreator;

/**
 * The error state of bandwidth control shown as a warning: none, or the throttler is not running.
 */
public enum BwErrorControlStatus implements ContainsId {
    /**
     * Ids are matched by convert(), so keep them stable.
     */
    NO_ERROR(1),
    THROTTLER_FAILED(-1);

    private final int id;

    BwErrorControlStatus(int id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @TrackerCreator
    public static BwErrorControlStatus convert(int id) {
        return Objectz.throwIfNull(
                IFaceUtils.convert(values(), id),
                () -> new IllegalArgumentException("Illegal argument for BwErrorControlStatus : " + id));
    }
}
