/*
 * Contract for fetching news items limited to the given categories, reported through
 * GetNewsListener.
 */
package com.velderex.ConferenceApp.Providers;

import android.content.Context;

public interface NewsProvider extends Provider {

    interface GetNewsListener {
        void onSuccess(Provider.ResultSet resultSet);
        void onFailure(Provider.Error error);
    }

    void getNews(Context context, boolean inBackground, String[] categories, GetNewsListener listener);
}
