/*
 * Defines what every content source shares: a cancellable Request, an Error of three kinds with a
 * text for the user, and ResultSet, which turns one API response into typed model lists. fromJSON
 * walks the known top-level keys in a fixed order and constructs each model. The model
 * constructors call back into ResultSet's static helpers (objects, strings, date, categories,
 * absoluteURL) to read nested arrays, dates and links. A JSONException thrown anywhere in that
 * chain stops the read, and the caller gets the lists filled up to that point.
 */
package com.velderex.ConferenceApp.Providers;

import android.util.Log;

import com.androidnetworking.error.ANError;
import com.velderex.ConferenceApp.App;
import com.velderex.ConferenceApp.Models.BedGroup;
import com.velderex.ConferenceApp.Models.Contact;
import com.velderex.ConferenceApp.Models.Conversation;
import com.velderex.ConferenceApp.Models.Document;
import com.velderex.ConferenceApp.Models.Event;
import com.velderex.ConferenceApp.Models.Filter;
import com.velderex.ConferenceApp.Models.Location;
import com.velderex.ConferenceApp.Models.NewsItem;
import com.velderex.ConferenceApp.Models.NewsletterIssue;
import com.velderex.ConferenceApp.Models.Organization;
import com.velderex.ConferenceApp.Models.Program;
import com.velderex.ConferenceApp.Models.ProgramItem;
import com.velderex.ConferenceApp.Models.ProgramItemSection;
import com.velderex.ConferenceApp.Models.PushNotification;
import com.velderex.ConferenceApp.Models.UserGroupFilterCollectionItem;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.ToIntFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A source of content. Every provider is Serializable, so that fragments can keep it in their
 * saved state.
 */
public interface Provider extends Serializable {

    /**
     * A running request that can be cancelled.
     */
    interface Request {
        void cancel();
    }

    /**
     * Being an Exception, an Error can be thrown as well as handed to onFailure; the constructor
     * is private, so the three static factories are the only way to make one and set its type.
     */
    class Error extends Exception {
        public enum Type {
            AUTHENTICATION,
            APPLICATION,
            NETWORK
        }

        private final Type type;
        /**
         * Holds the server's code for authentication errors, the ANError's error detail for
         * network errors, and null for application errors.
         */
        private final String code;

        private Error(Type type, String message, String code) {
            super(message);
            this.type = type;
            this.code = code;
        }

        /**
         * @param errorCode The server's code, for example "invalid_session".
         */
        public static Error authenticationError(String errorCode) {
            // For "invalid_session" the message becomes "Authentication error: invalid_session",
            // while getCode returns the bare "invalid_session".
            return new Error(Type.AUTHENTICATION, "Authentication error: " + errorCode, errorCode);
        }

        public static Error applicationError(String message) {
            // The message doubles as the text getFriendlyMessage shows the user.
            return new Error(Type.APPLICATION, message, null);
        }

        public static Error networkError(ANError anError) {
            // Message and code are copied from the ANError when the Error is made.
            return new Error(Type.NETWORK, anError.getMessage(), anError.getErrorDetail());
        }

        public Type getType() {
            return type;
        }

        public String getCode() {
            return code;
        }

        /**
         * The text shown to the user.
         */
        public String getFriendlyMessage() {
            // Authentication and network errors get fixed texts whatever their message;
            // application errors fall to the default case and show the message given to
            // applicationError.
            switch (type) {
                case AUTHENTICATION:
                    return "U bent niet ingelogd. Log in om verder te gaan.";
                case NETWORK:
                    return "Er kon geen verbinding met de server worden gemaakt.";
                default:
                    return getMessage();
            }
        }
    }

    /**
     * The objects of one API response. Every list is empty rather than null when the response
     * holds no such objects.
     */
    class ResultSet implements Serializable {
        /**
         * Each list is final and created empty, so no getter returns null. The category lists are
         * handed to model constructors so that one list serves every model of the response.
         */
        private final ArrayList<NewsItem> newsItems = new ArrayList<>();
        private final ArrayList<PushNotification> pushNotifications = new ArrayList<>();
        private final ArrayList<NewsletterIssue> newsletterIssues = new ArrayList<>();
        private final ArrayList<Event> events = new ArrayList<>();
        private final ArrayList<UserGroupFilterCollectionItem> userGroupFilterCollection = new ArrayList<>();
        private final ArrayList<Program> programs = new ArrayList<>();
        private final ArrayList<ProgramItemSection> programItemSections = new ArrayList<>();
        private final ArrayList<ProgramItem> programItems = new ArrayList<>();
        private final ArrayList<Document> documents = new ArrayList<>();
        private final ArrayList<Document.Category> documentCategories = new ArrayList<>();
        private final ArrayList<Contact> contacts = new ArrayList<>();
        private final ArrayList<Contact.Category> contactCategories = new ArrayList<>();
        private final ArrayList<Organization> organizations = new ArrayList<>();
        private final ArrayList<Organization.Category> organizationCategories = new ArrayList<>();
        private final ArrayList<Filter.Definition> filterDefinitions = new ArrayList<>();
        private final ArrayList<Location> locations = new ArrayList<>();
        private final ArrayList<BedGroup> bedGroups = new ArrayList<>();
        private final ArrayList<Conversation> conversations = new ArrayList<>();

        public ResultSet() {
        }

        /**
         * Reads every known key of an API response. Relative URLs are resolved against baseURL
         * where the model keeps an absolute one. A malformed object ends the reading; what was
         * read before it is kept.
         */
        public static ResultSet fromJSON(JSONObject json, String baseURL) {
            ResultSet resultSet = new ResultSet();
            // One try covers every key, so an error stops all the keys after it. Example: when the
            // second contact is malformed, news, events, programs, documents and the first contact
            // stay, while organizations, filter definitions, locations, bed groups and
            // conversations remain empty.
            try {
                for (JSONObject item : objects(json, "news_items")) {
                    resultSet.newsItems.add(new NewsItem(item));
                }
                for (JSONObject item : objects(json, "push_notifications")) {
                    resultSet.pushNotifications.add(new PushNotification(item));
                }
                for (JSONObject item : objects(json, "newsletter_issues")) {
                    resultSet.newsletterIssues.add(new NewsletterIssue(item));
                }
                for (JSONObject item : objects(json, "events")) {
                    resultSet.events.add(new Event(item, baseURL));
                }
                for (JSONObject item : objects(json, "user_groups")) {
                    resultSet.userGroupFilterCollection.add(new UserGroupFilterCollectionItem(item));
                }
                for (JSONObject item : objects(json, "programs")) {
                    resultSet.programs.add(new Program(item));
                }
                // Sections are read only when the response also holds a "program" object, and
                // every section then shares that one Program instance; a "program" value that is
                // not an object throws.
                if (json.has("program")) {
                    Program program = new Program(json.getJSONObject("program"));
                    for (JSONObject item : objects(json, "sections")) {
                        resultSet.programItemSections.add(new ProgramItemSection(item, program));
                    }
                }
                for (JSONObject item : objects(json, "program_items")) {
                    // Each search item builds its own section from its nested "section" and its
                    // own program from that section's "program", so items of one section share no
                    // objects. The section constructor also reads any "items" in that nested
                    // object, and those ProgramItems are separate from the one added here.
                    ProgramItemSection section = new ProgramItemSection(item.getJSONObject("section"),
                            new Program(item.getJSONObject("section").getJSONObject("program")));
                    resultSet.programItems.add(new ProgramItem(item, section));
                }
                for (JSONObject item : objects(json, "documents")) {
                    // The response-wide documentCategories list goes to every document, so all
                    // documents of one response work against one category list.
                    Document document = new Document(item, baseURL, resultSet.documentCategories);
                    resultSet.documents.add(document);
                }
                for (JSONObject item : objects(json, "contacts")) {
                    // The same holds for contacts with contactCategories.
                    resultSet.contacts.add(new Contact(item, resultSet.contactCategories));
                }
                for (JSONObject item : objects(json, "organizations")) {
                    // Through ResultSet.categories, organizations with the same category id share
                    // one Organization.Category.
                    resultSet.organizations.add(new Organization(item, resultSet.organizationCategories));
                }
                for (JSONObject item : objects(json, "filter_definitions")) {
                    resultSet.filterDefinitions.add(new Filter.Definition(item));
                }
                for (JSONObject item : objects(json, "locations")) {
                    resultSet.locations.add(new Location(item, baseURL));
                }
                for (JSONObject item : objects(json, "bed_groups")) {
                    resultSet.bedGroups.add(new BedGroup(item));
                }
                for (JSONObject item : objects(json, "conversations")) {
                    resultSet.conversations.add(new Conversation(item));
                }
            } catch (JSONException e) {
                // The error is logged, not rethrown, so the partly read set is still returned.
                Log.e(App.DEBUG_TAG, "Error while reading a response: " + e.getMessage());
            }
            return resultSet;
        }

        /**
         * The objects of the array under the given key; none when the key is missing.
         */
        public static ArrayList<JSONObject> objects(JSONObject json, String key) throws JSONException {
            // optJSONArray yields null both when the key is missing and when its value is not an
            // array, and either case gives an empty list. An element that is not an object makes
            // getJSONObject throw, and the exception reaches fromJSON.
            ArrayList<JSONObject> objects = new ArrayList<>();
            JSONArray array = json.optJSONArray(key);
            for (int i = 0; array != null && i < array.length(); i++) {
                objects.add(array.getJSONObject(i));
            }
            return objects;
        }

        /**
         * Reads one object of a response.
         */
        public interface Reader<T> {
            /**
             * Lets categories create a model of any type; a constructor reference such as
             * Category::new fits because it takes a JSONObject and may throw JSONException.
             */
            T read(JSONObject json) throws JSONException;
        }

        /**
         * The categories under the key "categories". A category met before in the same response
         * (the same id in knownCategories) is shared rather than copied; a new one is added to
         * knownCategories.
         */
        public static <T> ArrayList<T> categories(JSONObject json, List<T> knownCategories, ToIntFunction<T> canonicalID, Reader<T> reader) throws JSONException {
            // Example: knownCategories holds id 5, and the json has categories 5 and 7. The result
            // is the existing 5 object and a new 7 made by reader, and knownCategories grows to 5
            // and 7. An absent "categories" key changes nothing.
            ArrayList<T> categories = new ArrayList<>();
            for (JSONObject categoryJSON : objects(json, "categories")) {
                T category = null;
                // The scan has no break, so the last match is used. The category's "id" is read
                // for every comparison, so a missing id throws as soon as knownCategories is
                // non-empty.
                for (T knownCategory : knownCategories) {
                    if (canonicalID.applyAsInt(knownCategory) == categoryJSON.getInt("id")) {
                        category = knownCategory;
                    }
                }
                if (category == null) {
                    category = reader.read(categoryJSON);
                    // Adding the new category here makes later objects of the same response with
                    // this id reuse it, so a list filled only through this method holds each id
                    // once.
                    knownCategories.add(category);
                }
                categories.add(category);
            }
            return categories;
        }

        /**
         * The strings of the array under the given key; none when the key is missing.
         */
        public static ArrayList<String> strings(JSONObject json, String key) throws JSONException {
            // A missing key or a non-array value gives an empty list, as in objects; each element
            // is read with getString.
            ArrayList<String> strings = new ArrayList<>();
            JSONArray array = json.optJSONArray(key);
            for (int i = 0; array != null && i < array.length(); i++) {
                strings.add(array.getString(i));
            }
            return strings;
        }

        /**
         * Reads a local date and time such as "2026-03-12T09:30:00"; null when the key is missing.
         */
        public static Date date(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for JSON null, so model dates may be null,
            // and users of getDate must allow for that.
            if (json.isNull(key)) {
                return null;
            }
            try {
                // A new SimpleDateFormat is made on each call because one instance must not be
                // shared across threads. No time zone is set, so the text is read in the device's
                // default zone.
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(json.getString(key));
            } catch (ParseException e) {
                // Turning ParseException into JSONException lets a bad date stop fromJSON like any
                // other malformed field.
                throw new JSONException("Invalid date " + json.getString(key));
            }
        }

        /**
         * Joins a relative URL onto the base URL; absolute URLs are kept as they are.
         */
        public static String absoluteURL(String baseURL, String url) {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return url;
            }
            // Trailing slashes of the base and leading slashes of the url are stripped, and
            // exactly one slash is put between them: a base ending in "/api/" and "/media/a.pdf"
            // give the base ending in "/api/media/a.pdf".
            return baseURL.replaceAll("/+$", "") + "/" + url.replaceAll("^/+", "");
        }

        /**
         * Each getter returns the live list, not a copy, so changes a caller makes show up in this
         * result set.
         */
        public ArrayList<NewsItem> getNewsItems() {
            return newsItems;
        }

        public ArrayList<PushNotification> getPushNotifications() {
            return pushNotifications;
        }

        public ArrayList<NewsletterIssue> getNewsletterIssues() {
            return newsletterIssues;
        }

        public ArrayList<Event> getEvents() {
            return events;
        }

        public ArrayList<UserGroupFilterCollectionItem> getUserGroupFilterCollection() {
            return userGroupFilterCollection;
        }

        public ArrayList<Program> getPrograms() {
            return programs;
        }

        /**
         * Empty unless the response held a "program" object together with "sections".
         */
        public ArrayList<ProgramItemSection> getProgramItemSections() {
            return programItemSections;
        }

        /**
         * Built from "program_items"; each item carries its own section and program objects.
         */
        public ArrayList<ProgramItem> getProgramItems() {
            return programItems;
        }

        public ArrayList<Document> getDocuments() {
            return documents;
        }

        public ArrayList<Document.Category> getDocumentCategories() {
            return documentCategories;
        }

        public ArrayList<Contact> getContacts() {
            return contacts;
        }

        public ArrayList<Contact.Category> getContactCategories() {
            return contactCategories;
        }

        public ArrayList<Organization> getOrganizations() {
            return organizations;
        }

        /**
         * The distinct organization categories of the response, in the order they were first met.
         */
        public ArrayList<Organization.Category> getOrganizationCategories() {
            return organizationCategories;
        }

        public ArrayList<Filter.Definition> getFilterDefinitions() {
            return filterDefinitions;
        }

        public ArrayList<Location> getLocations() {
            return locations;
        }

        public ArrayList<BedGroup> getBedGroups() {
            return bedGroups;
        }

        /**
         * Conversations are the last key read, so this list stays empty after any earlier error.
         */
        public ArrayList<Conversation> getConversations() {
            return conversations;
        }
    }
}
