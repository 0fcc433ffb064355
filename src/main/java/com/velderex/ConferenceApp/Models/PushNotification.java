/*
 * Reads a push notification (id, title and date) for display in the news list. handleRegistration
 * links the device to the server for push messages: it asks InstanceID for a token and passes that
 * token to the configured content provider.
 */
package com.velderex.ConferenceApp.Models;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;
import com.velderex.ConferenceApp.Adapters.NewsListAdapter;
import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotification implements Serializable, NewsListAdapter.Item {
    private final int canonicalID;
    private final String title;
    private final Date date;

    public PushNotification(JSONObject json) throws JSONException {
        canonicalID = json.getInt("id");
        title = json.getString("title");
        date = Provider.ResultSet.date(json, "date");
    }

    /**
     * Registers this device's push token with the server, together with the stored user id.
     */
    public static void handleRegistration(Context context) {
        // The token is requested for the value of R.string.gcm_defaultSenderId with the scope
        // "GCM".
        String deviceToken = InstanceID.getInstance(context).getToken(context.getString(R.string.gcm_defaultSenderId), "GCM");
        // Configuration decides which provider receives the token.
        Configuration.getInstance().getContentProvider(context).registerForPushNotifications(context, deviceToken);
    }

    public int getCanonicalID() {
        return canonicalID;
    }

    public String getTitle() {
        return title;
    }

    public Date getDate() {
        return date;
    }
}
