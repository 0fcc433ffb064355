/*
 * Contract for fetching locations and for telling the server that a search found nothing.
 */
package com.velderex.ConferenceApp.Providers;

import android.content.Context;

import com.velderex.ConferenceApp.Models.Filter;

import java.util.List;

public interface LocationProvider extends Provider {

    interface GetLocationsListener {
        void onSuccess(Provider.ResultSet resultSet);
        void onFailure(Provider.Error error);
    }

    interface ReportNoResultsFoundListener {
        void onSuccess();
        void onFailure(Provider.Error error);
    }

    void getLocations(Context context, boolean inBackground, GetLocationsListener listener);

    /**
     * resultType and the active filters describe the empty search; success carries no data.
     */
    void reportNoResultsFound(Context context, String resultType, List<Filter> filters, ReportNoResultsFoundListener listener);
}
