package com.velderex.ConferenceApp.Adapters;

import android.app.Activity;

import com.google.android.gms.maps.model.LatLng;
import com.velderex.ConferenceApp.ConfigurationDefinition;
import com.velderex.ConferenceApp.Models.AttributeValue;
import com.velderex.ConferenceApp.Models.BedGroup;
import com.velderex.ConferenceApp.Models.Filter;
import com.velderex.ConferenceApp.Models.Location;
import com.velderex.ConferenceApp.Providers.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * Lists the map's filters and locations. While filters are enabled (and the display mode shows
 * them), each filter definition is a header followed, while expanded, by its values, which can be
 * selected; the locations then only include those matching a selected value of every definition
 * that has one. With a target set, the locations are sorted by their distance to it.
 */
public class LocationListAdapter extends ItemListAdapter<Object> {

    private Provider.ResultSet resultSet = null;
    private ConfigurationDefinition.LocationDisplayMode locationDisplayMode = null;
    private boolean filtersEnabled = false;
    private LatLng target = null;
    private HashSet<String> expandedDefinitionKeys = new HashSet<String>();
    /**
     * The selected values by filter key; kept across result sets.
     */
    private HashMap<String, HashSet<String>> selectedValues = new HashMap<String, HashSet<String>>();

    public LocationListAdapter(Activity context) {
        super(context, true);
    }

    @Override
    public void notifyDataSetChanged() {
        items.clear();
        if (resultSet != null && filtersShown()) {
            for (Filter.Definition definition : resultSet.getFilterDefinitions()) {
                items.add(definition);
                if (expandedDefinitionKeys.contains(definition.getKey())) {
                    items.addAll(definition.getValues());
                }
            }
        }
        items.addAll(getFilteredLocations());
        super.notifyDataSetChanged();
    }

    @Override
    protected boolean isHeader(Object item) {
        return item instanceof Filter.Definition;
    }

    @Override
    protected String title(Object item) {
        if (item instanceof Filter.Definition) {
            return ((Filter.Definition) item).getTitle();
        }
        return item instanceof AttributeValue ? ((AttributeValue) item).getTitle() : ((Location) item).getName();
    }

    @Override
    protected String subtitle(Object item) {
        if (item instanceof AttributeValue) {
            return isSelected((AttributeValue) item) ? "\u2713" : "";
        }
        return target != null ? String.format(new Locale("nl", "NL"), "%.1f km", distanceToTarget((Location) item)) : "";
    }

    public void setResultSet(Provider.ResultSet resultSet) {
        this.resultSet = resultSet;
        notifyDataSetChanged();
    }

    /**
     * @param locationDisplayMode May be null, which shows the filters.
     */
    public void setLocationDisplayMode(ConfigurationDefinition.LocationDisplayMode locationDisplayMode) {
        this.locationDisplayMode = locationDisplayMode;
        notifyDataSetChanged();
    }

    public void setFiltersEnabled(boolean filtersEnabled) {
        this.filtersEnabled = filtersEnabled;
        notifyDataSetChanged();
    }

    public void setTarget(LatLng target) {
        this.target = target;
        notifyDataSetChanged();
    }

    /**
     * May be null.
     */
    public LatLng getTarget() {
        return target;
    }

    /**
     * @return True when a target was set and has been cleared.
     */
    public boolean clearTarget() {
        if (target == null) {
            return false;
        }
        target = null;
        notifyDataSetChanged();
        return true;
    }

    /**
     * Expands or collapses the filter definition at the position.
     */
    public void toggleFilterDefinition(int position) {
        String key = ((Filter.Definition) items.get(position)).getKey();
        if (!expandedDefinitionKeys.remove(key)) {
            expandedDefinitionKeys.add(key);
        }
        notifyDataSetChanged();
    }

    /**
     * Selects or deselects the filter value at the position.
     */
    public void toggleFilterSelection(int position) {
        AttributeValue value = (AttributeValue) items.get(position);
        if (!selectedValues.containsKey(value.getKey())) {
            selectedValues.put(value.getKey(), new HashSet<String>());
        }
        HashSet<String> values = selectedValues.get(value.getKey());
        if (!values.remove(value.getValue())) {
            values.add(value.getValue());
        }
        notifyDataSetChanged();
    }

    /**
     * The locations that pass the selected filters, nearest first when a target is set.
     */
    public ArrayList<Location> getFilteredLocations() {
        ArrayList<Location> locations = new ArrayList<Location>();
        if (resultSet == null) {
            return locations;
        }
        for (Location location : resultSet.getLocations()) {
            if (!filtersShown() || matchesFilters(location)) {
                locations.add(location);
            }
        }
        if (target != null) {
            Collections.sort(locations, new Comparator<Location>() {
                @Override
                public int compare(Location a, Location b) {
                    return Double.compare(distanceToTarget(a), distanceToTarget(b));
                }
            });
        }
        return locations;
    }

    /**
     * The bed groups at the filtered locations.
     */
    public ArrayList<BedGroup> getFilteredBedGroups() {
        ArrayList<BedGroup> bedGroups = new ArrayList<BedGroup>();
        if (resultSet == null) {
            return bedGroups;
        }
        ArrayList<Location> locations = getFilteredLocations();
        for (BedGroup bedGroup : resultSet.getBedGroups()) {
            if (Location.findByCanonicalID(bedGroup.getLocationID(), locations) != null) {
                bedGroups.add(bedGroup);
            }
        }
        return bedGroups;
    }

    private boolean filtersShown() {
        return filtersEnabled && (locationDisplayMode == null || !locationDisplayMode.getHideFilters());
    }

    private boolean isSelected(AttributeValue value) {
        HashSet<String> values = selectedValues.get(value.getKey());
        return values != null && values.contains(value.getValue());
    }

    /**
     * True when, for every filter definition with a selected value, the location has an attribute
     * equal to one of the selected values.
     */
    private boolean matchesFilters(Location location) {
        for (Filter.Definition definition : resultSet.getFilterDefinitions()) {
            HashSet<String> values = selectedValues.get(definition.getKey());
            if (values == null || values.isEmpty()) {
                continue;
            }
            boolean matches = false;
            for (AttributeValue attribute : location.getAttributeValues()) {
                if (attribute.getKey().equals(definition.getKey()) && values.contains(attribute.getValue())) {
                    matches = true;
                }
            }
            if (!matches) {
                return false;
            }
        }
        return true;
    }

    /**
     * The great-circle distance in kilometres (haversine formula).
     */
    private double distanceToTarget(Location location) {
        double lat1 = Math.toRadians(target.latitude);
        double lat2 = Math.toRadians(location.getLatitude());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(location.getLongitude() - target.longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public interface Item {
    }
}
