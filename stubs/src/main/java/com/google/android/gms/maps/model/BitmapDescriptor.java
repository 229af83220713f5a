// Stand-in for the Google Maps BitmapDescriptor: a marker icon (nothing is drawn, so the image is not kept).
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
