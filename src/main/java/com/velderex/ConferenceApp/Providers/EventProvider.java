/*
 * Contract for fetching events, optionally scoped to one user group; scopeCollectionItem may be
 * null, and results arrive as a ResultSet.
 */
package com.velderex.ConferenceApp.Providers;

import android.content.Context;

import androidx.annotation.Nullable;

import com.velderex.ConferenceApp.Models.UserGroupFilterCollectionItem;

public interface EventProvider extends Provider {

    interface GetEventsListener {
        void onSuccess(Provider.ResultSet resultSet);
        void onFailure(Provider.Error error);
    }

    void getEvents(Context context, @Nullable UserGroupFilterCollectionItem scopeCollectionItem, boolean inBackground, GetEventsListener listener);
}
