/*
 * Runs one MediaRecorder session that writes microphone audio as AMR-NB in a 3GP file under the
 * cache directory, named from the prefix and the start time in milliseconds. The recorder field
 * doubles as the recording flag: start sets it and stop or cancel clear it, so stop must only
 * follow a successful start.
 */
package com.oblania.common.audio;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/** Records the microphone to a file named after the user in the app's cache directory. */
public class SpeechRecorder {
    private final Context context;
    private final String idPrefix;
    private MediaRecorder recorder;
    private File file;

    public SpeechRecorder(Context context, String idPrefix) {
        this.context = context;
        this.idPrefix = idPrefix;
    }

    public boolean start() {
        file = new File(context.getCacheDir(), idPrefix + "_" + System.currentTimeMillis() + ".3gp");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getPath());
            recorder.prepare();
            recorder.start();
            return true;
        } catch (IOException | RuntimeException e) {
            // On a failed setup the recorder is released and cleared, so isRecording stays false
            // and the caller gets false.
            recorder.release();
            recorder = null;
            return false;
        }
    }

    public boolean isRecording() {
        return recorder != null;
    }

    /** The recorded clip, or null when nothing usable was captured. */
    public File stop() {
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopped before any audio arrived.
            file.delete();
        }
        recorder.release();
        recorder = null;
        // When stop failed the file was already deleted, so the exists check returns null instead
        // of an empty clip.
        return file.exists() ? file : null;
    }

    public void cancel() {
        File clip = stop();
        if (clip != null) clip.delete();
    }
}
