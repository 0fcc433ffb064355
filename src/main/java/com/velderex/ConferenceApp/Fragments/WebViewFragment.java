/*
 * Shows server-rendered pages for one piece of conference content inside a WebView, and lets those
 * pages drive app actions. A serializable Content value says what to show. loadContent turns it
 * into a URL, mostly under the api_base_url resource, copies stored OkHttp cookies into the
 * WebView's cookie manager, adds headers and loads the page. The WebViewClient takes over link
 * clicks: app-scheme links open dialogs, a map, a conversation or go to DrawerActivity, while
 * other links open PDFs, mail, the dialer or new WebViewFragment instances on the back stack.
 * Pages call back through a JavaScript bridge named "android", and loading waits until
 * onCreateOptionsMenu has created the menu items that loadContent toggles.
 */
package com.velderex.ConferenceApp.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.velderex.ConferenceApp.Activities.DrawerActivity;
import com.velderex.ConferenceApp.App;
import com.velderex.ConferenceApp.ConfigurationDefinition;
import com.velderex.ConferenceApp.Dialogs.ChangePasswordDialog;
import com.velderex.ConferenceApp.Dialogs.PINDialog;
import com.velderex.ConferenceApp.Models.Contact;
import com.velderex.ConferenceApp.Models.Conversation;
import com.velderex.ConferenceApp.Models.Document;
import com.velderex.ConferenceApp.Models.Event;
import com.velderex.ConferenceApp.Models.Location;
import com.velderex.ConferenceApp.Models.NewsItem;
import com.velderex.ConferenceApp.Models.NewsletterIssue;
import com.velderex.ConferenceApp.Models.Organization;
import com.velderex.ConferenceApp.Models.ProgramItem;
import com.velderex.ConferenceApp.Models.PushNotification;
import com.velderex.ConferenceApp.Providers.ConversationProvider;
import com.velderex.ConferenceApp.Providers.LocationProvider;
import com.velderex.ConferenceApp.Providers.LoginProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.Providers.RemoteContentProvider;
import com.velderex.ConferenceApp.Providers.WebContentProvider;
import com.velderex.ConferenceApp.R;
import com.velderex.ConferenceApp.UserAgentInterceptorWithToken;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One fragment instance shows one Content value; following a link pushes a new instance instead of
 * navigating in place, so Back walks through the pages.
 */
public class WebViewFragment extends BaseFragment {
    /**
     * Pending multi-file callback from onShowFileChooser, answered and cleared in onActivityResult
     * for REQUEST_SELECT_FILE; a callback still pending when a new chooser opens is first answered
     * with null.
     */
    public ValueCallback<Uri[]> uploadValueCallback;
    public static final int REQUEST_SELECT_FILE = 100;
    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Request code for the single-Uri openFileChooser path, matched in onActivityResult on
     * pre-Lollipop devices.
     */
    private static final int FILECHOOSER_REQUESTCODE = 3;
    /**
     * Single-Uri callback stored by the openFileChooser overloads; it gets the picked Uri, or null
     * when the pick is cancelled.
     */
    private ValueCallback<Uri> _uploadValueCallback;

    WebView webView;
    /**
     * The three menu items are null until onCreateOptionsMenu assigns them, which is why
     * loadContent waits for fullyInitialized.
     */
    MenuItem editMenuItem;
    MenuItem startConversationMenuItem;
    MenuItem addToCalendarMenuItem;

    App app;

    /**
     * Scroll offset restored from saved state; onPageFinished applies it once and resets it to 0,
     * so later loads start at the top.
     */
    private int restoreScrollY = 0;
    /**
     * Becomes true only at the end of onCreateOptionsMenu; until then loadContent returns at once,
     * because it sets visibility on menu items that do not exist yet.
     */
    private boolean fullyInitialized = false;
    /**
     * False until the first onPageFinished; while false, shouldOverrideUrlLoading returns false so
     * every navigation stays in this WebView instead of opening new fragments.
     */
    private boolean hasFinishedLoading = false;
    /**
     * Cookie header value of "name=value; " pairs: for cookies a=1 and b=2 it becomes "a=1; b=2;
     * ", including the trailing separator.
     */
    protected String cookieString = "";

    /**
     * Describes what the fragment should load: a content type, a Context mode, at most one payload
     * (a URL, a model object or a settings source) and an optional provider. Only the factory
     * methods below can build it, and each fills just the payload field that matches its type.
     */
    public static class Content implements Serializable {
        public enum ContentType {
            URL,
            DOCUMENT,
            EVENT,
            SCHEDULE_ITEM,
            NEWS_ITEM,
            PUSH_NOTIFICATION,
            CONTACT,
            NEWSLETTER_ISSUE,
            ORGANIZATION,
            LOCATION,
            SETTINGS
        }

        /**
         * loadContent reads this mode only for SCHEDULE_ITEM and CONTACT; the other content types
         * ignore it.
         */
        public enum Context {
            SHOW,
            EDIT,
            EVALUATE
        }

        private @Nullable ContentType contentType;
        private @Nullable Context context;
        private @Nullable String url;
        private @Nullable Document document;
        private @Nullable Event event;
        private @Nullable ProgramItem programItem;
        private @Nullable NewsItem newsItem;
        private @Nullable PushNotification pushNotification;
        private @Nullable Contact contact;
        private @Nullable NewsletterIssue newsletterIssue;
        private @Nullable Organization organization;
        private @Nullable Location location;

        private @Nullable ConfigurationDefinition.SettingsSource settingsSource;

        /**
         * May be null; WebViewFragment.setContent fills it from the fragment's own provider when
         * missing, and the link handlers check its interfaces (LoginProvider, LocationProvider,
         * ConversationProvider) before using it.
         */
        private @Nullable WebContentProvider provider;

        /**
         * Takes a full URL that loadContent loads as given, and carries the provider forward so
         * pages opened from links keep the same login and conversation handling.
         */
        public static Content showURLContent(String url, WebContentProvider provider) {
            return new Content(ContentType.URL, Context.SHOW, url, null, null, null, null, null, null, null, null, null, null, provider);
        }

        public static Content showDocumentContent(Document document) {
            return new Content(ContentType.DOCUMENT, Context.SHOW, null, document, null, null, null, null, null, null, null, null, null, null);
        }

        public static Content showEventContent(Event event) {
            return new Content(ContentType.EVENT, Context.SHOW, null, null, event, null, null, null, null, null, null, null, null, null);
        }

        public static Content showScheduleItemContent(ProgramItem programItem) {
            return new Content(ContentType.SCHEDULE_ITEM, Context.SHOW, null, null, null, programItem, null, null, null, null, null, null, null, null);
        }

        public static Content showNewsItemContent(NewsItem newsItem) {
            return new Content(ContentType.NEWS_ITEM, Context.SHOW, null, null, null, null, newsItem, null, null, null, null, null, null, null);
        }

        public static Content showPushNotificationContent(PushNotification pushNotification) {
            return new Content(ContentType.PUSH_NOTIFICATION, Context.SHOW, null, null, null, null, null, pushNotification, null, null, null, null, null, null);
        }

        public static Content showContactContent(Contact contact) {
            return new Content(ContentType.CONTACT, Context.SHOW, null, null, null, null, null, null, contact, null, null, null, null, null);
        }

        /**
         * Used by the edit menu item; loadContent maps CONTACT with EDIT to the contact's
         * /edit.html page.
         */
        public static Content editContactContent(Contact contact) {
            return new Content(ContentType.CONTACT, Context.EDIT, null, null, null, null, null, null, contact, null, null, null, null, null);
        }

        public static Content showNewsletterIssueContent(NewsletterIssue newsletterIssue) {
            return new Content(ContentType.NEWSLETTER_ISSUE, Context.SHOW, null, null, null, null, null, null, null, newsletterIssue, null, null, null, null);
        }

        public static Content showOrganizationContent(Organization organization) {
            return new Content(ContentType.ORGANIZATION, Context.SHOW, null, null, null, null, null, null, null, null, organization, null, null, null);
        }

        public static Content showLocationContent(Location location) {
            return new Content(ContentType.LOCATION, Context.SHOW, null, null, null, null, null, null, null, null, null, location, null, null);
        }

        /**
         * The provider comes from the settings source and is cast to WebContentProvider, so a
         * provider of another type throws ClassCastException here.
         */
        public static Content showSettingsContent(ConfigurationDefinition.SettingsSource settingsSource) {
            return new Content(ContentType.SETTINGS, Context.SHOW, null, null, null, null, null, null, null, null, null, null, settingsSource, (WebContentProvider) settingsSource.getProvider());
        }

        private Content(ContentType contentType, Context context, @Nullable String url, @Nullable Document document, @Nullable Event event, @Nullable ProgramItem programItem, @Nullable NewsItem newsItem, @Nullable PushNotification pushNotification, @Nullable Contact contact, @Nullable NewsletterIssue newsletterIssue, @Nullable Organization organization, @Nullable Location location, @Nullable ConfigurationDefinition.SettingsSource settingsSource, @Nullable WebContentProvider provider) {
            this.contentType = contentType;
            this.context = context;
            this.url = url;
            this.document = document;
            this.event = event;
            this.programItem = programItem;
            this.newsItem = newsItem;
            this.pushNotification = pushNotification;
            this.contact = contact;
            this.newsletterIssue = newsletterIssue;
            this.organization = organization;
            this.location = location;
            this.settingsSource = settingsSource;
            this.provider = provider;
        }

        public @Nullable
        ContentType getContentType() {
            return contentType;
        }
        public @Nullable Context getContext() {
            return context;
        }

        public @Nullable String getUrl() {
            return url;
        }

        public @Nullable Document getDocument() {
            return document;
        }

        public @Nullable Event getEvent() {
            return event;
        }

        public @Nullable ProgramItem getProgramItem() {
            return programItem;
        }

        public @Nullable NewsItem getNewsItem() {
            return newsItem;
        }

        public @Nullable PushNotification getPushNotification() {
            return pushNotification;
        }

        public @Nullable Contact getContact() {
            return contact;
        }

        public @Nullable NewsletterIssue getNewsletterIssue() {
            return newsletterIssue;
        }

        public @Nullable Organization getOrganization() {
            return organization;
        }

        public @Nullable Location getLocation() {
            return location;
        }

        public @Nullable ConfigurationDefinition.SettingsSource getSettingsSource() {
            return settingsSource;
        }

        public @Nullable WebContentProvider getProvider() {
            return provider;
        }

        /**
         * Mutable so a provider can be attached after the Content was built, as
         * WebViewFragment.setContent and setProvider do.
         */
        public void setProvider(@Nullable WebContentProvider provider) {
            this.provider = provider;
        }
    }

    /**
     * Null until setContent runs or onCreateView restores it from the saved bundle; loadContent
     * then shows a blank page.
     */
    private @Nullable
    Content content;
    /**
     * Fragment-wide default provider, copied into any Content that has none.
     */
    private @Nullable WebContentProvider provider;

    /**
     * Retaining the instance keeps fields such as content and provider across configuration
     * changes while the view is rebuilt.
     */
    public WebViewFragment() {
        // Required empty public constructor
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Restores content and scroll position from the bundle before the view is built; nothing loads
     * here, since loading waits for the options menu.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_web_view, container, false);

        if (savedInstanceState != null) {
            content = (Content)savedInstanceState.getSerializable("content");
            restoreScrollY = savedInstanceState.getInt("scrollY");
        }

        return prepareView(v);
    }

    /**
     * Builds the WebView in code rather than from the layout, places it in the frame layout and
     * installs both clients. The bridge registered here may later be removed by loadContent for
     * pages of other hosts.
     */
    protected View prepareView(View v) {
        setHasOptionsMenu(true);

        FrameLayout contentFrameLayout = (FrameLayout) v.findViewById(R.id.web_view_frame_layout);

        webView = new WebView(getActivity());
        contentFrameLayout.addView(webView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // Wide viewport with overview mode fits the page to the screen width; pinch zoom stays on
        // while the on-screen zoom buttons are hidden.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        // Makes the @JavascriptInterface methods of this fragment callable from page script as
        // window.android.
        webView.addJavascriptInterface(this, "android");

        webView.setWebViewClient(new WebViewClient() {
            // Returning true means the app has handled the link and the WebView must not load it;
            // false lets the WebView load it itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Records the page shown now, so a link pointing back to that same URL can be told
                // apart below.
                currentURL = webView.getUrl();
                if (!hasFinishedLoading) {
                    return false;
                }

                // For "<scheme>://map?data" the prefix is stripped and the rest split once at the
                // first '/', '?' or '&', giving parts ["map", "data"]; without such a separator
                // parts has one element.
                if (url.startsWith(getActivity().getResources().getString(R.string.url_scheme) + "://")) {
                    String[] parts = url.replace(getResources().getString(R.string.url_scheme) + "://", "").split("[/?&]", 2);
                    // Login, logout, change-password and change-PIN links act only when the
                    // provider implements LoginProvider; otherwise the link is consumed and
                    // nothing happens.
                    if (parts[0].equalsIgnoreCase("login")) {
                        if (WebViewFragment.this.content.getProvider() != null && WebViewFragment.this.content.getProvider() instanceof LoginProvider) {
                            ((LoginProvider) WebViewFragment.this.content.getProvider()).showLoginDialog(getActivity());
                        }
                    } else if (parts[0].equalsIgnoreCase("logout")) {
                        if (WebViewFragment.this.content.getProvider() != null && WebViewFragment.this.content.getProvider() instanceof LoginProvider) {
                            ((LoginProvider) WebViewFragment.this.content.getProvider()).logOut(getActivity());
                        }
                    } else if (parts[0].equalsIgnoreCase("map")) {
                        // A map link with a provider that is not a LocationProvider is logged and
                        // consumed without opening anything.
                        WebContentProvider webContentProvider = WebViewFragment.this.content.getProvider();
                        if (!(webContentProvider instanceof LocationProvider)) {
                            Log.e(App.DEBUG_TAG, "Unable to show map, web content provider does not implement LocationProvider: " + webContentProvider);
                            return true; /* Do not do anything else */
                        }

                        MapFragment fragment = new MapFragment();
                        // The part after the action is URL-decoded JSON holding base_url and
                        // display_modes. If decoding or parsing fails, the error is printed and
                        // the map still opens, just without display modes.
                        if (parts.length > 1) {
                            try {
                                String query = URLDecoder.decode(parts[1], "utf-8");
                                JSONObject json = new JSONObject(query);
                                String baseURL = json.getString("base_url");
                                fragment.setDisplayModes(ConfigurationDefinition.LocationDisplayMode.fromJSON(json.getJSONArray("display_modes"), new Provider.ResultSet(), baseURL, getActivity()));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The map is added, not swapped in, over DrawerActivity's content frame
                        // and put on the back stack, so Back returns to this page; the host
                        // activity must be a DrawerActivity for the cast to work.
                        getFragmentManager().beginTransaction().add(((DrawerActivity) getActivity()).getContentFragmentFrameLayoutResourceID(), fragment).addToBackStack(null).commit();
                    } else if (parts[0].equalsIgnoreCase("start-conversation")) {
                        startConversation();
                    } else if (parts[0].equalsIgnoreCase("changepassword")) {
                        if (WebViewFragment.this.content.getProvider() != null && WebViewFragment.this.content.getProvider() instanceof LoginProvider) {
                            ((LoginProvider) WebViewFragment.this.content.getProvider()).showChangePasswordDialog(getActivity(), ChangePasswordDialog.ChangePasswordContext.CHANGE, null);
                        }
                    } else if (parts[0].equalsIgnoreCase("changepin")) {
                        if (WebViewFragment.this.content.getProvider() != null && WebViewFragment.this.content.getProvider() instanceof LoginProvider) {
                            ((LoginProvider) WebViewFragment.this.content.getProvider()).showPINDialog(getActivity(), PINDialog.PINContext.RESET);
                        }
                    } else {
                        ((DrawerActivity) getActivity()).handleURL(url);
                    }
                    // Any other action name goes to DrawerActivity.handleURL with the full URL,
                    // and every app-scheme link is consumed here.
                    return true; /* Do not do anything else */
                }

                // A link to the page already shown is handed to the default handling. A link
                // ending in lowercase ".pdf" is passed to App.loadPDF; that test is
                // case-sensitive, unlike the image test below.
                if (url.equalsIgnoreCase(currentURL)) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                else if (url.endsWith(".pdf")) {
                    ((App) getActivity().getApplication()).loadPDF(getActivity(), url);
                } else {
                    String urlLowerCase = url.toLowerCase();
                    // Image links open in a new WebViewFragment that keeps this page's provider,
                    // so the image is shown full screen with zoom.
                    if (urlLowerCase.endsWith(".jpg") || urlLowerCase.endsWith(".jpeg") || urlLowerCase.endsWith(".png") || urlLowerCase.endsWith(".gif") || urlLowerCase.endsWith(".bmp")) {
                        WebViewFragment fragment = new WebViewFragment();
                        fragment.setContent(Content.showURLContent(url, WebViewFragment.this.content.getProvider()));
                        getFragmentManager().beginTransaction().add(((DrawerActivity) getActivity()).getContentFragmentFrameLayoutResourceID(), fragment).addToBackStack(null).commit();
                    } else if (url != null && url.startsWith("mailto:")) {
                        Intent mailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(mailIntent);
                        return true;
                    } else if (url != null && url.startsWith("tel:")) {
                        Intent dialerActivity = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
                        startActivity(dialerActivity);
                        return true;
                    } else {
                        // Every other link opens a new fragment on the back stack; the provider is
                        // passed on when content exists and null otherwise.
                        WebViewFragment fragment = new WebViewFragment();
                        fragment.setContent(Content.showURLContent(url, WebViewFragment.this.content != null ? WebViewFragment.this.content.getProvider() : null));
                        getFragmentManager().beginTransaction().add(((DrawerActivity) getActivity()).getContentFragmentFrameLayoutResourceID(), fragment).addToBackStack(null).commit();
                    }
                }
                return true; /* Do not do anything else. */
            }

            // Each page start shows BaseFragment's loading message, and onPageFinished hides it
            // again.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showLoadingMessage();
                super.onPageStarted(view, url, favicon);
            }

            // WebView calls this on a background thread, so the message is posted to the UI
            // thread. Only main-frame POSTs, which are form submissions, get the sending message,
            // and returning the default response lets the WebView load the request as usual.
            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (request.isForMainFrame() && "POST".equals(request.getMethod())) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoadingMessage("Gegevens worden verstuurd…");
                            }
                        });
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            // WebView reports HTTP errors here from API 23 on. Only a 403 carrying an ErrorCode
            // header counts as an authentication error: it is shown through showError with the
            // provider and loading stops. Every other status is left to the page.
            @SuppressLint("NewApi")
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);

                if (errorResponse.getStatusCode() == 403) {
                    if (errorResponse.getResponseHeaders().containsKey("ErrorCode")) {
                        /* API Error, assume authentication/authorization error. */
                        String errorCode = errorResponse.getResponseHeaders().get("ErrorCode");
                        Provider.Error error = Provider.Error.authenticationError(errorCode);
                        WebViewFragment.this.showError(error, WebViewFragment.this.content.getProvider());
                        view.stopLoading();
                    }
                }
            }

            // Calls BaseFragment's hideLoadingMessage directly, restores a saved scroll offset
            // once, then marks loading done so later link clicks are handled by
            // shouldOverrideUrlLoading.
            @Override
            public void onPageFinished(WebView view, String url) {
                superHideLoadingMessage();

                if (restoreScrollY > 0) {
                    view.scrollTo(0, restoreScrollY);
                    restoreScrollY = 0;
                }

                hasFinishedLoading = true;
            }
        });

        // The openFileChooser overloads carry no @Override; each stores a single-Uri callback and
        // opens a chooser with FILECHOOSER_REQUESTCODE. onShowFileChooser is the
        // Lollipop-and-later path, using REQUEST_SELECT_FILE.
        webView.setWebChromeClient(new WebChromeClient() {
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                _uploadValueCallback = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");

                startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_REQUESTCODE);
            }

            // This two-argument form accepts any MIME type, while the other two overloads offer
            // images only.
            public void openFileChooser(ValueCallback uploadMsg, String acceptType){
                _uploadValueCallback = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(Intent.createChooser(i,"File Browser"),FILECHOOSER_REQUESTCODE);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                _uploadValueCallback = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");

                startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_REQUESTCODE);
            }

            // Answers a callback still pending with null before storing the new one, so an earlier
            // file request is not left waiting. If no activity can handle the chooser intent, the
            // callback is dropped, a toast appears and false tells the WebView no chooser was
            // shown.
            @SuppressLint("NewApi")
            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                if (uploadValueCallback != null) {
                    uploadValueCallback.onReceiveValue(null);
                    uploadValueCallback = null;
                }

                uploadValueCallback = filePathCallback;

                Intent intent = fileChooserParams.createIntent();
                try
                {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    uploadValueCallback = null;
                    Toast.makeText(getActivity().getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }

        });

        return v;
    }

    /**
     * Clears the menu first so items inflated by other fragments do not pile up, then wires the
     * edit, start-conversation and add-to-calendar items. Only after that can loadContent run.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        menuInflater.inflate(R.menu.menu_web_view, menu);
        editMenuItem = menu.findItem(R.id.action_edit);
        editMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only CONTACT content reacts: an edit fragment is added to
                // R.id.detailFrameLayout, not to DrawerActivity's content frame used elsewhere.
                switch (content.getContentType()) {
                    case CONTACT:
                        WebViewFragment fragment = new WebViewFragment();
                        fragment.setContent(Content.editContactContent(content.getContact()));
                        getFragmentManager().beginTransaction().add(R.id.detailFrameLayout, fragment).addToBackStack(null).commit();
                    default:
                        break;
                }
                return true;
            }
        });
        startConversationMenuItem = menu.findItem(R.id.action_start_conversation);
        startConversationMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startConversation();
                return true;
            }
        });
        addToCalendarMenuItem = menu.findItem(R.id.action_evaluate);
        addToCalendarMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // For schedule items, asks for confirmation and then opens the calendar's insert
                // screen with the item's title and its date as the start time in epoch
                // milliseconds; "No" closes the dialog and does nothing.
                switch (content.getContentType()) {
                    case SCHEDULE_ITEM:
                        final ProgramItem programItem = content.getProgramItem();
                        new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.add_to_calendar_dialog_message)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_INSERT);
                                    intent.setType("vnd.android.cursor.item/event");
                                    intent.putExtra(CalendarContract.Events.TITLE, programItem.getTitle());
                                    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, programItem.getDate().getTime());
                                    getActivity().startActivity(intent);
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                    default:
                        break;
                }
                return true;
            }
        });

        // Set here because the menu items loadContent touches exist only from this point on.
        fullyInitialized = true;
        // Calls to setContent before this point returned early from loadContent, so when the page
        // is still empty, this call is what actually loads it.
        if (webView.getContentHeight() <= 0) { /* Page did not load properly upon first opening, e.g. due to missing connectivity. */
            hasFinishedLoading = false;
            loadContent(); /* Try again. */
        }
    }

    /**
     * Reloads the page on any "contentAvailabilityChanged" local broadcast while the fragment is
     * started.
     */
    private BroadcastReceiver contentAvailabilityChangedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            loadContent();
        }
    };

    /**
     * Reloads when a broadcast "objectsModified" result set holds a location whose content URL
     * matches the WebView's current URL, ignoring case; each matching location triggers its own
     * reload. This fragment's objectsModified bridge method sends that same broadcast.
     */
    private BroadcastReceiver objectsModifiedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            Provider.ResultSet resultSet = (Provider.ResultSet)intent.getSerializableExtra("objects");

            if (content == null) {
                return;
            }

            /* Reload when the location shown here was modified. */
            String currentURL = webView.getUrl();
            for (Location modifiedLocation : resultSet.getLocations()) {
                if (modifiedLocation.getContentURL().equalsIgnoreCase(currentURL)) {
                    loadContent();
                }
            }
        }
    };

    /**
     * Receivers live only between onStart and onStop, so a fragment that is not started does not
     * reload on broadcasts.
     */
    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(contentAvailabilityChangedBroadcastReceiver, new IntentFilter("contentAvailabilityChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(objectsModifiedBroadcastReceiver, new IntentFilter("objectsModified"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(contentAvailabilityChangedBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(objectsModifiedBroadcastReceiver);
    }

    /**
     * Stores content and the vertical scroll, which onCreateView reads back; computeScroll is
     * called first so getScrollY reflects any scroll animation still running.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("content", this.content);
        webView.computeScroll();
        savedInstanceState.putInt("scrollY", webView.getScrollY());
        Log.d(App.DEBUG_TAG, "scroll: (" + webView.getScrollX() + ", " + webView.getScrollY() + ")");
    }

    /**
     * On Lollipop and later only REQUEST_SELECT_FILE is handled, and parseResult gives the picked
     * URIs or null for a cancelled pick; other request codes are ignored there. On older versions
     * a FILECHOOSER_REQUESTCODE result passes the Uri, or null unless RESULT_OK with data, and any
     * other code shows a failure toast.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadValueCallback == null) {
                    return;
                }
                uploadValueCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                uploadValueCallback = null;
            }
        }
        else if (requestCode == FILECHOOSER_REQUESTCODE) {
            if (_uploadValueCallback == null) {
                return;
            }
            Uri result = null;

            if (intent != null && resultCode == Activity.RESULT_OK) {
                result = intent.getData();
            }

            _uploadValueCallback.onReceiveValue(result);
            _uploadValueCallback = null;
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the WebView built in prepareView, which is null before onCreateView.
     */
    @Override
    public View mainContentView() {
        return webView;
    }

    /**
     * The URL loadContent last requested, overwritten by shouldOverrideUrlLoading with the URL the
     * WebView reports.
     */
    private @Nullable String currentURL;

    /**
     * Maps content to a URL, syncs cookies and headers for that URL, sets up the bridge and loads
     * the page. Safe to call repeatedly; broadcasts, setContent and onCreateOptionsMenu all call
     * it.
     */
    @Override
    public void loadContent() {
        if (!fullyInitialized || getActivity() == null) {
            return; /* To prevent configuration NPEs, we wait with loading the content. */
        }

        // Blanking first means a null content, or a load that fails, does not leave the old page
        // on screen.
        webView.loadUrl("about:blank"); /* Clear the previous page first. */

        // All three items start hidden, and only the matching branches below show them again.
        editMenuItem.setVisible(false);
        startConversationMenuItem.setVisible(false);
        addToCalendarMenuItem.setVisible(false);

        if (content == null) {
            return;
        }

        String host = getActivity().getResources().getString(R.string.api_base_url);
        String url = "";
        // Example: a NEWS_ITEM with id 42 gives host + "/api/news/42.html". URL, DOCUMENT,
        // LOCATION and SETTINGS use a full URL as it is, while EVENT, NEWSLETTER_ISSUE and
        // ORGANIZATION put host + "/" in front of a relative content URL.
        switch (content.getContentType()) {
            case URL:
                url = content.getUrl();
                break;
            case DOCUMENT:
                url = content.getDocument().getContentURL();
                break;
            case EVENT:
                url = host + "/" + content.getEvent().getContentURL();
                break;
            case SCHEDULE_ITEM:
                ProgramItem programItem = content.getProgramItem();
                // Example: program 7 and schedule item 12 in SHOW mode give host +
                // "/api/programs/7/schedule/12.html", and only that mode shows the add-to-calendar
                // item. A mode with no case leaves url empty.
                switch (content.getContext()) {
                    case SHOW:
                        url = host + "/api/programs/" + Integer.toString(programItem.getProgramItemSection().getProgram().getCanonicalID()) + "/schedule/" + Integer.toString(programItem.getCanonicalID()) + ".html";
                        addToCalendarMenuItem.setVisible(true);
                        break;
                    case EVALUATE:
                        url = host + "/api/schedule/" + Integer.toString(programItem.getCanonicalID()) + "/evaluate.html";
                        break;
                    default:
                        break;
                }
                break;
            case NEWS_ITEM:
                url = host + "/api/news/" + Integer.toString(content.getNewsItem().getId()) + ".html";
                break;
            case PUSH_NOTIFICATION:
                url = host + "/api/notifications/" + Integer.toString(content.getPushNotification().getCanonicalID()) + ".html";
                break;
            case CONTACT:
                Contact contact = content.getContact();
                // In SHOW mode the contact's own flags decide whether the edit and
                // start-conversation items appear; the EDIT page shows neither.
                switch (content.getContext()) {
                    case SHOW:
                        url = host + "/api/contacts/" + Integer.toString(contact.getCanonicalID()) + ".html";
                        if (contact.getCanEdit()) {
                            editMenuItem.setVisible(true);
                        }
                        if (contact.getCanStartConversation()) {
                            startConversationMenuItem.setVisible(true);
                        }
                        break;
                    case EDIT:
                        url = host + "/api/contacts/" + Integer.toString(contact.getCanonicalID()) + "/edit.html";
                        break;
                    default:
                        break;
                }
                break;
            case NEWSLETTER_ISSUE:
                url = host + "/" + content.getNewsletterIssue().getContentURL();
                break;
            case ORGANIZATION:
                url = host + "/" + content.getOrganization().getContentURL();
                break;
            case LOCATION:
                url = content.getLocation().getContentURL();
                break;
            case SETTINGS:
                url = content.getSettingsSource().getProvider().settingsURL();
                break;
            default:
                break;
        }

        // Saved so shouldOverrideUrlLoading can treat a link back to this same page as in-page
        // navigation.
        currentURL = url;

        HashMap<String, String> headers = new HashMap<String, String>();
        /* Pages of other sites get neither the token nor the JavaScript bridge. */
        boolean otherSite = false;

        // Persistent OkHttp cookie jar kept in SharedPreferences; loadForRequest returns only the
        // cookies that match the request URL.
        ClearableCookieJar cookieJar =
                new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(getActivity()));
        try {
            // new URL throws MalformedURLException for an empty url, as left when no case matched.
            // That is logged, and the page is then loaded with only the two headers set after the
            // try block.
            URL urlURL = new URL(url);
            // file: URLs skip cookies and the token, and otherSite stays false, so the bridge
            // remains in place.
            if (urlURL.getProtocol().equals("file")) {
                /* Do nothing, cookies will not work. */
            } else { /* HTTP or HTTPS protocols */
                // Only host names are compared with api_base_url, so a different scheme or port on
                // the same host still counts as the app's own site.
                otherSite = !urlURL.getHost().equals(new URL(host).getHost());
                List<Cookie> cookies = cookieJar.loadForRequest(HttpUrl.get(urlURL));
                StringBuilder sb = new StringBuilder();
                for (Cookie cookie : cookies) {
                    sb.append(cookie.name());
                    sb.append("=");
                    sb.append(cookie.value());
                    sb.append("; ");
                }
                cookieString = sb.toString();
                CookieManager manager = CookieManager.getInstance();

                // Clears every WebView cookie so that only the jar's cookies for this URL are
                // present; on Lollipop and later the removal runs asynchronously and its result
                // callback is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    manager.removeAllCookies(new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean aBoolean) {

                        }
                    });
                } else {
                    manager.removeAllCookie();
                }

                for (Cookie cookie : cookies) { /* One cookie per call: the manager reads one Set-Cookie value at a time. */
                    manager.setCookie(urlURL.getHost(), cookie.name() + "=" + cookie.value());
                }

                // Writes the cookies to storage: flush on Lollipop and later, CookieSyncManager
                // before that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    manager.flush();
                } else {
                    CookieSyncManager.getInstance().sync();
                }

                // The cookies also go out as an explicit header on this first request, on top of
                // the ones set in the cookie manager.
                headers.put("Cookie", cookieString);

                // The token goes only to the app's own host and only when it is not empty.
                if (!otherSite && !UserAgentInterceptorWithToken.getToken().equals("")) {
                    headers.put("Authentication-token", UserAgentInterceptorWithToken.getToken());
                }
            }
        } catch (MalformedURLException e) {
            Log.e(App.DEBUG_TAG, "Error: unable to load cookies for url " + url);
            e.printStackTrace();
        }
        // Advertises the change-password and change-PIN abilities, matching the changepassword and
        // changepin links handled in shouldOverrideUrlLoading, and tells the server which URL
        // scheme app links must use.
        headers.put("Capabilities", "change_password,change_pin");
        headers.put("X-App-URL-Scheme", getActivity().getResources().getString(R.string.url_scheme));

        // The bridge is added back on each own-host load, because an earlier call on this fragment
        // may have removed it.
        if (otherSite) {
            webView.removeJavascriptInterface("android");
        } else {
            webView.addJavascriptInterface(this, "android");
        }
        // These headers go with this one request; background colour 0 makes the WebView
        // transparent.
        webView.loadUrl(url, headers);
        webView.setBackgroundColor(0);
    }

    /**
     * Starts a conversation with the contact shown, from the "start-conversation" link or the menu.
     */
    private void startConversation() {
        // Needs a ConversationProvider; with none it logs and returns, so the menu item and link
        // do nothing.
        ConversationProvider provider = content.getProvider() instanceof ConversationProvider ? (ConversationProvider) content.getProvider() : null;
        if (provider == null) {
            Log.e(App.DEBUG_TAG, "Unable to start conversation: provider not set or not an instance of ConversationProvider");
            return;
        }

        // Only CONTACT content starts a conversation, with a one-element list holding the shown
        // contact. On success the first returned conversation is presented and an empty result
        // does nothing; on failure a dialog shows the provider's friendly message.
        switch(WebViewFragment.this.content.getContentType()) {
            case CONTACT:
                provider.startConversation(getActivity(), new ArrayList<>(Arrays.asList(WebViewFragment.this.content.contact)), new ConversationProvider.StartConversationListener() {
                    @Override
                    public void onSuccess(Provider.ResultSet fetchResult) {
                        ArrayList<Conversation> conversations = fetchResult.getConversations();
                        if (conversations == null || conversations.isEmpty()) {
                            return;
                        }

                        Conversation conversation = conversations.get(0);

                        if (getActivity().getApplication() instanceof App) {
                            App app = (App)getActivity().getApplication();
                            app.presentConversation(conversation, getActivity());
                        } else {
                            Log.e(App.DEBUG_TAG, "Unable to present conversation: unable to locate App instance");
                        }
                    }

                    @Override
                    public void onFailure(Provider.Error error) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Het gesprek kon niet worden gestart: " + error.getFriendlyMessage())
                                .setPositiveButton("Ok", null)
                                .create()
                                .show();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * These call BaseFragment's implementations directly with super, so any override in a subclass
     * is bypassed.
     */
    public void superShowLoadingMessage(String message) {
        super.showLoadingMessage(message);

    }

    public void superHideLoadingMessage() {
        super.hideLoadingMessage();
    }

    /**
     * Fills in the fragment's provider when the content has none, then asks to load. Before the
     * options menu exists that call returns at once and the page loads later from
     * onCreateOptionsMenu.
     */
    public void setContent(@Nullable Content content) {
        this.content = content;
        if (content != null && content.getProvider() == null) {
            content.setProvider(provider);
        }
        loadContent();
    }

    /**
     * Returns the stored Content typed as Object, so callers must cast it.
     */
    public @Nullable Object getContent() {
        return content;
    }

    /**
     * Updates the current content as well, so the order of setProvider and setContent calls does
     * not matter.
     */
    public void setProvider(@Nullable WebContentProvider provider) {
        this.provider = provider;
        if (content != null) {
            content.setProvider(provider);
        }
    }

    /**
     * Same cookie copy as in loadContent, but always for the api_base_url host and without
     * clearing the WebView's existing cookies first.
     */
    protected void makeCookieString() {
        ClearableCookieJar cookieJar =
                new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(getActivity()));

        try {
            URL host = new URL(getActivity().getResources().getString(R.string.api_base_url));

            List<Cookie> cookies = cookieJar.loadForRequest(HttpUrl.get(host));
            StringBuilder sb = new StringBuilder();
            for (Cookie cookie : cookies) {
                sb.append(cookie.name()).append("=").append(cookie.value()).append("; ");
            }
            cookieString = sb.toString();
            CookieManager manager = CookieManager.getInstance();
            for (Cookie cookie : cookies) {
                manager.setCookie(host.getHost(), cookie.name() + "=" + cookie.value());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                manager.flush();
            } else {
                CookieSyncManager.getInstance().sync();
            }
        } catch (MalformedURLException e) {
            Log.e(App.DEBUG_TAG, "Error: unable to load cookies for url " + getActivity().getResources().getString(R.string.api_base_url));
            e.printStackTrace();
        }
    }

    /**
     * Page script calls this on a WebView background thread with JSON holding base_url and
     * objects. It rebuilds a ResultSet and sends it as an "objectsModified" local broadcast, which
     * reaches this fragment's own receiver as well; invalid JSON is printed and ignored.
     */
    @JavascriptInterface
    public void objectsModified(String objectsJSONString) {
        try {
            JSONObject jsonObject = new JSONObject(objectsJSONString);
            String baseURL = jsonObject.getString("base_url");
            Provider.ResultSet resultSet = Provider.ResultSet.fromJSON(jsonObject.getJSONObject("objects"), baseURL);

            Intent intent = new Intent("objectsModified");
            intent.putExtra("base_url", baseURL);
            intent.putExtra("objects", resultSet);
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bridge calls do not arrive on the UI thread, so the back-stack pop is posted to it; this
     * removes the top fragment, which may not be this one.
     */
    @JavascriptInterface
    public void close() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Reads three optional keys in order: a user id passed to a RemoteContentProvider, a message
     * shown as a dialog and a "close" action. A JSONException, for example a non-numeric user id,
     * stops processing of every key after it.
     */
    @JavascriptInterface
    public void processHeaders(String headersJSONString) {

        JSONObject headers;
        try {
            headers = new JSONObject(headersJSONString);
            if (headers.has("X-MDL-UserID")) {
                int userID = headers.getInt("X-MDL-UserID");
                if (content != null && content.getProvider() instanceof RemoteContentProvider) {
                    RemoteContentProvider remoteProvider = (RemoteContentProvider) content.getProvider();
                    remoteProvider.setUserId(getActivity(), userID);
                }
            }
            if (headers.has("X-MDL-App-Message")) {
                final String message = headers.getString("X-MDL-App-Message");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(message)
                                .setPositiveButton("Ok", null)
                                .create()
                                .show();
                    }
                });
            }
            if (headers.has("X-MDL-App-Action")) {
                String action = headers.getString("X-MDL-App-Action");
                if (action.equalsIgnoreCase("close")) {
                    this.close();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
