package com.velderex.ConferenceApp.Providers;

import android.content.Context;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.velderex.ConferenceApp.UserAgentInterceptorWithToken;

import java.io.Serializable;

import okhttp3.OkHttpClient;

public abstract class BaseProvider implements Serializable {

    /**
     * Builds the HTTP client for one request. Its cookie jar is the persistent one that the web
     * views read as well, and the interceptor adds the user agent and the authentication token.
     */
    protected OkHttpClient buildOkHTTPClient(Context context) {
        return new OkHttpClient.Builder()
                .cookieJar(new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context)))
                .addInterceptor(new UserAgentInterceptorWithToken())
                .build();
    }
}
