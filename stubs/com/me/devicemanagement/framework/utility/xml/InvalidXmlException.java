// Stand-in for the host framework's unchecked XML mapping error.
package com.me.devicemanagement.framework.utility.xml;

public class InvalidXmlException extends RuntimeException {

    public InvalidXmlException(String message) {
        super(message);
    }

    public InvalidXmlException(String message, Throwable cause) {
        super(message, cause);
    }
}
