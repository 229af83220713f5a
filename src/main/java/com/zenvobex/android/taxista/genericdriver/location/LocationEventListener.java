/*
 * Callback for anything that wants to hear about each new driver location.
 */
package com.zenvobex.android.taxista.genericdriver.location;

public interface LocationEventListener {
    void onLocationChanged(LocationChangedEvent evt);
}
