package com.velderex.ConferenceApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;

import com.velderex.ConferenceApp.Activities.MainActivity;
import com.velderex.ConferenceApp.Fragments.WebViewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J12: the search tab searches the configured source for every content type and opens a result.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private MainActivity activity;
    private SearchView searchView;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        AppDriver.resetServer();
        activity = AppDriver.launch(null).get();
        AppDriver.openTab(activity, "Zoeken");
        searchView = activity.findViewById(R.id.searchView);
        list = activity.findViewById(R.id.listView);
    }

    @Test
    public void queriesShowMatchesOfEveryTypeAndATappedResultOpens() {
        search(" an ", "Handboek congresdeelnemers|Protocol reanimatie|Aanmeldformulier workshop|Reanimatie: wat is nieuw?|Leren van incidenten|Feedback geven aan studenten|Anna de Vries|Bram Jansen|Karim El Amrani|Sanne Visser|Zorggroep Het Anker");
        AppDriver.tapRow(list, "Karim El Amrani");
        assertEquals(AppDriver.SERVER + "//api/contacts/3.html", pageURL());

        search("ho", "Aanmeldformulier workshop|Workshop communicatie met naasten|Workshop triage|Hogeschool Zorg Zuid");
        AppDriver.tapRow(list, "Hogeschool Zorg Zuid");
        assertEquals(AppDriver.SERVER + "//organizations/3.html", pageURL());
        assertEquals("3 search tab contact  2 Sprekers|3 search tab organization  3 Onderwijs|", statistics());
    }

    @Test
    public void aPdfOpensInTheViewerAndOtherDocumentsAndProgramItemsInAPage() {
        search("reanimatie", "Protocol reanimatie|Reanimatie: wat is nieuw?");
        AppDriver.tapRow(list, "Protocol reanimatie");
        assertEquals(AppDriver.SERVER + "/documents/2.html", pageURL());
        AppDriver.tapRow(list, "Reanimatie: wat is nieuw?");
        assertEquals(AppDriver.SERVER + "//api/programs/2/schedule/202.html", pageURL());
        assertNull(shadowOf(activity).getNextStartedActivity());

        search("handboek", "Handboek congresdeelnemers");
        AppDriver.tapRow(list, "Handboek congresdeelnemers");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + AppDriver.SERVER + "/files/handboek.pdf application/pdf", intent.getAction() + " " + intent.getData() + " " + intent.getType());
        assertEquals("2 search tab protocol  1 Acute zorg|202 search tab lezing  21 Ochtend|1 search tab protocol  3 Administratie|", statistics());
    }

    @Test
    public void oneCharacterAfterTrimmingSearchesNothing() {
        search("an", "Handboek congresdeelnemers|Protocol reanimatie|Aanmeldformulier workshop|Reanimatie: wat is nieuw?|Leren van incidenten|Feedback geven aan studenten|Anna de Vries|Bram Jansen|Karim El Amrani|Sanne Visser|Zorggroep Het Anker");
        searchView.setQuery(" a ", false);
        AppDriver.idle();
        AppDriver.idle();
        assertEquals(0, list.getAdapter().getCount());
    }

    private void search(String query, String rows) {
        searchView.setQuery(query, false);
        AppDriver.waitUntil("the results of " + query, () -> AppDriver.rows(list).equals(rows));
    }

    private String pageURL() {
        return shadowOf((WebView) ((WebViewFragment) AppDriver.detail(activity)).mainContentView()).getLastLoadedUrl();
    }

    /** The statistics stored on this device, one "resource referrer" row each. */
    private String statistics() {
        StringBuilder rows = new StringBuilder();
        try (Cursor cursor = activity.openOrCreateDatabase("statistics", 0, null).rawQuery("SELECT resource_id, resource_data, resource_type, referrer_type, referrer_id, referrer_data FROM statistics", null)) {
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
