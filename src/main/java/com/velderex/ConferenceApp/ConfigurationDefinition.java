/*
 * Plain value classes that describe the drawer's tabs and what each screen receives. A
 * TabDefinition pairs a title with a ContentItem, whose ContentType picks the screen and whose
 * untyped displayModes list carries the matching kind of mode or source. The display modes pair a
 * title with a provider and the kind of content to list; their fields are final and have no
 * setters. LocationDisplayMode can also be read from JSON.
 */
package com.velderex.ConferenceApp;

import android.app.Activity;

import com.velderex.ConferenceApp.Models.Document;
import com.velderex.ConferenceApp.Providers.ContactProvider;
import com.velderex.ConferenceApp.Providers.LocationProvider;
import com.velderex.ConferenceApp.Providers.NewsProvider;
import com.velderex.ConferenceApp.Providers.NewsletterProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.Providers.PushNotificationProvider;
import com.velderex.ConferenceApp.Providers.RemoteContentProvider;
import com.velderex.ConferenceApp.Providers.SearchProvider;
import com.velderex.ConferenceApp.Providers.SettingsProvider;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The building blocks of the app's configuration: the drawer's tabs and the display modes of the
 * screens they open.
 */
public class ConfigurationDefinition {

    /**
     * One entry of the drawer.
     */
    public static class TabDefinition {
        private final String title;
        private final ContentItem contentItem;

        public TabDefinition(String title, ContentItem contentItem) {
            this.title = title;
            this.contentItem = contentItem;
        }

        /**
         * What a tab shows: the screen and the provider or display modes handed to it.
         */
        public static class ContentItem {
            /**
             * Picks the screen and, by convention, the element type of displayModes. NEWS takes
             * NewsDisplayMode, DOCUMENTS Document.DisplayMode, CONTACTS ContactDisplayMode, MAP
             * LocationDisplayMode, SEARCH SearchSource and SETTINGS SettingsSource. EVENTS,
             * PROGRAMS and CONVERSATIONS take none in the built-in configuration.
             */
            public enum ContentType {
                NEWS,
                EVENTS,
                PROGRAMS,
                DOCUMENTS,
                CONTACTS,
                MAP,
                CONVERSATIONS,
                SEARCH,
                SETTINGS
            }

            private final ContentType contentType;
            private final Provider provider;
            /**
             * Typed by wildcard; only contentType tells which element class the list holds.
             */
            private final ArrayList<?> displayModes;

            /**
             * @param displayModes The display modes of the screen (news, document, contact or
             *                     location display modes, search sources or settings sources); null
             *                     for a screen that takes only a provider.
             */
            public ContentItem(ContentType contentType, Provider provider, ArrayList<?> displayModes) {
                this.contentType = contentType;
                this.provider = provider;
                this.displayModes = displayModes;
            }

            public ContentType getContentType() {
                return contentType;
            }

            public Provider getProvider() {
                return provider;
            }

            /**
             * T is picked by the caller and not checked here, so reading an element as the wrong
             * class throws ClassCastException at that point, not on this call. Returns null for
             * tabs built without display modes.
             */
            @SuppressWarnings("unchecked")
            public <T> ArrayList<T> getDisplayModes() {
                return (ArrayList<T>) displayModes;
            }

            public ArrayList<Document.DisplayMode> getDocumentDisplayModes() {
                // Null for every other content type, even when display modes are set.
                return contentType == ContentType.DOCUMENTS ? this.<Document.DisplayMode>getDisplayModes() : null;
            }
        }

        public ContentItem getContentItem() {
            return contentItem;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * A provider to search, with the kinds of content asked of it.
     */
    public static class SearchSource implements Serializable {
        /**
         * Searched for each kind of content in contentItems.
         */
        private final SearchProvider provider;
        private final ArrayList<ContentItem> contentItems;

        public SearchSource(SearchProvider provider, ArrayList<ContentItem> contentItems) {
            this.provider = provider;
            this.contentItems = contentItems;
        }

        /**
         * One kind of content to ask the provider for; a source may hold several.
         */
        public static class ContentItem implements Serializable {
            public enum ContentType {
                DOCUMENTS,
                PROGRAM_ITEMS,
                CONTACTS,
                ORGANIZATIONS
            }

            private final ContentType contentType;
            /**
             * Null except with DOCUMENTS; the built-in search tab passes protocol and formulier.
             */
            private final ArrayList<DocumentType> documentTypes;

            /**
             * @param documentTypes The document types searched; only used with DOCUMENTS.
             */
            public ContentItem(ContentType contentType, ArrayList<DocumentType> documentTypes) {
                this.contentType = contentType;
                this.documentTypes = documentTypes;
            }

            /**
             * Wraps only a type name, such as protocol in the built-in configuration.
             */
            public static class DocumentType implements Serializable {
                private final String name;

                public DocumentType(String name) {
                    this.name = name;
                }

                public String getName() {
                    return name;
                }
            }

            public ContentType getContentType() {
                return contentType;
            }

            public ArrayList<DocumentType> getDocumentTypes() {
                return documentTypes;
            }
        }

        public SearchProvider getProvider() {
            return provider;
        }

        public ArrayList<ContentItem> getContentItems() {
            return contentItems;
        }
    }

    /**
     * One tab of the map: locations, or the availability of beds at them.
     */
    public static class LocationDisplayMode implements Serializable {
        public enum LocationType {
            LOCATIONS,
            BED_GROUPS
        }

        private final String title;
        private final LocationProvider locationProvider;
        private final LocationType locationType;
        /**
         * Flags for the map screen: both are false in the built-in configuration, and each is
         * false when missing from JSON.
         */
        private final boolean hideFilters;
        private final boolean hideUnavailable;

        public LocationDisplayMode(String title, LocationProvider locationProvider, LocationType locationType, boolean hideFilters, boolean hideUnavailable) {
            this.title = title;
            this.locationProvider = locationProvider;
            this.locationType = locationType;
            this.hideFilters = hideFilters;
            this.hideUnavailable = hideUnavailable;
        }

        /**
         * Reads the display modes that a page hands to the map, such as
         * [{"title": "Bedden", "location_type": "bed_groups", "hide_filters": false,
         * "hide_unavailable": true}]. Their locations come from the API at baseURL.
         */
        public static ArrayList<LocationDisplayMode> fromJSON(JSONArray json, Provider.ResultSet resultSet, String baseURL, Activity activity) throws JSONException {
            // Each call builds one new provider, separate from the Configuration singleton's, and
            // every mode read in this call shares it.
            RemoteContentProvider provider = new RemoteContentProvider(activity, baseURL);
            ArrayList<LocationDisplayMode> displayModes = new ArrayList<>();
            // An empty array gives an empty list, and array order is kept.
            for (int i = 0; i < json.length(); i++) {
                JSONObject displayMode = json.getJSONObject(i);
                // title and location_type are required, since getString throws JSONException when
                // either is missing. location_type is upper-cased to match the enum, so
                // "bed_groups" gives BED_GROUPS, and an unknown name makes valueOf throw
                // IllegalArgumentException. The two hide flags default to false.
                displayModes.add(new LocationDisplayMode(displayMode.getString("title"), provider,
                        LocationType.valueOf(displayMode.getString("location_type").toUpperCase()),
                        displayMode.optBoolean("hide_filters"), displayMode.optBoolean("hide_unavailable")));
            }
            return displayModes;
        }

        public String getTitle() {
            return title;
        }

        public LocationProvider getLocationProvider() {
            return locationProvider;
        }

        public LocationType getLocationType() {
            return locationType;
        }

        public boolean getHideFilters() {
            return hideFilters;
        }

        public boolean getHideUnavailable() {
            return hideUnavailable;
        }
    }

    /**
     * One tab of the news screen, listing one kind of news.
     */
    public static class NewsDisplayMode implements Serializable {
        /**
         * Chooses which typed provider getter applies and which kind of news is listed.
         */
        public enum NewsType {
            NEWS,
            PUSH_NOTIFICATION,
            NEWSLETTER
        }

        private final String title;
        private final NewsType newsType;
        private final Provider provider;
        private final String[] newsCategories;

        /**
         * @param provider       A NewsProvider, PushNotificationProvider or NewsletterProvider, after
         *                       the news type.
         * @param newsCategories The categories of news shown; null for all. Only used with NEWS.
         */
        public NewsDisplayMode(String title, NewsType newsType, Provider provider, String[] newsCategories) {
            this.title = title;
            this.newsType = newsType;
            this.provider = provider;
            this.newsCategories = newsCategories;
        }

        public String getTitle() {
            return title;
        }

        public NewsType getNewsType() {
            return newsType;
        }

        /**
         * Each typed getter casts the one provider, and calling one that does not match the
         * provider's class throws ClassCastException. The shared RemoteContentProvider passes all
         * three casts, since Configuration hands it to every news type.
         */
        public NewsProvider getNewsProvider() {
            return (NewsProvider) provider;
        }

        /**
         * Returns the array held, not a copy; null means all categories.
         */
        public String[] getNewsCategories() {
            return newsCategories;
        }

        public PushNotificationProvider getPushNotificationProvider() {
            return (PushNotificationProvider) provider;
        }

        public NewsletterProvider getNewsletterProvider() {
            return (NewsletterProvider) provider;
        }
    }

    /**
     * One tab of the contacts screen: people or organizations.
     */
    public static class ContactDisplayMode {
        public enum ContactType {
            CONTACTS,
            ORGANIZATIONS
        }

        public enum Order {
            CATEGORIZED,
            ALPHABETIC
        }

        private final String title;
        private final ContactProvider provider;
        private final ContactType contactType;

        public ContactDisplayMode(String title, ContactProvider provider, ContactType contactType) {
            this.title = title;
            this.provider = provider;
            this.contactType = contactType;
        }

        public String getTitle() {
            return title;
        }

        public ContactProvider getProvider() {
            return provider;
        }

        public ContactType getContactType() {
            return contactType;
        }
    }

    /**
     * The source of the settings page.
     */
    public static class SettingsSource implements Serializable {
        private final SettingsProvider provider;

        /**
         * Holds only the provider; the built-in settings tab passes the shared
         * RemoteContentProvider.
         */
        public SettingsSource(SettingsProvider provider) {
            this.provider = provider;
        }

        public SettingsProvider getProvider() {
            return provider;
        }
    }
}
