// Stand-in for the Mapbox SDK's UiSettings: no map is drawn, so the switch does nothing.
package com.mapbox.mapboxsdk.maps;

public class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
