/*
 * Contract for fetching newsletter issues, reported as a ResultSet through GetNewslettersListener
 * or as a Provider.Error.
 */
package com.velderex.ConferenceApp.Providers;

import android.content.Context;

public interface NewsletterProvider extends Provider {

    interface GetNewslettersListener {
        void onSuccess(Provider.ResultSet resultSet);
        void onFailure(Provider.Error error);
    }

    void getNewslettersIssues(Context context, boolean inBackground, GetNewslettersListener listener);
}
