package com.oblania.common.audio;

import java.util.Observable;

/**
 * Push-to-talk radio states. Received clips wait in the controller's queue and play one after
 * another while the driver is not talking; observers get the new State on every change.
 */
public class RadioStateMachine extends Observable {
    public enum State {IDLE, RECORDING, PLAYING}

    public enum Trigger {
        /** A clip was queued. */
        PLAY,
        /** The current clip ended. */
        PLAY_DONE,
        /** The driver started talking. */
        RECORD,
        /** The driver's clip was sent or dropped. */
        RECORD_DONE
    }

    private State state = State.IDLE;
    private RadioController controller;

    /** The controller whose player plays the queued clips. */
    public void setController(RadioController controller) {
        this.controller = controller;
    }

    /** False only while a clip plays; stays true while recording so the button can be released. */
    public boolean isRecordingEnabled() {
        return state != State.PLAYING;
    }

    /**
     * Synchronized so that triggers from the UI and from player callbacks apply one at a time.
     */
    public synchronized void triggerTransition(Trigger trigger) {
        switch (trigger) {
            // A trigger that does not fit the current state is ignored. For example, PLAY while
            // recording leaves the clip queued until RECORD_DONE.
            case RECORD:
                if (state == State.IDLE) moveTo(State.RECORDING);
                break;
            case PLAY:
                if (state == State.IDLE) playNextOrIdle();
                break;
            case RECORD_DONE:
                if (state == State.RECORDING) playNextOrIdle();
                break;
            case PLAY_DONE:
                if (state == State.PLAYING) playNextOrIdle();
                break;
        }
    }

    private void playNextOrIdle() {
        // The controller must be set before any PLAY, RECORD_DONE or PLAY_DONE trigger.
        moveTo(controller.playNext() ? State.PLAYING : State.IDLE);
    }

    private void moveTo(State next) {
        // No notification is sent when the state is unchanged, for example IDLE to IDLE when the
        // queue is empty.
        if (next == state) return;
        state = next;
        // Without setChanged, Observable.notifyObservers notifies no one.
        setChanged();
        notifyObservers(next);
    }
}
