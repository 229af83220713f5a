// Stand-in for the Mapbox SDK's LatLngBounds and its Builder (the map draws nothing, so nothing is kept).
package com.mapbox.mapboxsdk.geometry;

public class LatLngBounds {

    LatLngBounds() {
    }

    public static class Builder {

        public Builder include(LatLng p) {
            return this;
        }

        public LatLngBounds build() {
            return new LatLngBounds();
        }
    }
}
