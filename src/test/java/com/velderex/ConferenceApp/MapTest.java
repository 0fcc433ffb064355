/*
 * Robolectric tests that open the main activity's map, either from its tab or from a link on a
 * contact's page, and check what it shows through the GoogleMap's markers, its camera and the
 * location list beside the map. Every test must call awaitMarkers, directly or through openMapTab,
 * before markers(), marker() or camera(), because those read the map field that only the
 * getMapAsync callback fills. selectMode switches the display-mode tab, and search types a place
 * and fires the keyboard's search action; each is followed by an idle so redraws land. The view
 * helpers look up their views again in mapFragment on every call.
 */
package com.velderex.ConferenceApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.velderex.ConferenceApp.Activities.MainActivity;
import com.velderex.ConferenceApp.Fragments.WebViewFragment;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The map of locations and bed groups, its filters, place search, selection and info window; Back
 * on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * Set anew in setUp for each test.
     */
    private MainActivity activity;
    /**
     * Set by openMapTab to the master pane, or by a test to the detail pane when the map is opened
     * from a link.
     */
    private Fragment mapFragment;
    /**
     * Stays null until the getMapAsync callback in awaitMarkers runs; the helpers that read
     * markers or the camera need it set.
     */
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        // The server is reset before launching, so every test starts from the same data and no
        // statistics or registrations are left from another test.
        AppDriver.resetServer();
        activity = AppDriver.launch(null).get();
    }

    @Test
    public void mapTabShowsTheLocationsNarrowedByFiltersAndTheBedsInColour() {
        // Before any display mode is chosen, every marker is expected at hue 0.
        openMapTab();
        assertEquals("Ziekenhuis Noorderpoort=0,Verpleeghuis Het Anker=0,Huisartsenpost Utrecht Centrum=0,Ziekenhuis Domstad=0,"
                + "Verpleeghuis De Linde=0,Ziekenhuis Maasoever=0,Verpleeghuis Zonnehof=0", markers());

        // Free beds per location: 4, 0, none, 2, unknown, 0, 1.
        selectMode(1);
        // In mode 1 the locations with free beds (4, 2 and 1) get hue 120. Those with 0, none or
        // an unknown count stay at 0.
        assertEquals("Ziekenhuis Noorderpoort=120,Verpleeghuis Het Anker=0,Huisartsenpost Utrecht Centrum=0,Ziekenhuis Domstad=120,"
                + "Verpleeghuis De Linde=0,Ziekenhuis Maasoever=0,Verpleeghuis Zonnehof=120", markers());

        ((Switch) mapFragment.getView().findViewById(R.id.filtersEnabledSwitch)).setChecked(true);
        // With filters switched on, the filter headings "Soort" and "Regio" come first in the
        // list, ahead of the locations.
        ListView list = list();
        assertTrue(AppDriver.rows(list).startsWith("Soort|Regio|Ziekenhuis Noorderpoort|"));
        // Tapping "Soort" unfolds its values. Choosing both "Ziekenhuis" and "Verpleeghuis" widens
        // that one filter to either kind, so only the location that is neither drops out.
        AppDriver.tapRow(list, "Soort");
        AppDriver.tapRow(list, "Ziekenhuis");
        AppDriver.tapRow(list, "Verpleeghuis");
        assertEquals("Ziekenhuis Noorderpoort=120,Verpleeghuis Het Anker=0,Ziekenhuis Domstad=120,Verpleeghuis De Linde=0,"
                + "Ziekenhuis Maasoever=0,Verpleeghuis Zonnehof=120", markers());

        // Values of one filter widen, each further filter narrows; the folded filter keeps its choice.
        AppDriver.tapRow(list, "Soort");
        // "Soort" is folded again but keeps its two choices. "Regio" is then unfolded and "Zuid"
        // chosen, so both filters now apply together.
        AppDriver.tapRow(list, "Regio");
        AppDriver.tapRow(list, "Zuid");
        // Only the unfolded filter shows its values. The list keeps just the two locations that
        // pass both filters.
        assertEquals("Soort|Regio|Noord|Midden|Zuid|Ziekenhuis Maasoever|Verpleeghuis Zonnehof", AppDriver.rows(list));
        assertEquals("Ziekenhuis Maasoever=0,Verpleeghuis Zonnehof=120", markers());
    }

    @Test
    public void placeSearchSetsTheTargetAndAChosenLocationOpensItsInfoWindowAndPage() throws Exception {
        openMapTab();
        selectMode(1);
        // A place given as "latitude, longitude" is accepted as the search text.
        search("50.85, 5.69");
        // The search target is drawn last as a marker with no title, so it prints as "null", and
        // with hue 240.
        assertTrue(markers().endsWith(",null=240"));
        // Once a target is set, the list is expected to start with the location nearest to it
        // rather than the server's first location.
        assertEquals("Ziekenhuis Maasoever", AppDriver.rows(list()).split("\\|")[0]);

        // Choosing a location in the list opens its marker's info window and moves the camera to
        // it. The camera string is latitude and longitude to three decimals, then the rounded
        // zoom.
        AppDriver.tapRow(list(), "Ziekenhuis Domstad");
        assertTrue(marker("Ziekenhuis Domstad").isInfoWindowShown());
        assertEquals("52.091,5.118@13", camera());

        // A click on the map view's first child is expected to open the chosen location's page,
        // location 4, in the detail pane.
        mapView().getChildAt(0).performClick();
        AppDriver.idle();
        assertEquals(AppDriver.SERVER + "/locations/4.html", AppDriver.pageURL(AppDriver.detail(activity)));

        // the page reports a change of its own location through the bridge: it is loaded again
        WebViewFragment locationPage = (WebViewFragment) AppDriver.detail(activity);
        // The header map of the last load is kept so a later load can be told apart from it by
        // identity.
        Map<String, String> headers = shadowOf(AppDriver.webView(locationPage)).getLastAdditionalHttpHeaders();
        // The location's own record is fetched from the server, so the bridge call reports the
        // object exactly as the server holds it.
        JSONArray locations = new JSONObject(AppDriver.request("GET", "/api/2.1.0/locations", null)).getJSONArray("locations");
        for (int i = 0; i < locations.length(); i++) {
            if (locations.getJSONObject(i).getInt("id") == 4) {
                // The bridge payload is a base_url plus an "objects" map from type to an array of
                // changed records. Here it is the single record whose id is 4.
                locationPage.objectsModified(new JSONObject().put("base_url", AppDriver.SERVER + "/")
                        .put("objects", new JSONObject().put("locations", new JSONArray().put(locations.getJSONObject(i)))).toString());
            }
        }
        AppDriver.idle();
        // A different header map object shows that the page was loaded again. The URL stays that
        // of location 4.
        assertNotSame(headers, shadowOf(AppDriver.webView(locationPage)).getLastAdditionalHttpHeaders());
        assertEquals(AppDriver.SERVER + "/locations/4.html", AppDriver.pageURL(locationPage));
    }

    @Test
    public void contactPageMapLinkOpensAMapWhoseBedModeLeavesOutFullLocations() throws Exception {
        // The contact page is opened through AppDriver, and its rendered HTML is read next to find
        // the map link.
        WebView webView = AppDriver.webView(AppDriver.openContact(activity, "Karim El Amrani"));
        String html = AppDriver.page(webView);
        String link = html.substring(html.indexOf("conferenceapp://map?"));
        AppDriver.follow(webView, link.substring(0, link.indexOf('"')));

        // The followed link shows the map in the detail pane, so mapFragment is taken from there
        // and not from the master.
        mapFragment = AppDriver.detail(activity);
        awaitMarkers();
        selectMode(1);
        // In bed mode this map keeps only the three locations with free beds, while the map tab
        // shows all seven.
        assertEquals("Ziekenhuis Noorderpoort=120,Ziekenhuis Domstad=120,Verpleeghuis Zonnehof=120", markers());
    }

    @Test
    public void backUndoesTheSelectionThenTheTargetThenTheOpenPanelThenLeaves() {
        openMapTab();
        selectMode(1);
        search("50.85, 5.69");
        AppDriver.tapRow(list(), "Ziekenhuis Domstad");
        // The panel is expanded and settled first, so the third Back has an open panel to close.
        SlidingUpPanelLayout panel = mapFragment.getView().findViewById(R.id.slidingUpPanelLayout);
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        settle(panel);

        // First Back: only the selection is undone. The info window closes, but the target stays,
        // so the nearest location still leads the list.
        activity.onBackPressed();
        AppDriver.idle();
        assertFalse(marker("Ziekenhuis Domstad").isInfoWindowShown());
        assertEquals("Ziekenhuis Maasoever", AppDriver.rows(list()).split("\\|")[0]);

        // Second Back: the search text and its target marker go, and the list returns to the
        // server's order. The panel is still expanded.
        activity.onBackPressed();
        AppDriver.idle();
        assertEquals("", searchField().getText().toString());
        assertEquals("Ziekenhuis Noorderpoort", AppDriver.rows(list()).split("\\|")[0]);
        assertFalse(markers().contains("null="));
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());

        // Third Back collapses the panel without leaving the activity.
        activity.onBackPressed();
        settle(panel);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        assertFalse(activity.isFinishing());

        // Only the fourth Back leaves the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Runs the frames that move the panel; Robolectric draws none by itself. */
    private static void settle(SlidingUpPanelLayout panel) {
        // Each round runs pending tasks and then one scroll step of the panel's animation. The
        // loop repeats this three times.
        for (int i = 0; i < 3; i++) {
            AppDriver.idle();
            panel.computeScroll();
        }
    }

    private void openMapTab() {
        AppDriver.openTab(activity, "Kaart");
        mapFragment = AppDriver.master(activity);
        awaitMarkers();
    }

    private void awaitMarkers() {
        // The callback keeps the map, and the wait also needs at least one marker. Without that, a
        // loaded map with no markers yet would make markers() return an empty string.
        mapView().getMapAsync(googleMap -> map = googleMap);
        AppDriver.waitUntil("the markers", () -> map != null && !map.getMarkers().isEmpty());
    }

    private void selectMode(int position) {
        ((TabLayout) mapFragment.getView().findViewById(R.id.displayModeTabLayout)).getTabAt(position).select();
        // The idle lets the markers be redrawn for the new mode before a test reads their hues.
        AppDriver.idle();
    }

    private void search(String place) {
        searchField().setText(place);
        // The search runs on the IME search action, the same way it would from the keyboard.
        searchField().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppDriver.idle();
    }

    private EditText searchField() {
        return mapFragment.getView().findViewById(R.id.place_autocomplete_search_input);
    }

    private ListView list() {
        return mapFragment.getView().findViewById(R.id.locationsListView);
    }

    private MapView mapView() {
        // The MapView is taken as the first child of the container frame.
        return (MapView) ((ViewGroup) mapFragment.getView().findViewById(R.id.mapContainerFrameLayout)).getChildAt(0);
    }

    /** Each marker as title=hue, in the order drawn. */
    private String markers() {
        StringBuilder markers = new StringBuilder();
        for (Marker marker : map.getMarkers()) {
            // The hue is cast to int so 120.0 prints as "120". A marker without a title prints as
            // "null".
            markers.append(markers.length() == 0 ? "" : ",").append(marker.getTitle()).append("=").append((int) marker.getHue());
        }
        return markers.toString();
    }

    private Marker marker(String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        // The failure message lists every marker, so a missing title can be compared with what is
        // drawn.
        throw new AssertionError("No marker " + title + " in " + markers());
    }

    private String camera() {
        CameraPosition camera = map.getCameraPosition();
        // Locale.ROOT keeps the decimal separator a period whatever the default locale. For
        // example, 52.0912 prints as "52.091" and a zoom of 13.0 as "13".
        return String.format(Locale.ROOT, "%.3f,%.3f@%.0f", camera.target.latitude, camera.target.longitude, camera.zoom);
    }
}
