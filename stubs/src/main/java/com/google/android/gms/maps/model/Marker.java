// Stand-in for the Google Maps Marker: a placed position (nothing is drawn).
package com.google.android.gms.maps.model;

public class Marker {

    private final LatLng position;

    public Marker(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Nothing is drawn, so the anchor has no effect. */
    public void setAnchor(float u, float v) {
    }
}
