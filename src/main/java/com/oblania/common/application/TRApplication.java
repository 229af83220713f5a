package com.oblania.common.application;

import android.app.Application;
import android.content.Context;

/**
 * The application base: keeps the application context for code with no context of its own.
 */
public class TRApplication extends Application {
    /**
     * Null until onCreate runs.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Holds the application context, never an activity, so no screen is kept alive.
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
