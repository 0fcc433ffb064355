// Stand-in for the Google Play services Places SDK (com.google.android.gms:play-services-places), written from this
// app's callers: MapFragment takes the chosen place's LatLng as its search target.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    LatLng getLatLng();

    CharSequence getName();
}
