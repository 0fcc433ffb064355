/*
 * Hosts a master fragment and a detail fragment in two frames and, on screens narrower than 960dp,
 * shows only one of them at a time. Subclasses supply the first master fragment through
 * createInitialMasterFragment, which onCreate adds once. The detail frame is filled by fragment
 * transactions placed on the back stack. Every back stack change and every onStart runs
 * layoutFragments to choose which frame is visible, and onBackPressed pops that stack before it
 * leaves the activity.
 */
package com.velderex.ConferenceApp.Activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.navigation.NavigationView;
import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.R;

public abstract class MasterDetailActivity extends DrawerActivity {

    public FrameLayout masterFrameLayout;
    public FrameLayout detailFrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_master_detail);
        super.onCreate(savedInstanceState);
        super.setDrawerToggle();

        NavigationView navView = findViewById(R.id.navigation_view);
        navView.setNavigationItemSelectedListener(this);

        masterFrameLayout = findViewById(R.id.masterFrameLayout);
        detailFrameLayout = findViewById(R.id.detailFrameLayout);

        //Re-layout the master/detail frames whenever the back stack changes.
        final FragmentManager fragmentManager = this.getFragmentManager();
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                layoutFragments();
            }
        });

        // Fragments restored from a saved state are already attached at this point, so the initial
        // master is added only on a fresh start; adding it after a rotation would put a second
        // copy in the frame.
        if (fragmentManager.findFragmentById(R.id.masterFrameLayout) == null) {
            //injection point for children
            Fragment mainFragment = createInitialMasterFragment();
            fragmentManager.beginTransaction().add(R.id.masterFrameLayout, mainFragment, "initial_master").commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        layoutFragments();

        if (Configuration.getInstance().getStatisticProvider(this) != null)  {
            Configuration.getInstance().getStatisticProvider(this).submitStatistic(this);
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = this.getFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // The immediate pop finishes before this call returns, so the lookup below finds the
            // fragment that is now in the detail frame, and the back stack listener has already
            // re-laid out the frames.
            fragmentManager.popBackStackImmediate();
            Fragment fragment = fragmentManager.findFragmentById(R.id.detailFrameLayout);
            if (fragment != null) {
                fragment.onResume();
            }
        } else {
            super.onBackPressed();
        }
    }

    public void layoutFragments() {
        //On narrow screens only one of master or detail is shown at a time; the master also shows
        //while the detail frame is empty, e.g. for a schedule opened in the master frame
        if (this.getResources().getConfiguration().screenWidthDp < 960) {
            if (this.getFragmentManager().getBackStackEntryCount() == 0 || this.getFragmentManager().findFragmentById(R.id.detailFrameLayout) == null) {
                masterFrameLayout.setVisibility(View.VISIBLE);
                detailFrameLayout.setVisibility(View.GONE);
            } else {
                masterFrameLayout.setVisibility(View.GONE);
                detailFrameLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public abstract Fragment createInitialMasterFragment();
}
