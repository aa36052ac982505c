package com.dorribex.lib.model;

import androidx.annotation.Keep;

/**
 * The user handed to the app's callbacks and location updates.
 */
@Keep
public class DorriBexUser {

    private static DorriBexUser instance;

    private String userId;
    private String description;

    /**
     * Shared instance that location updates carry.
     */
    public static DorriBexUser getInstance() {
        if (instance == null) instance = new DorriBexUser();
        return instance;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
