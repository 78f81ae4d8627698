package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception;

/**
 * The main throttling configuration, or a value it refers to, cannot be used.
 */
public class InvalidWintreConfigException extends Exception {

    public InvalidWintreConfigException(String message) {
        super(message);
    }

    public InvalidWintreConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
