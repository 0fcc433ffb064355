/*
 * Launches MainActivity with no argument and checks that the drawer lists every tab in order and
 * that the first tab, news, loads a known headline.
 */
package com.velderex.ConferenceApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.velderex.ConferenceApp.Activities.MainActivity;
import com.velderex.ConferenceApp.Fragments.NewsListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher starts with the drawer and the first tab.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        // Resets the server so the news loaded at launch is the same in each run.
        AppDriver.resetServer();
    }

    @Test
    public void launcherShowsEveryTabInTheDrawerAndTheFirstTabsNews() {
        MainActivity activity = AppDriver.launch(null).get();

        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            titles.append(menu.getItem(i).getTitle()).append(",");
        }
        // A comma follows every title, the last one included.
        assertEquals("Nieuws,Evenementen,Programma,Documenten,Contacten,Kaart,Gesprekken,Zoeken,Instellingen,", titles.toString());

        assertTrue(AppDriver.master(activity) instanceof NewsListFragment);
        ListView newsListView = activity.findViewById(R.id.newsListView);
        // News loads asynchronously, so the test waits for rows before reading them.
        AppDriver.waitUntil("the news", () -> newsListView.getAdapter().getCount() > 0);
        assertTrue(AppDriver.rows(newsListView).contains("Nieuwe richtlijn sepsis gepubliceerd"));
    }
}
