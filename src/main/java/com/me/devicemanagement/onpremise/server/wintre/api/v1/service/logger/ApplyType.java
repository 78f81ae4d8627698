/*
 * Names the kind of profile an apply put in force. Each kind is keyed by a stable integer id, so
 * stored rows can be read back through convert.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger;

import com.me.devicemanagement.framework.utility.IFaceUtils;
import com.me.devicemanagement.framework.utility.conditions.Objectz;
import com.me.devicemanagement.framework.utility.contains.ContainsId;
import com.me.devicemanagement.framework.utility.track.anno.TrackerCreator;

/**
 * What an apply put in force; stored in BandwidthConfigurationLog.APPLY_TYPE.
 */
public enum ApplyType implements ContainsId {
    /**
     * Ids are matched by convert(), so keep them stable.
     */
    ALL_DAY(1),
    TIME_SLOT(2),
    DISABLED(3),
    NO_CONFIGURATION(4),
    NO_TIME_SLOT(5);

    private final int id;

    ApplyType(int id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @TrackerCreator
    public static ApplyType convert(int id) {
        // An id outside 1 to 5, such as 0 or 6, has no constant. The supplier then builds an
        // IllegalArgumentException that names that id.
        return Objectz.throwIfNull(
                IFaceUtils.convert(values(), id),
                () -> new IllegalArgumentException("Illegal argument for ApplyType : " + id));
    }
}
