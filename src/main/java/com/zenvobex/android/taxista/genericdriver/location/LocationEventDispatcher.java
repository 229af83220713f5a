/*
 * Keeps a list of location listeners. Each fired location is wrapped in one event object, and that
 * same event is handed to all listeners in registration order.
 */
package com.zenvobex.android.taxista.genericdriver.location;

import android.location.Location;

import java.util.concurrent.CopyOnWriteArrayList;

/** Hands each location to every registered listener; listeners may unregister while being called. */
public class LocationEventDispatcher implements LocationSource {
    private final CopyOnWriteArrayList<LocationEventListener> listeners = new CopyOnWriteArrayList<LocationEventListener>();

    @Override
    public void addLocationListener(LocationEventListener listener) {
        // addIfAbsent keeps a listener from being registered twice, so it gets each event only
        // once.
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeLocationListener(LocationEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void fireChangeEvent(Location location) {
        LocationChangedEvent evt = new LocationChangedEvent(location);
        // Iterates a snapshot of the list, so listeners added or removed during a call take effect
        // from the next event.
        for (LocationEventListener listener : listeners)
            listener.onLocationChanged(evt);
    }
}
