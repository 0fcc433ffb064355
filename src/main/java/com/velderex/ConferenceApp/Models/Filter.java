/*
 * Holds a chosen filter as a key and value pair, and in Definition a filterable field read from a
 * response's filter_definitions entries. A Definition builds one AttributeValue for each object in
 * its "values" array and gives each one the definition's own key, so a chosen value can be matched
 * back to its field.
 */
package com.velderex.ConferenceApp.Models;

import com.velderex.ConferenceApp.Adapters.LocationListAdapter;
import com.velderex.ConferenceApp.Providers.Provider;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chosen filter value, such as key "region" with value "noord".
 */
public class Filter implements Serializable {
    private final String key;
    private final String value;

    public Filter(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * A field that can be filtered on, with the values to choose from.
     */
    public static class Definition implements Serializable, LocationListAdapter.Item {
        private final String key;
        private final String title;
        private final ArrayList<AttributeValue> values = new ArrayList<>();

        public Definition(JSONObject json) throws JSONException {
            key = json.getString("key");
            title = json.getString("title");
            // A missing "values" key gives a definition with no values; an entry that is not an
            // object throws, and that ends the whole response read.
            for (JSONObject value : Provider.ResultSet.objects(json, "values")) {
                values.add(new AttributeValue(key, value));
            }
        }

        public String getKey() {
            return key;
        }

        public String getTitle() {
            return title;
        }

        public ArrayList<AttributeValue> getValues() {
            return values;
        }
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
