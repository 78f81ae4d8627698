/*
 * Immutable result of a check. The private constructor leaves only the two factories, so a valid
 * result carries no message and an invalid one carries the text it was given.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The result of a validation: valid, or invalid with the message that says why.
 */
public class ValidationResponse {

    public final boolean isValid;

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public final String message;

    private ValidationResponse(final boolean isValid, final String message) {
        this.isValid = isValid;
        this.message = message;
    }

    public static ValidationResponse VALID() {
        return new ValidationResponse(true, null);
    }

    public static ValidationResponse INVALID(final String message) {
        return new ValidationResponse(false, message);
    }

    @Override
    public String toString() {
        // A result prints as "valid", or as "invalid: " followed by the message, so a null message
        // prints as "invalid: null".
        return isValid ? "valid" : "invalid: " + message;
    }
}
