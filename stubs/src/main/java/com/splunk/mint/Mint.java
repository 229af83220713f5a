// Stand-in for Splunk Mint (crash and event reporting, an outside service): everything is written
// to the device log instead.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public final class Mint {

    private static final String TAG = "Mint";

    private Mint() {
    }

    /**
     * The apiKey argument is ignored here; Splunk Mint uses it to tie reports to the app's account
     * on its service.
     */
    public static void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started");
    }

    public static void logEvent(String event) {
        Log.i(TAG, "event: " + event);
    }

    public static void logException(Exception e) {
        Log.e(TAG, "exception", e);
    }

    public static void logExceptionMessage(String key, String value, Exception e) {
        Log.e(TAG, key + ": " + value, e);
    }

    public static void transactionStart(String name) {
        Log.i(TAG, "transaction start: " + name);
    }

    public static void transactionStop(String name) {
        Log.i(TAG, "transaction stop: " + name);
    }

    public static void transactionCancel(String name, String reason) {
        Log.i(TAG, "transaction cancel: " + name + " - " + reason);
    }
}
