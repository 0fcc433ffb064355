/*
 * Shows one program's schedule as a list whose sections expand and collapse, with data fetched
 * through a ProgramProvider. Tapping a section toggles its items, and tapping an item opens its
 * details in a WebViewFragment in the detail frame. The provider and program arrive through
 * setContent and are carried across re-creation by the saved state bundle. loadContent runs on
 * start, on setContent and on pull-to-refresh (forcing online), and does nothing until both the
 * provider and the view exist.
 */
package com.velderex.ConferenceApp.Fragments;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velderex.ConferenceApp.Adapters.ScheduleListAdapter;
import com.velderex.ConferenceApp.Models.Program;
import com.velderex.ConferenceApp.Models.ProgramItem;
import com.velderex.ConferenceApp.Models.ProgramItemSection;
import com.velderex.ConferenceApp.Providers.ProgramProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

public class ScheduleFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private ProgramProvider provider;
    private Program program;
    private ListView scheduleListView;
    private ScheduleListAdapter scheduleListAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    public ScheduleFragment() {
        // Retaining the instance keeps provider and program in their fields when the hosting
        // activity is re-created.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new adapter is made with each view, so the list stays empty until loadContent hands it
        // a result again.
        scheduleListAdapter = new ScheduleListAdapter(getActivity());
        View scheduleFragmentView = inflater.inflate(R.layout.fragment_schedule, container, false);
        swipeRefreshLayout = scheduleFragmentView.findViewById(R.id.container);
        swipeRefreshLayout.setOnRefreshListener(this);
        scheduleListView = scheduleFragmentView.findViewById(R.id.scheduleListView);
        scheduleListView.setAdapter(scheduleListAdapter);
        scheduleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ScheduleListAdapter.Item clickedItem = (ScheduleListAdapter.Item) scheduleListView.getItemAtPosition(position);

                if (clickedItem instanceof ProgramItemSection) {
                    ProgramItemSection clickedSection = (ProgramItemSection) clickedItem;

                    // toggle the show/hide status of the items under this section
                    scheduleListAdapter.toggleSectionExpansion(clickedSection);
                }
                else if (clickedItem instanceof  ProgramItem) {
                    ProgramItem clickedProgramItem = (ProgramItem) clickedItem;
                    FragmentManager fm = getFragmentManager();

                    // first pop all the existing webview-fragments from the backstack
                    while (fm.findFragmentByTag("webview") != null) {
                        fm.popBackStackImmediate();
                    }

                    // create and show the fragment with the schedule item
                    WebViewFragment webViewFragment = new WebViewFragment();
                    WebViewFragment.Content content = WebViewFragment.Content.showScheduleItemContent(clickedProgramItem);
                    webViewFragment.setContent(content);

                    // Added rather than replaced, and tagged "webview" so the loop above finds and
                    // removes it on the next tap.
                    fm.beginTransaction().add(R.id.detailFrameLayout, webViewFragment, "webview").addToBackStack(null).commit();
                }
            }
        });

        // Restores the state written by onSaveInstanceState, using the same keys.
        if (savedInstanceState != null) {
            provider = (ProgramProvider) savedInstanceState.getSerializable("provider");
            program = (Program) savedInstanceState.getSerializable("program");
        }

        return scheduleFragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        loadContent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("provider", provider);
        outState.putSerializable("program", program);
    }

    public View mainContentView() {
        return getActivity().findViewById(R.id.main_view);
    }

    @Override
    public void loadContent() {
        loadContent(true, false);
    }

    public void loadContent(boolean showLoadingMessage, boolean forceOnline) {
        // Called before setContent or before the view exists, this returns silently; onStart calls
        // it again once the view is there.
        if (provider == null || getView() == null) {
            return;
        }

        if (showLoadingMessage) {
            showLoadingMessage();
        }

        // Without a program there is nothing to load, so the top back stack entry is popped at
        // once instead.
        if (program == null) {
            getFragmentManager().popBackStackImmediate();
            return;
        }

        // The program's canonical ID selects the schedule; forceOnline is true only when coming
        // from onRefresh.
        provider.getProgram(getActivity(), forceOnline, program.getCanonicalID(),
                new ProgramProvider.GetScheduleListener() {
                    @Override
                    public void onSuccess(Provider.ResultSet result) {
                        hideLoadingMessage();
                        // The swipe spinner is stopped on success and on failure alike, so it
                        // never keeps spinning after an answer.
                        swipeRefreshLayout.setRefreshing(false);
                        scheduleListAdapter.setContent(result);
                    }
                    @Override
                    public void onFailure(Provider.Error error) {
                        showError(error, provider);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
        );
    }

    @Override
    public void onRefresh() {
        // No loading message here because the swipe spinner already shows progress; forceOnline
        // asks the provider to fetch fresh data.
        loadContent(false, true);
    }

    public void setContent(ProgramProvider provider, Program program) {
        this.provider = provider;
        this.program = program;

        loadContent();
    }
}
