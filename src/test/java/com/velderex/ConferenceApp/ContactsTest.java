/*
 * Robolectric tests that drive the contacts tab of MainActivity against a server that
 * `AppDriver.resetServer()` resets before each test. They cover the list orders, folding
 * categories, the keyword search delay, filters, contact and organization pages and editing one's
 * own contact. `setUp` launches the activity, opens "Contacten" and waits for rows, and every test
 * relies on the `controller`, `activity` and `list` fields it sets. Expected lists are the row
 * titles joined with "|" in adapter order, as `AppDriver.rows` returns them.
 */
package com.velderex.ConferenceApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;
import com.velderex.ConferenceApp.Activities.MainActivity;
import com.velderex.ConferenceApp.Fragments.WebViewFragment;
import com.velderex.ConferenceApp.Models.Contact;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The contacts tab: orders, categories, keyword, filters, the contact and organization pages
 * and the own contact's edit page.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Categorized order: each category header comes before its contacts, and a contact in two
     * categories, such as Els Bakker, appears under both, giving 13 rows.
     */
    private static final String ALL = "Bestuur|Anna de Vries|Els Bakker|Pieter de Boer|Sprekers|Bram Jansen|Els Bakker|Joost Smit|Karim El Amrani|Lotte Mulder|Sanne Visser|Organisatie|Fatima Yilmaz";

    /**
     * Kept so a test can drive the activity through pause, stop, restart and resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // The server is reset before launch, so the list loaded at launch comes from the same data
        // in every test.
        AppDriver.resetServer();
        controller = AppDriver.launch(null);
        activity = controller.get();
        AppDriver.openTab(activity, "Contacten");
        list = activity.findViewById(R.id.contactsListView);
        // Tests start only once the adapter holds rows, so none of them reads a list that is still
        // loading.
        AppDriver.waitUntil("the contacts", () -> list.getAdapter().getCount() > 0);
    }

    @Test
    public void theListAndAPageKeepOneReceiverEachWhenTheAppStopsAndStartsAgain() throws Exception {
        AppDriver.tapRow(list, "Bram Jansen");
        // Counted after a contact page is open, so the total includes the page's receivers as well
        // as the list's.
        int receivers = receivers();
        // Stop and restart run the lifecycle callbacks in which receivers get registered again; an
        // equal count afterwards means nothing was registered twice.
        controller.pause().stop().restart().resume();
        AppDriver.idle();
        assertEquals(receivers, receivers());
    }

    /** How many receivers of "contentAvailabilityChanged" and "objectsModified" are registered. */
    @SuppressWarnings("unchecked")
    private int receivers() throws Exception {
        // Reads LocalBroadcastManager's private `mActions` map, from action name to its registered
        // receivers; if the library renames that field, `getDeclaredField` throws
        // NoSuchFieldException.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        Map<String, List<?>> registered = (Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(activity));
        // An action with no receivers counts as 0 through the empty default instead of failing on
        // a missing key.
        return registered.getOrDefault("contentAvailabilityChanged", List.of()).size() + registered.getOrDefault("objectsModified", List.of()).size();
    }

    @Test
    public void contactsAndOrganizationsListInEitherOrderAndOpenTheirPages() {
        assertEquals(ALL, AppDriver.rows(list));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Alphabetic order drops the category headers and lists each contact once, so Els Bakker
        // appears a single time: 9 rows instead of 13.
        AppDriver.master(activity).onOptionsItemSelected(menu.findItem(R.id.action_alphabetic));
        assertEquals("Anna de Vries|Bram Jansen|Els Bakker|Fatima Yilmaz|Joost Smit|Karim El Amrani|Lotte Mulder|Pieter de Boer|Sanne Visser", AppDriver.rows(list));
        AppDriver.master(activity).onOptionsItemSelected(menu.findItem(R.id.action_categorized));
        // Tapping a header folds it: the six speakers disappear but the "Sprekers" header stays;
        // the second tap below unfolds them again.
        AppDriver.tapRow(list, "Sprekers");
        assertEquals("Bestuur|Anna de Vries|Els Bakker|Pieter de Boer|Sprekers|Organisatie|Fatima Yilmaz", AppDriver.rows(list));
        AppDriver.tapRow(list, "Sprekers");
        assertEquals(ALL, AppDriver.rows(list));

        AppDriver.tapRow(list, "Bram Jansen");
        assertEquals(AppDriver.SERVER + "//api/contacts/2.html", AppDriver.pageURL(AppDriver.detail(activity)));
        // Opening Bram from under Sprekers stores a statistic that records the contact and the
        // category it was opened from.
        assertEquals("2 contacts tab contact category 2 Sprekers|", AppDriver.storedStatistics(activity));
        // The edit item stays hidden because nobody is logged in yet.
        assertFalse(menu.findItem(R.id.action_edit).isVisible());

        // Back returns to the list first; tab 1 of the display-mode tabs switches the same list
        // view to organizations.
        activity.onBackPressed();
        ((TabLayout) activity.findViewById(R.id.displayModeTabLayout)).getTabAt(1).select();
        // Organizations arrive asynchronously, so the test waits for their first header before
        // comparing.
        AppDriver.waitUntil("the organizations", () -> AppDriver.rows(list).startsWith("Ziekenhuizen"));
        assertEquals("Ziekenhuizen|Ziekenhuis Domstad|Ziekenhuis Maasoever|Zorgorganisaties|Huisartsenkring Midden|Zorggroep Het Anker|Onderwijs|Hogeschool Zorg Zuid", AppDriver.rows(list));
        AppDriver.tapRow(list, "Zorggroep Het Anker");
        assertEquals(AppDriver.SERVER + "//organizations/2.html", AppDriver.pageURL(AppDriver.detail(activity)));
    }

    @Test
    public void keywordOfTwoCharactersIsSent400msAfterTypingAndOneCharacterSendsNone() {
        SearchView searchView = activity.findViewById(R.id.searchView);
        searchView.setQuery("zz", false);
        // This advances the main looper's clock by 350 ms, less than the 400 ms delay, so no
        // search is due yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        // Real time passes, but `idle()` only runs tasks whose virtual time has come, so the
        // unchanged list below shows that wall-clock time alone does not send the keyword.
        sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ALL, AppDriver.rows(list));
        // "zz" matches no contact, so the filtered list is empty, with no category headers left
        // either.
        AppDriver.waitUntil("no contact matching zz", () -> list.getAdapter().getCount() == 0);

        // A single character does not search: the previous keyword is dropped and every contact
        // returns.
        searchView.setQuery("z", false);
        AppDriver.waitUntil("every contact again", () -> AppDriver.rows(list).equals(ALL));
    }

    @Test
    public void chosenFiltersNarrowTheListAndResetClearsThem() {
        activity.findViewById(R.id.filtersButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView choices = dialog.findViewById(R.id.filtersListView);
        AppDriver.waitUntil("the filter choices", () -> choices.getAdapter().getCount() > 0);
        // Choices are shown as "group: value", grouped by filter.
        assertEquals("Regio: Noord|Regio: Midden|Regio: Zuid|Expertise: Acute zorg|Expertise: Ouderenzorg|Expertise: Onderwijs", AppDriver.rows(choices));
        AppDriver.tapRow(choices, "Regio: Noord");
        AppDriver.tapRow(choices, "Expertise: Onderwijs");
        dialog.findViewById(R.id.okButton).performClick();
        // With Noord and Onderwijs chosen, only Els Bakker remains, still under both of her
        // categories.
        AppDriver.waitUntil("the filtered contacts", () -> AppDriver.rows(list).equals("Bestuur|Els Bakker|Sprekers|Els Bakker"));

        TextView resetButton = activity.findViewById(R.id.resetFiltersButton);
        // The reset button is visible only while a filter is applied; it is checked both before
        // and after the reset.
        assertTrue(resetButton.isShown());
        resetButton.performClick();
        AppDriver.waitUntil("every contact again", () -> AppDriver.rows(list).equals(ALL));
        assertFalse(resetButton.isShown());
    }

    @Test
    public void ownContactIsEditableAfterLoginAndItsSavedChangeMergesIntoTheList() throws Exception {
        AppDriver.tapRow(list, "Anna de Vries");
        AppDriver.logInFromPage(AppDriver.webView(AppDriver.detail(activity)), "anna@example.nl", "welkom01");
        // After login the list reloads, and the user's own Contact is marked editable; the test
        // waits on the model rather than on the view.
        AppDriver.waitUntil("the list of the logged-in user", () -> contact("Anna de Vries").getCanEdit());

        // Closing and reopening the page builds the toolbar menu again, now for the logged-in
        // user.
        activity.onBackPressed();
        AppDriver.tapRow(list, "Anna de Vries");
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_edit).isVisible());
        menu.performIdentifierAction(R.id.action_edit, 0);
        AppDriver.idle();
        WebView editPage = AppDriver.webView(AppDriver.detail(activity));
        // Edit opens the edit page of contact 1, Anna's own contact.
        assertEquals(AppDriver.SERVER + "//api/contacts/1/edit.html", shadowOf(editPage).getLastLoadedUrl());

        // The user saves the form; the answer's script hands the changed contact to the app.
        String page = post(shadowOf(editPage).getLastLoadedUrl(), shadowOf(editPage).getLastAdditionalHttpHeaders().get("Cookie"), "function=Voorzitter+congres");
        // The text between "JSON.stringify(" (15 characters) and the first "));" is the changed
        // contact; the answer must contain both markers, otherwise `indexOf` returns -1 and the
        // substring is wrong or throws.
        String json = page.substring(page.indexOf("JSON.stringify(") + 15, page.indexOf("));"));
        ((WebViewFragment) AppDriver.detail(activity)).objectsModified(json);
        AppDriver.idle();
        assertEquals("Voorzitter congres", contact("Anna de Vries").getFunction());
    }

    /**
     * Returns the first adapter item that is a Contact with the given title, skipping category
     * header rows; it throws AssertionError when none matches.
     */
    private Contact contact(String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Contact && ((Contact) list.getAdapter().getItem(i)).getTitle().equals(title)) {
                return (Contact) list.getAdapter().getItem(i);
            }
        }
        throw new AssertionError("No contact " + title);
    }

    /** A form posted the way the web view posts it: with the page's session cookie. */
    private static String post(String url, String cookie, String form) throws Exception {
        // A plain connection outside the web view, so the test can read the answer's HTML
        // directly.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Output must be enabled before `getOutputStream` can send the form body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // An error status makes `getInputStream` throw, which fails the test.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test instead of letting it go on early.
            throw new AssertionError(e);
        }
    }
}
