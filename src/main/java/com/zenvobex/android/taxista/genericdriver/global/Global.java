package com.zenvobex.android.taxista.genericdriver.global;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.oblania.common.application.TRApplication;
import com.zenvobex.android.taxista.genericdriver.activity.DriverFragmentActivity;
import com.zenvobex.android.taxista.genericdriver.model.Audio;

import java.io.File;

/**
 * App-wide state: the current screen, the chat audio player/recorder and the GCM registration id.
 */
public class Global {

    private static final String PREFS_GCM = "gcm";
    private static final String PROPERTY_REG_ID = "registration_id";

    /** Where chat audio clips are recorded and downloaded; ends with a separator. */
    public static final String AUDIO_DESTINATION_DIRECTORY =
            TRApplication.getContext().getExternalFilesDir(null) + File.separator + "audio" + File.separator;

    /**
     * Static reference to the latest screen; null until the first setContext.
     */
    private static DriverFragmentActivity context;
    private static Audio audio;

    /** Called by every screen on create, so this is the latest one. */
    public static void setContext(DriverFragmentActivity activity) {
        context = activity;
    }

    public static DriverFragmentActivity getContext() {
        return context;
    }

    public static boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) TRApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null. A connected network says nothing about whether a server is
        // reachable.
        return info != null && info.isConnected();
    }

    public static boolean checkPlayServices(Context ctx) {
        // Any result other than SUCCESS counts as unavailable, including errors the user could
        // resolve.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS;
    }

    /** The stored GCM registration id, "" when the device is not registered yet. */
    public static String getRegistrationId(Context ctx) {
        return ctx.getSharedPreferences(PREFS_GCM, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }

    public static void storeRegistrationID(Context ctx, String regId) {
        // apply writes to disk in the background; the new value is readable at once.
        ctx.getSharedPreferences(PREFS_GCM, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, regId).apply();
    }

    public static Audio getAudio() {
        // Created on first use with the application context, so one player and recorder outlive
        // any screen.
        if (audio == null) audio = new Audio(TRApplication.getContext());
        return audio;
    }
}
