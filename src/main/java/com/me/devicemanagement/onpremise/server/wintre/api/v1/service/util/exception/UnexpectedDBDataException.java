package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception;

/**
 * The saved bandwidth settings in the database are not consistent with each other.
 */
public class UnexpectedDBDataException extends Exception {

    public UnexpectedDBDataException(String message) {
        super(message);
    }
}
