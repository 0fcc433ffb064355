/*
 * A document parsed from JSON, with its type, a content URL made absolute against the base URL,
 * and categories shared across one response. DisplayMode pairs a tab title with a document
 * provider and a document type and parses nothing. Required fields are read strictly, so a missing
 * one throws JSONException. The category list comes from Provider.ResultSet.categories, using the
 * caller's list of categories already met.
 */
package com.velderex.ConferenceApp.Models;

import com.velderex.ConferenceApp.Adapters.DocumentListAdapter;
import com.velderex.ConferenceApp.Adapters.SearchListAdapter;
import com.velderex.ConferenceApp.Providers.DocumentProvider;
import com.velderex.ConferenceApp.Providers.Provider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Document implements Serializable, DocumentListAdapter.Item, SearchListAdapter.Item {
    private final int canonicalID;
    private final String title;
    private final String documentType;
    private final String contentURL;
    private final ArrayList<Category> categories;

    /**
     * Same shape as Contact.Category but with its name in "title". Being separate types, the two
     * are never mixed in one list.
     */
    public static class Category implements Serializable, DocumentListAdapter.Item {
        private final int canonicalID;
        private final String title;

        Category(JSONObject json) throws JSONException {
            canonicalID = json.getInt("id");
            title = json.getString("title");
        }

        public int getCanonicalID() {
            return canonicalID;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * One document type as a tab of the documents screen.
     */
    public static class DisplayMode implements Serializable {
        private final String title;
        /**
         * DisplayMode is serializable, so this provider object must be serializable too whenever a
         * mode is serialized.
         */
        private final DocumentProvider provider;
        private final String documentType;

        public DisplayMode(String title, DocumentProvider provider, String documentType) {
            this.title = title;
            this.provider = provider;
            this.documentType = documentType;
        }

        public String getTitle() {
            return title;
        }

        public DocumentProvider getProvider() {
            return provider;
        }

        public String getDocumentType() {
            return documentType;
        }
    }

    /**
     * @param knownCategories The categories met so far in the same response; a category met again
     *                        is shared rather than copied, and a new one is added to the list.
     */
    public Document(JSONObject json, String baseURL, List<Category> knownCategories) throws JSONException {
        canonicalID = json.getInt("id");
        title = json.getString("title");
        documentType = json.getString("document_type");
        // absoluteURL resolves content_url against baseURL, which is how the getter's URL is
        // always absolute even when the server sends a relative path.
        contentURL = Provider.ResultSet.absoluteURL(baseURL, json.getString("content_url"));
        // The getter and the constructor reference let the shared helper tell categories apart and
        // parse a new one.
        categories = Provider.ResultSet.categories(json, knownCategories, Category::getCanonicalID, Category::new);
    }

    public int getCanonicalID() {
        return canonicalID;
    }

    public String getTitle() {
        return title;
    }

    public String getDocumentType() {
        return documentType;
    }

    /**
     * An absolute URL.
     */
    public String getContentURL() {
        return contentURL;
    }

    /**
     * Returns the field itself, not a copy.
     */
    public List<Category> getCategories() {
        return categories;
    }
}
