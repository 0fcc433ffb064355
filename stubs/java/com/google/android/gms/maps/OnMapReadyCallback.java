// Stand-in for Google Play services maps (com.google.android.gms:play-services-maps), written from this app's
// callers: MapFragment receives its GoogleMap through this callback.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
