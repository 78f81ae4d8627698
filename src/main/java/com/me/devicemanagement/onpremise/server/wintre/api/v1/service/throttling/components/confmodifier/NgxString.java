package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier;

import java.util.Objects;

/**
 * A word of nginx configuration. get() is the raw text; toString() is the form written into the
 * conf, quoted when the text is empty or holds characters nginx would split on.
 */
public class NgxString {

    private final String value;

    public NgxString(String value) {
        this.value = Objects.requireNonNull(value);
    }

    public String get() {
        return value;
    }

    @Override
    public String toString() {
        if (!value.isEmpty() && !value.matches(".*[\\s\"';{}#\\\\].*")) {
            return value;
        }
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NgxString && ((NgxString) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
