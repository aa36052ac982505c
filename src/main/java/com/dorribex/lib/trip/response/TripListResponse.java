/*
 * Gson target for the active-trip list body. data starts as an empty list, so a body without a
 * "data" key still gives convertTrips a list to walk.
 */
package com.dorribex.lib.trip.response;

import com.dorribex.lib.model.ErrorResponse;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON Data representation for active trips.
 */
public class TripListResponse {

    @SerializedName("data")
    private List<TripSummary> data = new ArrayList<>();

    @SerializedName("error")
    private ErrorResponse error;

    public List<TripSummary> getData() {
        return data;
    }

    public ErrorResponse getError() {
        return error;
    }

}
