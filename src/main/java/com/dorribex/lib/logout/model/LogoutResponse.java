/*
 * Gson model for the logout exchange: it sends user_id and can read back an "error" object. It
 * also holds one shared LogoutManager, created lazily.
 */
package com.dorribex.lib.logout.model;

import com.dorribex.lib.logout.LogoutManager;
import com.dorribex.lib.model.ErrorResponse;
import com.google.gson.annotations.SerializedName;

public class LogoutResponse {

    /**
     * Null until the first getLogoutManager call; that call creates the instance, and every later
     * call reuses it.
     */
    private static LogoutManager instance;
    public static LogoutManager getLogoutManager() {
        if (instance == null) {
            instance = new LogoutManager();
        }
        return instance;
    }

    @SerializedName("user_id")
    private String userId;

    @SerializedName("error")
    private ErrorResponse error;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public ErrorResponse getError() {
        return error;
    }
}
