package com.dorribex.lib.model;

import androidx.annotation.Keep;

@Keep
public class DorriBexActiveTrips {

    private String tripId;
    /**
     * The status flags are Boolean wrappers and may be null. Unboxing them into boolean then
     * throws a NullPointerException.
     */
    private Boolean started;
    private Boolean paused;
    private Boolean ended;
    private Boolean deleted;
    /**
     * Timestamps are kept as the strings passed in; nothing here parses or checks them.
     */
    private String createdAt;
    private String updatedAt;

    /**
     * Constructor
     * @param tripId of trip
     * @param started status of trip
     * @param paused status of trip
     * @param ended status of trip
     * @param deleted Status of trip
     * @param createdAt Date and time of creation of trip
     * @param updatedAt Date and time of updation of trip
     */
    public DorriBexActiveTrips(String tripId, Boolean started, Boolean paused, Boolean ended, Boolean deleted, String createdAt, String updatedAt) {
        this.tripId = tripId;
        this.started = started;
        this.paused = paused;
        this.ended = ended;
        this.deleted = deleted;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    /**
     * It returns the trip id
     *
     * @return trip id
     */
    public String getTripId() {
        return tripId;
    }

    /**
     * It returns trip is started or not
     *
     * @return trip started status
     */
    public Boolean isStarted() {
        // May return null; see the note on the fields.
        return started;
    }

    /**
     * It returns trip is paused or not
     *
     * @return trip paused status
     */
    public Boolean isPaused() {
        return paused;
    }

    /**
     * It returns trip is ended or not
     *
     * @return trip ended status
     */
    public Boolean isEnded() {
        return ended;
    }

    /**
     * It return trip is deleted or not
     *
     * @return trip deleted status
     */
    public Boolean isDeleted() {
        return deleted;
    }

    /**
     * It return trip creation date in string
     *
     * @return trip creation date
     */
    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * It return trip updation date in string
     *
     * @return trip updation date
     */
    public String getUpdatedAt() {
        return updatedAt;
    }
}
