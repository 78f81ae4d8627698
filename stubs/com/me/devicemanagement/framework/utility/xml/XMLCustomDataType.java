// Stand-in for the host framework's base of custom XML attribute types.
package com.me.devicemanagement.framework.utility.xml;

/**
 * Base of attribute value types. A subclass declares {@code public static <Subclass> convert(String)},
 * which XMLMapper calls with the attribute text; it may throw InvalidXmlException.
 */
public abstract class XMLCustomDataType {

    protected XMLCustomDataType() {
    }
}
