/*
 * Lazily built singleton that holds one RemoteContentProvider and the drawer's tab list.
 * getContentProvider creates the provider on its first call from the application context and the
 * API base URL in resources. getStatisticProvider and every tab definition hand out that same
 * instance, so it serves news, documents, contacts, locations, search and settings alike.
 * getTabDefinitions builds the tabs once and caches them, so later calls ignore their context;
 * typefaces are platform defaults.
 */
package com.velderex.ConferenceApp;

import android.content.Context;
import android.graphics.Typeface;

import com.velderex.ConferenceApp.ConfigurationDefinition.TabDefinition;
import com.velderex.ConferenceApp.ConfigurationDefinition.TabDefinition.ContentItem;
import com.velderex.ConferenceApp.Models.Document;
import com.velderex.ConferenceApp.Providers.RemoteContentProvider;
import com.velderex.ConferenceApp.Providers.StatisticProvider;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's configuration: its tabs, fonts and providers. One RemoteContentProvider, on the API at
 * R.string.api_base_url, serves every tab.
 */
public class Configuration {
    private static Configuration instance;

    private RemoteContentProvider contentProvider;
    private ArrayList<TabDefinition> tabDefinitions;

    public static Configuration getInstance() {
        // Created on the first call; the static field then keeps the same instance for the rest of
        // the process.
        if (instance == null) {
            instance = new Configuration();
        }
        return instance;
    }

    public RemoteContentProvider getContentProvider(Context context) {
        if (contentProvider == null) {
            // Keeps the application context rather than the caller's, so the cached provider does
            // not hold on to an activity.
            contentProvider = new RemoteContentProvider(context.getApplicationContext(), context.getResources().getString(R.string.api_base_url));
        }
        return contentProvider;
    }

    public StatisticProvider getStatisticProvider(Context context) {
        // Hands out the content provider itself, which is possible because RemoteContentProvider
        // is a StatisticProvider.
        return getContentProvider(context);
    }

    /**
     * Every typeface getter ignores its context; the icon getters give the plain default and the
     * bold default.
     */
    public Typeface getRegularTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    public Typeface getBoldTypeface(Context context) {
        return Typeface.DEFAULT_BOLD;
    }

    public Typeface getIconTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    public Typeface getIconSolidTypeface(Context context) {
        return Typeface.DEFAULT_BOLD;
    }

    /**
     * The drawer's tabs, in order; the first one is shown at start.
     */
    public ArrayList<TabDefinition> getTabDefinitions(Context context) {
        if (tabDefinitions == null) {
            RemoteContentProvider provider = getContentProvider(context);
            // The document types searched in the search tab; their names match the type strings of
            // the Documenten tab's two display modes.
            ArrayList<ConfigurationDefinition.SearchSource.ContentItem.DocumentType> documentTypes = new ArrayList<>(Arrays.asList(
                    new ConfigurationDefinition.SearchSource.ContentItem.DocumentType("protocol"),
                    new ConfigurationDefinition.SearchSource.ContentItem.DocumentType("formulier")));
            // Nine tabs, each with the one shared provider. News gets one display mode per
            // NewsType, all with null categories, so every news category shows. Documents are
            // split by type name, contacts into people and organizations, and the map into
            // locations and bed groups, both with filters and unavailable entries shown. Events,
            // program and conversations take only the provider; search gets one source asking for
            // four kinds of content, and settings gets one source.
            tabDefinitions = new ArrayList<>(Arrays.asList(
                    new TabDefinition("Nieuws", new ContentItem(ContentItem.ContentType.NEWS, provider, new ArrayList<>(Arrays.asList(
                            new ConfigurationDefinition.NewsDisplayMode("Nieuws", ConfigurationDefinition.NewsDisplayMode.NewsType.NEWS, provider, null),
                            new ConfigurationDefinition.NewsDisplayMode("Meldingen", ConfigurationDefinition.NewsDisplayMode.NewsType.PUSH_NOTIFICATION, provider, null),
                            new ConfigurationDefinition.NewsDisplayMode("Nieuwsbrieven", ConfigurationDefinition.NewsDisplayMode.NewsType.NEWSLETTER, provider, null))))),
                    new TabDefinition("Evenementen", new ContentItem(ContentItem.ContentType.EVENTS, provider, null)),
                    new TabDefinition("Programma", new ContentItem(ContentItem.ContentType.PROGRAMS, provider, null)),
                    new TabDefinition("Documenten", new ContentItem(ContentItem.ContentType.DOCUMENTS, provider, new ArrayList<>(Arrays.asList(
                            new Document.DisplayMode("Protocollen", provider, "protocol"),
                            new Document.DisplayMode("Formulieren", provider, "formulier"))))),
                    new TabDefinition("Contacten", new ContentItem(ContentItem.ContentType.CONTACTS, provider, new ArrayList<>(Arrays.asList(
                            new ConfigurationDefinition.ContactDisplayMode("Personen", provider, ConfigurationDefinition.ContactDisplayMode.ContactType.CONTACTS),
                            new ConfigurationDefinition.ContactDisplayMode("Organisaties", provider, ConfigurationDefinition.ContactDisplayMode.ContactType.ORGANIZATIONS))))),
                    new TabDefinition("Kaart", new ContentItem(ContentItem.ContentType.MAP, provider, new ArrayList<>(Arrays.asList(
                            new ConfigurationDefinition.LocationDisplayMode("Locaties", provider, ConfigurationDefinition.LocationDisplayMode.LocationType.LOCATIONS, false, false),
                            new ConfigurationDefinition.LocationDisplayMode("Beschikbare bedden", provider, ConfigurationDefinition.LocationDisplayMode.LocationType.BED_GROUPS, false, false))))),
                    new TabDefinition("Gesprekken", new ContentItem(ContentItem.ContentType.CONVERSATIONS, provider, null)),
                    new TabDefinition("Zoeken", new ContentItem(ContentItem.ContentType.SEARCH, provider, new ArrayList<>(Arrays.asList(
                            new ConfigurationDefinition.SearchSource(provider, new ArrayList<>(Arrays.asList(
                                    new ConfigurationDefinition.SearchSource.ContentItem(ConfigurationDefinition.SearchSource.ContentItem.ContentType.DOCUMENTS, documentTypes),
                                    new ConfigurationDefinition.SearchSource.ContentItem(ConfigurationDefinition.SearchSource.ContentItem.ContentType.PROGRAM_ITEMS, null),
                                    new ConfigurationDefinition.SearchSource.ContentItem(ConfigurationDefinition.SearchSource.ContentItem.ContentType.CONTACTS, null),
                                    new ConfigurationDefinition.SearchSource.ContentItem(ConfigurationDefinition.SearchSource.ContentItem.ContentType.ORGANIZATIONS, null)))))))),
                    new TabDefinition("Instellingen", new ContentItem(ContentItem.ContentType.SETTINGS, provider, new ArrayList<>(Arrays.asList(
                            new ConfigurationDefinition.SettingsSource(provider)))))));
        }
        // The cached list itself is returned, so any change a caller makes shows up in later
        // calls.
        return tabDefinitions;
    }
}
