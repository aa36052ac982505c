package com.dorribex.lib.trip.response;

import com.google.gson.annotations.SerializedName;

/**
 * Domain model used for operations across the trip services lifecycle.
 */
public class TripSummary {

    @SerializedName("id")
    private String id;

    /**
     * Flags are boxed Booleans, so a missing or null JSON value stays null. convertTrips passes
     * these values unchanged into DorriBexActiveTrips, so consumers must allow null.
     */
    @SerializedName("is_started")
    private Boolean started;

    @SerializedName("is_paused")
    private Boolean paused;

    @SerializedName("is_ended")
    private Boolean ended;

    @SerializedName("is_deleted")
    private Boolean deleted;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("updated_at")
    private String updatedAt;

    public String getId() {
        return id;
    }

    public Boolean isStarted() {
        return started;
    }

    public Boolean isPaused() {
        return paused;
    }

    public Boolean isEnded() {
        return ended;
    }

    public Boolean isDeleted() {
        return deleted;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

}
