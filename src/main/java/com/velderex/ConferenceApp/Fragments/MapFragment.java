/*
 * Shows conference locations on a Google map next to a filterable list, with tabs for display
 * modes, a place search that sets a target point and a sliding filters panel. Display modes come
 * from setDisplayModes, or from the saved state, before the view is built, and the current mode
 * supplies the location provider. loadContent asks the provider for a result set, gives it to the
 * list adapter and calls updateContent, which redraws every marker from the adapter's filtered
 * lists and moves the camera. The map and the result set both arrive asynchronously, and
 * updateContent does nothing until both exist, so whichever comes last draws the map. Tab changes,
 * list clicks, place picks, panel moves, back presses and an objectsModified local broadcast all
 * lead back to updateContent or loadContent.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.tabs.TabLayout;
import com.velderex.ConferenceApp.Activities.DrawerActivity;
import com.velderex.ConferenceApp.Adapters.InfoWindowAdapter;
import com.velderex.ConferenceApp.Adapters.LocationListAdapter;
import com.velderex.ConferenceApp.ConfigurationDefinition;
import com.velderex.ConferenceApp.Models.AttributeValue;
import com.velderex.ConferenceApp.Models.BedGroup;
import com.velderex.ConferenceApp.Models.Filter;
import com.velderex.ConferenceApp.Models.Location;
import com.velderex.ConferenceApp.Providers.LocationProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.Providers.WebContentProvider;
import com.velderex.ConferenceApp.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.util.ArrayList;
import java.util.HashMap;

public class MapFragment extends BaseFragment  {

    /**
     * Tabs are built from this list in order, so a tab's position is its index here;
     * onSaveInstanceState stores the current mode by that index.
     */
    private ArrayList<ConfigurationDefinition.LocationDisplayMode> displayModes;
    /**
     * Mode whose location type picks the marker style in updateContent and whose flags hide the
     * filters switch or unavailable locations.
     */
    private ConfigurationDefinition.LocationDisplayMode currentDisplayMode;

    private LinearLayout filtersContainerLayout;

    private SlidingUpPanelLayout slidingUpPanelLayout;
    private LocationListAdapter locationListAdapter;
    private LocationProvider provider;
    private MapView mapView;

    /**
     * Null until onMapReady runs, and updateContent returns early while it is null.
     */
    private GoogleMap map;
    private PlaceAutocompleteFragment placeAutocompleteFragment;
    private ListView locationsListView;
    private Switch filtersEnabledSwitch;

    /**
     * Last successful provider result; set to null on failure, which also makes updateContent
     * return at once.
     */
    private Provider.ResultSet resultSet;

    private TabLayout displayModeTabLayout;

    /**
     * Filled by updateBedGroupLocationHashMap in bed group mode, linking each filtered bed group
     * to the filtered location whose canonical ID it names.
     */
    private HashMap<BedGroup, Location> bedGroupLocationHashMap = new HashMap<BedGroup, Location>();
    /**
     * Rebuilt on every updateContent call so that a selected location can be mapped to its current
     * marker and its info window opened.
     */
    private HashMap<Location, Marker> locationMarkers = new HashMap<>();

    /**
     * Location picked in the list; while set, updateContent zooms to it, and the first back press
     * clears it.
     */
    private Location selectedLocation;

    /**
     * Search text read from the saved state; it is held until onResume because the autocomplete
     * fragment only exists once the view is created.
     */
    private String recoveredTargetSearchTerm;

    public MapFragment() {
    }

    /**
     * Loading is skipped here when the view does not exist yet; onStart calls loadContent again
     * later.
     */
    public void setProvider(LocationProvider provider) {
        this.provider = provider;
        loadContent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created before the state is read because the restored target point is
        // written straight into it.
        locationListAdapter = new LocationListAdapter(getActivity());

        // Without saved state, setDisplayModes must already have been called, because onCreateView
        // loops over displayModes and the adapter gets currentDisplayMode.
        if (savedInstanceState != null) {
            ArrayList<ConfigurationDefinition.LocationDisplayMode> recoveredDisplayModes = (ArrayList<ConfigurationDefinition.LocationDisplayMode>) savedInstanceState.getSerializable("displayModes");
            savedInstanceState.remove("displayModes");

            // The current mode is saved as its position, so that it is the very object in the restored list.
            ConfigurationDefinition.LocationDisplayMode recoveredCurrentDisplayMode = recoveredDisplayModes.get(savedInstanceState.getInt("currentDisplayMode"));
            savedInstanceState.remove("currentDisplayMode");

            // Both coordinates are written only when a target existed, so a bundle without them
            // leaves the adapter with no target.
            if (savedInstanceState.containsKey("target_lat") && savedInstanceState.containsKey("target_lng")) {
                Double recoveredTargetLat = savedInstanceState.getDouble("target_lat");
                Double recoveredTargetLng = savedInstanceState.getDouble("target_lng");
                savedInstanceState.remove("target_lat");
                savedInstanceState.remove("target_lng");
                locationListAdapter.setTarget(new LatLng(recoveredTargetLat, recoveredTargetLng));
            }

            String recoveredTargetTerm = savedInstanceState.getString("target_term");
            savedInstanceState.remove("target_term");

            this.displayModes = recoveredDisplayModes;
            this.currentDisplayMode = recoveredCurrentDisplayMode;
            // The provider is taken from the restored mode, in the same way as in setDisplayModes.
            this.provider = recoveredCurrentDisplayMode.getLocationProvider();
            this.recoveredTargetSearchTerm = recoveredTargetTerm;
        }

        locationListAdapter.setLocationDisplayMode(this.currentDisplayMode);

        // The MapView is built here rather than in onCreateView, so it lives for the fragment's
        // whole life and is only re-added to each new view; the lifecycle methods below forward
        // each callback to it.
        mapView = new MapView(getActivity());
        mapView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        mapView.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        this.locationsListView = (ListView) view.findViewById(R.id.locationsListView);

        this.locationsListView.setAdapter(this.locationListAdapter);

        filtersContainerLayout = ((LinearLayout) view.findViewById(R.id.filtersContainerFrameLayout));
        slidingUpPanelLayout = ((SlidingUpPanelLayout) view.findViewById(R.id.slidingUpPanelLayout));

        FrameLayout mapContainerFrameLayout = (FrameLayout) view.findViewById(R.id.mapContainerFrameLayout);
        mapContainerFrameLayout.addView(this.mapView);

        displayModeTabLayout = (TabLayout) view.findViewById(R.id.displayModeTabLayout);
        // The identity test selects the tab whose mode is the current mode object, which is why
        // the restored current mode is fetched from the restored list itself.
        for (ConfigurationDefinition.LocationDisplayMode displayMode : this.displayModes) {
            TabLayout.Tab newTab = displayModeTabLayout.newTab();
            newTab.setText(displayMode.getTitle());
            displayModeTabLayout.addTab(newTab, displayMode == this.currentDisplayMode);
        }

        // With only one mode there is nothing to choose, so the tab bar is hidden.
        if (displayModeTabLayout.getTabCount() == 1) {
            displayModeTabLayout.setVisibility( View.GONE );
        }

        displayModeTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switching modes reuses the result set already loaded; the adapter is told first
                // so that updateContent reads lists filtered for the new mode.
                currentDisplayMode = displayModes.get(tab.getPosition());
                locationListAdapter.setLocationDisplayMode(currentDisplayMode);

                updateInterface();
                updateContent();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        if (slidingUpPanelLayout != null) {
            // Handle dragging by only handling the header
            LinearLayout filterHeaderLayout = (LinearLayout) view.findViewById(R.id.filters_header_linear_layout);
            slidingUpPanelLayout.setDragView(filterHeaderLayout);

            // Update the map whenever the panel settles in a new state
            slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.SimplePanelSlideListener() {
                @Override
                public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                    super.onPanelStateChanged(panel, previousState, newState);
                    // The content is redrawn only when the panel comes to rest, not during the
                    // drag, because the map padding in updateContent depends on whether the panel
                    // is anchored.
                    if (newState == PanelState.ANCHORED || newState == PanelState.EXPANDED || newState == PanelState.COLLAPSED) updateContent();
                }
            });
        }

        placeAutocompleteFragment = ((PlaceAutocompleteFragment) getChildFragmentManager().findFragmentById(R.id.place_autocomplete_fragment));
        placeAutocompleteFragment.setHint(getActivity().getResources().getString(R.string.map_search_hint));

        // Restrict to NL
        AutocompleteFilter filter = new AutocompleteFilter.Builder().setCountry("NL").build();
        placeAutocompleteFragment.setFilter(filter);

        // A picked place becomes the adapter's target; updateContent then draws it as a blue
        // marker and includes it in the camera bounds.
        placeAutocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                locationListAdapter.setTarget(place.getLatLng());
                updateContent();
            }

            @Override
            public void onError(Status status) {
            }
        });

        // Reduce font size
        EditText searchEdit = (EditText) placeAutocompleteFragment.getView().findViewById(R.id.place_autocomplete_search_input);
        searchEdit.setTextSize(14.0F);

        filtersEnabledSwitch = (Switch) view.findViewById(R.id.filtersEnabledSwitch);
        filtersEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
                // The adapter's filtered lists change, but the map is redrawn only at the next
                // updateContent call.
                locationListAdapter.setFiltersEnabled(enabled);
            }
        });

        locationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // figure out what was clicked
                LocationListAdapter.Item item = (LocationListAdapter.Item) locationListAdapter.getItem(position);
                if (item instanceof Filter.Definition) {
                    locationListAdapter.toggleFilterDefinition(position);
                }
                if (item instanceof Location) {
                    selectedLocation = (Location) locationListAdapter.getItem(position);
                    updateContent();
                }
                if (item instanceof AttributeValue) {
                    locationListAdapter.toggleFilterSelection(position);
                    updateContent();
                }
            }
        });

        // Remove padding if using big screen
        if (getResources().getConfiguration().screenWidthDp < 960) {
            // The listener runs on every layout pass, so the list's bottom padding keeps matching
            // the filters container's top offset as the panel moves; the activity check skips it
            // once the fragment is detached.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (getActivity() != null) {
                        int filterLayoutBottom = filtersContainerLayout.getTop();
                        locationsListView.setPadding(0, 0, 0, filterLayoutBottom);
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_map, menu);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is handled the same way: the click opens the place search as if its
        // input had been tapped, and true marks the item as consumed.
        EditText searchEdit = (EditText) placeAutocompleteFragment.getView().findViewById(R.id.place_autocomplete_search_input);
        searchEdit.performClick();

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
        // The map callback can run after loadContent's result, so it ends with updateContent to
        // draw any result that arrived first.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Returning false keeps the map's default click handling, which opens the
                        // marker's info window.
                        return false;
                    }
                });

                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // The tag is the Location set when the marker was added; the blue target
                        // marker has no tag.
                        Location location = (Location) marker.getTag();

                        FragmentManager fragmentManager = getFragmentManager();

                        WebViewFragment webViewFragment = new WebViewFragment();
                        WebViewFragment.Content content = WebViewFragment.Content.showLocationContent(location);

                        if (provider instanceof WebContentProvider)
                            content.setProvider((WebContentProvider) provider);

                        webViewFragment.setContent(content);
                        // The detail page is added over the drawer activity's content frame and
                        // put on the back stack, so Back returns to this map.
                        fragmentManager.beginTransaction()
                                .add(((DrawerActivity) getActivity()).getContentFragmentFrameLayoutResourceID(), webViewFragment)
                                .addToBackStack(null)
                                .commit();
                    }
                });

                InfoWindowAdapter infoWindowAdapter = new InfoWindowAdapter(getActivity(), new InfoWindowAdapter.OnInfoButtonPressed() {
                    @Override
                    public void clicked(Location location) {

                    }
                });
                map.setInfoWindowAdapter(infoWindowAdapter);
                updateContent();
            }
        });
        updateInterface();
        loadContent();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered here and unregistered in onPause, so broadcasts reload
        // content only while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(objectsModifiedBroadcastReceiver,
                new IntentFilter("objectsModified"));

        mapView.onResume();

        // Restore the search term saved with the instance state
        if (this.recoveredTargetSearchTerm != null && !this.recoveredTargetSearchTerm.isEmpty()) {
            placeAutocompleteFragment.setText(this.recoveredTargetSearchTerm);
            this.recoveredTargetSearchTerm = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(objectsModifiedBroadcastReceiver);

        mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);

        TextView searchTextView = (TextView) placeAutocompleteFragment.getView().findViewById(R.id.place_autocomplete_search_input);

        outState.putSerializable("displayModes", this.displayModes);
        // The mode is saved by its position; onCreate turns it back into the same object from the
        // restored list.
        outState.putInt("currentDisplayMode", this.displayModes.indexOf(this.currentDisplayMode));

        if (locationListAdapter.getTarget() != null) {
            outState.putDouble("target_lat", locationListAdapter.getTarget().latitude);
            outState.putDouble("target_lng", locationListAdapter.getTarget().longitude);
        }

        // The visible search text is saved even when no place was picked, and restored in
        // onResume.
        outState.putString("target_term", searchTextView.getText().toString());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public View mainContentView() {
        return locationsListView;
    }

    @Override
    public void loadContent() {
        // By default a loading message is shown and the provider is allowed to use its cached
        // data.
        loadContent(true, false);
    }

    public void loadContent(boolean showLoading, boolean forceRefresh) {
        // Without a provider or a view there is nowhere to show results, so nothing is requested.
        if (provider == null || getView() == null)  {
            return;
        }

        if (showLoading) showLoadingMessage();

        provider.getLocations(getActivity(), forceRefresh, new LocationProvider.GetLocationsListener() {
            @Override
            public void onSuccess(Provider.ResultSet resultSet) {
                // The listener can fire after the fragment has left its activity; in that case the
                // result is dropped and only logged.
                if (getActivity() != null) {
                    hideLoadingMessage();

                    MapFragment.this.resultSet = resultSet;
                    locationListAdapter.setResultSet(MapFragment.this.resultSet);
                    updateContent();
                } else {
                    Log.e("Missing Activity", "Activity no longer present in onSuccesListener of GetLocationsListener");
                }
            }

            @Override
            public void onFailure(Provider.Error error) {
                showError(error, provider);

                // Clearing the result set makes the updateContent call below return at once.
                MapFragment.this.resultSet = null;
                updateContent();
            }
        });
    }

    public void updateInterface() {
        if (getView() == null) return;

        // The switch is hidden when there is no current mode or the mode asks to hide filters.
        filtersEnabledSwitch.setVisibility((currentDisplayMode == null || currentDisplayMode.getHideFilters()) ? View.GONE : View.VISIBLE);

    }

    public void updateContent() {
        // Both the result set and the map are needed, and each arrives through its own callback.
        if (resultSet == null) return;

        if (map == null) return;

        // Every call starts from an empty map and marker index, so markers never pile up across
        // redraws.
        map.clear();
        locationMarkers.clear();

        ArrayList<Location> locations = locationListAdapter.getFilteredLocations();
        ArrayList<BedGroup> bedGroups = locationListAdapter.getFilteredBedGroups();

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        // In location mode every filtered location gets a default marker; in bed group mode each
        // marker's colour depends on the free beds summed from that location's bed groups.
        switch (currentDisplayMode.getLocationType()) {
            case LOCATIONS:
                for (Location location : locations) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(new LatLng(location.getLatitude(), location.getLongitude()));
                    markerOptions.title(location.getName());

                    Marker marker = map.addMarker(markerOptions);
                    locationMarkers.put(location, marker);
                    marker.setTag(location);

                    boundsBuilder.include(marker.getPosition());
                }
                break;

            case BED_GROUPS:
                updateBedGroupLocationHashMap(bedGroups, locations);

                for (Location location : locations) {
                    // Beds are summed over the bed groups whose location ID matches this location;
                    // a null capacity is skipped and a negative one counts as zero, so capacities
                    // 3, -2 and null give 3 and a green marker.
                    int totalAvailableBeds = 0;
                    for (BedGroup bedGroup : bedGroups) {
                        if (bedGroup.getLocationID() == location.getCanonicalID()) {
                            if (bedGroup.getCurrentCapacity() != null) {
                                int currentCapacity = Math.max(0, bedGroup.getCurrentCapacity());
                                totalAvailableBeds += currentCapacity;
                            }
                        }
                    }

                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(new LatLng(location.getLatitude(), location.getLongitude()));
                    markerOptions.title(location.getName());

                    // Green means at least one bed is free. Otherwise the marker is red, or, when
                    // the current display mode hides unavailable locations, no marker is added and
                    // the location is left out of the camera bounds.
                    if (totalAvailableBeds > 0) {
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                    } else if (totalAvailableBeds <= 0) {
                        if (!currentDisplayMode.getHideUnavailable()) {
                            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                        } else {
                            continue;
                        }
                    } else {
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
                    }

                    Marker marker = map.addMarker(markerOptions);
                    locationMarkers.put(location, marker);
                    marker.setTag(location);

                    boundsBuilder.include(marker.getPosition());
                }

                break;
        }

        // The target point from the place search is drawn blue, without a tag, and is always
        // included in the bounds, so the camera frames it together with the markers.
        LatLng target = locationListAdapter.getTarget();

        if (target != null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
            markerOptions.position(target);

            map.addMarker(markerOptions);

            boundsBuilder.include(target);
        }

        // The padding keeps markers out of the areas the map shares with other views; without a
        // sliding panel, as on wide layouts, the left side gets extra padding.
        int height = mapView.getHeight();
        int minimalPadding = (int) getActivity().getResources().getDimension(R.dimen.map_padding);
        int minimalLeftMapPadding = (int) getActivity().getResources().getDimension(R.dimen.map_padding_left);

        if (slidingUpPanelLayout != null) {
            if (slidingUpPanelLayout.getPanelState() == PanelState.ANCHORED) {
                // This leaves room for the anchored panel; with a height of 1000 and an anchor
                // point of 0.7 it is 1000 - (int) 300 = 700, about height times the anchor point.
                int bottomPadding = height - (int) (height * (1.0F - slidingUpPanelLayout.getAnchorPoint()));
                map.setPadding(minimalPadding, minimalPadding, minimalPadding, bottomPadding);
            } else {
                map.setPadding(minimalPadding, minimalPadding, minimalPadding, minimalPadding);
            }
        } else {
            map.setPadding(minimalLeftMapPadding + minimalPadding, minimalPadding, minimalPadding, minimalPadding);
        }

        try {
            // Passing the view's width and height with 150 pixels of padding fits all included
            // points; when nothing was included, as when every bed group location is hidden and
            // there is no target, build() throws and the catch skips the camera move.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), mapView.getWidth(), mapView.getHeight(), 150);
            map.animateCamera(cameraUpdate, 300, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    if (slidingUpPanelLayout != null) {
                        if (slidingUpPanelLayout.getPanelState() == PanelState.ANCHORED) {
                        }
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (selectedLocation != null) {
            // A selected location is only shown while it passes the current filters; its info
            // window opens and the camera zooms to level 13 near it.
            if (locations.contains(selectedLocation)) {
                Marker selectedMarker = locationMarkers.get(selectedLocation);
                if (selectedMarker != null) {
                    selectedMarker.showInfoWindow();
                }

                // Center the camera slightly north of the selected location
                double selectedLocationLatitude = selectedLocation.getLatitude() + 0.005;
                double selectedLocationLongitude = selectedLocation.getLongitude();
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(selectedLocationLatitude, selectedLocationLongitude), 13);
                // This zoom is issued after the bounds animation started above, so the camera ends
                // up at the selected location instead.
                map.animateCamera(cameraUpdate, 300, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        if (slidingUpPanelLayout != null) {
                            if (slidingUpPanelLayout.getPanelState() == PanelState.ANCHORED) {
                            }
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }
    }

    /**
     * Any objectsModified local broadcast reloads through the default loadContent, with a loading
     * message and no forced refresh.
     */
    private BroadcastReceiver objectsModifiedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadContent();
        }
    };

    /**
     * The list must not be empty, because its first mode becomes current and supplies the
     * provider; no loading starts here, only the switch's visibility is refreshed.
     */
    public void setDisplayModes(ArrayList<ConfigurationDefinition.LocationDisplayMode> displayModes) {
        this.displayModes = displayModes;
        this.currentDisplayMode = displayModes.get(0);
        this.provider = currentDisplayMode.getLocationProvider();

        updateInterface();
    }

    /**
     * Bed groups whose location is not among the filtered locations are left out of the map.
     */
    private void updateBedGroupLocationHashMap(ArrayList<BedGroup> bedGroups, ArrayList<Location> locations) {
        bedGroupLocationHashMap.clear();
        for (BedGroup bedGroup : bedGroups) {
            Location location = Location.findByCanonicalID(bedGroup.getLocationID(), locations);
            if (location != null) {
                bedGroupLocationHashMap.put(bedGroup, location);
            }
        }
    }

    /**
     * Each back press undoes one thing, in this order: the selected location, then the search
     * target, then an open panel; true means the press was consumed, and false lets the caller
     * handle it.
     */
    public boolean backButtonPressed() {
        if (selectedLocation != null) {
            selectedLocation = null;
            updateContent();
            return true;
        }

        // The adapter reports whether a target was actually cleared, and the search text is
        // emptied to match.
        if (locationListAdapter.clearTarget()) {
            if (this.placeAutocompleteFragment != null) {
                this.placeAutocompleteFragment.setText("");
            }
            updateContent();

            return true;
        }

        if (slidingUpPanelLayout != null && slidingUpPanelLayout.getPanelState() != PanelState.COLLAPSED) {
            slidingUpPanelLayout.setPanelState(PanelState.COLLAPSED);
            return true;
        }

        return false;
    }
}
