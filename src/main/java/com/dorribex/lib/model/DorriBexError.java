package com.dorribex.lib.model;

import androidx.annotation.Keep;

import java.io.Serializable;

/**
 * Error handed to every onFailure callback. Serializable, so it can be put into a Bundle.
 */
@Keep
public class DorriBexError implements Serializable {

    private String errorCode;
    private String errorMessage;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
