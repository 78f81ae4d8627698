// Stand-in for the host's REST API error: an error code (e.g. "BW_SETTINGS_1001") with an optional message.
package com.me.ems.framework.common.api.utils;

public class APIException extends Exception {

    private final String errorCode;

    public APIException(String errorCode) {
        this(errorCode, null);
    }

    public APIException(String errorCode, String message) {
        super(message == null ? errorCode : errorCode + " : " + message);
        this.errorCode = errorCode;
    }

    public APIException(String errorCode, String message, Throwable cause) {
        super(message == null ? errorCode : errorCode + " : " + message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
