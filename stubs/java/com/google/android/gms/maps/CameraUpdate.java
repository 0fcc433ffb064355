// Stand-in for Google Play services maps (com.google.android.gms:play-services-maps), written from this app's
// callers: MapFragment builds camera moves with CameraUpdateFactory and hands them to
// GoogleMap.animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
