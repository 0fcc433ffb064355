/*
 * Lists events from an EventProvider in a pull-to-refresh list, filtered by a user-group spinner,
 * and opens a tapped event in a web view in the detail pane. loadContent asks the provider for
 * events matching the spinner's current item and fills the event list. Until the spinner holds a
 * non-empty collection, it takes its options from each new result set. Loads start from
 * setProvider, onStart, a spinner selection, the pull gesture and, while the fragment is resumed,
 * a content-availability broadcast. The provider is kept across recreation through saved state.
 */
package com.velderex.ConferenceApp.Fragments;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velderex.ConferenceApp.Adapters.EventListAdapter;
import com.velderex.ConferenceApp.Adapters.UserGroupAdapter;
import com.velderex.ConferenceApp.Models.Event;
import com.velderex.ConferenceApp.Models.UserGroupFilterCollectionItem;
import com.velderex.ConferenceApp.Providers.EventProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.Providers.WebContentProvider;
import com.velderex.ConferenceApp.R;

public class EventListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView eventListView;
    private Spinner userGroupFilterSpinner;
    /**
     * Must also be a WebContentProvider for tapped events to open, and its type must be
     * Serializable to be saved.
     */
    private EventProvider provider;

    private EventListAdapter eventListAdapter;
    private UserGroupAdapter userGroupAdapter;

    public void setProvider(EventProvider _provider) {
        // If the view is not built yet the load returns at once, and the list is filled later from
        // onStart.
        provider = _provider;
        loadContent();
    }

    /* Android Lifecycle support */

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_event_list, container, false);

        swipeRefreshLayout = rootView.findViewById(R.id.container);
        swipeRefreshLayout.setOnRefreshListener(this);

        eventListAdapter = new EventListAdapter(getActivity());
        eventListView = rootView.findViewById(R.id.eventListView);
        eventListView.setAdapter(eventListAdapter);
        eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Event event = eventListAdapter.getItem(position);

                FragmentManager fragmentManager = getFragmentManager();
                // Clears the whole back stack first, one entry per pass, so only the new web view
                // sits on it.
                while (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStackImmediate();
                }
                WebViewFragment webViewFragment = new WebViewFragment();
                // This cast throws a ClassCastException unless the event provider is also a
                // WebContentProvider.
                webViewFragment.setProvider((WebContentProvider)provider);
                webViewFragment.setContent(WebViewFragment.Content.showEventContent(event));

                fragmentManager
                        .beginTransaction()
                        .add(R.id.detailFrameLayout, webViewFragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        userGroupAdapter = new UserGroupAdapter(getActivity());
        userGroupFilterSpinner = rootView.findViewById(R.id.user_group_spinner);
        userGroupFilterSpinner.setAdapter(userGroupAdapter);
        userGroupFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Changing the group filter reloads the list for the new selection without asking the
            // provider to reload.
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loadContent();
            };

            @Override public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Restored after the views exist, replacing any provider set earlier; onStart then loads
        // with it.
        if (savedInstanceState != null) {
            provider = (EventProvider)savedInstanceState.getSerializable("provider");
        }

        return rootView;
    }

    @Override public void onStart() {
        super.onStart();

        loadContent();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadContent();
        }
    };

    @Override public void onResume() {
        super.onResume();

        // Registered only while resumed; onPause removes it, so a paused fragment gets no reloads.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("contentAvailabilityChanged"));
    }

    @Override public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("provider", provider);
    }


    /**
     * Returns null once the fragment is detached from its activity.
     */
    @Override public View mainContentView() {
        if (getActivity() == null) {
            return null;
        }
        return getActivity().findViewById(R.id.eventListView);
    }

    @Override public void loadContent() {
        loadContent(true, false);
    }

    public void loadContent(boolean enableSpinner, final boolean reload) {

        if (provider == null || getView() == null) {
            return;
        }

        if (enableSpinner) {
            showLoadingMessage();
        }

        // This is null while the spinner has no items, as on the first load before any filters
        // arrive, and it is passed to the provider as it is.
        UserGroupFilterCollectionItem userGroupFilterCollectionItem = (UserGroupFilterCollectionItem)userGroupFilterSpinner.getSelectedItem();

        provider.getEvents(getActivity(), userGroupFilterCollectionItem, reload, new EventProvider.GetEventsListener() {
            @Override public void onSuccess(Provider.ResultSet resultSet) {

                hideLoadingMessage();
                swipeRefreshLayout.setRefreshing(false);

                eventListAdapter.setResultSet(resultSet);
                // Options are set only while the adapter has none, so once a non-empty collection
                // is in place, later results leave the spinner unchanged.
                if (userGroupAdapter.getUserGroupFilterCollection() == null || userGroupAdapter.getUserGroupFilterCollection().isEmpty()) {
                    userGroupAdapter.setUserGroupFilterCollection(resultSet.getUserGroupFilterCollection());
                }
            }

            @Override public void onFailure(Provider.Error error) {
                // The error and the provider go to showError; the list keeps its previous events.
                showError(error, provider);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override public void onRefresh() {
        // The swipe layout shows its own indicator, so no loading message is shown, and reload is
        // set to true.
        loadContent(false,true);
    }
}
