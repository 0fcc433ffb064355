/*
 * Shows a web page in a window-sized activity and links that page with the app in both directions.
 * onCreate loads the URL from the intent, or the one saved before recreation, after copying the
 * app's persisted HTTP cookies into the WebView and adding headers that give the page the app's
 * capabilities and URL scheme. The page calls back through the "android" JavaScript object:
 * processHeaders can set the user ID on the content provider, show or store a message, and close
 * the activity. File inputs in the page open a system chooser, and onActivityResult hands the
 * result back to the pending WebView callback.
 */
package com.velderex.ConferenceApp.Activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.velderex.ConferenceApp.App;
import com.velderex.ConferenceApp.Providers.RemoteContentProvider;
import com.velderex.ConferenceApp.Providers.WebContentProvider;
import com.velderex.ConferenceApp.R;
import com.velderex.ConferenceApp.UserAgentInterceptorWithToken;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class ModalActivity extends BaseActivity {
    /**
     * Created in onCreate as a RemoteContentProvider; processHeaders uses it to store the user ID
     * sent by the page.
     */
    @Nullable
    private WebContentProvider provider;
    private WebView webView;

    /**
     * Starts null, then comes from the intent extra "url" or, after recreation, from the saved
     * state.
     */
    private String url;

    public ModalActivity() {
        super();
        url = null;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_modal);

        provider = new RemoteContentProvider(this, getResources().getString(R.string.api_base_url));

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);

        // Read user agent string.
        String userAgent = webView.getSettings().getUserAgentString();
        // Add "; wv" right after the build identifier.
        Pattern pattern = Pattern.compile("Build\\/\\w+(?=\\))");
        Matcher matcher = pattern.matcher(userAgent);
        if (matcher.find()) {
          userAgent = userAgent.replace(matcher.group(0), matcher.group(0) + "; wv");
          webView.getSettings().setUserAgentString(userAgent);
        }

        url = (String) (getIntent().getExtras().get("url"));

        // A saved URL takes precedence over the intent extra, so after recreation the page the
        // user had reached is reloaded instead of the first one.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("url");
        }

        webView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links with the app's own scheme are not loaded; they go to handleURL, and true
                // tells the WebView the load is handled.
                if (url.startsWith(getResources().getString(R.string.url_scheme)+"://")) {
                    handleURL(url);
                    return true;
                }
                // Pages of other sites open in the browser, so that only the app's own pages reach the bridge.
                if (url.startsWith("http") && !Uri.parse(getResources().getString(R.string.api_base_url)).getHost().equals(Uri.parse(url).getHost())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                // False lets the WebView load the URL itself, as for same-host pages and URLs that
                // do not start with http.
                return false;

            }
        });

        // Page scripts can call this activity's @JavascriptInterface methods, close and
        // processHeaders, through the object named android.
        webView.addJavascriptInterface(this, "android");

        webView.setWebChromeClient(new WebChromeClient() {
            // The legacy chooser entry points store their single-Uri callback in
            // _uploadValueCallback and start the chooser under FILECHOOSER_REQUESTCODE.
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                _uploadValueCallback = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult( Intent.createChooser( i, "File Chooser" ), ModalActivity.FILECHOOSER_REQUESTCODE );
            }

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                _uploadValueCallback = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // This variant accepts any file type, while the other two legacy forms accept only
                // images.
                i.setType("*/*");
                startActivityForResult( Intent.createChooser( i, "File Browser" ), FILECHOOSER_REQUESTCODE );
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                _uploadValueCallback = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult( Intent.createChooser( i, "File Chooser" ), FILECHOOSER_REQUESTCODE );
            }

            @SuppressLint("NewApi")
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // A callback still pending from an earlier chooser is answered with null before
                // the new one replaces it, so the WebView is not left waiting on it.
                if (uploadValueCallback != null) {
                    uploadValueCallback.onReceiveValue(null);
                    uploadValueCallback = null;
                }

                uploadValueCallback = filePathCallback;

                // The intent is built from the page's file input parameters, such as its accepted
                // types.
                Intent i = fileChooserParams.createIntent();

                try {
                    startActivityForResult(i, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    // With no app to handle the intent, the callback is dropped and false tells
                    // the WebView that no chooser was shown.
                    uploadValueCallback = null;
                    Toast.makeText(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }

                return true;
            }
        });

        // These headers go only with the loadUrl call at the end of onCreate.
        final Map<String, String> extraHeaders = new HashMap<>();

        // Create a cookie jar and populate
        ClearableCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(this));

        try {
            // A malformed URL skips all cookie and token work and lands in the catch, but the page
            // is still loaded below with the remaining headers.
            URL uri = new URL(url);

            //We only replicate cookies if the url is not a local file
            if (!uri.getProtocol().equals("file")) {
                // Cookies that the OkHttp cookie jar persisted for this URL are written into the
                // WebView's own store and also joined into a Cookie header. Example: cookies a=1
                // and b=2 give the header "a=1; b=2; ".
                List<Cookie> cookies = cookieJar.loadForRequest(HttpUrl.get(uri));
                StringBuilder cookiestring = new StringBuilder();
                for (Cookie cookie : cookies) {
                    cookiestring.append(cookie.name());
                    cookiestring.append("=");
                    cookiestring.append(cookie.value());
                    cookiestring.append("; ");
                }
                CookieManager cookieManager = CookieManager.getInstance();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Every existing WebView cookie is cleared first, so the store then holds only
                    // the cookies copied below; the result of the asynchronous removal is ignored.
                    cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean value) {

                        }
                    });
                } else {
                    cookieManager.removeAllCookie();
                }
                // One cookie per call: the manager reads one Set-Cookie value at a time.
                for (Cookie cookie : cookies) {
                    cookieManager.setCookie(uri.getHost(), cookie.name() + "=" + cookie.value());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Flushing writes the cookie store out; older platforms do this through
                    // CookieSyncManager.
                    cookieManager.flush();
                } else {
                    CookieSyncManager.getInstance().sync();
                }
                extraHeaders.put("Cookie", cookiestring.toString());

                // The token goes only to the API host, and only when a token is set; other hosts
                // get the cookies but no token.
                if (!UserAgentInterceptorWithToken.getToken().equals("") && uri.getHost().equals(new URL(getResources().getString(R.string.api_base_url)).getHost())) {
                    extraHeaders.put("Authentication-token", UserAgentInterceptorWithToken.getToken());
                }
            }
        } catch (MalformedURLException e) {
            Log.e(App.DEBUG_TAG, "Error: unable to load cookies for url " + url);
            e.printStackTrace();
        }

        // These two headers are added for every URL, including file URLs and malformed ones.
        extraHeaders.put("Capabilities", "change_password,change_pin");
        extraHeaders.put("X-App-URL-Scheme", getResources().getString(R.string.url_scheme));
        webView.loadUrl(url, extraHeaders);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The window is sized again on each resume and configuration change because the display
        // size in dp can change, for example after a rotation.
        updateWindowSize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateWindowSize();
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The WebView's current URL may differ from the starting one after navigation, and
        // onCreate reloads it on recreation.
        outState.putString("url", webView.getUrl());
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page's own history first and leaves the activity only when that
        // history is empty.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sizes the window to the screen, capped at 512 by 640 dp: pixels are divided by density,
     * clamped, then multiplied back. Example: 1600 by 2560 px at density 2 is 800 by 1280 dp,
     * clamped to 512 by 640, so the window becomes 1024 by 1280 px; a 1080 by 1920 px screen at
     * density 3 is 360 by 640 dp and keeps its full size.
     */
    public void updateWindowSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        float density = metrics.density;

        Point dpSize = new Point((int)(size.x / density * 1.0f), (int)(size.y / density * 1.0f));

        if (dpSize.x > 512) {
            dpSize.x = 512;
        }

        if (dpSize.y > 640) {
            dpSize.y = 640;
        }

        getWindow().setLayout((int)(dpSize.x * density), (int)(dpSize.y * density));
    }


    @JavascriptInterface
    public void close() {
        finish();
    }

    @JavascriptInterface
    public void processHeaders(String headers) {
        try {
            JSONObject headerjson = new JSONObject(headers);

            if (headerjson.has("X-MDL-UserID")) {
                int userID = headerjson.getInt("X-MDL-UserID");
                if (provider != null && provider instanceof RemoteContentProvider) {
                    ((RemoteContentProvider)provider).setUserId(this, userID);
                }
            }

            boolean closing = false;

            if (headerjson.has("X-MDL-App-Action")) {
                String actionName = headerjson.getString("X-MDL-App-Action");
                if (actionName.equalsIgnoreCase("close")) {
                    closing = true;
                }
            }

            if (headerjson.has("X-MDL-App-Message")) {
                final String message = headerjson.getString("X-MDL-App-Message");

                // When the activity is closing, the message is written to the app's private
                // preferences under afterCloseMessage instead of being shown in this window.
                if (closing) {
                    getSharedPreferences(App.class.getPackage().getName(), MODE_PRIVATE).edit()
                            .putString("afterCloseMessage", message).apply();
                } else {
                    // JavaScript interface calls do not run on the UI thread, so the dialog is
                    // built and shown through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog dialog = new AlertDialog.Builder(ModalActivity.this)
                                    .setMessage(message)
                                    .setPositiveButton("Ok", null)
                                    .create();
                            dialog.show();
                        }
                    });
                }
            }

            // Closing comes last, so the user ID and the message are handled before finish.
            if (closing) {
                close();
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    //file upload handling code
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Each callback is answered at most once and then cleared. A result for a request with no
        // pending callback is ignored.
        if (requestCode == REQUEST_SELECT_FILE && uploadValueCallback != null) {
            uploadValueCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            uploadValueCallback = null;
        } else if (requestCode == FILECHOOSER_REQUESTCODE && _uploadValueCallback != null) {
            // The legacy callback gets the picked URI only on RESULT_OK with data, and null
            // otherwise.
            _uploadValueCallback.onReceiveValue(intent != null && resultCode == RESULT_OK ? intent.getData() : null);
            _uploadValueCallback = null;
        }
    }

    /**
     * Callback pending from onShowFileChooser, answered under REQUEST_SELECT_FILE.
     */
    public ValueCallback<Uri[]> uploadValueCallback;
    public static final int REQUEST_SELECT_FILE = 100;
    private final static int FILECHOOSER_REQUESTCODE=1;

    /**
     * Callback pending from the legacy openFileChooser forms, answered under
     * FILECHOOSER_REQUESTCODE.
     */
    private ValueCallback<Uri> _uploadValueCallback;
}
