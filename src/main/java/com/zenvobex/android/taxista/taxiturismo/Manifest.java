package com.zenvobex.android.taxista.taxiturismo;

/**
 * Custom permissions needed to receive cloud broadcast and read maps.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Each value is this package plus ".permission." and the permission name.
         */
        public static final String MAPS_RECEIVE = "com.zenvobex.android.taxista.taxiturismo.permission.MAPS_RECEIVE";
        public static final String C2D_MESSAGE = "com.zenvobex.android.taxista.taxiturismo.permission.C2D_MESSAGE";
    }
}
