/*
 * Declares a search provider: a query runs over the given content items, the result set or error
 * goes to a listener, and the call returns a Provider.Request.
 */
package com.velderex.ConferenceApp.Providers;

import android.content.Context;

import com.velderex.ConferenceApp.ConfigurationDefinition;

import java.util.ArrayList;

public interface SearchProvider extends Provider {

    interface SearchListener {
        void onSuccess(Provider.ResultSet resultSet);
        void onFailure(Provider.Error error);
    }

    /**
     * Thrown by a provider that searches a local database which has not been downloaded yet.
     */
    class DatabaseNotFoundException extends Exception {
        private final Provider localContentProvider;

        public DatabaseNotFoundException(Provider localContentProvider) {
            this.localContentProvider = localContentProvider;
        }

        public Provider getLocalContentProvider() {
            return localContentProvider;
        }
    }

    /**
     * The exception carries the local content provider, which the caller gets back from
     * getLocalContentProvider.
     */
    Provider.Request search(Context context, boolean inBackground, String query, ArrayList<ConfigurationDefinition.SearchSource.ContentItem> contentItems, SearchListener listener) throws DatabaseNotFoundException;
}
