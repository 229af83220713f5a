/*
 * Exercises MainActivity on duty: login through the splash with a stored login, the
 * runtime-permission answer, the location service, and socket frames and close codes from
 * BackendServer. afterLogin stops at the permission request and pauses the screen as the system
 * dialog would; onDuty then grants the permissions, resumes, builds PushLocationService from the
 * intent the activity started, calls ownSocket, and keeps the controller in screen so a later test
 * can destroy it. count and last read the frames the server received from a driver. timers and
 * polls inspect threads and main-looper messages to show that work started by the screen ends.
 * Each test then sends frames or closes the socket and waits for the UI or the server's state to
 * follow.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import androidx.test.platform.app.InstrumentationRegistry;

import com.zenvobex.android.taxista.genericdriver.activity.DriverFragmentActivity;
import com.zenvobex.android.taxista.genericdriver.activity.FinishDriverActivity;
import com.zenvobex.android.taxista.genericdriver.activity.LoginActivity;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** On duty on MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class OnDutyTest extends AppTest {
    static final String D1 = "driver1@fleet.example";

    ActivityController<MainActivity> afterLogin(String email, String password) {
        storeLogin(email, password);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The clock advance lets the splash's delayed step run, so MainActivity is the next
        // started activity.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        ActivityController<MainActivity> c = build(MainActivity.class);
        // The system's permission dialog covers the screen.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        // Pausing stands for the permission dialog taking the foreground; onDuty's resume
        // afterwards is therefore a second resume.
        c.pause();
        return c;
    }

    /**
     * Controller of the screen the last onDuty call built, used to destroy that screen as a device
     * turn would.
     */
    ActivityController<MainActivity> screen;

    MainActivity onDuty(String email, String password) {
        ActivityController<MainActivity> c = screen = afterLogin(email, password);
        MainActivity main = c.get();
        ShadowActivity.PermissionsRequest req = shadowOf(main).getLastRequestedPermission();
        // The grant is recorded in the shadow first, so later permission checks agree with the
        // result delivered below.
        shadowOf(app).grantPermissions(req.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        main.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[req.requestedPermissions.length]);
        c.resume();
        Intent svc = shadowOf(app).getNextStartedService();
        // Robolectric does not run started services itself, so the service is built by hand from
        // the intent MainActivity started, with flags 0 and start id 1.
        Robolectric.buildService(PushLocationService.class, svc).create().startCommand(0, 1);
        ownSocket(email);
        return main;
    }

    /** next(), keeping the controller (window attached before resume, as AppTest.next does). */
    <T extends android.app.Activity> ActivityController<T> build(Class<T> type) {
        Intent[] i = new Intent[1];
        waitFor(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Fails fast when the next started activity is a different screen, instead of building it
        // under the wrong type.
        assertEquals(type.getName(), i[0].getComponent().getClassName());
        // postCreate gets null because the screen starts with no saved state.
        return Robolectric.buildActivity(type, i[0]).create().start().postCreate(null).visible().resume().postResume();
    }

    long count(String email, String action) {
        // Expects every received frame to carry an "action" string; a frame without one makes
        // getAsString throw.
        return server.received(email).stream().filter(f -> f.get("action").getAsString().equals(action)).count();
    }

    JsonObject last(String email, String action) {
        List<JsonObject> l = server.received(email);
        // Scans from the end so the newest matching frame wins; null when the driver sent none.
        for (int i = l.size() - 1; i >= 0; i--) if (l.get(i).get("action").getAsString().equals(action)) return l.get(i);
        return null;
    }

    /** A device whose geocoder has no backend service: no addresses, null. */
    @Implements(Geocoder.class)
    public static class NoGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) { return null; }
    }

    /** Threads waiting on a scheduled executor (the parking panel's timer runs on one). */
    static long timers() {
        // A scheduled executor's waiting worker has DelayedWorkQueue in its stack, so this counts
        // such threads across the whole JVM; tests compare the count before and after, not its
        // absolute value.
        return Thread.getAllStackTraces().values().stream().filter(s -> Arrays.toString(s).contains("DelayedWorkQueue")).count();
    }

    /** The internet checks the activity has pending on the main looper. */
    static int polls(Activity a) {
        int n = 0;
        // Walks the main MessageQueue's private mMessages list through each Message's next field,
        // counting callbacks whose class is nested directly in DriverFragmentActivity and whose
        // this$0 reference is the given activity, so callbacks of other activities are left out.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
            if (m.getCallback() != null && m.getCallback().getClass().getEnclosingClass() == DriverFragmentActivity.class
                    && ReflectionHelpers.getField(m.getCallback(), "this$0") == a) n++;
        return n;
    }

    @Test
    @Config(shadows = NoGeocoder.class)
    public void onDuty() {
        MainActivity main = onDuty(D1, "secret1");
        // The screen was resumed twice (after the pause and again in onDuty), yet only one
        // internet-check loop may be pending.
        assertEquals(1, polls(main)); // resumed twice, one loop
        // The server keeps the query the driver sent on connecting; its id and car model are
        // checked.
        JsonObject q = server.driver(D1).getAsJsonObject("query");
        assertEquals("1", q.get("id").getAsString());
        assertEquals("Corolla", q.get("model").getAsString());
        waitFor(() -> main.findViewById(R.id.dropdownAlert).getVisibility() == View.GONE);
        assertEquals(main.getString(R.string.free), main.free_busy_text.getText().toString());

        // A GPS fix is injected first so the frame sent on going busy carries that latitude.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-34.61);
        fix.setLongitude(-58.42);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        main.free.performClick();
        assertEquals(main.getString(R.string.busy), main.free_busy_text.getText().toString());
        // Busy on the screen is held by the server as OFFLINE.
        waitFor(() -> "OFFLINE".equals(server.driver(D1).get("state").getAsString()));
        assertEquals(-34.61, last(D1, "driver/PullingTrips").get("lat").getAsDouble(), 1e-9);
        main.free.performClick();
        waitFor(() -> "ONLINE".equals(server.driver(D1).get("state").getAsString()));

        // Exactly one further PullingTrips frame must follow a 10 s clock advance.
        long pushes = count(D1, "driver/PullingTrips");
        ShadowSystemClock.advanceBy(Duration.ofMillis(10000));
        waitFor(() -> count(D1, "driver/PullingTrips") == pushes + 1);

        main.gps.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("-34.61"));
        ShadowToast.reset();
        shadowOf(main).clickMenuItem(R.id.actionbar_about);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Version: 1.0"));

        // The app answers a Ping frame with a single Pong.
        server.send(D1, "{\"action\":\"Ping\"}");
        waitFor(() -> count(D1, "Pong") == 1);
        server.send(D1, "{\"action\":\"parking\",\"queue_position\":3,\"name\":\"Plaza Italia\"}");
        waitFor(() -> main.parkingNotification.getVisibility() == View.VISIBLE);
        assertEquals("3", main.parkingPosition.getText().toString());
        assertEquals("Plaza Italia", main.parkingName.getText().toString());
        // Baseline taken while the parking panel shows; the wait after it hides needs the executor
        // thread count back at this value.
        long timers = timers();
        server.send(D1, "{\"action\":\"parking\",\"queue_position\":0,\"name\":\"Plaza Italia\"}");
        waitFor(() -> main.parkingNotification.getVisibility() == View.GONE);   // 2 s after leaving
        waitFor(() -> timers() == timers);

        View banner = main.findViewById(R.id.dropdownAlert);
        // A close with code 1001 is handled as a lost connection: the banner shows
        // error_no_connection and disappears once the driver is connected again.
        server.close(D1, 1001);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.error_no_connection),
                ((TextView) banner.findViewById(R.id.dropdownAlertText)).getText().toString());
        waitFor(() -> server.driver(D1).get("connected").getAsBoolean() && banner.getVisibility() == View.GONE);

        // Code 3000 brings the logout dialog; confirming it finishes the screen.
        server.close(D1, 3000);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.driver_logout_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
        // Finishing alone does not run onDestroy here, so it is called directly and its cleanup
        // must leave no internet-check loop pending.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        assertEquals(0, polls(main));
        next(FinishDriverActivity.class);
        // FinishDriverActivity leads to LoginActivity only after the clock moves 2 s.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        next(LoginActivity.class);
    }

    /** A turned device recreates the screen: the old one lets go of its wake lock and location listener; the new one,
     *  not yet shown, confirms a newOperations frame that comes before its menu. */
    @Test
    public void turnedScreenLetsGoOfTheOldOne() {
        MainActivity old = onDuty(D1, "secret1");
        Object controller = old.getController();
        // Pause, stop and destroy without finish mirror what a turn does to the old instance.
        screen.pause().stop().destroy();   // a turn destroys the screen without finishing it and makes it again
        // The new instance is only created, not resumed, to show it handles frames before its menu
        // exists.
        MainActivity now = Robolectric.buildActivity(MainActivity.class, old.getIntent()).create().get();
        assertFalse(old.mWakeLock.isHeld());
        assertTrue(now.mWakeLock.isHeld());
        // Reads the application's private eventThrower listener list to confirm the old screen's
        // controller was removed.
        List<?> listeners = ReflectionHelpers.getField(ReflectionHelpers.getField(DriverApplication.getInstance(), "eventThrower"), "listeners");
        assertFalse(listeners.contains(controller));
        // The new screen must acknowledge the frame with ackPushMessageReceived carrying the same
        // message_id.
        server.send(D1, "{\"action\":\"newOperations\",\"operations\":\"\",\"message_id\":\"o1\"}");
        waitFor(() -> server.received(D1).stream().anyMatch(f -> f.get("action").getAsString().equals("ackPushMessageReceived")
                && f.get("id").getAsString().equals("o1")));
    }

    @Test
    public void closeWith3001ShowsTheAttackDialog() {
        MainActivity main = onDuty(D1, "secret1");
        // Code 3001 brings a dialog with its own message resource, and confirming it leads to
        // FinishDriverActivity.
        server.close(D1, 3001);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.driver_attack_detected_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(FinishDriverActivity.class);
    }

    @Test
    public void deniedPermissionsSignOut() {
        ActivityController<MainActivity> c = afterLogin(D1, "secret1");
        ShadowActivity.PermissionsRequest req = shadowOf(c.get()).getLastRequestedPermission();
        int[] denied = new int[req.requestedPermissions.length];
        // Every requested permission is reported denied.
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        c.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, denied);
        assertEquals(c.get().getString(R.string.required_permissions), ShadowToast.getTextOfLatestToast());
        next(LoginActivity.class);
        // No service start is recorded, so location pushing never starts without the permissions,
        // and the stored login is cleared.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains("email"));
    }

    /** On resume the stand-in's newer version code brings the update dialog, which cannot be dismissed. */
    @Test
    public void newerVersionShowsTheUpdateDialog() {
        // Set before onDuty so the version check on resume already sees a newer code; the dialog
        // must not be cancelable.
        server.setVersion(2);
        onDuty(D1, "secret1");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("Driver app update", shadowOf(d).getMessage().toString());
        assertFalse(shadowOf(d).isCancelable());
    }
}
