/*
 * Robolectric tests of the search tab against the reset test server. setUp opens the tab and keeps
 * its SearchView and result list. search() sets the query without submitting it and waits until
 * the rows match, so the results come from typing alone. The tests cover a trimmed query, result
 * taps that open a page or start a PDF viewer, the statistics those taps store, a query too short
 * to search, and a search whose only source cannot be reached.
 */
package com.velderex.ConferenceApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.velderex.ConferenceApp.Activities.MainActivity;
import com.velderex.ConferenceApp.Fragments.SearchFragment;
import com.velderex.ConferenceApp.Providers.RemoteContentProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The search tab searches the configured source for every content type and opens a result.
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
        // The query is trimmed before searching: " an " gives the same rows as "an" in the
        // short-query test. Rows are grouped by type, and contacts follow documents and program
        // items.
        search(" an ", "Handboek congresdeelnemers|Protocol reanimatie|Aanmeldformulier workshop|Reanimatie: wat is nieuw?|Leren van incidenten|Feedback geven aan studenten|Anna de Vries|Bram Jansen|Karim El Amrani|Sanne Visser|Zorggroep Het Anker");
        AppDriver.tapRow(list, "Karim El Amrani");
        assertEquals(AppDriver.SERVER + "//api/contacts/3.html", AppDriver.pageURL(AppDriver.detail(activity)));

        search("ho", "Aanmeldformulier workshop|Workshop communicatie met naasten|Workshop triage|Hogeschool Zorg Zuid");
        AppDriver.tapRow(list, "Hogeschool Zorg Zuid");
        assertEquals(AppDriver.SERVER + "//organizations/3.html", AppDriver.pageURL(AppDriver.detail(activity)));
        // Each tap stores one statistic, and the stored rows are joined with "|", one per tap in
        // tap order.
        assertEquals("3 search tab contact  2 Sprekers|3 search tab organization  3 Onderwijs|", AppDriver.storedStatistics(activity));
    }

    @Test
    public void aPdfOpensInTheViewerAndOtherDocumentsAndProgramItemsInAPage() {
        search("reanimatie", "Protocol reanimatie|Reanimatie: wat is nieuw?");
        AppDriver.tapRow(list, "Protocol reanimatie");
        assertEquals(AppDriver.SERVER + "/documents/2.html", AppDriver.pageURL(AppDriver.detail(activity)));
        AppDriver.tapRow(list, "Reanimatie: wat is nieuw?");
        assertEquals(AppDriver.SERVER + "//api/programs/2/schedule/202.html", AppDriver.pageURL(AppDriver.detail(activity)));
        // Pages open in the app, so these taps start no other activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        search("handboek", "Handboek congresdeelnemers");
        AppDriver.tapRow(list, "Handboek congresdeelnemers");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A PDF document starts an ACTION_VIEW activity for its file URL with type
        // "application/pdf" instead of opening a page.
        assertEquals(Intent.ACTION_VIEW + " " + AppDriver.SERVER + "/files/handboek.pdf application/pdf", intent.getAction() + " " + intent.getData() + " " + intent.getType());
        assertEquals("2 search tab protocol  1 Acute zorg|202 search tab lezing  21 Ochtend|1 search tab protocol  3 Administratie|", AppDriver.storedStatistics(activity));
    }

    @Test
    public void oneCharacterAfterTrimmingSearchesNothing() {
        search("an", "Handboek congresdeelnemers|Protocol reanimatie|Aanmeldformulier workshop|Reanimatie: wat is nieuw?|Leren van incidenten|Feedback geven aan studenten|Anna de Vries|Bram Jansen|Karim El Amrani|Sanne Visser|Zorggroep Het Anker");
        // " a " trims to one character, which searches nothing even though the earlier results are
        // still listed.
        searchView.setQuery(" a ", false);
        AppDriver.idle();
        // Two idles let the cleared result list be applied before the count is read.
        AppDriver.idle();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aSearchWhoseSourcesAllFailStillEndsItsLoadingMessage() {
        // a source whose server cannot be reached, as when the device is offline
        RemoteContentProvider unreachable = new RemoteContentProvider(activity, "http://127.0.0.1:1/");
        ((SearchFragment) AppDriver.master(activity)).setSearchSources(new ArrayList<>(List.of(new ConfigurationDefinition.SearchSource(unreachable,
                new ArrayList<>(List.of(new ConfigurationDefinition.SearchSource.ContentItem(ConfigurationDefinition.SearchSource.ContentItem.ContentType.CONTACTS, null)))))));
        // The dialog shown before the search is kept, so the wait needs a new loading dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        searchView.setQuery("anna", false);
        // The wait ends only once a new dialog has appeared and is no longer showing, so a loading
        // message that never closes fails the test.
        AppDriver.waitUntil("the loading message to end", () -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    private void search(String query, String rows) {
        searchView.setQuery(query, false);
        AppDriver.waitUntil("the results of " + query, () -> AppDriver.rows(list).equals(rows));
    }
}
