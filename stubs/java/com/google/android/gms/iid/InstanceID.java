// Stand-in for Google Play services InstanceID (com.google.android.gms:play-services-iid), written from this
// app's callers: PushNotification.handleRegistration asks for the device token it registers with the server.
// No push service is reached: the token is a random UUID made once per installation and kept in the
// SharedPreferences file "InstanceID".
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class InstanceID {

    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        preferences = context.getSharedPreferences("InstanceID", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** The same token on every call for this installation, whatever the arguments. */
    public String getToken(String authorizedEntity, String scope) {
        synchronized (InstanceID.class) {
            String token = preferences.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                preferences.edit().putString("token", token).apply();
            }
            return token;
        }
    }
}
