/*
 * Robolectric tests of the news screen and of push registration against the reset test server. The
 * first test launches with a push notification id and walks through the notifications, news and
 * newsletter tabs. It opens a page from each, restarts the activity to check the statistics that
 * are sent, and then calls the provider for two news categories directly. The expected rows come
 * from the same server through serverTitles, so they follow its data instead of fixed lists.
 * registrations and submittedStatistics read the server's recorded state and turn JSON errors into
 * AssertionError, so they can be used inside waitUntil lambdas.
 */
package com.velderex.ConferenceApp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.velderex.ConferenceApp.Activities.MainActivity;
import com.velderex.ConferenceApp.Providers.NewsProvider;
import com.velderex.ConferenceApp.Providers.Provider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The news tab's three kinds; the push registration before and after login.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Before
    public void setUp() throws Exception {
        // No activity is launched here, because the tests launch with different intents.
        AppDriver.resetServer();
    }

    @Test
    public void eachTabListsItsKindFromTheServerAndATapOpensThePage() throws Exception {
        // Launching with the extra "pushNotificationID" set to 2 is expected to select the
        // notifications tab ("Meldingen") rather than the first tab.
        ActivityController<MainActivity> controller = AppDriver.launch(new Intent().putExtra("pushNotificationID", 2));
        MainActivity activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.displayModeTabLayout);
        ListView list = activity.findViewById(R.id.newsListView);

        AppDriver.waitUntil("the notifications", () -> list.getAdapter().getCount() > 0);
        assertEquals("Meldingen", tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
        // The rows must match the server's titles in the server's order.
        assertEquals(serverTitles("notifications", "push_notifications"), AppDriver.rows(list));
        AppDriver.tapRow(list, "Lunch begint een kwartier later");
        assertEquals(AppDriver.SERVER + "//api/notifications/2.html", AppDriver.pageURL(AppDriver.detail(activity)));

        // Back closes the opened page before the next tab is chosen.
        activity.onBackPressed();
        tabs.getTabAt(0).select();
        AppDriver.waitUntil("the news", () -> AppDriver.rows(list).equals(serverTitles("news", "news_items")));
        // The second news row's subtitle is expected to combine its date with its categories,
        // separated by " - ".
        assertEquals("20-01-2027 - onderzoek, algemeen", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.subtitle)).getText());
        AppDriver.tapRow(list, "Nieuwe richtlijn sepsis gepubliceerd");
        assertEquals(AppDriver.SERVER + "//api/news/2.html", AppDriver.pageURL(AppDriver.detail(activity)));

        activity.onBackPressed();
        tabs.getTabAt(2).select();
        AppDriver.waitUntil("the newsletters", () -> AppDriver.rows(list).equals(serverTitles("newsletter_issues", "newsletter_issues")));
        AppDriver.tapRow(list, "Nieuwsbrief maart 2027");
        assertEquals(AppDriver.SERVER + "//newsletters/3.html", AppDriver.pageURL(AppDriver.detail(activity)));

        // The next start sends the recorded taps: the newsletter issue records none.
        controller.pause().stop().restart().resume();
        AppDriver.idle();
        // Taps are reported in the order they were made: the push notification first, then the
        // news item.
        assertEquals("[pushNotification:2, newsItem:2]", submittedStatistics());

        // the provider asks for each category it is given: all news but the one only in "algemeen"
        Provider.ResultSet[] news = new Provider.ResultSet[1];
        // A one-element array lets the anonymous listener hand its result out to the waiting test.
        Configuration.getInstance().getContentProvider(activity).getNews(activity, false, new String[]{"onderzoek", "congres"}, new NewsProvider.GetNewsListener() {
            public void onSuccess(Provider.ResultSet resultSet) {
                news[0] = resultSet;
            }

            public void onFailure(Provider.Error error) {
                // A failure ends the test with the provider's message instead of waiting until the
                // wait runs out.
                throw new AssertionError(error.getMessage());
            }
        });
        AppDriver.waitUntil("the news of both categories", () -> news[0] != null);
        // Five news items carry at least one of the two categories.
        assertEquals(5, news[0].getNewsItems().size());
    }

    @Test
    public void pushRegistrationCarriesUserZeroBeforeLoginAndTheUsersIdAfter() throws Exception {
        ActivityController<MainActivity> controller = AppDriver.launch(null);
        MainActivity activity = controller.get();
        // The app registers its device token with the server on start, with no login needed.
        AppDriver.waitUntil("the registration", () -> registrations().length() > 0);
        // The token is whatever the app sent, so it is read back from the only key instead of
        // being fixed in the test.
        String token = registrations().keys().next();
        // Before login the registration carries user 0.
        assertEquals("{\"" + token + "\":0}", registrations().toString());

        AppDriver.openTab(activity, "Instellingen");
        AppDriver.logInFromPage(AppDriver.webView(AppDriver.master(activity)), "anna@example.nl", "welkom01");

        // After login the same token must be registered again with the user's id, 1.
        AppDriver.waitUntil("the registration with Anna's id", () -> registrations().toString().equals("{\"" + token + "\":1}"));
    }

    /**
     * The server's push registrations: device token to user id.
     */
    private static JSONObject registrations() {
        try {
            // Checked JSON exceptions become AssertionError so this can be called from a waitUntil
            // lambda.
            return AppDriver.serverState().getJSONObject("registrations");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String serverTitles(String endpoint, String key) {
        try {
            // The titles are joined with "|", the same form the tests compare against
            // AppDriver.rows.
            JSONArray items = new JSONObject(AppDriver.request("GET", "/api/2.1.0/" + endpoint, null)).getJSONArray(key);
            StringBuilder titles = new StringBuilder();
            for (int i = 0; i < items.length(); i++) {
                titles.append(i == 0 ? "" : "|").append(items.getJSONObject(i).getString("title"));
            }
            return titles.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String submittedStatistics() throws Exception {
        JSONArray rows = AppDriver.serverState().getJSONArray("statistics");
        StringBuilder statistics = new StringBuilder("[");
        for (int i = 0; i < rows.length(); i++) {
            // Each row becomes "type:id", joined by ", " inside brackets, for example
            // "[pushNotification:2, newsItem:2]".
            statistics.append(i == 0 ? "" : ", ").append(rows.getJSONObject(i).getString("resource_type")).append(":").append(rows.getJSONObject(i).getInt("resource_id"));
        }
        return statistics.append("]").toString();
    }
}
