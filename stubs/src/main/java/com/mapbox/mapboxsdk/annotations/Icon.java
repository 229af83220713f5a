// Stand-in for the Mapbox SDK's marker Icon (nothing is drawn, so the image is not kept).
package com.mapbox.mapboxsdk.annotations;

public class Icon {

    Icon() {
    }
}
