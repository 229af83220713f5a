// Stand-in for the Mapbox SDK's CameraUpdate: an opaque camera move (the map draws nothing).
package com.mapbox.mapboxsdk.camera;

public interface CameraUpdate {
}
