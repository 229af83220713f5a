/*
 * Carries out the recording and playback steps that RadioStateMachine asks for. A recording starts
 * only when the machine allows it and the recorder really starts, and only then fires RECORD.
 * prepareForUpload must be called while recording, to attach a broadcaster and listener. Stopping
 * sends the clip, deletes its file and fires RECORD_DONE; cancelling drops the clip the same way
 * without sending. playNext drains the shared queue until one clip plays, and that clip's end
 * fires PLAY_DONE so the machine can ask again.
 */
package com.oblania.common.audio;

import java.io.File;
import java.util.Queue;

/**
 * Records the driver's clips and sends them through the prepared broadcaster, and plays the queued
 * received clips for the state machine.
 */
public class RadioController {
    public interface UploadListener {
        void onSuccess();

        void onError();
    }

    private final RadioStateMachine stateMachine;
    private final SpeechRecorder recorder;
    private final AudioPlayerWithCallback player;
    private final Queue<String> playQueue;
    private AudioBroadcaster broadcaster;
    private UploadListener listener;

    public RadioController(RadioStateMachine stateMachine, SpeechRecorder recorder,
            AudioPlayerWithCallback player, Queue<String> playQueue) {
        this.stateMachine = stateMachine;
        this.recorder = recorder;
        this.player = player;
        this.playQueue = playQueue;
    }

    public void startRecording() {
        // The isRecording check keeps a second press from restarting the recorder; RECORD fires
        // only after start succeeds.
        if (stateMachine.isRecordingEnabled() && !recorder.isRecording() && recorder.start())
            stateMachine.triggerTransition(RadioStateMachine.Trigger.RECORD);
    }

    /** Sets where the clip being recorded goes once recording stops. */
    public void prepareForUpload(AudioBroadcaster broadcaster, UploadListener listener) {
        if (!recorder.isRecording()) throw new IllegalStateException("Nothing is being recorded");
        this.broadcaster = broadcaster;
        this.listener = listener;
    }

    public void stopRecording() {
        if (!recorder.isRecording()) return;
        File clip = recorder.stop();
        // With no prepared broadcaster the clip is recorded and deleted, and no listener is told.
        if (broadcaster != null) {
            if (clip != null && broadcaster.send(clip)) listener.onSuccess();
            else listener.onError();
        }
        if (clip != null) clip.delete();
        finishRecording();
    }

    public void cancelRecording() {
        if (!recorder.isRecording()) return;
        recorder.cancel();
        finishRecording();
    }

    private void finishRecording() {
        // Clearing both fields means the next recording is not sent unless prepareForUpload runs
        // again.
        broadcaster = null;
        listener = null;
        stateMachine.triggerTransition(RadioStateMachine.Trigger.RECORD_DONE);
    }

    /** Starts the next playable queued clip; false when none is left. */
    boolean playNext() {
        String path;
        // Paths that cannot be played are consumed and skipped; for example, a queue of a bad path
        // then a good one ends with the good one playing and the queue empty.
        while ((path = playQueue.poll()) != null) {
            if (player.play(path, new Runnable() {
                @Override
                public void run() {
                    stateMachine.triggerTransition(RadioStateMachine.Trigger.PLAY_DONE);
                }
            })) return true;
        }
        return false;
    }
}
