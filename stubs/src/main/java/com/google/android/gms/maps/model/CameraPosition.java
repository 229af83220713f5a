// Stand-in for the Google Maps CameraPosition and its Builder (the map draws nothing, so nothing is kept).
package com.google.android.gms.maps.model;

public class CameraPosition {

    CameraPosition() {
    }

    public static class Builder {

        public Builder target(LatLng target) {
            return this;
        }

        public Builder zoom(float zoom) {
            return this;
        }

        public Builder tilt(float tilt) {
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition();
        }
    }
}
