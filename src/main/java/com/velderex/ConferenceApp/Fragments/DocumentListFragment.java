/*
 * Lists documents in a pull-to-refresh list whose source is picked by a row of display-mode tabs
 * and whose ordering, categorized or alphabetic, is picked by two options menu items. Display
 * modes arrive through setDisplayModes or saved state; updateDisplayModes builds one tab per mode,
 * and loadContent uses the selected tab's position as an index into displayModes to get that
 * mode's provider and document type. The results go to the adapter together with the mode. Tapping
 * a category expands or collapses it, while tapping a document records a statistic and opens it as
 * a PDF or in a web view in the detail pane. selectedTab mirrors the adapter's order and is sent
 * with each statistic.
 */
package com.velderex.ConferenceApp.Fragments;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.velderex.ConferenceApp.Adapters.DocumentListAdapter;
import com.velderex.ConferenceApp.App;
import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.Models.Document;
import com.velderex.ConferenceApp.Providers.DocumentProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.Providers.StatisticProvider;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;

public class DocumentListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private ListView documentsListView;
    private DocumentListAdapter documentListAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    private TabLayout displayModeTabLayout;

    /**
     * Null until onCreateOptionsMenu has run; updateDisplayOrder does nothing while either item is
     * null.
     */
    private MenuItem orderCategorizedMenuItem;
    private MenuItem orderAlphabeticMenuItem;
    /**
     * When null, taps on documents open them without recording a statistic.
     */
    @Nullable
    private StatisticProvider statisticProvider;
    /**
     * Empty until the order is first read by updateDisplayOrder or loadContent, then "category" or
     * "alphabetic"; it is sent with every document statistic.
     */
    String selectedTab = "";


    /**
     * One entry per tab, in tab order; null or empty makes loadContent return without loading.
     */
    @Nullable
    ArrayList<Document.DisplayMode> displayModes;

    /**
     * Setup
     */

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu is called and the order menu items come to exist.
        setHasOptionsMenu(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        documentListAdapter = new DocumentListAdapter(getActivity());

        View rootView = inflater.inflate(R.layout.fragment_document_list, container, false);

        // The result may be null, as the field's annotation and the check on tap allow.
        statisticProvider = Configuration.getInstance().getStatisticProvider(getActivity().getApplicationContext());

        displayModeTabLayout = rootView.findViewById(R.id.displayModeTabLayout);
        // Selecting another tab reloads the list for the mode at that position; reselecting the
        // current tab does nothing.
        displayModeTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) {
                loadContent();
            }

            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });

        documentsListView = rootView.findViewById(R.id.documentsListView);
        documentsListView.setAdapter(documentListAdapter);
        documentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are either categories or documents; a row of any other type is ignored.
                DocumentListAdapter.Item item = (DocumentListAdapter.Item)parent.getItemAtPosition(position);
                if (item instanceof Document.Category) {
                    Document.Category category = (Document.Category)item;
                    documentListAdapter.toggleCategoryExpansion(category);
                } else if (item instanceof Document) {
                    Document document = (Document)item;
                    final Document.Category categoryDocument;
                    int  category_id;
                    // Only the document's first category is recorded; with no categories, ID 0 and
                    // an empty title are sent instead.
                    if (document.getCategories().size() > 0) {
                         categoryDocument = document.getCategories().get(0);
                        category_id = categoryDocument.getCanonicalID();
                    }else {
                        categoryDocument = null;
                        category_id = 0;
                    }
                    // The statistic is sent without waiting for it; a failure is only logged and
                    // the document opens either way.
                    if (statisticProvider != null) {
                        statisticProvider.recordStatistic(getActivity(), document.getCanonicalID(), "protocol tab", document.getDocumentType(), category_id, selectedTab, categoryDocument!=null?categoryDocument.getTitle():"", new StatisticProvider.RecordStatisticListener() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFailure(Provider.Error error) {
                                Log.d("Error","onFailure at saving a statistic: "+error.getMessage());
                            }
                        });
                    }
                    // The test ignores case, so a URL ending in ".PDF" also goes to the PDF
                    // viewer; anything else opens in a web view.
                    if (document.getContentURL().toLowerCase().endsWith(".pdf")) {
                        ((App)getActivity().getApplicationContext()).loadPDF(getActivity(), document.getContentURL());
                    } else {
                        FragmentManager fragmentManager = getFragmentManager();
                        // popBackStackImmediate removes one entry at once, so the count falls on
                        // each pass and the loop ends with the back stack empty, leaving only the
                        // new web view on it.
                        while (fragmentManager.getBackStackEntryCount() > 0) {
                            fragmentManager.popBackStackImmediate();
                        }
                        WebViewFragment webViewFragment = new WebViewFragment();
                        webViewFragment.setContent(WebViewFragment.Content.showDocumentContent(document));

                        fragmentManager
                                .beginTransaction()
                                .add(R.id.detailFrameLayout, webViewFragment)
                                .addToBackStack(null)
                                .commit();
                    }
                }
            }
        });

        swipeRefreshLayout = rootView.findViewById(R.id.container);
        swipeRefreshLayout.setOnRefreshListener(this);

        // The restored modes are not turned into tabs here; that happens when updateDisplayModes
        // runs from onCreateOptionsMenu.
        if (savedInstanceState != null) {
            displayModes = (ArrayList<Document.DisplayMode>)savedInstanceState.getSerializable("documentDisplayModes");
        }

        // updateDisplayOrder does nothing while the menu items are null, and loadContent returns
        // at once because getView() stays null until onCreateView has returned; the real load
        // comes from onStart.
        updateDisplayOrder();
        loadContent();

        return rootView;
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.display_order, menu);

        orderCategorizedMenuItem = menu.findItem(R.id.action_categorized);
        orderAlphabeticMenuItem = menu.findItem(R.id.action_alphabetic);

        // Runs again now that both items exist, setting the icons and selectedTab, and builds the
        // tabs from whatever modes are set.
        updateDisplayOrder();
        updateDisplayModes();
    }


    /* Android Lifecycle support */

    @Override public void onStart() {
        super.onStart();

        loadContent();
    }

    /**
     * Any content-availability broadcast reloads the current mode without asking the provider to
     * reload.
     */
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

        // Saves the mode list, which may be null; onCreateView reads it back.
        outState.putSerializable("documentDisplayModes", displayModes);
    }


    @Override public boolean onOptionsItemSelected(MenuItem item) {

        // Compared by identity with the items kept from onCreateOptionsMenu; any other item goes
        // straight to the superclass.
        if (item == orderCategorizedMenuItem) {
            documentListAdapter.setDisplayOrder(DocumentListAdapter.DisplayOrder.CATEGORIZED);
            updateDisplayOrder();
            loadContent();
        } else if (item == orderAlphabeticMenuItem) {
            documentListAdapter.setDisplayOrder(DocumentListAdapter.DisplayOrder.ALPHABETIC);
            updateDisplayOrder();
            loadContent();
        }

        // The superclass result is returned even for the two handled items.
        return super.onOptionsItemSelected(item);
    }

    @Override public View mainContentView() {
        return getActivity().findViewById(R.id.documentsListView);
    }

    @Override public void loadContent() {
        loadContent(true, false);
    }

    // Forces a reload from the provider

    @Override public void onRefresh() {
        loadContent(true, true);
    }

    Drawable menuDrawable(int drawableId) {
        // mutate() gives this drawable its own state, so tinting it with the toolbar icon colour
        // leaves other uses of the same resource as they are.
        Drawable drawable = getResources().getDrawable(drawableId);
        if (drawable != null) {
            drawable.mutate();
            drawable.setColorFilter(getResources().getColor(R.color.colorToolbarIcon), PorterDuff.Mode.SRC_IN );
        }

        return drawable;
    }

    private void updateDisplayOrder() {
        if (orderCategorizedMenuItem == null || orderAlphabeticMenuItem == null) {
            return;
        }

        // The selected icon marks the current order: for example, CATEGORIZED gives the
        // categorized item its selected icon, the alphabetic item its plain one, and selectedTab
        // the value "category".
        if (documentListAdapter.getDisplayOrder() == DocumentListAdapter.DisplayOrder.CATEGORIZED) {
            orderCategorizedMenuItem.setIcon(menuDrawable(R.drawable.order_categorized_selected));
            orderAlphabeticMenuItem.setIcon(menuDrawable(R.drawable.order_alphabetic));
            selectedTab ="category";
        } else {
            orderCategorizedMenuItem.setIcon(menuDrawable(R.drawable.order_categorized));
            orderAlphabeticMenuItem.setIcon(menuDrawable(R.drawable.order_alphabetic_selected));
            selectedTab = "alphabetic";
        }
    }

    private void updateDisplayModes() {

        if (displayModeTabLayout == null) {
            return;
        }

        // Tabs are cleared first so repeated calls don't stack duplicates, and a null list leaves
        // the bar empty.
        displayModeTabLayout.removeAllTabs();

        if (displayModes == null) {
            return;
        }

        boolean first = true;
        for (Document.DisplayMode displayMode : displayModes) {
            TabLayout.Tab tab = displayModeTabLayout.newTab().setText(displayMode.getTitle());
            // Only the first added tab is selected, which through the tab listener starts a load
            // of the first mode.
            displayModeTabLayout.addTab(tab, first);
            first = false;
        }

        // The tab layout's first child is treated as the strip holding one ViewGroup per tab; each
        // TextView found directly inside a tab gets the regular typeface.
        ViewGroup vg = (ViewGroup)displayModeTabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup)vg.getChildAt(j);
            int tabChildCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView)tabViewChild).setTypeface(Configuration.getInstance().getRegularTypeface(getActivity()));
                }
            }
        }

        // With zero or one mode there is nothing to choose, so the bar is hidden; two or more
        // modes show it.
        if (displayModes.size() <= 1) {
            displayModeTabLayout.setVisibility(View.GONE);
        } else {
            displayModeTabLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setDisplayModes(@Nullable  ArrayList<Document.DisplayMode> _displayModes) {
        // Replacing the modes rebuilds the tabs and then loads the selected mode; both steps do
        // nothing before onCreateView has built the views.
        displayModes = _displayModes;

        updateDisplayModes();
        loadContent();
    }

    public void loadContent(boolean showSpinner, final boolean reload) {

        if (getView() == null) {
            return;
        }

        // A load needs a mode for the selected tab; with no modes, no tab layout or no selection
        // the call returns before any spinner is shown.
        if (displayModes == null || displayModes.size() == 0 || displayModeTabLayout == null || displayModeTabLayout.getSelectedTabPosition() < 0) {
            return;
        }

        if (showSpinner) {
            showLoadingMessage();
        }

        // selectedTab is refreshed from the adapter on every load, the same way updateDisplayOrder
        // sets it.
        if(documentListAdapter.getDisplayOrder()== DocumentListAdapter.DisplayOrder.CATEGORIZED){

            selectedTab = "category";

        }else{
            selectedTab = "alphabetic";
        }

        // Tabs are added in the order of displayModes, so the selected position picks the matching
        // mode; for example, the second tab gives displayModes.get(1).
        final Document.DisplayMode displayMode = displayModes.get(displayModeTabLayout.getSelectedTabPosition());

        final DocumentProvider provider = displayMode.getProvider();
        // Only the mode's own document type is requested, wrapped in a one-element array; reload
        // is passed on unchanged.
        provider.getDocuments(getActivity(), reload, new String[]{displayMode.getDocumentType()}, new DocumentProvider.GetDocumentsListener() {
            @Override public void onSuccess(Provider.ResultSet resultSet) {
                // Clears both spinners, then hands the adapter the results along with the mode
                // they were loaded for.
                hideLoadingMessage();
                swipeRefreshLayout.setRefreshing(false);

                documentListAdapter.setContent(resultSet, displayMode);
            }

            @Override public void onFailure(Provider.Error error) {
                // The error and the provider go to showError; the list keeps its previous content.
                showError(error, provider);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

}
