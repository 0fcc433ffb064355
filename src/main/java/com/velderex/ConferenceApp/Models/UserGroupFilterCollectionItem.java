/*
 * Holds a value and a title read from one entry of a response's user_groups array;
 * EventProvider.getEvents takes one of these, or null, as its scope.
 */
package com.velderex.ConferenceApp.Models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One user group that the events can be narrowed to.
 */
public class UserGroupFilterCollectionItem {
    private final String value;
    private final String title;

    public UserGroupFilterCollectionItem(JSONObject json) throws JSONException {
        value = json.getString("value");
        title = json.getString("title");
    }

    public String getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }
}
