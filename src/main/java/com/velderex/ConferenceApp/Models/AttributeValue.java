package com.velderex.ConferenceApp.Models;

import com.velderex.ConferenceApp.Adapters.LocationListAdapter;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A value of a filterable field, as a location has it or as a filter offers it.
 */
public class AttributeValue implements Serializable, LocationListAdapter.Item {
    private final String key;
    private final String value;
    private final String title;

    public AttributeValue(String key, JSONObject json) throws JSONException {
        this.key = key;
        value = json.getString("value");
        title = json.optString("title", value);
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }
}
