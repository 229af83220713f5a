/*
 * Immutable carrier that passes one driver location from the dispatcher to each listener.
 */
package com.zenvobex.android.taxista.genericdriver.location;

import android.location.Location;

/** A new driver position. */
public class LocationChangedEvent {
    private final Location location;

    public LocationChangedEvent(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
