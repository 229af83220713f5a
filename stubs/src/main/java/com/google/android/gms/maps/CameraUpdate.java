// Stand-in for the Google Maps CameraUpdate: an opaque camera move.
package com.google.android.gms.maps;

public class CameraUpdate {

    CameraUpdate() {
    }
}
