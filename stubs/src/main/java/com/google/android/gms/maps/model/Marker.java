// Stand-in for the Google Maps Marker: a placed marker (nothing is drawn).
package com.google.android.gms.maps.model;

public class Marker {

    /** Nothing is drawn, so the anchor has no effect. */
    public void setAnchor(float u, float v) {
    }
}
