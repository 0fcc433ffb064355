// Stand-in for Google Play services maps (com.google.android.gms:play-services-maps), written from this app's
// callers: MapFragment tags each marker with its Location, reads its position and opens its
// info window. Markers are made by GoogleMap.addMarker, which supplies the info window behaviour.
package com.google.android.gms.maps.model;

public abstract class Marker {
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private Object tag;

    protected Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /** The hue of the marker's icon; a marker without an icon is red. */
    public float getHue() {
        return icon != null ? icon.hue : BitmapDescriptorFactory.HUE_RED;
    }

    public abstract void showInfoWindow();

    public abstract void hideInfoWindow();

    public abstract boolean isInfoWindowShown();
}
