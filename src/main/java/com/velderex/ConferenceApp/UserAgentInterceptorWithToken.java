package com.velderex.ConferenceApp;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the app's user agent and, once the server has issued one, the authentication token to every
 * API request. The token is kept in memory only: after a restart the user unlocks with the PIN.
 */
public class UserAgentInterceptorWithToken implements Interceptor {

    private static String token = "";

    /**
     * @return The token, or "" when there is none.
     */
    public static String getToken() {
        return token;
    }

    /**
     * A changed token changes what the server shows, so the lists are told to reload.
     */
    public static void setTokenAndNotifyContentAvailabilityChanged(String newToken, Context context) {
        if (token.equals(newToken)) {
            return;
        }
        token = newToken;
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("contentAvailabilityChanged"));
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder request = chain.request().newBuilder()
                .header("User-Agent", "ConferenceApp/" + API.MAJOR_VERSION + "." + API.MINOR_VERSION + "." + API.REVISION + " (Android " + Build.VERSION.RELEASE + ")");
        if (!token.equals("")) {
            request.header("Authentication-token", token);
        }
        return chain.proceed(request.build());
    }
}
