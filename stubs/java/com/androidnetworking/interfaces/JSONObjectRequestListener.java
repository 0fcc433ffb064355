// Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking), written from this app's
// callers: RemoteContentProvider receives every response through this listener, on the main thread.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import org.json.JSONObject;

public interface JSONObjectRequestListener {
    void onResponse(JSONObject response);

    void onError(ANError anError);
}
