/*
 * Robolectric tests of the app's web pages. Each test starts from a freshly launched MainActivity
 * after AppDriver.resetServer, opens a page through AppDriver's helpers, and checks three things:
 * what the page's WebView was asked to load, which headers went with that load, and where its
 * WebViewClient sends each link. Links are read from the page as the server serves it
 * (loadedLinks) and picked by a substring (link), so the tests follow whatever URLs the server
 * writes. Calls a page's script would make run on a separate thread through onBridgeThread.
 * AppDriver.idle is called after such steps, before dialogs or lists are checked.
 */
package com.velderex.ConferenceApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.velderex.ConferenceApp.Activities.MainActivity;
import com.velderex.ConferenceApp.Activities.ModalActivity;
import com.velderex.ConferenceApp.Dialogs.LoginDialog;
import com.velderex.ConferenceApp.Fragments.WebViewFragment;
import com.velderex.ConferenceApp.Providers.LoginProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.Providers.RemoteContentProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings page, the links and JavaScript bridge of the web views, and the modal.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * All three are set again in setUp for every test, so no test sees another test's activity or
     * provider.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RemoteContentProvider provider;

    @Before
    public void setUp() throws Exception {
        // This comes before launch, so the activity starts against the reset server and not
        // against one an earlier test changed.
        AppDriver.resetServer();
        controller = AppDriver.launch(null);
        activity = controller.get();
        // The provider is taken from Configuration for this activity; the tests use it for
        // settingsURL, setPin and the stored user id.
        provider = Configuration.getInstance().getContentProvider(activity);
    }

    /**
     * Has the page of the web view finish loading and returns the links of the page as the server
     * serves it.
     */
    private static List<String> loadedLinks(WebView webView) throws Exception {
        // Robolectric's WebView loads and renders nothing, so the client's onPageFinished is
        // called by hand; the page text is then fetched through AppDriver.page.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        List<String> links = new ArrayList<>();
        // For example, href="a.pdf?x=1&amp;y=2" yields a.pdf?x=1&y=2, the form a WebViewClient is
        // handed once the entity is undone.
        Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(AppDriver.page(webView));
        while (href.find()) {
            links.add(href.group(1).replace("&amp;", "&"));
        }
        return links;
    }

    /**
     * Returns the first link that contains part, so page order decides when several links match;
     * no match fails the test and prints the whole list.
     */
    private static String link(List<String> links, String part) {
        for (String link : links) {
            if (link.contains(part)) {
                return link;
            }
        }
        throw new AssertionError("No link with " + part + " in " + links);
    }

    @Test
    public void settingsPageIsLoadedWithCookieTokenCapabilitiesAndScheme() throws Exception {
        // The settings page sits in the master pane of the Instellingen tab.
        AppDriver.openTab(activity, "Instellingen");
        WebView webView = AppDriver.webView(AppDriver.master(activity));
        assertEquals(provider.settingsURL(), shadowOf(webView).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
        // Before login the load carries the capabilities and the URL scheme but no token.
        assertEquals("change_password,change_pin", headers.get("Capabilities"));
        assertEquals("conferenceapp", headers.get("X-App-URL-Scheme"));
        assertFalse(headers.containsKey("Authentication-token"));

        // The header checks after this need a new load of the settings page, made once the user is
        // logged in and has set a PIN.
        AppDriver.logIn(activity, "anna@example.nl", "welkom01");
        // onFailure fails the test; onSuccess is empty because the token is polled for below
        // instead.
        provider.setPin(activity, "1234", new LoginProvider.LoginListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(Provider.Error error) {
                throw new AssertionError(error.getMessage());
            }
        });
        // The token arrives asynchronously, so the test waits for it to be non-empty rather than
        // asserting at once.
        AppDriver.waitUntil("the token", () -> !UserAgentInterceptorWithToken.getToken().isEmpty());
        headers = shadowOf(webView).getLastAdditionalHttpHeaders();
        assertEquals(UserAgentInterceptorWithToken.getToken(), headers.get("Authentication-token"));
        assertTrue(headers.get("Cookie").contains("session="));
        // The server's own state must contain "1":true after the PIN call; it is matched as text,
        // not parsed.
        assertTrue(AppDriver.request("GET", "/stub/state", null).contains("\"1\":true"));

        // a followed link to another site gets neither the token nor the JavaScript bridge; the app's own page keeps the bridge
        assertNotNull(shadowOf(webView).getJavascriptInterface("android"));
        AppDriver.follow(webView, "https://www.example.org/");
        // The outside page opens in the detail pane, in a WebView of its own.
        WebView outside = AppDriver.webView(AppDriver.detail(activity));
        assertEquals("https://www.example.org/", shadowOf(outside).getLastLoadedUrl());
        assertFalse(shadowOf(outside).getLastAdditionalHttpHeaders().containsKey("Authentication-token"));
        assertNull(shadowOf(outside).getJavascriptInterface("android"));
    }

    @Test
    public void pageLinksOpenPdfsImagesAndPagesTheirOwnWay() throws Exception {
        ListView newsListView = activity.findViewById(R.id.newsListView);
        // Waits for the adapter to have rows, since tapping a row needs the news to be loaded.
        AppDriver.waitUntil("the news", () -> newsListView.getAdapter().getCount() > 0);
        AppDriver.tapRow(newsListView, "Inschrijving workshops geopend");
        WebView newsWebView = AppDriver.webView(AppDriver.detail(activity));
        List<String> links = loadedLinks(newsWebView);

        // A .pdf link is handed to another app through an ACTION_VIEW intent typed
        // application/pdf, rather than shown in the web view.
        assertTrue(AppDriver.follow(newsWebView, link(links, ".pdf")));
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertEquals(Uri.parse(link(links, ".pdf")), pdf.getData());

        // An image and another HTML page each open in a new detail fragment whose page URL is the
        // link itself; assertNotSame checks that the detail fragment changed each time.
        for (String page : new String[]{link(links, ".png"), link(links, "newsletters/3.html")}) {
            Fragment before = AppDriver.detail(activity);
            assertTrue(AppDriver.follow(newsWebView, page));
            assertNotSame(before, AppDriver.detail(activity));
            assertEquals(page, AppDriver.pageURL(AppDriver.detail(activity)));
        }
    }

    @Test
    public void contactPageHandlesMailPhoneLoginAndForbiddenAnswers() throws Exception {
        // The client is called directly below because Robolectric follows no links on its own.
        WebView webView = AppDriver.webView(AppDriver.openContact(activity, "Karim El Amrani"));
        List<String> links = loadedLinks(webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A true return means the web view does not load the link itself; mailto: gives
        // ACTION_VIEW and tel: gives ACTION_DIAL.
        assertTrue(client.shouldOverrideUrlLoading(webView, link(links, "mailto:")));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, link(links, "tel:")));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        // the provider handed by setProvider serves the page's login link
        assertTrue(client.shouldOverrideUrlLoading(webView, link(links, "://login")));
        // The dialog is read only after AppDriver.idle, and it is dismissed so the later check can
        // tell a new dialog from this one.
        AppDriver.idle();
        Dialog linkDialog = ShadowDialog.getLatestDialog();
        assertTrue(linkDialog instanceof LoginDialog);
        linkDialog.dismiss();

        // the edit page refuses a visitor without a session: 403 with an ErrorCode header, handed on as received
        java.net.HttpURLConnection edit = (java.net.HttpURLConnection) new java.net.URL(AppDriver.SERVER + "/api/contacts/3/edit.html").openConnection();
        assertEquals(403, edit.getResponseCode());
        Map<String, String> received = new HashMap<>();
        edit.getHeaderFields().forEach((name, values) -> received.put(name, values.get(0)));
        // HttpURLConnection lists the status line under a null key; that entry is dropped because
        // it is not a header.
        received.remove(null);
        WebResourceResponse forbidden = new WebResourceResponse("text/html", "utf-8", 403, "Forbidden", received, null);
        client.onReceivedHttpError(webView, request(AppDriver.SERVER + "/api/contacts/3/edit.html"), forbidden);
        AppDriver.idle();
        // A new LoginDialog, not the dismissed one, shows that the 403 led to a login prompt.
        assertNotSame(linkDialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
    }

    @Test
    public void javaScriptBridgeModifiesObjectsSetsTheUserShowsMessagesAndCloses() throws Exception {
        WebViewFragment contactPage = AppDriver.openContact(activity, "Karim El Amrani");
        // The contact is fetched from the API so that the modified object keeps all the server's
        // fields and only its title changes.
        JSONObject contact = new JSONObject(AppDriver.request("GET", "/api/2.1.0/contacts?keyword=Karim", null)).getJSONArray("contacts").getJSONObject(0);
        // The JSON string holds a base_url and the objects grouped by type, in the form a page's
        // script sends it.
        contactPage.objectsModified(new JSONObject().put("base_url", AppDriver.SERVER + "/")
                .put("objects", new JSONObject().put("contacts", new org.json.JSONArray().put(contact.put("title", "Karim El Amrani-Bos")))).toString());
        AppDriver.idle();
        assertTrue(AppDriver.rows((ListView) activity.findViewById(R.id.contactsListView)).contains("Karim El Amrani-Bos"));

        // X-MDL-UserID 2 is stored as the user id, and in this fragment X-MDL-App-Message becomes
        // the alert's title.
        onBridgeThread(() -> contactPage.processHeaders("{\"X-MDL-UserID\": 2, \"X-MDL-App-Message\": \"Gegevens opgeslagen\"}"));
        assertEquals(2, RemoteContentProvider.getUserIdFromPreferences(activity));
        assertEquals("Gegevens opgeslagen", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // A close action pops the contact page, leaving the back stack empty.
        contactPage.processHeaders("{\"X-MDL-App-Action\": \"close\"}");
        AppDriver.idle();
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void modalLinkOpensTheModalWhichLoadsWithTheSessionAndLeavesItsMessage() throws Exception {
        // Logging in first means the event page and the modal carry a session cookie.
        AppDriver.logIn(activity, "anna@example.nl", "welkom01");
        AppDriver.openTab(activity, "Evenementen");
        ListView eventListView = activity.findViewById(R.id.eventListView);
        AppDriver.waitUntil("the events", () -> AppDriver.rows(eventListView).contains("Jaarcongres 2027"));
        AppDriver.tapRow(eventListView, "Jaarcongres 2027");
        WebView eventWebView = AppDriver.webView(AppDriver.detail(activity));
        // The page's ://modal link carries the page to open in its url query parameter, which the
        // intent passes on as the url extra.
        String modalLink = link(loadedLinks(eventWebView), "://modal");
        assertTrue(shadowOf(eventWebView).getWebViewClient().shouldOverrideUrlLoading(eventWebView, modalLink));
        Intent modalIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ModalActivity.class.getName(), modalIntent.getComponent().getClassName());
        assertEquals(Uri.parse(modalLink).getQueryParameter("url"), modalIntent.getStringExtra("url"));

        // The activity is built from the captured intent, since Robolectric only records started
        // activities and does not start them.
        ModalActivity modal = Robolectric.buildActivity(ModalActivity.class, modalIntent).setup().get();
        WebView modalWebView = modal.findViewById(R.id.webView);
        assertEquals(modalIntent.getStringExtra("url"), shadowOf(modalWebView).getLastLoadedUrl());
        assertTrue(shadowOf(modalWebView).getLastAdditionalHttpHeaders().get("Cookie").contains("session="));
        // A modal link inside the modal opens yet another ModalActivity.
        assertTrue(shadowOf(modalWebView).getWebViewClient().shouldOverrideUrlLoading(modalWebView, modalLink));
        assertEquals(ModalActivity.class.getName(), shadowOf(modal).getNextStartedActivity().getComponent().getClassName());

        // a link to another site opens in the browser, outside the modal's bridge
        assertTrue(shadowOf(modalWebView).getWebViewClient().shouldOverrideUrlLoading(modalWebView, "https://www.example.org/"));
        Intent outside = shadowOf(modal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://www.example.org/", outside.getAction() + " " + outside.getDataString());

        // In the modal the message becomes the alert's message, whereas the fragment used it as
        // the title.
        onBridgeThread(() -> modal.processHeaders("{\"X-MDL-App-Message\": \"Gegevens opgeslagen\"}"));
        assertEquals("Gegevens opgeslagen", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The close message is checked only after MainActivity is paused and resumed, as it would
        // be on returning from the finished modal.
        modal.processHeaders("{\"X-MDL-App-Action\": \"close\", \"X-MDL-App-Message\": \"U bent ingeschreven\"}");
        assertTrue(modal.isFinishing());
        controller.pause().resume();
        assertEquals("U bent ingeschreven", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Makes the call the way a page's script does: on a thread of the bridge, not the main thread.
     */
    private static void onBridgeThread(Runnable call) throws InterruptedException {
        // join makes the call finish before idle runs, so its results are in place when the test
        // checks them.
        Thread bridge = new Thread(call);
        bridge.start();
        bridge.join();
        AppDriver.idle();
    }

    /**
     * Builds the request handed to onReceivedHttpError: a main-frame GET with no gesture, no
     * redirect and no request headers.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
