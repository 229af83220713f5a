package com.zenvobex.android.taxista.genericdriver.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Follows the device position through the GPS and network providers and fires each fix to its
 * listeners.
 */
public class LocationTracker extends LocationEventDispatcher implements LocationListener {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static final long MIN_TIME_MS = 1000;

    private LocationManager manager;
    private boolean connected;
    private Location location;

    /**
     * Must run before connect, isConnected or getLocation, which all use the manager.
     */
    public void bind(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void connect() {
        try {
            for (String provider : PROVIDERS) {
                // Providers the device lacks are skipped; requesting an unknown provider would
                // throw.
                if (!manager.getAllProviders().contains(provider)) continue;
                // At most one fix per second per provider, with no minimum distance. Callbacks run
                // on the main looper, so listeners run on the UI thread.
                manager.requestLocationUpdates(provider, MIN_TIME_MS, 0, this, Looper.getMainLooper());
                // Connected once at least one provider accepted the request.
                connected = true;
            }
        } catch (SecurityException e) {
            // Location permission not granted yet: stays disconnected until asked again.
        }
    }

    /** Connects again while not connected, so a permission granted after start takes effect. */
    public boolean isConnected() {
        if (!connected) connect();
        return connected;
    }

    /** The latest fix, or the newest last known one of the providers before any fix arrived. */
    public Location getLocation() {
        if (location != null) return location;
        Location best = null;
        for (String provider : PROVIDERS) {
            Location last = manager.getLastKnownLocation(provider);
            // The newest by fix time wins; null when neither provider has a last location.
            if (last != null && (best == null || last.getTime() > best.getTime())) best = last;
        }
        return best;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Both providers feed this one field, so the latest fix wins whatever its source.
        this.location = location;
        fireChangeEvent(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
