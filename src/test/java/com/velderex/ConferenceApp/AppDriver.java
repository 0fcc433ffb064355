package com.velderex.ConferenceApp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.velderex.ConferenceApp.Activities.MainActivity;
import com.velderex.ConferenceApp.Dialogs.LoginDialog;
import com.velderex.ConferenceApp.Fragments.WebViewFragment;
import com.velderex.ConferenceApp.Providers.LoginProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.Providers.RemoteContentProvider;
import com.velderex.stubserver.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app in tests the way its user does: the stand-in API server of stubs/server, the
 * launcher activity, the drawer and the lists; the main looper runs until the server's answers
 * have arrived.
 */
public class AppDriver {
    public static final String SERVER = "http://127.0.0.1:18765";

    /**
     * Starts the stand-in server unless it runs and restores its data; the app starts afresh too:
     * what earlier tests of this JVM left in static memory (the configuration with its provider,
     * the local broadcast receivers of their screens, the token) is dropped.
     */
    public static void resetServer() throws Exception {
        StubServer.ensureRunning();
        request("POST", "/stub/reset", "");
        for (Field instance : new Field[]{Configuration.class.getDeclaredField("instance"), LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            instance.setAccessible(true);
            instance.set(null, null);
        }
        UserAgentInterceptorWithToken.setTokenAndNotifyContentAvailabilityChanged("", RuntimeEnvironment.getApplication());
    }

    public static JSONObject serverState() throws IOException, JSONException {
        return new JSONObject(request("GET", "/stub/state", null));
    }

    /**
     * A plain HTTP request to the stand-in server, as a browser or another client would make it.
     */
    public static String request(String method, String path, String formBody) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        if (formBody != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(formBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Starts the launcher with the given intent extras (none when null) and waits for its first tab.
     */
    public static ActivityController<MainActivity> launch(Intent intent) {
        Intent launchIntent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.velderex.ConferenceApp");
        if (intent != null) {
            launchIntent.putExtras(intent);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
        idle();
        return controller;
    }

    /**
     * Runs the main looper, advancing its clock, until the condition holds; fails after about ten
     * seconds.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /**
     * Lets pending requests finish: runs the main looper for a while.
     */
    public static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Chooses the drawer item with the given title.
     */
    public static void openTab(MainActivity activity, String title) {
        NavigationView navigationView = activity.findViewById(R.id.navigation_view);
        for (int i = 0; i < navigationView.getMenu().size(); i++) {
            MenuItem item = navigationView.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                navigationView.getMenu().performIdentifierAction(item.getItemId(), 0);
                idle();
                return;
            }
        }
        fail("No drawer item " + title);
    }

    public static Fragment master(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.masterFrameLayout);
    }

    public static Fragment detail(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.detailFrameLayout);
    }

    /**
     * The title of each row of a list (R.id.title, R.id.titleTextView or android.R.id.text1), joined
     * with "|".
     */
    public static String rows(ListView listView) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            TextView title = row.findViewById(R.id.title);
            for (int id : new int[]{R.id.titleTextView, android.R.id.text1}) {
                title = title != null ? title : row.findViewById(id);
            }
            rows.append(i == 0 ? "" : "|").append(title.getText());
        }
        return rows.toString();
    }

    /**
     * Taps the first row whose title is the given text.
     */
    public static void tapRow(ListView listView, String title) {
        String[] rows = rows(listView).split("\\|");
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].equals(title)) {
                shadowOf(listView).performItemClick(i);
                idle();
                return;
            }
        }
        fail("No row " + title + " in " + String.join("|", rows));
    }

    /**
     * Logs the user in through the provider, as the login dialog does, and waits until it counts as
     * authenticated.
     */
    public static void logIn(Context context, String email, String password) {
        RemoteContentProvider provider = Configuration.getInstance().getContentProvider(context);
        provider.login(context, email, password, new LoginProvider.LoginListener() {
            @Override
            public void onSuccess() {
                provider.setUserIsAuthenticated(context, true);
            }

            @Override
            public void onFailure(Provider.Error error) {
                throw new AssertionError(error.getMessage());
            }
        });
        waitUntil("the login", () -> provider.userIsAuthenticated(context));
    }

    /**
     * The dialog of the given class shown last that still shows.
     */
    public static Dialog shown(Class<? extends Dialog> dialogClass) {
        Dialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialogClass.isInstance(dialog) && dialog.isShowing()) {
                shown = dialog;
            }
        }
        assertNotNull(dialogClass.getSimpleName() + " shown", shown);
        return shown;
    }

    /**
     * Types the e-mail address and password into the login dialog shown and taps OK.
     */
    public static void submitLogin(String email, String password) {
        Dialog login = shown(LoginDialog.class);
        ((EditText) login.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.okButton).performClick();
    }

    /**
     * Follows the login link the page offers and logs in with the dialog it opens.
     */
    public static void logInFromPage(WebView page, String email, String password) throws IOException {
        assertTrue(page(page).contains("conferenceapp://login"));
        follow(page, "conferenceapp://login");
        submitLogin(email, password);
    }

    /**
     * Opens the contacts tab and taps the contact or organization with the given title; returns
     * its page.
     */
    public static WebViewFragment openContact(MainActivity activity, String title) {
        openTab(activity, "Contacten");
        ListView contacts = activity.findViewById(R.id.contactsListView);
        waitUntil("the contacts", () -> rows(contacts).contains(title));
        tapRow(contacts, title);
        return (WebViewFragment) detail(activity);
    }

    /**
     * The WebView a WebViewFragment puts in R.id.web_view_frame_layout.
     */
    public static WebView webView(Fragment page) {
        return (WebView) ((ViewGroup) page.getView().findViewById(R.id.web_view_frame_layout)).getChildAt(0);
    }

    /**
     * The URL the page's WebView was last asked to load.
     */
    public static String pageURL(Fragment page) {
        return shadowOf(webView(page)).getLastLoadedUrl();
    }

    /**
     * The HTML of the WebView's last loaded URL, as the server serves it.
     */
    public static String page(WebView webView) throws IOException {
        return request("GET", shadowOf(webView).getLastLoadedUrl().substring(SERVER.length()), null);
    }

    /**
     * Taps a link of the WebView's page: the page finishes loading, then its client is handed the
     * link; returns whether the app took the link over.
     */
    public static boolean follow(WebView webView, String link) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        boolean taken = client.shouldOverrideUrlLoading(webView, link);
        idle();
        return taken;
    }

    /**
     * The statistics stored on this device, one "resource referrer" row each.
     */
    public static String storedStatistics(Context context) {
        StringBuilder rows = new StringBuilder();
        try (Cursor cursor = context.openOrCreateDatabase("statistics", 0, null).rawQuery("SELECT resource_id, resource_data, resource_type, referrer_type, referrer_id, referrer_data FROM statistics", null)) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < 6; i++) {
                    rows.append(i == 0 ? "" : " ").append(cursor.getString(i));
                }
                rows.append("|");
            }
        }
        return rows.toString();
    }
}
