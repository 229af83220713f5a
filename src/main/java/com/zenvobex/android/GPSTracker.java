/*
 * An Android Service that only keeps the LocationManager passed to its constructor. onBind returns
 * null, so it offers no binding interface to clients.
 */
package com.zenvobex.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.IBinder;

public class GPSTracker extends Service {
    protected LocationManager locationManager;

    public GPSTracker(Context context, LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
}
