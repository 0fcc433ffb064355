/*
 * A contact parsed from one JSON object of a server response, with its user ID, title, function,
 * edit and conversation rights, and categories. Required fields are read with getInt, getString
 * and getBoolean, so a missing one throws JSONException and no contact is built. Function is the
 * only field read with optString, which gives an empty string when the key is missing. Categories
 * come from Provider.ResultSet.categories with a list shared across the response, so contacts in
 * the same category can hold the same Category object.
 */
package com.velderex.ConferenceApp.Models;

import com.velderex.ConferenceApp.Adapters.ContactListAdapter;
import com.velderex.ConferenceApp.Adapters.SearchListAdapter;
import com.velderex.ConferenceApp.Providers.Provider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact implements Serializable, ContactListAdapter.Item, SearchListAdapter.Item {
    private final int canonicalID;
    private final int userID;
    private final String title;
    private final String function;
    private final boolean canEdit;
    private final boolean canStartConversation;
    private final ArrayList<Category> categories;

    /**
     * Built only by parsing, through the shared helper in the Contact constructor.
     */
    public static class Category implements Serializable, ContactListAdapter.Item {
        private final int canonicalID;
        private final String name;

        Category(JSONObject json) throws JSONException {
            canonicalID = json.getInt("id");
            name = json.getString("name");
        }

        public int getCanonicalID() {
            return canonicalID;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * @param knownCategories The categories met so far in the same response; a category met again
     *                        is shared, a new one is added to the list.
     */
    public Contact(JSONObject json, List<Category> knownCategories) throws JSONException {
        canonicalID = json.getInt("id");
        userID = json.getInt("user_id");
        title = json.getString("title");
        function = json.optString("function");
        canEdit = json.getBoolean("can_edit");
        canStartConversation = json.getBoolean("can_start_conversation");
        // The getter and the constructor reference give the shared helper a category's ID and a
        // way to parse one. Both are used with the caller's list of categories already met.
        categories = Provider.ResultSet.categories(json, knownCategories, Category::getCanonicalID, Category::new);
    }

    public int getCanonicalID() {
        return canonicalID;
    }

    public int getUserID() {
        return userID;
    }

    public String getTitle() {
        return title;
    }

    public String getFunction() {
        return function;
    }

    public boolean getCanEdit() {
        return canEdit;
    }

    public boolean getCanStartConversation() {
        return canStartConversation;
    }

    /**
     * Returns the field itself, not a copy, so a caller's changes show in the contact.
     */
    public List<Category> getCategories() {
        return categories;
    }
}
