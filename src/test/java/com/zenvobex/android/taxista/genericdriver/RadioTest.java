/*
 * Drives the main screen's push-to-talk button through Robolectric, with the shadowed Mic
 * supplying the captured bytes. Touch events held past the press window record a clip, and the
 * test checks that its Base64 bytes reach the fake server. Clips the server pushes are saved to
 * disk and played one after another while the button stays disabled. The static helpers touch,
 * after and talk build gestures on the main looper's virtual clock, and last scans the server's
 * received frames for the newest one of an action. Setting Mic.clip to null reaches the error
 * state.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.TripActivity;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.TripDialog;
import com.zenvobex.android.taxista.genericdriver.views.RecordButton;
import com.zenvobex.android.taxista.genericdriver.views.TripRecordButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Push-to-talk radio on the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MicAppTest.Mic.class)
public class RadioTest extends MicAppTest {

    /**
     * Fixes y at 10 for callers that do not care where on the view the touch lands.
     */
    static void touch(View v, int action, long down) { touch(v, action, down, 10); }

    static void touch(View v, int action, long down, int y) {
        // The caller's down time is reused for every event of a gesture, so a DOWN and an UP built
        // with the same value form one press; the event time is always the current uptime and x is
        // fixed at 10.
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 10, y, 0));
    }

    static void after(long ms) {
        // Runs the paused main looper forward by ms of virtual time, executing every delayed post
        // that falls due, so press timeouts and playback timers elapse without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Long press, hold, release. */
    static void talk(RecordButton mic, int recording) {
        // DOWN and UP share one down time, and the 1000 ms hold between them is what the RECORDING
        // check before release relies on.
        long down = SystemClock.uptimeMillis();
        touch(mic, MotionEvent.ACTION_DOWN, down);
        after(1000);
        assertEquals(recording, mic.getState());
        touch(mic, MotionEvent.ACTION_UP, down);
    }

    JsonObject last(String action) {
        JsonObject r = null;
        // Overwrites r on each match, so the result is the newest frame with that action, or null
        // when there is none.
        for (JsonObject f : server.received(D1)) if (f.get("action").getAsString().equals(action)) r = f;
        return r;
    }

    @Test
    public void talkSendsClipAndReceivedClipsPlayInTurn() throws Exception {
        MainActivity m = main(D1, "secret1");
        talk(m.mic, RecordButton.RECORDING);
        assertEquals(RecordButton.SUCCESS, m.mic.getState());
        // The upload is asynchronous, so the test polls for the frame before comparing its bytes
        // with the captured clip; NO_WRAP keeps line breaks out of the expected string.
        waitFor(() -> last("driver/AlertNewAudioBroadcast") != null);
        assertEquals(Base64.encodeToString(Mic.clip, Base64.NO_WRAP), last("driver/AlertNewAudioBroadcast").get("bytes").getAsString());
        // SUCCESS is transient: two seconds of virtual time later the button is back at NORMAL.
        after(2000);
        assertEquals(RecordButton.NORMAL, m.mic.getState());

        String clip = Base64.encodeToString("op-voice".getBytes(), Base64.NO_WRAP);
        // Two incoming clips, one from an operator and one from another driver, carry the same
        // Base64 bytes.
        server.send(D1, "{\"action\":\"AlertNewAudio\",\"filename\":\"op1.3gp\",\"bytes\":\"" + clip + "\",\"sender_name\":\"Central\",\"operator\":\"100\"}");
        server.send(D1, "{\"action\":\"AlertNewAudioBroadcast\",\"filename\":\"d2.3gp\",\"bytes\":\"" + clip + "\",\"sender_name\":\"Bruno\",\"driver\":\"2\"}");
        // Each incoming frame is acknowledged, so two acks show that both frames were handled
        // before the files are checked.
        waitFor(() -> server.received(D1).stream().filter(f -> f.get("action").getAsString().equals("ackMessageReceived")).count() == 2);
        idle();
        // Downloaded clips are expected in the RadioDigital-down folder under public Downloads,
        // named by each frame's filename.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "RadioDigital-down");
        assertArrayEquals("op-voice".getBytes(), Files.readAllBytes(new File(dir, "d2.3gp").toPath()));
        assertFalse(m.mic.isEnabled());   // the first clip plays, the second waits
        // One clip is playing and the other is still queued, so the queue holds exactly 1.
        assertEquals(1, DriverApplication.getInstance().getPlayQueue().size());
        // Timeline: one second later the queue is empty but the second clip is still playing, so
        // the mic stays off; after one more second it is enabled again.
        after(1000);
        assertFalse(m.mic.isEnabled());
        assertTrue(DriverApplication.getInstance().getPlayQueue().isEmpty());
        after(1000);
        assertTrue(m.mic.isEnabled());

        server.offerTrip(D1, "3001");   // on an accepted trip the map's mic sends too
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TripDialog && ShadowDialog.getLatestDialog().isShowing());
        ((TripDialog) ShadowDialog.getLatestDialog()).accept.performClick();
        TripActivity t = next(TripActivity.class);
        talk(t.mapmic, TripRecordButton.RECORDING);
        assertEquals(TripRecordButton.SUCCESS, t.mapmic.getState());
        long down = SystemClock.uptimeMillis();   // a quick tap puts it back at once
        touch(t.mapmic, MotionEvent.ACTION_DOWN, down);
        touch(t.mapmic, MotionEvent.ACTION_UP, down);
        // 400 ms is enough for the tap to return the map mic from SUCCESS to NORMAL.
        after(400);
        assertEquals(TripRecordButton.NORMAL, t.mapmic.getState());
        // A count of 2 means the trip screen's clip was sent as well as the main screen's.
        waitFor(() -> server.received(D1).stream().filter(f -> f.get("action").getAsString().equals("driver/AlertNewAudioBroadcast")).count() == 2);
    }

    @Test
    public void nothingCapturedShowsErrorAndATapCancels() {
        MainActivity m = main(D1, "secret1");
        // With no clip, the shadow mic captures nothing, so the recording ends in ERROR instead of
        // SUCCESS.
        Mic.clip = null;
        talk(m.mic, RecordButton.RECORDING);
        assertEquals(RecordButton.ERROR, m.mic.getState());
        long down = SystemClock.uptimeMillis();   // a quick tap puts it back at once
        touch(m.mic, MotionEvent.ACTION_DOWN, down);
        touch(m.mic, MotionEvent.ACTION_UP, down);
        after(1000);
        assertEquals(RecordButton.NORMAL, m.mic.getState());
        // No broadcast frame may have been sent when nothing was captured.
        assertEquals(null, last("driver/AlertNewAudioBroadcast"));
    }
}
