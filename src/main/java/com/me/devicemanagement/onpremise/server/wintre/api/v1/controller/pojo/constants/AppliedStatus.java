package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants;

import com.me.devicemanagement.framework.utility.IFaceUtils;
import com.me.devicemanagement.framework.utility.conditions.Objectz;
import com.me.devicemanagement.framework.utility.contains.ContainsId;
import com.me.devicemanagement.framework.utility.track.anno.TrackerCreator;

/**
 * Where the apply of the latest saved configuration stands (BandwidthConfiguration.APPLIED_STATUS).
 */
public enum AppliedStatus implements ContainsId {
    /**
     * Ids are matched by convert(), so keep them stable.
     */
    APPLIED(1),
    IN_PROGRESS(2),
    FAILED(3),
    SKIPPED(4),
    INVALID_ID(-1);

    private final int id;

    AppliedStatus(int id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @TrackerCreator
    public static AppliedStatus convert(int id) {
        return Objectz.throwIfNull(
                IFaceUtils.convert(values(), id),
                () -> new IllegalArgumentException("Illegal argument for AppliedStatus : " + id));
    }

    /**
     * Every status but IN_PROGRESS is final.
     */
    public boolean isFinalStatus() {
        return this != IN_PROGRESS;
    }
}
