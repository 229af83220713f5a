package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import com.zenvobex.android.service.DriverServiceImpl;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.util.ReflectionHelpers;

import de.tavendo.autobahn.WebSocketConnection;

import org.java_websocket.client.WebSocketClient;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.BackendServer;

/** Base of the job tests: the backend stand-in in-process, fresh app state, and a host that runs the main looper. */
@Config(shadows = {AppTest.DeviceDialogs.class, AppTest.DeviceRingtones.class, AppTest.DeviceLocation.class,
        AppTest.DeviceMedia.class})
public abstract class AppTest {
    /** Host fix: a device's media provider scans the file that an app targeting below 30 hands the camera, giving its uri. */
    @Implements(MediaStore.class)
    public static class DeviceMedia extends ShadowMediaStore {
        @Implementation
        protected static Uri scanFile(ContentResolver resolver, File file) {
            // Every file gets the same uri, image id 1, whatever its path.
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        }
    }

    /** Host fix: a device refuses location updates (SecurityException) until the location permission is granted. */
    @Implements(LocationManager.class)
    public static class DeviceLocation extends ShadowLocationManager {
        @Implementation @Override
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener, Looper looper) {
            // Only the fine location permission is checked; coarse alone still throws.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                throw new SecurityException(provider);
            super.requestLocationUpdates(provider, minTime, minDistance, listener, looper);
        }
    }

    /** Host fix: a device has a default notification sound, so getRingtone gives a Ringtone (a silent one here). */
    @Implements(RingtoneManager.class)
    public static class DeviceRingtones {
        @Implementation
        protected static Ringtone getRingtone(Context context, Uri uri) { return new Ringtone(context, false); }
    }

    /** Host fix: showDialog creates a dialog (its onCreate) before onPrepareDialog and prepares it on every show, as a device does. */
    @Implements(Activity.class)
    public static class DeviceDialogs extends ShadowActivity {
        @RealObject Activity activity;

        @Implementation @Override
        protected boolean showDialog(int id, Bundle args) {
            try {
                Dialog d = getDialogById(id);
                // First show of this id: the shadow holds no dialog for it yet.
                if (d == null) {
                    // onCreateDialog is protected, so it is reached by reflection; a null result
                    // would fail at create().
                    Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
                    create.setAccessible(true);
                    d = (Dialog) create.invoke(activity, id, args);
                    // create() runs the dialog's onCreate now; storing it in the shadow's map
                    // makes super.showDialog reuse it instead of creating another.
                    d.create();
                    ((Map<Integer, Dialog>) ReflectionHelpers.getField(this, "dialogForId")).put(id, d);
                }
                Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
                prepare.setAccessible(true);
                // Runs on every show, new or reused, so the dialog's content is refreshed each
                // time.
                prepare.invoke(activity, id, d, args);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            return super.showDialog(id, args);
        }
    }

    protected BackendServer server;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start();
        // Reset after start so no test sees data another test changed.
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // Statics that a device's fresh process would not carry over from an earlier run.
        for (Field f : new Field[] {DriverServiceImpl.class.getDeclaredField("instance"),
                DriverSocketMessageSender.class.getDeclaredField("mInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        // These statics would otherwise carry a pusher or flags from the previous test into this
        // one.
        PushLocationService.mPusher = null;
        MainActivity.displayingTrip = false;
        MainActivity.finishMain = false;
    }

    @After
    public void closeSocket() throws Exception {
        // Detached first so late socket callbacks have no finished activity to touch.
        DriverMessageHandler.instance().setActivity(null);
        DriverMessageHandler.mConnection.disconnect();
        // The next test connects again only once this socket is closed and its last callback has run.
        Field c = WebSocketConnection.class.getDeclaredField("client");
        c.setAccessible(true);
        WebSocketClient client = (WebSocketClient) c.get(DriverMessageHandler.mConnection);
        // A null client never opened a socket, so there is nothing to wait for.
        waitFor(() -> client == null || client.isClosed());
        // The short sleep and idle let a callback posted just after closing run inside this test.
        Thread.sleep(100);
        idle();
        // The looper's queue dies with the test, so a retry loop left pending would never run again.
        Field f = DriverMessageHandler.class.getDeclaredField("reconnectHandler");
        f.setAccessible(true);
        f.set(DriverMessageHandler.instance(), null);
    }

    /** Where DriverServiceImpl keeps the login. */
    protected static final String PREFS = "com.zenvobex.android.service.DriverServiceImpl";

    /** Stores a login as an earlier run of the app left it. */
    protected void storeLogin(String email, String password) {
        // commit writes synchronously, so the app sees the login on its very next read.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("email", email).putString("password", password)
                .putString("rtaxi", "company@fleet.example").commit();
    }

    /** The app may open a second socket and drop the first: waits until the stand-in holds the app's own. */
    protected void ownSocket(String email) {
        waitFor(() -> {
            WebSocketClient mine = ReflectionHelpers.getField(DriverMessageHandler.mConnection, "client");
            // Comparing the port the server recorded with this socket's local port tells the app's
            // live socket from a dropped one.
            return mine != null && mine.isOpen() && server.driver(email).get("port").getAsInt() == mine.getLocalSocketAddress().getPort();
        });
    }

    /** Runs the main looper for what is due now. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, as a device would, until the condition holds (20 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // Checked before each idle, so a condition already true returns without running the
        // looper.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                // Sleeping lets background threads and the server progress between looper runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the next activity the app starts and builds it from the recorded intent, as the host would. */
    protected <T extends Activity> T next(Class<T> type) {
        Intent[] started = new Intent[1];
        // One-element array because the lambda cannot assign a local; getNextStartedActivity also
        // takes the intent off the queue, so each call sees the next one.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // On failure the message names the activity actually started.
        assertTrue(started[0].getComponent().getClassName(), started[0].getComponent().getClassName().equals(type.getName()));
        // A device resumes the activity and attaches its window in one step, so the options menu is made before any
        // reply from a server is handled; here the window is attached first to keep that order.
        return Robolectric.buildActivity(type, started[0]).create().start().postCreate(null).visible().resume()
                .postResume().windowFocusChanged(true).get();
    }
}
