// Stand-in for Google Play services maps (com.google.android.gms:play-services-maps), written from this app's
// callers: MapFragment creates a MapView in code, forwards its lifecycle to it and asks it for
// its GoogleMap. This view draws a plain background and the markers as coloured dots, fitted to the
// markers' bounds; a tap on a dot counts as a marker click, a tap elsewhere closes the info window.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {

    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        map = new GoogleMap(this);
        setWillNotDraw(false);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFE8EAE4);
        for (Marker marker : map.markers) {
            float[] point = project(marker.getPosition());
            paint.setColor(Color.HSVToColor(new float[] {marker.getHue(), 0.9f, 0.9f}));
            canvas.drawCircle(point[0], point[1], radius(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            for (Marker marker : map.getMarkers()) {
                float[] point = project(marker.getPosition());
                if (Math.hypot(event.getX() - point[0], event.getY() - point[1]) <= 2 * radius()) {
                    map.onMarkerTapped(marker);
                    return true;
                }
            }
            map.hideInfoWindow();
        }
        return true;
    }

    private float radius() {
        return 6 * getResources().getDisplayMetrics().density;
    }

    /** Places a position inside the padded view, scaled so that all markers fit. */
    private float[] project(LatLng position) {
        double south = 90, north = -90, west = 180, east = -180;
        for (Marker marker : map.markers) {
            south = Math.min(south, marker.getPosition().latitude);
            north = Math.max(north, marker.getPosition().latitude);
            west = Math.min(west, marker.getPosition().longitude);
            east = Math.max(east, marker.getPosition().longitude);
        }
        float r = radius();
        float left = map.paddingLeft + r;
        float top = map.paddingTop + r;
        float width = Math.max(0, getWidth() - map.paddingRight - r - left);
        float height = Math.max(0, getHeight() - map.paddingBottom - r - top);
        double x = east > west ? (position.longitude - west) / (east - west) : 0.5;
        double y = north > south ? (north - position.latitude) / (north - south) : 0.5;
        return new float[] {left + (float) x * width, top + (float) y * height};
    }
}
