/*
 * Contract for registering location listeners and broadcasting a new location to them.
 */
package com.zenvobex.android.taxista.genericdriver.location;

import android.location.Location;

public interface LocationSource {
    void addLocationListener(LocationEventListener listener);

    void removeLocationListener(LocationEventListener listener);

    void fireChangeEvent(Location location);
}
