// Stand-in for the Google Play services Places SDK (com.google.android.gms:play-services-places), written from this
// app's callers: MapFragment's layout holds this fragment; MapFragment sets its hint, filter, listener
// and text, and finds its search field by the id "place_autocomplete_search_input". This stand-in has no
// place service: when the user confirms the text (IME action or Enter), text of the form "lat, lng" becomes
// a place at that point; any other text is reported as not found.
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaceAutocompleteFragment extends Fragment {

    private static final Pattern LAT_LNG = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");

    private EditText searchInput;
    private CharSequence hint;
    private CharSequence text;
    private AutocompleteFilter filter;
    private PlaceSelectionListener listener;

    public PlaceAutocompleteFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        searchInput = new EditText(getActivity());
        searchInput.setId(getResources().getIdentifier("place_autocomplete_search_input", "id",
                getActivity().getPackageName()));
        searchInput.setSingleLine(true);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setHint(hint);
        if (text != null) {
            searchInput.setText(text);
        }
        searchInput.setOnEditorActionListener((view, actionId, event) -> {
            // Enter arrives twice, as key down and key up; the down press counts.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                confirm(searchInput.getText().toString());
            }
            return true;
        });
        // The <fragment> tag's id goes to the root view, so the field sits inside a frame.
        FrameLayout frame = new FrameLayout(getActivity());
        frame.addView(searchInput);
        return frame;
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (searchInput != null) {
            searchInput.setHint(hint);
        }
    }

    public void setFilter(AutocompleteFilter filter) {
        this.filter = filter;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    public void setText(CharSequence text) {
        this.text = text;
        if (searchInput != null) {
            searchInput.setText(text);
        }
    }

    private void confirm(final String query) {
        if (listener == null) {
            return;
        }
        Matcher matcher = LAT_LNG.matcher(query);
        if (!matcher.matches()) {
            listener.onError(new Status(9011, "Geen plaats gevonden"));
            return;
        }
        final LatLng latLng = new LatLng(Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(2)));
        listener.onPlaceSelected(new Place() {
            @Override
            public LatLng getLatLng() {
                return latLng;
            }

            @Override
            public CharSequence getName() {
                return query;
            }
        });
    }
}
