/*
 * Reads an organization and its categories from a response's organizations array. Categories are
 * shared across the organizations of one response: the constructor hands the response-wide list to
 * ResultSet.categories, which reuses a known category with the same id and builds the others
 * through Category's constructor.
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

public class Organization implements Serializable, ContactListAdapter.Item, SearchListAdapter.Item {
    private final int canonicalID;
    private final String title;
    private final String contentURL;
    private final ArrayList<Category> categories;

    public static class Category implements Serializable, ContactListAdapter.Item {
        private final int canonicalID;
        private final String name;

        /**
         * Package-private, yet reachable through the Category::new reference passed to
         * ResultSet.categories.
         */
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
    public Organization(JSONObject json, List<Category> knownCategories) throws JSONException {
        canonicalID = json.getInt("id");
        title = json.getString("title");
        contentURL = json.getString("content_url");
        // Example: the list starts empty; an organization with category ids 3 and 5 creates both,
        // and a later one with ids 5 and 7 reuses that same 5 object and adds 7.
        categories = Provider.ResultSet.categories(json, knownCategories, Category::getCanonicalID, Category::new);
    }

    public int getCanonicalID() {
        return canonicalID;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A path relative to the API's host.
     */
    public String getContentURL() {
        return contentURL;
    }

    public List<Category> getCategories() {
        return categories;
    }
}
