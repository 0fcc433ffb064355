/*
 * Searches several configured sources at once and shows their combined results in one list. Each
 * change of the query restarts a 400 ms timer, so loadContent runs only once typing pauses.
 * loadContent empties the old results, cancels each source's pending request and starts a new one.
 * Each callback writes its result into resultSets at that source's index, so searchSources,
 * searchRequests and resultSets are parallel lists built together by setSearchSources. Sources
 * whose local database is missing are gathered into one dialog naming the tabs to download from.
 * Tapping a result records a statistic, then opens the result as a PDF or in a WebViewFragment.
 */
package com.velderex.ConferenceApp.Fragments;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velderex.ConferenceApp.Adapters.SearchListAdapter;
import com.velderex.ConferenceApp.App;
import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.ConfigurationDefinition;
import com.velderex.ConferenceApp.Models.Contact;
import com.velderex.ConferenceApp.Models.Document;
import com.velderex.ConferenceApp.Models.Organization;
import com.velderex.ConferenceApp.Models.ProgramItem;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.Providers.SearchProvider;
import com.velderex.ConferenceApp.Providers.StatisticProvider;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Null until setSearchSources receives a list; it is written to and read back from the saved
     * state bundle.
     */
    @Nullable
    ArrayList<ConfigurationDefinition.SearchSource> searchSources;
    private SearchView searchView;
    private ListView listView;
    private SearchListAdapter searchListAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AlertDialog alertDialog;
    private StatisticProvider statisticProvider;
    @Nullable
    private CountDownTimer reloadAfterSearchStringChangedTimer;
    /**
     * One slot per search source, in the same order as searchSources; a slot is null while that
     * source has no current result.
     */
    @NonNull
    ArrayList<Provider.ResultSet> resultSets = new ArrayList<>();
    /**
     * The last request started for each source, by index, kept so the next search can cancel it.
     */
    @Nullable
    private ArrayList<Provider.Request> searchRequests;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_search, container, false);

        searchView = fragmentView.findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only hides the keyboard; the search itself is already started by text
                // changes.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
            // Cancelling the pending timer restarts the delay: typing "a", "ab" and "abc" 100 ms
            // apart gives a single search 400 ms after the "c".
            if (reloadAfterSearchStringChangedTimer != null) {
                reloadAfterSearchStringChangedTimer.cancel();
            }

            reloadAfterSearchStringChangedTimer = new CountDownTimer(400, 400) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    loadContent(true, false);
                }
            }.start();

            return true;
            }
        });

        // Looks up the id of the SearchView's internal text field by its resource name, so the
        // configured typeface can be applied to it.
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchPlate = searchView.findViewById(searchPlateId);

        searchPlate.setTypeface(Configuration.getInstance().getRegularTypeface(getActivity()));

        statisticProvider = Configuration.getInstance().getStatisticProvider(getActivity().getApplicationContext());

        swipeRefreshLayout = fragmentView.findViewById(R.id.container);
        swipeRefreshLayout.setOnRefreshListener(this);

        searchListAdapter = new SearchListAdapter(getActivity());
        listView = fragmentView.findViewById(R.id.listView);
        listView.setAdapter(searchListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WebViewFragment.Content content = null;
                SearchListAdapter.Item clickedItem = searchListAdapter.getItem(position);
                String contentType;
                int categoryId;
                String categoryTitle;
                int itemId;

                // collect the content and the statistic data depending on the type of the clicked item
                if (clickedItem instanceof Document) {
                    Document clickedDocument = (Document) clickedItem;
                    content = WebViewFragment.Content.showDocumentContent(clickedDocument);

                    // The first category supplies the statistic's category; a document whose
                    // category list is empty would throw here.
                    Document.Category category = clickedDocument.getCategories().get(0);

                    itemId = clickedDocument.getCanonicalID();
                    contentType = clickedDocument.getDocumentType();
                    categoryId = category.getCanonicalID();
                    categoryTitle = category.getTitle();
                } else if (clickedItem instanceof ProgramItem) {
                    ProgramItem clickedProgramItem = (ProgramItem) clickedItem;

                    itemId = clickedProgramItem.getCanonicalID();
                    contentType = clickedProgramItem.getType();
                    // For program items the section they belong to serves as the category.
                    categoryId = clickedProgramItem.getProgramItemSection().getCanonicalID();
                    categoryTitle = clickedProgramItem.getProgramItemSection().getTitle();
                    content = WebViewFragment.Content.showScheduleItemContent(clickedProgramItem);

                } else if (clickedItem instanceof Contact) {
                    Contact clickedContact = (Contact) clickedItem;
                    // Contacts and organizations have no type of their own, so a fixed content
                    // type string is recorded.
                    contentType = "contact";

                    itemId = clickedContact.getCanonicalID();
                    categoryId = clickedContact.getCategories().get(0).getCanonicalID();
                    categoryTitle = clickedContact.getCategories().get(0).getName();
                    content = WebViewFragment.Content.showContactContent(clickedContact);
                } else if (clickedItem instanceof Organization) {
                    Organization clickedOrganization = (Organization) clickedItem;
                    contentType = "organization";

                    itemId = clickedOrganization.getCanonicalID();
                    categoryId = clickedOrganization.getCategories().get(0).getCanonicalID();
                    categoryTitle = clickedOrganization.getCategories().get(0).getName();
                    content = WebViewFragment.Content.showOrganizationContent(clickedOrganization);
                } else {
                    return;
                }

                // The statistic is recorded with the "search tab" source and an empty string
                // argument; a failure is only logged and does not stop the item from opening.
                if (statisticProvider != null) {
                    statisticProvider.recordStatistic(getActivity(),
                            itemId, "search tab", contentType, categoryId, "", categoryTitle,
                            new StatisticProvider.RecordStatisticListener() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure(Provider.Error error) {
                            Log.d("Error", "onFailure at saving a statistic: " + error.getMessage());
                        }
                    });
                }

                if (content == null)
                    Log.e(App.DEBUG_TAG, "Error: unable to create webview content for item " + clickedItem.toString());

                // Documents whose content URL ends in ".pdf" are handed to the App's loadPDF
                // instead of a web view.
                if (content.getDocument() != null && content.getDocument().getContentURL().endsWith(".pdf")) {
                    App app = (App) getActivity().getApplicationContext();
                    app.loadPDF(getActivity(), content.getDocument().getContentURL());
                }
                else {
                    FragmentManager fm = getFragmentManager();

                    // first pop everything from the backstack
                    while (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStackImmediate();
                    }

                    // create and show the fragment with the current page
                    WebViewFragment webViewFragment = new WebViewFragment();
                    webViewFragment.setContent(content);

                    fm.beginTransaction().replace(R.id.detailFrameLayout, webViewFragment).addToBackStack(null).commit();
                }
            }
        });

        if (savedInstanceState != null) {
            // setSearchSources rebuilds the parallel lists and calls loadContent, which returns
            // early here because getView() is still null during onCreateView.
            setSearchSources((ArrayList<ConfigurationDefinition.SearchSource>) savedInstanceState.getSerializable("searchSources"));
        }

        return fragmentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("searchSources", searchSources);
    }

    public View mainContentView() {
        return listView;
    }

    @Override
    public void loadContent() {
        loadContent(true, false);
    }

    public void loadContent(boolean showLoadingMessage, boolean forceOnline) {
        // Maps each source whose database is missing to the title of the tab that provides its
        // data.
        HashMap<ConfigurationDefinition.SearchSource, String> searchSourcesWithoutDatabase = new HashMap<>();

        if (searchSources == null || getView() == null)
            return;

        // Empties the list before any new search, including when the query turns out to be too
        // short.
        searchListAdapter.setSearchSources(null);

        for (int searchSourceIndex = 0; searchSourceIndex < searchSources.size(); searchSourceIndex++) {
            // Relies on resultSets already having one slot per source, as set up by
            // setSearchSources.
            resultSets.set(searchSourceIndex, null);
        }
        searchListAdapter.setResultSets(resultSets);

        String searchString = searchView.getQuery().toString().trim();
        // The trimmed query needs at least two characters: " a " becomes "a", of length 1, so the
        // list stays empty and no request is made.
        if (searchString.length() < 2)
            return;

        if (showLoadingMessage)
            showLoadingMessage();

        int searchSourceIndex = 0;
        for (ConfigurationDefinition.SearchSource searchSource : searchSources) {
            SearchProvider provider = searchSource.getProvider();

            Provider.Request request = null;

            // Guards the lookup in case fewer requests than sources have been stored.
            if (searchSourceIndex < searchRequests.size()) {
                request = searchRequests.get(searchSourceIndex);
            }

            if (request != null) {
                // Cancels this source's previous request before a new one replaces it.
                request.cancel();
            }

            try {
                // A final copy of the index, so the listener writes into the slot of the source
                // that started it.
                final int tempSearchSourceIndex = searchSourceIndex;
                request = provider.search(getActivity(), forceOnline, searchString, searchSource.getContentItems(), new SearchProvider.SearchListener() {
                    @Override
                    public void onSuccess(Provider.ResultSet result) {
                        hideLoadingMessage();
                        swipeRefreshLayout.setRefreshing(false);

                        // Each source fills only its own slot, and the adapter is given the
                        // sources again, so results show up as each source answers.
                        resultSets.set(tempSearchSourceIndex, result);
                        searchListAdapter.setSearchSources(searchSources);
                        searchListAdapter.setResultSets(resultSets);
                    }
                    @Override
                    public void onFailure(Provider.Error error) {
                        // On failure that source's slot stays null, and the error is logged
                        // without being shown to the user.
                        hideLoadingMessage();
                        swipeRefreshLayout.setRefreshing(false);

                        Log.e(App.DEBUG_TAG, "Error while searching: " + error.getMessage());
                    }
                });

                // Kept so the next search can cancel it; when the search throws, this slot keeps
                // the request that was just cancelled.
                searchRequests.set(searchSourceIndex, request);
            } catch (SearchProvider.DatabaseNotFoundException e) {
                //add this searchSource to a hashmap needed for below loop
                for (ConfigurationDefinition.TabDefinition tab : Configuration.getInstance().getTabDefinitions(getActivity())) {
                    ConfigurationDefinition.TabDefinition.ContentItem contentItem = tab.getContentItem();

                    // Only DOCUMENTS tabs are checked; a tab matches if its provider is the very
                    // same object as the missing database's provider, or if contentItemHasProvider
                    // finds an equal one.
                    if (contentItem.getContentType() == ConfigurationDefinition.TabDefinition.ContentItem.ContentType.DOCUMENTS) {
                        if (contentItem.getProvider() == e.getLocalContentProvider() || contentItemHasProvider(contentItem, e.getLocalContentProvider())) {
                            // Keyed by source, so when one source matches several tabs only the
                            // last matching tab title is kept.
                            searchSourcesWithoutDatabase.put(searchSource, tab.getTitle());
                        }
                    }
                }
            }
            searchSourceIndex++;
        }

        // All missing databases are reported together in a single dialog rather than one per
        // source.
        if (!searchSourcesWithoutDatabase.isEmpty())
            handleSearchSourcesWithoutDatabases(searchSourcesWithoutDatabase);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismisses the dialog so it is not left on screen after the fragment stops.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    @Override
    public void onRefresh() {
        // Unlike typing, a pull-to-refresh forces the providers online.
        loadContent(true, true);
    }

    public void setSearchSources(@Nullable ArrayList<ConfigurationDefinition.SearchSource> searchSources) {
        this.searchSources = searchSources;
        // Without sources there is nothing to search; loadContent would return at once as well.
        if (searchSources == null) {
            return;
        }

        // Each source starts with no pending request and an empty ResultSet, keeping the three
        // lists the same length.
        searchRequests = new ArrayList<>(searchSources.size());
        resultSets.clear();
        for (int searchSourceIndex = 0; searchSourceIndex < searchSources.size(); searchSourceIndex++) {
            searchRequests.add(null);
            resultSets.add(new Provider.ResultSet());
        }

        loadContent();
    }

    private void handleSearchSourcesWithoutDatabases(HashMap<ConfigurationDefinition.SearchSource, String> searchSourcesWithoutDatabase) {
        StringBuilder message = new StringBuilder();
        message.append("Om te kunnen zoeken zullen een aantal gegevens gedownload moeten worden. Download deze via de ");
        // Joins the tab titles with ", " and puts " en " before the last one: for titles A, B, C,
        // i becomes 1, 2, 3 and gives "A, B en C". HashMap order decides which title comes first.
        if (searchSourcesWithoutDatabase.size() > 1) {
            message.append("volgende tabs: ");
            int i = 0;
            for (String tabTitle : searchSourcesWithoutDatabase.values()) {
                if (i++ != 0) {
                    if (i == searchSourcesWithoutDatabase.size()) {
                        message.append(" en ");
                    } else {
                        message.append(", ");
                    }
                }
                message.append(tabTitle);
            }
        } else {
            // With a single entry its title is followed by " tab.".
            message.append(searchSourcesWithoutDatabase.values().toArray()[0]);
            message.append(" tab.");
        }

        // Kept in a field so onStop can dismiss it.
        alertDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
            .setTitle("Gegevens vereist")
            .setMessage(message.toString())
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            })
            .create();

        alertDialog.show();
    }

    /**
     * Reports whether the content item uses the given provider, either directly or through any of
     * its document display modes, comparing with equals.
     */
    private boolean contentItemHasProvider(ConfigurationDefinition.TabDefinition.ContentItem contentItem, Provider provider) {
        if (contentItem.getProvider() != null && contentItem.getProvider().equals(provider))
            return true;

        if (contentItem.getDocumentDisplayModes() != null) {
            for (Document.DisplayMode displayMode : contentItem.getDocumentDisplayModes()) {
                if (displayMode.getProvider().equals(provider))
                    return true;
            }
        }

        return false;
    }
}
