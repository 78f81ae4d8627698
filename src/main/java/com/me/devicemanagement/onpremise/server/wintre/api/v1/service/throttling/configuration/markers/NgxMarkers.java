package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.markers;

/**
 * Where generated text goes in the nginx conf. The http marker is a comment line inside http {};
 * the location marker is a prefix: prefix + request group name is a line inside that group's
 * location {}.
 */
public class NgxMarkers {

    /** First line of a generated block. */
    public static final String GENERATED_BEGIN = "# ---- WINTRE GENERATED BEGIN ----";
    /** Last line of a generated block. */
    public static final String GENERATED_END = "# ---- WINTRE GENERATED END ----";

    private final String http;
    private final String location;

    public NgxMarkers(String http, String location) {
        this.http = http;
        this.location = location;
    }

    /** The http marker line, e.g. "#WINTRE_HTTP". */
    public String getHttp() {
        return http;
    }

    /** The location marker prefix, e.g. "#WINTRE_LOCATION:". */
    public String getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return "http [" + http + "] location [" + location + "]";
    }
}
