package com.zenvobex.android.taxista.genericdriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;

import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.SplashActivity;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** Host for the chat and radio jobs: a logged-in, connected MainActivity; every clip lasts 1 s; a file stands in for the microphone. */
public abstract class MicAppTest extends AppTest {
    static final String D1 = "driver1@fleet.example";

    /** Robolectric's recorder writes no sound: on stop it writes this clip (none when null) to its output file. */
    @Implements(MediaRecorder.class)
    public static class Mic extends ShadowMediaRecorder {
        /**
         * Static because Robolectric creates the shadow instances itself. media() sets it before
         * each test.
         */
        static byte[] clip;

        @Implementation
        @Override
        protected void stop() {
            // The recorder's own stop runs first. The clip is then written over whatever the
            // recorder left at the output path.
            super.stop();
            if (clip != null) try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(clip);
            } catch (IOException e) {
                // stop() declares no checked exception, so the IOException is wrapped.
                throw new RuntimeException(e);
            }
        }
    }

    @Before
    public void media() throws Exception {
        Mic.clip = "3gp-voice".getBytes();
        // Every data source reports 1000 ms, so each clip ends after 1 s of clock time.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    MainActivity main(String email, String password) {
        storeLogin(email, password);
        shadowOf(app).grantPermissions(MainActivity.permissionsDriver);
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        MainActivity m = open(MainActivity.class);
        Robolectric.buildService(PushLocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits for the app's own connection rather than the server's record of it.
        waitFor(() -> DriverMessageHandler.mConnection.isConnected());
        return m;
    }

    /** The host's controller of the last activity open() built. */
    ActivityController<? extends Activity> opened;

    /** next(), with the stand-in's replies held until the first frame is drawn, as a device draws it long before a reply. */
    <T extends Activity> T open(Class<T> type) {
        Intent[] s = new Intent[1];
        // A one-slot array lets the lambda hand back the recorded intent. The wait ends at the
        // first recorded start.
        waitFor(() -> (s[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Holding the server's monitor through setup() keeps any reply that takes the same lock
        // waiting until the activity is created, started and resumed.
        synchronized (server) {
            ActivityController<T> c = Robolectric.buildActivity(type, s[0]).setup();
            opened = c;
            return c.get();
        }
    }

}
