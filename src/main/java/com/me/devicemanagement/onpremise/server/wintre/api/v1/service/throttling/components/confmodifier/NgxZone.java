package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier;

import com.me.devicemanagement.framework.utility.string.StringBuilderX;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreZone;

import java.util.Objects;

/**
 * One applied zone with the key its requests are counted by: declared once at http level, limited
 * in every location that applies it.
 */
public class NgxZone implements NginxDirective {

    public final WintreZone<?, ?> zone;
    public final NgxString key;

    public NgxZone(WintreZone<?, ?> zone, NgxString key) {
        this.zone = Objects.requireNonNull(zone);
        this.key = Objects.requireNonNull(key);
    }

    @Override
    public StringBuilderX toNgxString(int indent) {
        return new StringBuilderX(indent).append(zone.toZoneDirective(key.toString()));
    }

    public StringBuilderX toLocationString() {
        return new StringBuilderX().append(zone.toLimitDirective());
    }
}
