package com.velderex.ConferenceApp.Activities;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.velderex.ConferenceApp.App;

public class BaseActivity extends AppCompatActivity {

    /**
     * Handles a link in the app's URL scheme that the page's screen does not handle itself.
     * "<scheme>://modal?url=<url-encoded URL>" opens that URL in a ModalActivity.
     */
    public void handleURL(String url) {
        Uri uri = Uri.parse(url);
        if ("modal".equalsIgnoreCase(uri.getHost()) && uri.getQueryParameter("url") != null) {
            startActivity(new Intent(this, ModalActivity.class).putExtra("url", uri.getQueryParameter("url")));
        } else {
            Log.e(App.DEBUG_TAG, "Unable to handle URL " + url);
        }
    }
}
