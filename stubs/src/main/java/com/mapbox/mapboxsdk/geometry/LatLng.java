// Stand-in for the Mapbox SDK's LatLng: a latitude/longitude pair (the map draws nothing, so nothing is kept).
package com.mapbox.mapboxsdk.geometry;

public class LatLng {

    public LatLng(double latitude, double longitude) {
    }
}
