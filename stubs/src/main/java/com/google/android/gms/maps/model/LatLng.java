// Stand-in for the Google Maps LatLng: a latitude/longitude pair.
package com.google.android.gms.maps.model;

public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // The values are stored as given, unlike the real LatLng, which clamps latitude and wraps
        // longitude.
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** MainActivity.showGPSStatus shows the position as this text. */
    @Override
    public String toString() {
        return "(" + latitude + ", " + longitude + ")";
    }
}
