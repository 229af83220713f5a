// Stand-in for the Mapbox SDK's MapboxMap: draws nothing; a marker added keeps its position.
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdate;

public class MapboxMap {

    private final UiSettings uiSettings = new UiSettings();

    MapboxMap() {
    }

    /** No map is drawn, so no style is loaded. */
    public void setStyleUrl(String url) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public Marker addMarker(MarkerOptions options) {
        return options.getMarker();
    }

    /** No map is drawn, so the camera has nothing to move. */
    public void moveCamera(CameraUpdate update) {
    }

    public void animateCamera(CameraUpdate update) {
    }
}
