package com.velderex.ConferenceApp.Models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of beds at a location, with the number that is free now.
 */
public class BedGroup implements Serializable {
    private final int locationID;
    private final Integer currentCapacity;

    public BedGroup(JSONObject json) throws JSONException {
        locationID = json.getInt("location_id");
        currentCapacity = json.isNull("current_capacity") ? null : json.getInt("current_capacity");
    }

    public int getLocationID() {
        return locationID;
    }

    /**
     * The number of free beds, or null when unknown.
     */
    public Integer getCurrentCapacity() {
        return currentCapacity;
    }
}
