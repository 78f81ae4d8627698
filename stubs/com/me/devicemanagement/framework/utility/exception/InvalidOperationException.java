// Stand-in for the host framework's exception for an operation not allowed in the current state.
package com.me.devicemanagement.framework.utility.exception;

public class InvalidOperationException extends RuntimeException {

    public InvalidOperationException(String message) {
        super(message);
    }
}
