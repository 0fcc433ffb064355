// Stand-in for the Google Play services Places SDK (com.google.android.gms:play-services-places), written from this
// app's callers: MapFragment listens for the place chosen in its PlaceAutocompleteFragment.
package com.google.android.gms.location.places.ui;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;

public interface PlaceSelectionListener {
    void onPlaceSelected(Place place);

    void onError(Status status);
}
