// Stand-in for Google Play services maps (com.google.android.gms:play-services-maps), written from this app's
// callers: the camera of GoogleMap, which MapFragment moves with animateCamera; tests read it.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
