/*
 * A single Robolectric test walks through the documents tab. It covers the type tabs, folding
 * categories in categorized order, a PDF that opens through an ACTION_VIEW intent, a web document
 * on a detail page, and alphabetic order with its toolbar icons. After a lifecycle cycle it reads
 * the statistics stored on the server and asks the content provider for two document types at
 * once.
 */
package com.velderex.ConferenceApp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.velderex.ConferenceApp.Activities.MainActivity;
import com.velderex.ConferenceApp.Providers.DocumentProvider;
import com.velderex.ConferenceApp.Providers.Provider;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A tab per document type, both orders, folding categories, a document without a category, a PDF and a
 * web document.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    @Before
    public void setUp() throws Exception {
        // Only the server is reset here; the test launches the activity itself because it needs
        // the controller.
        AppDriver.resetServer();
    }

    @Test
    public void eachTypesTabListsItsDocumentsInBothOrdersAndATapOpensThem() throws Exception {
        ActivityController<MainActivity> controller = AppDriver.launch(null);
        MainActivity activity = controller.get();
        AppDriver.openTab(activity, "Documenten");
        TabLayout tabs = activity.findViewById(R.id.displayModeTabLayout);
        ListView list = activity.findViewById(R.id.documentsListView);
        AppDriver.waitUntil("the protocols", () -> list.getAdapter().getCount() > 0);
        // Tabs carry the document types' names, protocols first.
        assertEquals("Protocollen|Formulieren", tabs.getTabAt(0).getText() + "|" + tabs.getTabAt(1).getText());
        assertEquals("Administratie|Handboek congresdeelnemers|Acute zorg|Protocol reanimatie|Protocol sepsis|Ouderenzorg|Protocol valpreventie", AppDriver.rows(list));
        AppDriver.tapRow(list, "Acute zorg");
        // Folding "Acute zorg" hides its two protocols and keeps its header.
        assertEquals("Administratie|Handboek congresdeelnemers|Acute zorg|Ouderenzorg|Protocol valpreventie", AppDriver.rows(list));

        AppDriver.tapRow(list, "Handboek congresdeelnemers");
        // A PDF is not shown on a detail page; it starts a view intent with the PDF MIME type.
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + AppDriver.SERVER + "/files/handboek.pdf application/pdf", pdf.getAction() + " " + pdf.getDataString() + " " + pdf.getType());

        tabs.getTabAt(1).select();
        // a form without a category follows the categories
        String forms = "Administratie|Aanmeldformulier workshop|Declaratieformulier reiskosten|Ouderenzorg|Formulier evaluatie ouderenzorg|Formulier dieetwensen";
        // A form without a category follows all the categories and is listed without a header of
        // its own.
        AppDriver.waitUntil("the forms", () -> AppDriver.rows(list).equals(forms));
        AppDriver.tapRow(list, "Formulier dieetwensen");
        assertEquals(AppDriver.SERVER + "/documents/8.html", AppDriver.pageURL(AppDriver.detail(activity)));
        // Back recreates the menu, which rebuilds the tabs with the first one selected
        activity.onBackPressed();
        AppDriver.idle();
        // After back the first tab is selected again, so forms must be chosen once more.
        tabs.getTabAt(1).select();
        AppDriver.waitUntil("the forms again", () -> AppDriver.rows(list).equals(forms));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_alphabetic, 0);
        AppDriver.idle();
        // Alphabetic order drops the headers and sorts the uncategorized form among the others: 4
        // rows.
        assertEquals("Aanmeldformulier workshop|Declaratieformulier reiskosten|Formulier dieetwensen|Formulier evaluatie ouderenzorg", AppDriver.rows(list));
        // The chosen order's item shows the "_selected" icon and the other item shows the plain
        // icon.
        assertEquals(R.drawable.order_alphabetic_selected, shadowOf(menu.findItem(R.id.action_alphabetic).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.order_categorized, shadowOf(menu.findItem(R.id.action_categorized).getIcon()).getCreatedFromResId());

        AppDriver.tapRow(list, "Formulier evaluatie ouderenzorg");
        assertEquals(AppDriver.SERVER + "/documents/7.html", AppDriver.pageURL(AppDriver.detail(activity)));
        // Another tab from the drawer: the list, reloading as the page leaves, gets its answer after it left.
        AppDriver.openTab(activity, "Nieuws");

        controller.pause().stop().restart().resume();
        // The stored statistics are read only after this lifecycle cycle and idle.
        AppDriver.idle();
        JSONArray statistics = AppDriver.serverState().getJSONArray("statistics");
        // Three entries, as type:id:referrer type:referrer data: the handbook from category
        // Administratie, form 8 with empty data because it has no category, and form 7 opened in
        // alphabetic order with its category.
        assertEquals("protocol:1:category:Administratie formulier:8:category: formulier:7:alphabetic:Ouderenzorg",
                statistic(statistics, 0) + " " + statistic(statistics, 1) + " " + statistic(statistics, 2));

        // the provider asks for each document type it is given
        Provider.ResultSet[] both = new Provider.ResultSet[1];
        // One call with both types returns 4 protocols plus 4 forms, the 8 documents checked
        // below.
        Configuration.getInstance().getContentProvider(activity).getDocuments(activity, false, new String[]{"protocol", "formulier"}, new DocumentProvider.GetDocumentsListener() {
            public void onSuccess(Provider.ResultSet resultSet) {
                both[0] = resultSet;
            }

            public void onFailure(Provider.Error error) {
                throw new AssertionError(error.getMessage());
            }
        });
        AppDriver.waitUntil("the documents of both types", () -> both[0] != null);
        assertEquals(8, both[0].getDocuments().size());
    }

    private static String statistic(JSONArray statistics, int i) throws Exception {
        // Joins four fields of entry `i` with ":".
        return statistics.getJSONObject(i).getString("resource_type") + ":" + statistics.getJSONObject(i).getInt("resource_id") + ":"
                + statistics.getJSONObject(i).getString("referrer_type") + ":" + statistics.getJSONObject(i).getString("referrer_data");
    }
}
