// Stand-in for the Mapbox SDK's IconFactory.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class IconFactory {

    private static final IconFactory INSTANCE = new IconFactory();

    public static IconFactory getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Unlike Mapbox, the drawable is ignored and no bitmap is made.
     */
    public Icon fromDrawable(Drawable drawable) {
        return new Icon();
    }
}
