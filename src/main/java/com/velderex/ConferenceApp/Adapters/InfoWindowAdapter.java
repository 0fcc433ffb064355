/*
 * Fills the marker info windows that Google Maps asks for. The map calls getInfoWindow first;
 * because that returns null, it keeps the default frame and asks getInfoContents for the inner
 * view. getInfoContents inflates a new view on each call and sets the marker's title and a fixed
 * hint in the configured bold and regular typefaces.
 */
package com.velderex.ConferenceApp.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.Models.Location;
import com.velderex.ConferenceApp.R;

/**
 * The contents of a marker's info window on the map: the marker's title and a hint to tap it. The
 * default window frame is kept.
 */
public class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private Context context;
    private OnInfoButtonPressed onInfoButtonPressed;

    public InfoWindowAdapter(Activity context, OnInfoButtonPressed onInfoButtonPressed) {
        this.context = context;
        this.onInfoButtonPressed = onInfoButtonPressed;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Inflated without a parent, because the map places the returned view inside its own
        // window frame.
        View view = LayoutInflater.from(context).inflate(R.layout.info_window, null);

        TextView titleTextView = (TextView) view.findViewById(R.id.title);
        titleTextView.setTypeface(Configuration.getInstance().getBoldTypeface(context));
        titleTextView.setText(marker.getTitle());
        TextView subtitleTextView = (TextView) view.findViewById(R.id.subtitle);
        subtitleTextView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
        subtitleTextView.setText("Tik voor meer informatie");

        return view;
    }

    /**
     * Callback that receives the Location behind a pressed info window.
     */
    public interface OnInfoButtonPressed {
        void clicked(Location location);
    }
}
