// Stand-in for Google Play services maps (com.google.android.gms:play-services-maps), written from this app's
// callers: MapFragment fits the camera to the shown markers, or centres it on a selected location.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * Centres on the bounds, with a zoom picked roughly so that the span fits into the given size less
     * the padding (256 pixels show the whole world at zoom 0, twice as much per zoom level).
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double zoom = 21;
        if (lngSpan > 0) {
            zoom = Math.min(zoom, log2(Math.max(1, width - 2 * padding) * 360 / (256 * lngSpan)));
        }
        if (latSpan > 0) {
            zoom = Math.min(zoom, log2(Math.max(1, height - 2 * padding) * 180 / (256 * latSpan)));
        }
        return new CameraUpdate(new CameraPosition(bounds.getCenter(), (float) Math.max(2, zoom)));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
