/*
 * Declares a push-notification provider: it registers a device token, and fetches notifications,
 * handing the result set or an error to a listener.
 */
package com.velderex.ConferenceApp.Providers;

import android.content.Context;

public interface PushNotificationProvider extends Provider {

    interface GetPushNotificationsListener {
        void onSuccess(Provider.ResultSet resultSet);
        void onFailure(Provider.Error error);
    }

    void registerForPushNotifications(Context context, String deviceToken);

    void getPushNotifications(Context context, boolean inBackground, GetPushNotificationsListener listener);
}
