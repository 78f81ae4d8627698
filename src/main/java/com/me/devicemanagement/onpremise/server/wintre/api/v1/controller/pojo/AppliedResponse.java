package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.AppliedStatus;

/**
 * The outcome of applying a saved configuration; errorMessage is set only when it did not apply.
 */
public class AppliedResponse {

    public AppliedStatus status;

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public String errorMessage;
}
