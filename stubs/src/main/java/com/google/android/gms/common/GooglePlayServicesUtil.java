// Stand-in for Play services' availability check: the stand-ins are always present.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    /**
     * Always returns SUCCESS here, unlike the real check, which reports missing or outdated Play
     * services.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
