package com.velderex.ConferenceApp.Activities;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.velderex.ConferenceApp.App;
import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.ConfigurationDefinition;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;

/**
 * An activity with a toolbar and a drawer that lists one item per configured tab; the item's id is
 * the tab's index in Configuration.getTabDefinitions. Subclasses set a content view holding
 * R.id.drawer_layout, R.id.toolbar and R.id.navigation_view before calling onCreate.
 */
public abstract class DrawerActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    protected DrawerLayout drawerLayout;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        drawerLayout = findViewById(R.id.drawer_layout);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        NavigationView navView = findViewById(R.id.navigation_view);
        ArrayList<ConfigurationDefinition.TabDefinition> tabDefinitions = Configuration.getInstance().getTabDefinitions(this);
        for (int i = 0; i < tabDefinitions.size(); i++) {
            navView.getMenu().add(Menu.NONE, i, i, tabDefinitions.get(i).getTitle()).setCheckable(true);
        }
    }

    protected void setDrawerToggle() {
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    /**
     * Shows the message that a modal page left to be shown once it had closed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences preferences = getSharedPreferences(App.class.getPackage().getName(), MODE_PRIVATE);
        String afterCloseMessage = preferences.getString("afterCloseMessage", null);
        if (afterCloseMessage != null) {
            preferences.edit().remove("afterCloseMessage").apply();
            new AlertDialog.Builder(this)
                    .setMessage(afterCloseMessage)
                    .setPositiveButton("Ok", null)
                    .show();
        }
    }

    /**
     * The frame in which pages opened from other pages are shown.
     */
    public abstract int getContentFragmentFrameLayoutResourceID();
}
