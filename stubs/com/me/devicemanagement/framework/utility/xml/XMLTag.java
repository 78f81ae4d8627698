// Stand-in for the host framework's base of XML tag classes.
package com.me.devicemanagement.framework.utility.xml;

import com.me.devicemanagement.framework.utility.file.Location;

/**
 * Base of the classes XMLMapper fills from elements. The mapper records where the element was read
 * (getLocation(), e.g. "wintre_main_configuration.xml:/wintre/profile[2]/resource") and calls
 * validate() once the tag and its children are filled.
 */
public abstract class XMLTag implements Location {

    private String location = "";

    /** Passes by default; override to check the mapped values. */
    public Validation validate() {
        return Validation.pass();
    }

    @Override
    public String getLocation() {
        return location;
    }

    void setLocation(String location) {
        this.location = location;
    }
}
