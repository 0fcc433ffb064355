/*
 * Lists news, push notifications or newsletter issues, with one tab per configured display mode,
 * and opens a tapped entry in a WebViewFragment in the detail pane. setDisplayModes or restored
 * saved state fills displayModes. updateDisplayModes then rebuilds the tabs in the same order, and
 * loadContent uses the selected tab's position to pick the mode and its provider, whose result
 * replaces the adapter content. Loads are triggered by tab selection, onStart, pull-to-refresh,
 * and a local "contentAvailabilityChanged" broadcast that is received only between onResume and
 * onPause.
 */
package com.velderex.ConferenceApp.Fragments;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.velderex.ConferenceApp.Adapters.NewsListAdapter;
import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.ConfigurationDefinition;
import com.velderex.ConferenceApp.Models.NewsItem;
import com.velderex.ConferenceApp.Models.NewsletterIssue;
import com.velderex.ConferenceApp.Models.PushNotification;
import com.velderex.ConferenceApp.Providers.NewsProvider;
import com.velderex.ConferenceApp.Providers.NewsletterProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.Providers.PushNotificationProvider;
import com.velderex.ConferenceApp.Providers.StatisticProvider;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;

/**
 * A fragment that displays news in a list form. The news are displayed within different tabs,
 * if more than one news source is provided. There is support for categorized NewsItem and
 * PushNotifications.
 */
public class NewsListFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener {

    private static final String NEWS_ITEM = "NEWS_ITEM";

    /**
     * Ordered modes, one per tab, where a null or empty list means nothing is loaded. They are
     * saved under "newsDisplayModes" in onSaveInstanceState and read back in onCreateView.
     */
    @Nullable
    ArrayList<ConfigurationDefinition.NewsDisplayMode>      displayModes;

    private NewsListAdapter                 newsListAdapter;

    private SwipeRefreshLayout              swipeRefreshLayout;

    private TabLayout                       displayModeTabLayout;

    private ListView                        newsListView;

    private StatisticProvider               statisticProvider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.newsListAdapter = new NewsListAdapter(getActivity());

        View view = inflater.inflate(R.layout.fragment_news_list, container, false);

        statisticProvider = Configuration.getInstance().getStatisticProvider(getActivity().getApplicationContext());

        this.displayModeTabLayout = (TabLayout) view.findViewById(R.id.displayModeTabLayout);
        // Selecting a tab reloads the list for that tab's mode. This includes the first tab, which
        // is selected automatically while the tabs are rebuilt.
        this.displayModeTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                loadContent();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        newsListView = (ListView) view.findViewById(R.id.newsListView);
        newsListView.setAdapter(newsListAdapter);
        newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                NewsListAdapter.Item item = (NewsListAdapter.Item) newsListView.getItemAtPosition(position);

                if (statisticProvider != null) {

                    // Only NewsItem entries (by ID) and PushNotification entries (by canonical ID)
                    // are recorded. For any other item type dataType stays null and nothing is
                    // sent, and the category fields are always 0 and empty strings here.
                    int resourceCode = 0;
                    String dataType = null;

                    if (item instanceof NewsItem) {
                        resourceCode = ((NewsItem) newsListView.getItemAtPosition(position)).getId();
                        dataType = "newsItem";
                    } else if (item instanceof PushNotification) {
                        resourceCode = ((PushNotification) newsListView.getItemAtPosition(position)).getCanonicalID();
                        dataType = "pushNotification";
                    }

                    if (dataType != null) {
                        // Recording runs asynchronously, so the navigation below does not wait for
                        // it, and a failure is only logged.
                        statisticProvider.recordStatistic(getActivity(), resourceCode, "news tab",
                                dataType, 0, "", "",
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

                }

                FragmentManager fragmentManager = getFragmentManager();

                // Each matching branch first pops the whole back stack immediately, so at most one
                // detail page opened from this list is stacked. The new WebViewFragment is then
                // added to the detail frame and put on the back stack, so Back removes it.
                if (item instanceof PushNotification) {
                    while (fragmentManager.getBackStackEntryCount() > 0)
                        fragmentManager.popBackStackImmediate();

                    WebViewFragment webViewFragment = new WebViewFragment();
                    webViewFragment.setContent(WebViewFragment.Content.showPushNotificationContent((PushNotification) item));
                    fragmentManager.beginTransaction()
                            .add(R.id.detailFrameLayout, webViewFragment)
                            .addToBackStack(null)
                            .commit();
                }

                if (item instanceof NewsItem) {
                    while (fragmentManager.getBackStackEntryCount() > 0)
                        fragmentManager.popBackStackImmediate();

                    WebViewFragment webViewFragment = new WebViewFragment();
                    webViewFragment.setContent(WebViewFragment.Content.showNewsItemContent((NewsItem) item));
                    fragmentManager.beginTransaction()
                            .add(R.id.detailFrameLayout, webViewFragment)
                            .addToBackStack(null)
                            .commit();
                }

                // Newsletter issues open the same way, but the statistic step above does not count
                // them.
                if (item instanceof NewsletterIssue) {
                    while (fragmentManager.getBackStackEntryCount() > 0)
                        fragmentManager.popBackStackImmediate();

                    WebViewFragment webViewFragment = new WebViewFragment();
                    webViewFragment.setContent(WebViewFragment.Content.showNewsletterIssueContent((NewsletterIssue) item));
                    fragmentManager.beginTransaction()
                            .add(R.id.detailFrameLayout, webViewFragment)
                            .addToBackStack(null)
                            .commit();
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.container);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Restores the modes saved by onSaveInstanceState, so the tabs rebuilt next match the
        // earlier state.
        if (savedInstanceState != null) {
            this.displayModes = (ArrayList<ConfigurationDefinition.NewsDisplayMode>) savedInstanceState.getSerializable("newsDisplayModes");
        }

        updateDisplayModes();

        // When the launching activity's intent carries pushNotificationID, this selects the tab of
        // the first PUSH_NOTIFICATION mode. Index i is valid for getTabAt because one tab was
        // added per mode in list order.
        if (getActivity().getIntent().hasExtra("pushNotificationID") && displayModes != null) {
            for (int i = 0; i < displayModes.size(); i++) {
                if (displayModes.get(i).getNewsType() == ConfigurationDefinition.NewsDisplayMode.NewsType.PUSH_NOTIFICATION) {
                    this.displayModeTabLayout.getTabAt(i).select();
                    break;
                }
            }
        }
        loadContent();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        loadContent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means the receiver only reloads while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("contentAvailabilityChanged"));
    }

    /**
     * Each "contentAvailabilityChanged" local broadcast triggers a reload with the loading message
     * and without forcing a refresh.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            loadContent();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("newsDisplayModes", this.displayModes);
    }

    @Override
    public View mainContentView() {
        return getActivity().findViewById(R.id.newsListView);
    }

    @Override
    public void loadContent() {
        loadContent(true, false);
    }

    public void loadContent(boolean appearingLoadingMessage, final boolean refresh) {

        // Returns while the fragment has no view, so state set before the view exists takes effect
        // on a later load, such as the one in onStart.
        if (getView() == null) {
            return;
        }

        // A null or empty mode list leaves the list untouched and only ends a pull-to-refresh.
        // There is then no tab position to index.
        if (displayModes == null || displayModes.size() <= 0) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        // onRefresh passes false here, so a pull-to-refresh shows only the swipe spinner and not
        // the loading message.
        if (appearingLoadingMessage)
            showLoadingMessage();

        // The selected tab position indexes displayModes directly. With a non-empty list the first
        // tab starts selected, so with two modes, position 0 or 1 picks that mode.
        final ConfigurationDefinition.NewsDisplayMode displayMode = displayModes.get(this.displayModeTabLayout.getSelectedTabPosition());

        // Each branch passes refresh to its provider. On success it hides the loading message,
        // stops the spinner and replaces the adapter content. On failure, showError reports
        // against that provider and the spinner stops, leaving the previous list content in place.
        if (displayMode.getNewsType() == ConfigurationDefinition.NewsDisplayMode.NewsType.NEWS) {

            final NewsProvider newsProvider = displayMode.getNewsProvider();
            newsProvider.getNews(getActivity(), refresh, displayMode.getNewsCategories(), new NewsProvider.GetNewsListener() {
                @Override
                public void onSuccess(Provider.ResultSet result) {
                    hideLoadingMessage();
                    swipeRefreshLayout.setRefreshing(false);
                    newsListAdapter.setContent(result);
                }

                @Override
                public void onFailure(Provider.Error error) {
                    showError(error, newsProvider);
                    swipeRefreshLayout.setRefreshing(false);
                }
            });

        } else if (displayMode.getNewsType() == ConfigurationDefinition.NewsDisplayMode.NewsType.PUSH_NOTIFICATION) {

            final PushNotificationProvider pushNotificationProvider = displayMode.getPushNotificationProvider();
            pushNotificationProvider.getPushNotifications(getActivity(), refresh, new PushNotificationProvider.GetPushNotificationsListener() {
                @Override
                public void onSuccess(Provider.ResultSet result) {
                    hideLoadingMessage();
                    swipeRefreshLayout.setRefreshing(false);
                    newsListAdapter.setContent(result);
                }

                @Override
                public void onFailure(Provider.Error error) {
                    showError(error, pushNotificationProvider);
                    swipeRefreshLayout.setRefreshing(false);
                }
            });

        } else if (displayMode.getNewsType() == ConfigurationDefinition.NewsDisplayMode.NewsType.NEWSLETTER) {

            final NewsletterProvider newsletterProvider = displayMode.getNewsletterProvider();
            newsletterProvider.getNewslettersIssues(getActivity(), refresh, new NewsletterProvider.GetNewslettersListener() {
                @Override
                public void onSuccess(Provider.ResultSet result) {
                    hideLoadingMessage();
                    swipeRefreshLayout.setRefreshing(false);
                    newsListAdapter.setContent(result);
                }

                @Override
                public void onFailure(Provider.Error error) {
                    showError(error, newsletterProvider);
                    swipeRefreshLayout.setRefreshing(false);
                }
            });

        }
    }

    /**
     * Pull-to-refresh asks the provider for a forced refresh and skips the loading message.
     */
    @Override
    public void onRefresh() {
        loadContent(false, true);
    }

    private void updateDisplayModes() {

        if (this.displayModeTabLayout == null) {
            return;
        }

        // Tabs are cleared and re-added one per mode, selecting only the first, so a null list
        // leaves no tabs.
        this.displayModeTabLayout.removeAllTabs();

        boolean select = true;
        if (this.displayModes != null) {
            for (ConfigurationDefinition.NewsDisplayMode displayMode : this.displayModes) {
                TabLayout.Tab tab = this.displayModeTabLayout.newTab().setText(displayMode.getTitle());
                this.displayModeTabLayout.addTab(tab, select);
                select = false;
            }
        }

        // Walks the TabLayout's first child, whose children are the tab views, and applies the
        // configured regular typeface to every TextView inside them.
        ViewGroup tabStrip = (ViewGroup)this.displayModeTabLayout.getChildAt(0);
        for(int i = 0; i< tabStrip.getChildCount(); i++) {
            ViewGroup tabContainer = (ViewGroup) tabStrip.getChildAt(i);
            for (int j = 0; j < tabContainer.getChildCount(); j++) {
                View view = tabContainer.getChildAt(j);
                if (view instanceof TextView) {
                    ((TextView) view).setTypeface(Configuration.getInstance().getRegularTypeface(getActivity()));
                }
            }
        }

        // The tab bar shows only with two or more tabs, so a single mode gives one tab and the bar
        // is GONE.
        this.displayModeTabLayout.setVisibility(this.displayModeTabLayout.getTabCount() > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces the modes, rebuilds the tabs and reloads. Once the view exists, passing null
     * empties the tabs and loadContent only stops the refresh spinner.
     */
    public void setDisplayModes(@Nullable ArrayList<ConfigurationDefinition.NewsDisplayMode> displayModes) {
        this.displayModes = displayModes;
        updateDisplayModes();
        loadContent();
    }
}
