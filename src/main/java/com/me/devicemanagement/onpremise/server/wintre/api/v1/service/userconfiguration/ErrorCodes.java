/*
 * Constant string codes for bandwidth-settings failures, each made of a shared prefix and a
 * four-digit number, so a failure can be reported by a stable identifier rather than by message
 * text. The class has no state or methods. Any code comparing against these strings depends on
 * their exact values, so changing one changes what such code sees.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration;

public class ErrorCodes
{
    // BW Settings error codes
    public static final String ID_EXPIRED = "BW_SETTINGS_1000";
    /**
     * Each value must stay distinct from every other, because a code only helps if it points to
     * exactly one failure.
     */
    public static final String ERROR_WHILE_SAVING = "BW_SETTINGS_1001";
    public static final String ERROR_WHILE_FETCHING_BANDWIDTH_CONFIGURATION = "BW_SETTINGS_1002";
    public static final String VALIDATION_FAILED = "BW_SETTINGS_1003";
    public static final String ERROR_WHILE_REINITIALIZING = "BW_SETTINGS_1005";
    public static final String ERROR_WHILE_RELOADING_FAULT_BRIDGE = "BW_SETTINGS_1006";
    public static final String INVALID_KEY = "BW_SETTINGS_1007";
    public static final String DISABLED_MANUALLY_IN_DEFAULT_CONF = "BW_SETTINGS_1008";
    public static final String DISABLED_MANUALLY_IN_MAIN_CONF = "BW_SETTINGS_1009";
    public static final String INTERNAL_ERROR = "BW_SETTINGS_1010";
    public static final String PREVIOUS_CONF_IN_PROGRESS = "BW_SETTINGS_1011";
    public static final String REDUNDANT_API = "BW_SETTINGS_1012";
    public static final String CANNOT_SAVE_UNMODIFIED_CONFIGURATION = "BW_SETTINGS_1014";
    public static final String PREVIOUS_SAVE_API_NOT_YET_COMPLETED = "BW_SETTINGS_1015";
    public static final String ERROR_WHILE_CREATING_DEBUG_LOG = "BW_SETTINGS_1016";
    public static final String AUTO_DETECT_BANDWIDTH_NOT_ALLOWED = "BW_SETTINGS_1017";
    public static final String ERROR_WHILE_CALCULATING_BANDWIDTH_CONNECTION = "BW_SETTINGS_1018";
}
