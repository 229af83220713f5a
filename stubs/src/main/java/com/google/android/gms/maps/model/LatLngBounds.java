// Stand-in for the Google Maps LatLngBounds and its Builder (the map draws nothing, so nothing is kept).
package com.google.android.gms.maps.model;

public class LatLngBounds {

    LatLngBounds() {
    }

    public static class Builder {

        public Builder include(LatLng p) {
            return this;
        }

        /**
         * This never throws, unlike the real build, which throws IllegalStateException when no
         * point was included.
         */
        public LatLngBounds build() {
            return new LatLngBounds();
        }
    }
}
