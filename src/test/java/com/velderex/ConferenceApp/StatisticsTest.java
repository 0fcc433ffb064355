/*
 * Robolectric tests of the statistics kept for taps, and of provider calls made without a screen,
 * all with the test user logged in. setUp resets the server, launches the activity, keeps its
 * content provider and logs in. storedRows counts the rows in the app's local "statistics"
 * database, so the tests can see taps being stored, submitted at the next start and then deleted.
 * Server-side results are read back through AppDriver.serverState.
 */
package com.velderex.ConferenceApp;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.velderex.ConferenceApp.Activities.MainActivity;
import com.velderex.ConferenceApp.Models.Filter;
import com.velderex.ConferenceApp.Providers.LocationProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.Providers.RemoteContentProvider;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The taps' statistics are stored and submitted at the next start; the provider calls without a
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private MainActivity activity;
    private RemoteContentProvider provider;

    @Before
    public void setUp() throws Exception {
        AppDriver.resetServer();
        activity = AppDriver.launch(null).get();
        // The same provider instance is used for direct calls without a screen.
        provider = Configuration.getInstance().getContentProvider(activity);
        AppDriver.logIn(activity, "anna@example.nl", "welkom01");
    }

    private int storedRows() {
        // Opens the app's database by its name to count the rows waiting to be sent.
        SQLiteDatabase database = activity.openOrCreateDatabase("statistics", Context.MODE_PRIVATE, null);
        // Try-with-resources closes the cursor even when the count fails.
        try (Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM statistics", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void threeTapsAreSubmittedInOnePostAtTheNextStartAndThenDeleted() throws Exception {
        ListView newsListView = activity.findViewById(R.id.newsListView);
        AppDriver.waitUntil("the news", () -> newsListView.getAdapter().getCount() > 0);
        AppDriver.tapRow(newsListView, "Programma jaarcongres 2027 bekend");
        AppDriver.tapRow(newsListView, "Inschrijving workshops geopend");
        ((TabLayout) activity.findViewById(R.id.displayModeTabLayout)).getTabAt(1).select();
        AppDriver.waitUntil("the notifications", () -> AppDriver.rows(newsListView).contains("Lunch begint een kwartier later"));
        AppDriver.tapRow(newsListView, "Lunch begint een kwartier later");
        // Each tap stores a row at once, so three taps give three rows before any start submits
        // them.
        assertEquals(3, storedRows());

        // rows of the second in which the app starts stay for the next start
        Thread.sleep(1100);
        // A second launch counts as the next start and sends the stored rows.
        AppDriver.launch(null);
        AppDriver.waitUntil("the submission", () -> {
            try {
                return AppDriver.serverState().getJSONArray("statistics").length() == 3;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JSONArray statistics = AppDriver.serverState().getJSONArray("statistics");
        // Index 2 is the third tap, the notification. It carries the tab it came from, its type
        // and id, the logged-in user 1 and device type "android".
        JSONObject notification = statistics.getJSONObject(2);
        assertEquals("news tab|pushNotification|2|1|android", notification.getString("resource_data") + "|" + notification.getString("resource_type")
                + "|" + notification.getInt("resource_id") + "|" + notification.getInt("user") + "|" + notification.getString("device_type"));
        // The first submitted row is the first news item tapped.
        assertEquals(1, statistics.getJSONObject(0).getInt("resource_id"));
        // Rows are removed from the local database only after the submission.
        AppDriver.waitUntil("the deletion", () -> storedRows() == 0);
    }

    @Test
    public void aStatisticOfAnAuthenticatedUserWithoutStoredIdFetchesTheId() {
        // The stored user id is set to 0 while the login stays in place, so recording a tap has to
        // fetch the id again.
        activity.getSharedPreferences("userId", Context.MODE_PRIVATE).edit().putInt("userId", 0).commit();
        ListView newsListView = activity.findViewById(R.id.newsListView);
        AppDriver.waitUntil("the news", () -> newsListView.getAdapter().getCount() > 0);
        AppDriver.tapRow(newsListView, "Programma jaarcongres 2027 bekend");
        // The tap must lead to user id 1 being stored again in preferences.
        AppDriver.waitUntil("the user id", () -> RemoteContentProvider.getUserIdFromPreferences(activity) == 1);
    }

    @Test
    public void noResultsFoundIsReportedWithItsFilters() throws Exception {
        // A one-element array lets the listener set the flag the wait reads.
        boolean[] reported = new boolean[1];
        provider.reportNoResultsFound(activity, "locations", Arrays.asList(new Filter("regio", "noord"), new Filter("regio", "zuid")), new LocationProvider.ReportNoResultsFoundListener() {
            @Override
            public void onSuccess() {
                reported[0] = true;
            }

            @Override
            public void onFailure(Provider.Error error) {
                throw new AssertionError(error.getMessage());
            }
        });
        AppDriver.waitUntil("the report", () -> reported[0]);
        JSONObject report = AppDriver.serverState().getJSONArray("reports").getJSONObject(0);
        assertEquals("locations", report.getString("result_type"));
        JSONArray filters = report.getJSONArray("filters");
        // The two filters arrive at the server in the order given, each as a key and value pair.
        assertEquals("regio=noord,regio=zuid", filters.getJSONObject(0).getString("key") + "=" + filters.getJSONObject(0).getString("value")
                + "," + filters.getJSONObject(1).getString("key") + "=" + filters.getJSONObject(1).getString("value"));
        // The report carries the logged-in user's id.
        assertEquals(1, report.getInt("user"));
    }
}
