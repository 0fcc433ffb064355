// Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking), written from this app's
// callers: RemoteContentProvider starts GET, POST and multipart requests here and cancels them by tag.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public class AndroidNetworking {

    private static OkHttpClient defaultClient;

    private AndroidNetworking() {
    }

    public static void initialize(Context context) {
        defaultClient();
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url).setOkHttpClient(defaultClient());
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url).setOkHttpClient(defaultClient());
    }

    public static ANRequest.MultiPartBuilder upload(String url) {
        return new ANRequest.MultiPartBuilder(url).setOkHttpClient(defaultClient());
    }

    /**
     * Cancels every pending or running request that was built with this tag. Their listeners get an
     * ANError whose detail is "requestCancelledError".
     */
    public static void cancel(Object tag) {
        ANRequest.cancelByTag(tag);
    }

    private static synchronized OkHttpClient defaultClient() {
        if (defaultClient == null) {
            defaultClient = new OkHttpClient();
        }
        return defaultClient;
    }
}
