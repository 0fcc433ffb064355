/*
 * Contract for fetching contacts and organizations, each narrowed by an optional search query and
 * filters, and for fetching the filter definitions those filters come from. Results arrive as a
 * ResultSet through the listeners.
 */
package com.velderex.ConferenceApp.Providers;

import android.content.Context;

import androidx.annotation.Nullable;

import com.velderex.ConferenceApp.Models.Filter;

import java.util.ArrayList;

public interface ContactProvider extends Provider {

    interface GetContactsListener {
        void onSuccess(Provider.ResultSet resultSet);
        void onFailure(Provider.Error error);
    }

    interface GetContactFiltersListener {
        void onSuccess(Provider.ResultSet resultSet);
        void onFailure(Provider.Error error);
    }

    Provider.Request getContacts(Context context, boolean inBackground, @Nullable String query, @Nullable ArrayList<Filter> filters, GetContactsListener listener);

    Provider.Request getOrganizations(Context context, boolean inBackground, @Nullable String query, @Nullable ArrayList<Filter> filters, GetContactsListener listener);

    /**
     * Unlike the two list calls, this returns no Request, so it cannot be cancelled.
     */
    void getContactFilters(Context context, boolean inBackground, GetContactFiltersListener listener);
}
