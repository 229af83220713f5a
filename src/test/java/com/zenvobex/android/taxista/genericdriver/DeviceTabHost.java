package com.zenvobex.android.taxista.genericdriver;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host fix: the real TabHost and its tab specs run, as on a device (Robolectric's own shadow keeps the tabs aside, so
 * every tab's content shows at once). Registered for every run in robolectric.properties.
 */
@Implements(TabHost.class)
public class DeviceTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
