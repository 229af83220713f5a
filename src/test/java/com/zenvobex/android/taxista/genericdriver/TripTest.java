package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.cocosw.bottomsheet.BottomSheet;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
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
        MainActivity main = open(MainActivity.class);
        Robolectric.buildService(PushLocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> DriverMessageHandler.isConnected() && has("getOperation"));
        return main;
    }

    /** Like next(), but the menu is made before the resume's replies come back, as on a device where replies take longer than a frame. */
    private <T extends Activity> T open(Class<T> type) {
        Intent[] i = new Intent[1];
        waitFor(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(type.getName(), i[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, i[0]).create().start().postCreate(null).visible().resume().get();
    }

    /** An offered trip accepted: the driver's TripActivity. */
    private TripActivity accepted(String who, String password) {
        online(who, password);
        offer().accept.performClick();
        return open(TripActivity.class);
    }

    private TripDialog offer() {
        op = server.offerTrip(email);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TripDialog && ShadowDialog.getLatestDialog().isShowing());
        return (TripDialog) ShadowDialog.getLatestDialog();
    }

    private JsonObject op;

    private List<JsonObject> got() { return server.received(email); }

    private boolean has(String action) { return last(action) != null; }

    private JsonObject last(String action) {
        JsonObject r = null;
        for (JsonObject f : got()) if (f.has("action") && f.get("action").getAsString().equals(action)) r = f;
        return r;
    }

    private String opid() { return op.get("id").getAsString(); }

    private void frame(String action, String more) {
        server.send(email, "{\"action\":\"" + action + "\",\"opid\":" + opid() + more + "}");
    }

    private static void click(View v) {
        assertTrue(v.isShown());
        v.performClick();
        idle();
    }

    /** Waits for an alert with the text and presses its button (positive when yes). */
    private static void answer(String text, boolean yes) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE));
    }

    private String str(int id) { return app.getString(id); }

    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    @Test
    public void offerAcceptedOpensTheTrip() {
        online("driver1@fleet.example", "secret1");
        TripDialog d = offer();
        assertEquals("20", d.countDown.getText().toString());
        assertEquals("Av. Corrientes 1200", d.addressFromPreview.getText().toString());
        assertEquals("Av. Santa Fe 3300", d.addressToPreview.getText().toString());
        assertEquals("Laura Gomez", d.userNamePreview.getText().toString());
        d.accept.performClick();
        TripActivity trip = open(TripActivity.class);
        assertEquals(opid(), last("driver/AcceptTrip").get("opid").getAsString());
        assertEquals("Laura Gomez", trip.tvNamePassenger.getText().toString());
        assertEquals("Av. Corrientes 1200", trip.tvAddress.getText().toString());
    }

    @Test
    public void tripRunsFromOriginToDestination() {
        TripActivity trip = accepted("driver3@fleet.example", "secret3");
        click(trip.arrivedAtOrigin);
        waitFor(() -> trip.passengerOnBoard.isShown());
        assertEquals("HOLDINGUSER", last("driver/HoldingUser").get("status").getAsString());
        click(trip.actionContact);
        sheetItem(0);
        AlertDialog sms = ShadowAlertDialog.getLatestAlertDialog();
        click(sms.findViewById(R.id.smsWait));
        waitFor(() -> has("sendSms"));
        assertEquals("WAIT", last("sendSms").get("SMS_code").getAsString());
        click(trip.actionContact);
        sheetItem(1);
        waitFor(() -> str(R.string.socket_driver_ring_user).equals(toast()));
        click(trip.actionContact);
        sheetItem(2);
        assertEquals(str(R.string.not_now), toast());
        click(trip.passengerOnBoard);
        waitFor(() -> trip.arrivedAtDestination.isShown());
        assertEquals("Av. Santa Fe 3300", trip.tvAddress.getText().toString());
        click(trip.arrivedAtDestination);
        MainActivity main = open(MainActivity.class);
        assertEquals(str(R.string.free), main.free_busy_text.getText().toString());
        assertTrue(has("driver/InTransactionTrip"));
        assertEquals("COMPLETED", server.driver(email).getAsJsonArray("operations").get(0).getAsJsonObject().get("status").getAsString());
    }

    private void sheetItem(int position) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheet && ShadowDialog.getLatestDialog().isShowing());
        GridView grid = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "list");
        grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
        idle();
    }
}
