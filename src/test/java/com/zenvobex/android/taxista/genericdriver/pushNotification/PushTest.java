/*
 * Tests the path of a GCM push from broadcast to screen. push sends the broadcast and runs
 * GcmIntentService by hand to collect the posted notifications. tap checks that exactly one was
 * posted with the expected text and replays its content intent through open, which stores a login
 * and starts SplashActivity with that intent. Each test then asks next for the activity that
 * MainActivity should route to and checks what it shows.
 */
package com.zenvobex.android.taxista.genericdriver.pushNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenvobex.android.taxista.genericdriver.AppTest;
import com.zenvobex.android.taxista.genericdriver.activity.ChatActivity;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.SetAmountActivity;
import com.zenvobex.android.taxista.genericdriver.activity.SplashActivity;
import com.zenvobex.android.taxista.genericdriver.activity.TripCostActivity;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.ChatFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

/** A GCM push posts a notification; opening it goes through SplashActivity to MainActivity, which routes it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {
    /** Delivers the push as GCM would and runs the service the receiver starts; returns the notifications shown. */
    private List<Notification> push(String action, String message) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message_type", "gcm").putExtra("action", action).putExtra("message", message));
        // idle lets the receiver handle the broadcast, and the next started service it leaves
        // behind must be GcmIntentService.
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the service start, so onHandleIntent is called directly on the
        // test thread with the same intent, and the notification exists as soon as this returns.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String op(String action, String fields) {
        // Quoting turns the built object into a JSON string literal with its inner quotes escaped,
        // so the push's message field carries the operation as text rather than as a nested
        // object.
        return JSONObject.quote("{\"action\":\"" + action + "\"," + fields + "}");
    }

    /** Logged in as the driver (stored login), the app is started with the intent; returns the MainActivity it reaches. */
    private MainActivity open(String email, String password, Intent intent) {
        storeLogin(email, password);
        shadowOf(app).grantPermissions(MainActivity.permissionsDriver);
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        // The tests allow SplashActivity two seconds of emulated time before next expects
        // MainActivity to have been started.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        return next(MainActivity.class);
    }

    /** Opens the one notification shown, with the given text, as the user would. */
    private void tap(List<Notification> shown, String text, String email, String password) {
        assertEquals(1, shown.size());
        assertEquals(text, shadowOf(shown.get(0)).getContentText().toString());
        // The saved intent is the one the notification's PendingIntent would deliver, so this
        // replays the user's tap. The returned MainActivity is not needed, because callers look at
        // the activity it starts next.
        open(email, password, shadowOf(shown.get(0).contentIntent).getSavedIntent());
    }

    @Test
    public void chatPushOpensTheConversation() {
        String msg = "{\"type\":1,\"sender_id\":7,\"type_user\":2,\"filename\":\"a.3gp\",\"bytes\":\"\",\"sender_name\":\"Ana\","
                + "\"created_at\":\"2024-05-01T10:00:00Z\",\"type_message\":1}";
        tap(push("pushNewMessage", msg), "New message: Ana", "driver1@fleet.example", "secret1");
        ChatActivity chat = next(ChatActivity.class);
        assertTrue(chat.getFragmentManager().findFragmentById(com.zenvobex.android.taxista.genericdriver.R.id.chat_content) instanceof ChatFragment);
    }

    @Test
    public void endedTripPushShowsTheFareToAFareCalculatorAccount() {
        // The fare is TIME + DISTANCE.
        tap(push("pushOperationMessage", "{\"message\":" + op("company/SetAmount", "\"opid\":41,\"PRICE\":0,\"TIME\":30.5,\"DISTANCE\":120") + "}"),
                "Trip finished: confirm the amount", "driver1@fleet.example", "secret1");
        // TIME 30.5 plus DISTANCE 120 gives 150.50 with two decimals; endsWith allows for anything
        // shown before the number in tvPrice.
        assertTrue(next(TripCostActivity.class).tvPrice.getText().toString().endsWith("150.50"));
    }

    @Test
    public void endedTripPushAsksAPaymentRequiredAccountForTheAmount() {
        tap(push("pushOperationMessage", "{\"message\":" + op("passenger/FinishTrip", "\"opid\":42,\"amount\":12.5") + "}"),
                "Your trip has ended", "driver2@fleet.example", "secret2");
        // The 12.5 from the FinishTrip payload must come back formatted to two decimals.
        assertEquals("12.50", next(SetAmountActivity.class).amount.getText().toString());
    }
}
