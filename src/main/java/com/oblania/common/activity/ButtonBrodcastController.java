package com.oblania.common.activity;

/** Receives press and release of the push-to-talk broadcast button. */
public interface ButtonBrodcastController {
    /**
     * Called when the button goes down. onEndPressBroadcast follows on release.
     */
    void onStartPressBroadcast();

    void onEndPressBroadcast();
}
