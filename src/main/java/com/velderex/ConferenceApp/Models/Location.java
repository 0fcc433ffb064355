/*
 * Reads a map location from one entry of a response's locations array: its id, name, coordinates,
 * a content URL made absolute, and its attribute values. findByCanonicalID finds a location again
 * by id in a list the caller already holds.
 */
package com.velderex.ConferenceApp.Models;

import com.velderex.ConferenceApp.Adapters.LocationListAdapter;
import com.velderex.ConferenceApp.Providers.Provider;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Location implements Serializable, LocationListAdapter.Item {
    private final int canonicalID;
    private final String name;
    private final double latitude;
    private final double longitude;
    private final String contentURL;
    private final ArrayList<AttributeValue> attributeValues = new ArrayList<>();

    public Location(JSONObject json, String baseURL) throws JSONException {
        canonicalID = json.getInt("id");
        name = json.getString("name");
        latitude = json.getDouble("latitude");
        longitude = json.getDouble("longitude");
        contentURL = Provider.ResultSet.absoluteURL(baseURL, json.getString("content_url"));
        for (JSONObject attribute : Provider.ResultSet.objects(json, "attributes")) {
            // Unlike Filter.Definition, each attribute object supplies its own "key"; a missing
            // key throws JSONException.
            attributeValues.add(new AttributeValue(attribute.getString("key"), attribute));
        }
    }

    /**
     * @return The location with the given id, or null when the list holds none.
     */
    public static Location findByCanonicalID(int canonicalID, ArrayList<Location> locations) {
        // Linear scan in list order, so the first match wins when ids repeat; locations must not
        // be null.
        for (Location location : locations) {
            if (location.getCanonicalID() == canonicalID) {
                return location;
            }
        }
        return null;
    }

    public int getCanonicalID() {
        return canonicalID;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * An absolute URL.
     */
    public String getContentURL() {
        return contentURL;
    }

    public ArrayList<AttributeValue> getAttributeValues() {
        return attributeValues;
    }
}
