package com.dorribex.lib.model;

import com.google.gson.annotations.SerializedName;

public class ErrorResponse {

    /**
     * Gson maps the capitalised JSON keys to these fields. A field stays null when its key is
     * missing.
     */
    @SerializedName("ErrorCode")
    private String errorCode;
    @SerializedName("ErrorMessage")
    private String errorMessage;

    /**
     * used to get ErrorCode
     *
     * @return String error code
    **/
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * used to get ErrorMessage
     *
     * @return String error message
     **/
    public String getErrorMessage() {
        return errorMessage;
    }
}
