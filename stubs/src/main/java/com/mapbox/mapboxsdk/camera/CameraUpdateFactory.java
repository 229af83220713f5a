// Stand-in for the Mapbox SDK's CameraUpdateFactory. With no rendered view to fit, a bounds move
// centres on the bounds and keeps the zoom and tilt.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            public CameraPosition getCameraPosition(CameraPosition current) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int padding) {
        return new CameraUpdate() {
            public CameraPosition getCameraPosition(CameraPosition current) {
                return new CameraPosition(bounds.getCenter(), current.zoom, current.tilt);
            }
        };
    }
}
