/*
 * Contract for fetching documents of the given document types, reported as a ResultSet through
 * GetDocumentsListener or as a Provider.Error.
 */
package com.velderex.ConferenceApp.Providers;

import android.content.Context;

public interface DocumentProvider extends Provider {

    interface GetDocumentsListener {
        void onSuccess(Provider.ResultSet resultSet);
        void onFailure(Provider.Error error);
    }

    void getDocuments(Context context, boolean inBackground, String[] documentTypes, GetDocumentsListener listener);
}
