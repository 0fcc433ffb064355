/*
 * Shows one configured tab at a time in the master frame, starting with tab 0, and opens pages
 * from that tab in the detail frame. Picking a drawer item (whose id is the tab index) clears
 * every stacked page and replaces the master frame with a new fragment. createTabFragment chooses
 * that fragment by the tab's content type and hands it the tab's provider, display modes or
 * sources. Back first lets a visible map undo its own steps.
 */
package com.velderex.ConferenceApp.Activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.view.GravityCompat;

import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.ConfigurationDefinition;
import com.velderex.ConferenceApp.Fragments.ContactListFragment;
import com.velderex.ConferenceApp.Fragments.ConversationListFragment;
import com.velderex.ConferenceApp.Fragments.DocumentListFragment;
import com.velderex.ConferenceApp.Fragments.EventListFragment;
import com.velderex.ConferenceApp.Fragments.MapFragment;
import com.velderex.ConferenceApp.Fragments.NewsListFragment;
import com.velderex.ConferenceApp.Fragments.ProgramListFragment;
import com.velderex.ConferenceApp.Fragments.SearchFragment;
import com.velderex.ConferenceApp.Fragments.WebViewFragment;
import com.velderex.ConferenceApp.Models.PushNotification;
import com.velderex.ConferenceApp.Providers.ConversationProvider;
import com.velderex.ConferenceApp.Providers.EventProvider;
import com.velderex.ConferenceApp.Providers.ProgramProvider;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;

/**
 * The launcher: the drawer's tabs in the master frame, the pages they open in the detail frame.
 */
public class MainActivity extends MasterDetailActivity {

    /**
     * The app registers for push notifications at each start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs again whenever Android re-creates the activity, for example after a
        // rotation, so this registration call repeats then too.
        PushNotification.handleRegistration(this);
    }

    @Override
    public Fragment createInitialMasterFragment() {
        // get(0) throws IndexOutOfBoundsException when the configuration defines no tabs, so at
        // least one tab is required.
        return createTabFragment(0);
    }

    @Override
    public int getContentFragmentFrameLayoutResourceID() {
        // The master frame holds the tab itself, so pages opened from it go here rather than
        // replacing the tab.
        return R.id.detailFrameLayout;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        FragmentManager fragmentManager = getFragmentManager();
        // popBackStackImmediate runs each pop at once, so the count drops on every pass; a plain
        // popBackStack only queues the pop, the count would not change and this loop would never
        // end. Clearing first keeps pages opened from the previous tab out of the new one.
        while (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }
        // The item id is the tab's index, as DrawerActivity added the menu items, so it feeds
        // straight into createTabFragment.
        fragmentManager.beginTransaction().replace(R.id.masterFrameLayout, createTabFragment(item.getItemId())).commit();
        drawerLayout.closeDrawer(GravityCompat.START);
        // Returning true makes the navigation view show the picked item as selected.
        return true;
    }

    /**
     * Back on a map first undoes the map's own steps.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();
        // With one or more stacked pages the visible page is in the detail frame; with none, the
        // tab in the master frame is the one on screen.
        Fragment fragment = fragmentManager.findFragmentById(fragmentManager.getBackStackEntryCount() > 0 ? R.id.detailFrameLayout : R.id.masterFrameLayout);
        // Only when the map reports that it consumed Back does the activity skip its own handling.
        if (fragment instanceof MapFragment && ((MapFragment) fragment).backButtonPressed()) {
            return;
        }
        // Otherwise the default applies: it pops the top stacked page, or leaves the activity when
        // none are left.
        super.onBackPressed();
    }

    /**
     * Creates the screen of the tab at the given index and hands it its provider or display modes.
     */
    private Fragment createTabFragment(int index) {
        // Also sets the activity title as a side effect, both for the initial tab and for each
        // drawer choice.
        ConfigurationDefinition.TabDefinition tabDefinition = Configuration.getInstance().getTabDefinitions(this).get(index);
        ConfigurationDefinition.TabDefinition.ContentItem contentItem = tabDefinition.getContentItem();
        setTitle(tabDefinition.getTitle());
        switch (contentItem.getContentType()) {
            case NEWS:
                NewsListFragment newsListFragment = new NewsListFragment();
                // The type argument picks what getDisplayModes returns; it has to match the
                // content type or a ClassCastException follows when the list's elements are used.
                newsListFragment.setDisplayModes(contentItem.<ConfigurationDefinition.NewsDisplayMode>getDisplayModes());
                return newsListFragment;
            case EVENTS:
                EventListFragment eventListFragment = new EventListFragment();
                // The cast assumes the tab's provider fits its content type; a mismatch throws
                // ClassCastException here.
                eventListFragment.setProvider((EventProvider) contentItem.getProvider());
                return eventListFragment;
            case PROGRAMS:
                ProgramListFragment programListFragment = new ProgramListFragment();
                programListFragment.setProvider((ProgramProvider) contentItem.getProvider());
                return programListFragment;
            case DOCUMENTS:
                DocumentListFragment documentListFragment = new DocumentListFragment();
                // Documents use their own accessor for display modes instead of the generic
                // getDisplayModes.
                documentListFragment.setDisplayModes(contentItem.getDocumentDisplayModes());
                return documentListFragment;
            case CONTACTS:
                ContactListFragment contactListFragment = new ContactListFragment();
                contactListFragment.setContactDisplayModes(contentItem.<ConfigurationDefinition.ContactDisplayMode>getDisplayModes());
                return contactListFragment;
            case MAP:
                MapFragment mapFragment = new MapFragment();
                mapFragment.setDisplayModes(contentItem.<ConfigurationDefinition.LocationDisplayMode>getDisplayModes());
                return mapFragment;
            case CONVERSATIONS:
                ConversationListFragment conversationListFragment = new ConversationListFragment();
                conversationListFragment.setProvider((ConversationProvider) contentItem.getProvider());
                return conversationListFragment;
            case SEARCH:
                SearchFragment searchFragment = new SearchFragment();
                searchFragment.setSearchSources(contentItem.<ConfigurationDefinition.SearchSource>getDisplayModes());
                return searchFragment;
            // Every content type not named above falls through to a web page showing settings. It
            // uses only the first settings source, and get(0) throws when that list is empty.
            default:
                WebViewFragment webViewFragment = new WebViewFragment();
                ArrayList<ConfigurationDefinition.SettingsSource> settingsSources = contentItem.getDisplayModes();
                webViewFragment.setContent(WebViewFragment.Content.showSettingsContent(settingsSources.get(0)));
                return webViewFragment;
        }
    }
}
