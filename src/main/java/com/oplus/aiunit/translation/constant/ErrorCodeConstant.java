/*
 * Internal error codes for translation, each offset from BASE_ERROR_CODE, with a message string
 * paired to each code by name.
 */
package com.oplus.aiunit.translation.constant;

public class ErrorCodeConstant {
    public static final int BASE_ERROR_CODE = 800000;
    /**
     * The codes run from 800001 to 800006, for example ACTIVE_CANCEL is 800005, so changing the
     * base shifts all of them.
     */
    public static final int INTERNAL_ERROR_CODE_PARSE_JSON = BASE_ERROR_CODE + 1;
    public static final int INTERNAL_ERROR_CODE_NETWORK_UNREACHABLE = BASE_ERROR_CODE + 2;
    public static final int INTERNAL_ERROR_CODE_PARAM_PARSE_EXCEPTION = BASE_ERROR_CODE + 3;
    public static final int INTERNAL_ERROR_CODE_NOT_INIT = BASE_ERROR_CODE + 4;
    public static final int INTERNAL_ERROR_ACTIVE_CANCEL = BASE_ERROR_CODE + 5;
    public static final int INTERNAL_ERROR_CODE_NETWORK_PROBLEM = BASE_ERROR_CODE + 6;

    /**
     * The message for INTERNAL_ERROR_CODE_NOT_INIT is INTERNAL_ERROR_MSG_TOOLBOX_SDK_NOT_INT, the
     * only pair whose names differ.
     */
    public static final String INTERNAL_ERROR_MSG_PARSE_JSON = "internal error: parse json failed";
    public static final String INTERNAL_ERROR_MSG_NETWORK_UNREACHABLE = "internal error: network unreachable";
    public static final String INTERNAL_ERROR_MSG_PARAM_PARSE_EXCEPTION = "internal parameter parsing exception";
    public static final String INTERNAL_ERROR_MSG_TOOLBOX_SDK_NOT_INT = "toolbox sdk not init";
    public static final String INTERNAL_ERROR_MSG_ACTIVE_CANCEL = "active cancel";
    public static final String INTERNAL_ERROR_MSG_NETWORK_PROBLEM = "okhttp error";


}
