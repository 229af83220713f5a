// Stand-in for the Mapbox SDK's CameraUpdate: gives the camera position a move ends at.
package com.mapbox.mapboxsdk.camera;

public interface CameraUpdate {

    CameraPosition getCameraPosition(CameraPosition current);
}
