/*
 * Declares a statistics provider: it records one statistic, naming a resource and its referrer by
 * id, type and data, reports to a listener, and submits statistics.
 */
package com.velderex.ConferenceApp.Providers;

import android.content.Context;

public interface StatisticProvider extends Provider {

    interface RecordStatisticListener {
        void onSuccess();
        void onFailure(Provider.Error error);
    }

    void recordStatistic(Context context, int resourceId, String resourceData, String resourceType, int referrerID, String referrerType, String referrerData, RecordStatisticListener listener);

    void submitStatistic(Context context);
}
