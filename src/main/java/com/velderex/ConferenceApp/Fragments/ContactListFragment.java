/*
 * Shows a searchable, filterable list of contacts or organizations, with the data fetched from the
 * provider of the selected display mode. The display modes must be set before the view is created,
 * because onCreateView reads their count to build the tabs. Search text, filter changes, tab
 * switches, swipe refresh, onStart and two local broadcasts all lead to loadContent. That method
 * cancels any earlier request of the same kind and passes the results to the adapter. Tapping a
 * contact records a statistic and opens its detail page after the back stack is cleared. The
 * provider, keyword and filters survive a saved-state restore.
 */
package com.velderex.ConferenceApp.Fragments;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.velderex.ConferenceApp.Adapters.ContactListAdapter;
import com.velderex.ConferenceApp.App;
import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.ConfigurationDefinition;
import com.velderex.ConferenceApp.Dialogs.FiltersDialog;
import com.velderex.ConferenceApp.Models.Contact;
import com.velderex.ConferenceApp.Models.Filter;
import com.velderex.ConferenceApp.Models.Organization;
import com.velderex.ConferenceApp.Providers.ContactProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.Providers.StatisticProvider;
import com.velderex.ConferenceApp.Providers.WebContentProvider;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;

public class ContactListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private ContactProvider provider;
    private StatisticProvider statisticProvider;
    private SearchView searchView;
    private Button filtersButton;
    private Button resetFiltersButton;
    private ListView contactsListView;
    private ContactListAdapter contactListAdapter;
    /**
     * Active filters: replaced by the dialog's result when it is dismissed, cleared in place by
     * the reset button and restored from saved state. When it is not empty, the reset button is
     * shown.
     */
    private ArrayList<Filter> filters = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    private TabLayout displayModeTabLayout;
    /**
     * Tab order follows this list, so a tab's position indexes straight into it.
     */
    private ArrayList<ConfigurationDefinition.ContactDisplayMode> contactDisplayModes;
    /**
     * Chosen by setContactDisplayModes or by tab selection; its contact type decides whether
     * loadContent asks for contacts or organizations.
     */
    private ConfigurationDefinition.ContactDisplayMode currentDisplayMode;
    /**
     * Held so that each keystroke can cancel the previous countdown before starting a new one.
     */
    @Nullable
    private CountDownTimer reloadAfterSearchStringChangedTimer;
    /**
     * The last contacts request, kept so loadContent can cancel it before it issues a new one.
     */
    @Nullable
    private Provider.Request getContactsRequest;
    /**
     * The last organizations request, kept for the same cancel-before-reissue step as the contacts
     * request.
     */
    @Nullable
    private Provider.Request getOrganizationsRequest;
    private App app;
    private MenuItem orderCategorizedMenuItem;
    private MenuItem orderAlphabeticMenuItem;

    /**
     * Label of the current display order, sent with every contact-tap statistic;
     * updateDisplayOrder switches it between "category" and "alphabetic".
     */
    private String selectedTab = "category";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the display-order items are added.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contactListAdapter = new ContactListAdapter(getActivity());
        // currentDisplayMode comes from setContactDisplayModes, which has to run before the view
        // is created.
        contactListAdapter.setDisplayMode(currentDisplayMode);

        View rootView = inflater.inflate(R.layout.fragment_contact_list, container, false);

        statisticProvider = Configuration.getInstance().getStatisticProvider(getActivity().getApplicationContext());

        searchView = (SearchView) rootView.findViewById(R.id.searchView);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only hides the keyboard, because the text-change listener has already
                // scheduled the load.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Debounce reloading while the user is still typing
                if (reloadAfterSearchStringChangedTimer != null) {
                    reloadAfterSearchStringChangedTimer.cancel();
                }
                // Debounce of 400 ms: if "a" and then "b" are typed 100 ms apart, the first timer
                // is cancelled and one load runs 400 ms after "b".
                reloadAfterSearchStringChangedTimer = new CountDownTimer(400, 400) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        // loadContent reads the query from searchView itself, so the text argument
                        // is not needed here.
                        loadContent(true);
                    }
                };
                reloadAfterSearchStringChangedTimer.start();
                return true;
            }
        });
        // Apply the app typeface to the search view's internal text field
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchPlate = (TextView) searchView.findViewById(searchPlateId);
        searchPlate.setTypeface(Configuration.getInstance().getRegularTypeface(getActivity()));

        filtersButton = (Button) rootView.findViewById(R.id.filtersButton);
        filtersButton.setTypeface(Configuration.getInstance().getRegularTypeface(getActivity()));
        filtersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FiltersDialog filtersDialog = new FiltersDialog(getActivity(), filters);
                filtersDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The dialog hands back the edited filter list, and the list is reloaded
                        // with it.
                        filters = ((FiltersDialog) dialog).getFilters();
                        loadContent();
                    }
                });
                filtersDialog.setProvider(provider);
                filtersDialog.show();
            }
        });

        displayModeTabLayout = (TabLayout) rootView.findViewById(R.id.displayModeTabLayout);
        // Tabs are built only when there is a choice; with one mode the strip is hidden, and that
        // single mode stays current.
        if (contactDisplayModes.size() > 1) {
            for (ConfigurationDefinition.ContactDisplayMode contactDisplayMode : contactDisplayModes) {
                TabLayout.Tab tab = displayModeTabLayout.newTab();
                tab.setText(contactDisplayMode.getTitle());
                displayModeTabLayout.addTab(tab);
            }
            displayModeTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Changing the tab changes the provider as well, so the next load uses this
                    // mode's source, and the adapter lays out rows for the new mode.
                    currentDisplayMode = contactDisplayModes.get(tab.getPosition());
                    provider = currentDisplayMode.getProvider();
                    contactListAdapter.setDisplayMode(currentDisplayMode);
                    loadContent();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        } else {
            displayModeTabLayout.setVisibility(View.GONE);
        }
        // Apply the app typeface to the text views inside each tab
        ViewGroup viewGroup = ((ViewGroup) displayModeTabLayout.getChildAt(0));
        // The tab layout's first child holds one view per tab; each tab's TextView children get
        // the app typeface.
        int tabsCount = viewGroup.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) viewGroup.getChildAt(j);
            int tabChildCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(Configuration.getInstance().getRegularTypeface(getActivity()));
                }
            }
        }

        resetFiltersButton = (Button) rootView.findViewById(R.id.resetFiltersButton);
        resetFiltersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the list in place and reloads; the empty list then hides this button
                // again.
                filters.clear();
                loadContent();
            }
        });

        contactsListView = (ListView) rootView.findViewById(R.id.contactsListView);
        contactsListView.setAdapter(contactListAdapter);
        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Category rows expand or collapse in the adapter; contact and organization rows
                // open a detail page.
                ContactListAdapter.Item item = (ContactListAdapter.Item) parent.getItemAtPosition(position);
                if (item instanceof Contact.Category) {
                    contactListAdapter.toggleContactCategoryExpansion((Contact.Category) item);
                } else if (item instanceof Organization.Category) {
                    contactListAdapter.toggleOrganizationCategoryExpansion((Organization.Category) item);
                } else if (item instanceof Contact) {
                    Contact contact = (Contact) item;

                    Log.d("ark", "onItemClick: " + contact.getTitle() + "    ----    " + selectedTab );

                        if( statisticProvider != null){
                            Log.d("ark", "onItemClick: " + contact.getTitle() + "    ----    " + selectedTab );
                            // The statistic is attributed to the contact's first category and sent
                            // with the current order label.
                            Contact.Category category = contact.getCategories().get(0);
                            int category_id = category.getCanonicalID();
                            // Nothing waits on this call: a failure is only logged, and the detail
                            // page opens either way.
                            statisticProvider.recordStatistic(getActivity(), contact.getCanonicalID(),
                                    "contacts tab", "contact", category_id , selectedTab, category.getName(),
                                    new StatisticProvider.RecordStatisticListener() {

                                        @Override
                                        public void onFailure(Provider.Error error) {
                                            Log.d("Error", "onFailure at saving a statistic: "+error.getMessage());

                                        }

                                        @Override
                                        public void onSuccess() {

                                        }
                                    });
                        }

                    FragmentManager fragmentManager = getFragmentManager();
                    // Empties the back stack first, so a new tap replaces the previous detail page
                    // and does not pile another one on top.
                    while (fragmentManager.getBackStackEntryCount() > 0) {
                        fragmentManager.popBackStackImmediate();
                    }
                    WebViewFragment webViewFragment = new WebViewFragment();
                    // The detail page gets the provider only when that provider can also serve web
                    // content.
                    if (provider instanceof WebContentProvider) {
                        webViewFragment.setProvider((WebContentProvider) provider);
                    }
                    webViewFragment.setContent(WebViewFragment.Content.showContactContent(contact));
                    // Added with a back-stack entry so that Back removes the detail page and
                    // leaves the list.
                    fragmentManager.beginTransaction()
                            .add(R.id.detailFrameLayout, webViewFragment)
                            .addToBackStack(null)
                            .commit();
                } else if (item instanceof Organization) {
                    Organization organization = (Organization) item;
                    // Same back-stack clearing and detail display as for contacts, but with no
                    // provider handed over and no statistic recorded.
                    FragmentManager fragmentManager = getFragmentManager();
                    while (fragmentManager.getBackStackEntryCount() > 0) {
                        fragmentManager.popBackStackImmediate();
                    }
                    WebViewFragment webViewFragment = new WebViewFragment();
                    webViewFragment.setContent(WebViewFragment.Content.showOrganizationContent(organization));
                    fragmentManager.beginTransaction()
                            .add(R.id.detailFrameLayout, webViewFragment)
                            .addToBackStack(null)
                            .commit();
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.container);
        swipeRefreshLayout.setOnRefreshListener(this);

        app = (App) getActivity().getApplicationContext();


        if (savedInstanceState != null) {
            // The restored provider replaces the one taken from the display mode.
            provider = (ContactProvider) savedInstanceState.getSerializable("provider");
            String keyword = savedInstanceState.getString("keyword");
            if (keyword != null) {
                // Setting the query fires the text-change listener, which schedules a debounced
                // reload with the restored keyword.
                searchView.setQuery(keyword, true);
                searchView.clearFocus();
            }
            // Filters are taken over only if any were saved; otherwise the current list stays.
            ArrayList<Filter> filters = (ArrayList<Filter>) savedInstanceState.getSerializable("filters");
            if (filters != null) {
                this.filters = filters;
            }
        }

        loadContent();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.display_order, menu);
        orderCategorizedMenuItem = menu.findItem(R.id.action_categorized);
        orderAlphabeticMenuItem = menu.findItem(R.id.action_alphabetic);
        // Brings the order icons and selectedTab in line with the adapter's current order once the
        // menu items exist.
        updateDisplayOrder();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Receivers are active only while the fragment is started, and the reload below picks up
        // changes missed while it was stopped.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("contentAvailabilityChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(objectsModifiedBroadcastReceiver, new IntentFilter("objectsModified"));
        loadContent();
    }

    @Override
    public void onResume() {
        super.onResume();
        getView().requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors the registration in onStart, so no broadcast reaches a stopped fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(objectsModifiedBroadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView together with the keyword and the filters.
        outState.putSerializable("provider", provider);
        outState.putString("keyword", searchView.getQuery().toString());
        outState.putSerializable("filters", filters);
    }

    @Override
    public View mainContentView() {
        return getView().findViewById(R.id.contactsListView);
    }

    @Override
    public void loadContent() {
        // The default path always shows the loading message.
        loadContent(true);
    }

    public void loadContent(boolean showLoadingIndicator) {
        // Does nothing without a provider or a view. Calls made from setProvider or
        // setContactDisplayModes before the view exists are covered by the later load in onStart.
        if (provider != null && getView() != null) {

            if (showLoadingIndicator) {
                showLoadingMessage();
            }

            resetFiltersButton.setVisibility(filters.size() > 0 ? View.VISIBLE : View.GONE);

            // A search needs at least two characters: "a" gives null and lists everything, while
            // "ab" searches for "ab".
            String keyword = (searchView.getQuery().length() >= 2) ? searchView.getQuery().toString() : null;

            // Only the CONTACTS and ORGANIZATIONS types issue a request; any other type leaves the
            // list as it is.
            switch (currentDisplayMode.getContactType()) {
                case CONTACTS:
                    if (getContactsRequest != null) {
                        getContactsRequest.cancel();
                    }
                    getContactsRequest = provider.getContacts(getActivity(), false, keyword, filters, new ContactProvider.GetContactsListener() {
                        @Override
                        public void onSuccess(Provider.ResultSet contacts) {
                            // A success hides the loading message, stops the swipe spinner and
                            // replaces the adapter's contacts and contact categories.
                            hideLoadingMessage();
                            swipeRefreshLayout.setRefreshing(false);

                            contactListAdapter.setContacts(contacts.getContacts(), contacts.getContactCategories());

                        }

                        @Override
                        public void onFailure(Provider.Error error) {
                            // A failure goes to showError with the provider, and the swipe spinner
                            // is stopped as well.
                            showError(error, provider);
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                    break;
                case ORGANIZATIONS:
                    if (getOrganizationsRequest != null) {
                        getOrganizationsRequest.cancel();
                    }
                    // The organization request uses the same listener type, but reads the
                    // organizations and their categories from the result set.
                    getOrganizationsRequest = provider.getOrganizations(getActivity(), false, keyword, filters, new ContactProvider.GetContactsListener() {
                        @Override
                        public void onSuccess(Provider.ResultSet resultSet) {
                            hideLoadingMessage();
                            swipeRefreshLayout.setRefreshing(false);

                            contactListAdapter.setOrganizations(resultSet.getOrganizations(), resultSet.getOrganizationCategories());
                        }

                        @Override
                        public void onFailure(Provider.Error error) {
                            showError(error, provider);
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRefresh() {
        // A swipe refresh runs the full reload, loading message included.
        loadContent();
    }

    public void setProvider(ContactProvider provider) {
        // Swaps only the provider; currentDisplayMode and the tabs stay as they are.
        this.provider = provider;
        loadContent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu items are compared by identity with the ones saved in onCreateOptionsMenu; the
        // super result is still returned, so the selection is passed on.
        if (item == orderCategorizedMenuItem) {
            contactListAdapter.setDisplayOrder(ConfigurationDefinition.ContactDisplayMode.Order.CATEGORIZED);
            updateDisplayOrder();
        } else if (item == orderAlphabeticMenuItem) {
            contactListAdapter.setDisplayOrder(ConfigurationDefinition.ContactDisplayMode.Order.ALPHABETIC);
            updateDisplayOrder();
        }
        return super.onOptionsItemSelected(item);
    }

    public void setContactDisplayModes(@NonNull ArrayList<ConfigurationDefinition.ContactDisplayMode> contactDisplayModes) {
        this.contactDisplayModes = contactDisplayModes;
        // The list must not be empty: its first mode becomes current, which matches the first tab
        // being selected.
        currentDisplayMode = contactDisplayModes.get(0);
        provider = currentDisplayMode.getProvider();
        loadContent();
    }

    Drawable menuDrawable(int icon) {
        Drawable drawable = getResources().getDrawable(icon);
        if (drawable != null) {
            // Drawables loaded from the same resource can share state, so mutate keeps the tint
            // from spreading to other users of this icon.
            drawable.mutate();
            // SRC_IN recolors the icon's opaque pixels with the toolbar icon color and keeps its
            // shape.
            drawable.setColorFilter(getResources().getColor(R.color.colorToolbarIcon), PorterDuff.Mode.SRC_IN);
        }

        return drawable;
    }

    private void updateDisplayOrder() {
        // Both items are null until the options menu has been created; until then only the
        // adapter's order changes.
        if (orderCategorizedMenuItem != null && orderAlphabeticMenuItem != null) {
            if (contactListAdapter.getDisplayOrder() == ConfigurationDefinition.ContactDisplayMode.Order.CATEGORIZED) {
                orderCategorizedMenuItem.setIcon(menuDrawable(R.drawable.order_categorized_selected));
                orderAlphabeticMenuItem.setIcon(menuDrawable(R.drawable.order_alphabetic));
                selectedTab = "category";
            } else {
                orderCategorizedMenuItem.setIcon(menuDrawable(R.drawable.order_categorized));
                orderAlphabeticMenuItem.setIcon(menuDrawable(R.drawable.order_alphabetic_selected));
                selectedTab = "alphabetic";
            }
        }
    }

    /**
     * A contentAvailabilityChanged broadcast triggers a normal reload through the current
     * provider.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadContent();
        }
    };

    private BroadcastReceiver objectsModifiedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An objectsModified broadcast carries a result set under "objects", and the adapter
            // applies it directly without a new request.
            Provider.ResultSet resultSet = (Provider.ResultSet) intent.getSerializableExtra("objects");
            contactListAdapter.updateWithResultSet(resultSet);
        }
    };

}
