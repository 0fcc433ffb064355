/*
 * Lists programs from a ProgramProvider and, when one is tapped, opens its ScheduleFragment in the
 * master pane in place of this list. setProvider or restored saved state supplies the provider.
 * loadContent fetches programs into the adapter and runs from onStart, pull-to-refresh,
 * setProvider and a local "contentAvailabilityChanged" broadcast received between onResume and
 * onPause. The provider is saved under "provider" so a recreated fragment can load before
 * setProvider is called again.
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velderex.ConferenceApp.Adapters.ProgramListAdapter;
import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.Models.Program;
import com.velderex.ConferenceApp.Providers.ProgramProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.Providers.StatisticProvider;
import com.velderex.ConferenceApp.R;

/**
 * Shows a list of programs. Upon selecting a program, its schedule is displayed.
 */
public class ProgramListFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Source of the programs, also handed to each opened ScheduleFragment. While it is null,
     * loadContent does nothing.
     */
    private ProgramProvider         provider;

    private ProgramListAdapter      programListAdapter;

    private ListView                programListView;

    private SwipeRefreshLayout      swipeRefreshLayout;

    private StatisticProvider   statisticProvider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_program, container, false);
        this.swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.container);
        this.swipeRefreshLayout.setOnRefreshListener(this);

        programListAdapter = new ProgramListAdapter(getActivity());
        this.statisticProvider = Configuration.getInstance().getStatisticProvider(getActivity().getApplicationContext());

        programListView = (ListView) view.findViewById(R.id.programListView);
        programListView.setAdapter(programListAdapter);
        programListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Only Program items open a schedule, and taps on other adapter item types are
                // ignored.
                ProgramListAdapter.Item item = programListAdapter.getItem(position);
                if (item instanceof Program) {
                    Program program = (Program) item;
                    FragmentManager fragmentManager = getFragmentManager();
                    // Clears the back stack immediately, so only the new schedule sits above the
                    // list.
                    while (fragmentManager.getBackStackEntryCount() > 0)
                        fragmentManager.popBackStackImmediate();

                    ScheduleFragment scheduleFragment = new ScheduleFragment();
                    // The schedule shares this fragment's provider along with the tapped program.
                    scheduleFragment.setContent(ProgramListFragment.this.provider, program);

                    // The statistic carries the program's canonical ID and its first category's
                    // canonical ID and title, or 0 and an empty string when it has no categories.
                    // It is sent asynchronously, and a failure is only logged.
                    if (statisticProvider != null) {
                        statisticProvider.recordStatistic(getActivity(),
                                program.getCanonicalID(),
                                "program tab",
                                "program",
                                !program.getCategories().isEmpty() ? program.getCategories().get(0).getCanonicalID() : 0,
                                "",
                                !program.getCategories().isEmpty() ? program.getCategories().get(0).getTitle() : "",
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

                    // Replacing the master frame and adding to the back stack lets Back restore
                    // this list.
                    fragmentManager.beginTransaction()
                            .replace(R.id.masterFrameLayout, scheduleFragment)
                            .addToBackStack(null)
                            .commit();
                }
            }
        });

        // Restored here, before onStart runs loadContent, so a recreated fragment loads without
        // waiting for setProvider.
        if (savedInstanceState != null) {
            this.provider = (ProgramProvider) savedInstanceState.getSerializable("provider");
        }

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
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("contentAvailabilityChanged"));
    }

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
        outState.putSerializable("provider", this.provider);
    }

    @Override
    public void loadContent() {
        loadContent(true, false);
    }

    public void loadContent(boolean appearingLoadingMessage, boolean refresh) {

        // Returns without loading while there is no provider or no view yet, so setProvider called
        // before the view exists relies on the later load in onStart.
        if (provider == null || getView() == null) {
            return;
        }

        // onRefresh passes false, so a pull-to-refresh shows only the swipe spinner.
        if (appearingLoadingMessage)
            showLoadingMessage();

        // On success the loading message and spinner are cleared and the result replaces the
        // adapter's result set. On failure, showError reports against the provider and only the
        // spinner is stopped.
        provider.getPrograms(getActivity(), refresh, new ProgramProvider.GetProgramsListener() {
            @Override
            public void onSuccess(Provider.ResultSet result) {
                hideLoadingMessage();
                swipeRefreshLayout.setRefreshing(false);
                programListAdapter.setResultSet(result);
            }

            @Override
            public void onFailure(Provider.Error error) {
                showError(error, provider);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Pull-to-refresh forces a provider refresh without showing the loading message.
     */
    @Override
    public void onRefresh() {
        loadContent(false, true);
    }

    public void setProvider(ProgramProvider provider) {
        this.provider = provider;
        loadContent();
    }
}
