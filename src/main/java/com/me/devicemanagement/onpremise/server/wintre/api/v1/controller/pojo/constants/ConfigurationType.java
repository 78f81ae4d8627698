/*
 * Maps the outgoing-bandwidth configuration kind to a stable integer id and back. MANUAL, with id
 * 1, is the only kind, and convert turns a stored id into its constant.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants;

import com.me.devicemanagement.framework.utility.IFaceUtils;
import com.me.devicemanagement.framework.utility.conditions.Objectz;
import com.me.devicemanagement.framework.utility.contains.ContainsId;
import com.me.devicemanagement.framework.utility.track.anno.TrackerCreator;

/**
 * How the outgoing bandwidth was configured.
 */
public enum ConfigurationType implements ContainsId {
    /**
     * Ids are matched by convert(), so keep them stable.
     */
    MANUAL(1);

    public final int id;

    ConfigurationType(int id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @TrackerCreator
    public static ConfigurationType convert(int id) {
        // The supplier builds an IllegalArgumentException that names the rejected id. For example,
        // 2 gives "Illegal argument for ConfigurationType : 2", because no constant has id 2.
        return Objectz.throwIfNull(
                IFaceUtils.convert(values(), id),
                () -> new IllegalArgumentException("Illegal argument for ConfigurationType : " + id));
    }
}
