package com.zenvobex.android.taxista.genericdriver.model;

import com.oblania.common.audio.RadioController;

/** The driver at the push-to-talk radio: talks through the radio controller. */
public class Driver {
    private final RadioController radio;

    /**
     * No state is kept here; every call goes straight to the radio controller.
     */
    public Driver(RadioController radio) {
        this.radio = radio;
    }

    public void startRecording() {
        radio.startRecording();
    }

    public void stopRecording() {
        radio.stopRecording();
    }

    public void cancelRecording() {
        radio.cancelRecording();
    }
}
