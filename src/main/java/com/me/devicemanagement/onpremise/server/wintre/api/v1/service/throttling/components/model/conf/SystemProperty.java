package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf;

import com.me.devicemanagement.framework.utility.xml.InvalidXmlException;
import com.me.devicemanagement.framework.utility.xml.XMLCustomDataType;

/**
 * A JVM system property named in the main XML as "name" or "name:default"; its value is read at
 * use time.
 */
public class SystemProperty extends XMLCustomDataType {

    private final String name;
    private final String defaultValue;

    private SystemProperty(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    /** Parses "name" or "name:default". */
    public static SystemProperty convert(String text) {
        int separator = text.indexOf(':');
        String name = (separator < 0 ? text : text.substring(0, separator)).trim();
        if (name.isEmpty()) {
            throw new InvalidXmlException("Empty system property name : " + text);
        }
        return new SystemProperty(name, separator < 0 ? null : text.substring(separator + 1));
    }

    /** The property's current value, else the default; null when neither is set. */
    public String getValue() {
        return System.getProperty(name, defaultValue);
    }

    @Override
    public String toString() {
        return name + " = " + getValue();
    }
}
