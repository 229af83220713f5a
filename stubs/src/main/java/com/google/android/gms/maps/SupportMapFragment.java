// Stand-in for the Google Maps SupportMapFragment: an empty fragment holding a GoogleMap stand-in.
package com.google.android.gms.maps;

import android.support.v4.app.Fragment;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    /**
     * This is never null here, unlike the real getMap before the map is ready.
     */
    public GoogleMap getMap() {
        return map;
    }
}
