package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.SplashActivity;
import com.zenvobex.android.taxista.genericdriver.activity.TripActivity;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.TripDialog;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** J6-J9: a trip from the offer on MainActivity through running, cancelling and charging it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TripTest.DeviceDialogs.class, TripTest.DeviceRingtones.class})
public class TripTest extends AppTest {
    /** Host fix: a device has a default notification sound, so getRingtone gives a Ringtone (a silent one here). */
    @Implements(RingtoneManager.class)
    public static class DeviceRingtones {
        @Implementation
        protected static Ringtone getRingtone(Context context, Uri uri) { return new Ringtone(context, false); }
    }

    /** Host fix: showDialog creates the dialog (its onCreate) before onPrepareDialog, as a device does. */
    @Implements(Activity.class)
    public static class DeviceDialogs extends ShadowActivity {
        @RealObject Activity activity;

        @Implementation @Override
        protected boolean showDialog(int id, Bundle args) {
            if (getDialogById(id) == null) try {
                Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
                Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
                Field f = ShadowActivity.class.getDeclaredField("dialogForId");
                create.setAccessible(true);
                prepare.setAccessible(true);
                f.setAccessible(true);
                Dialog d = (Dialog) create.invoke(activity, id, args);
                d.create();
                prepare.invoke(activity, id, d, args);
                ((Map<Integer, Dialog>) f.get(this)).put(id, d);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            return super.showDialog(id, args);
        }
    }

    private String email;

    /** Logs in through SplashActivity with stored credentials, runs the location service it starts, waits for the socket. */
    private MainActivity online(String who, String password) {
        email = who;
        app.getSharedPreferences("com.zenvobex.android.service.DriverServiceImpl", Context.MODE_PRIVATE).edit()
                .putString("email", who).putString("password", password).putString("rtaxi", "company@fleet.example").commit();
        shadowOf(app).grantPermissions(MainActivity.permissionsDriver);
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        Intent[] i = new Intent[1];
        waitFor(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
        T("splash");
        // The menu (badge counter) is made before the first reply comes back, as on a device where replies take longer than a frame.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, i[0]).create().start().postCreate(null).visible().resume().get();
        T("main");
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(PushLocationService.class, service).create().startCommand(0, 1);
        waitFor(() -> DriverMessageHandler.isConnected() && has("getOperation"));
        T("online");
        return main;
    }
    static long t0 = System.currentTimeMillis();
    static void T(String s) { System.err.println("TTT " + s + " " + (System.currentTimeMillis() - t0)); }

    private List<JsonObject> got() { return server.received(email); }

    private boolean has(String action) {
        for (JsonObject f : got()) if (f.has("action") && f.get("action").getAsString().equals(action)) return true;
        return false;
    }

    private JsonObject last(String action) {
        JsonObject r = null;
        for (JsonObject f : got()) if (f.has("action") && f.get("action").getAsString().equals(action)) r = f;
        return r;
    }

    private TripDialog offer(JsonObject[] op) {
        op[0] = server.offerTrip(email);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TripDialog && ShadowDialog.getLatestDialog().isShowing());
        return (TripDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void offerAcceptedOpensTheTrip() {
        online("driver1@fleet.example", "secret1");
        JsonObject[] op = new JsonObject[1];
        TripDialog d = offer(op);
        assertEquals("20", d.countDown.getText().toString());
        assertEquals("Av. Corrientes 1200", d.addressFromPreview.getText().toString());
        assertEquals("Av. Santa Fe 3300", d.addressToPreview.getText().toString());
        assertEquals("Laura Gomez", d.userNamePreview.getText().toString());
        T("offered");
        d.accept.performClick();
        TripActivity trip = next(TripActivity.class);
        T("trip");
        assertEquals(op[0].get("id").getAsString(), last("driver/AcceptTrip").get("opid").getAsString());
        assertEquals("Laura Gomez", trip.tvNamePassenger.getText().toString());
        assertEquals("Av. Corrientes 1200", trip.tvAddress.getText().toString());
    }
}
