/*
 * Plays whole trips against the fake server, from the offer on MainActivity to cancelling or
 * charging them. online logs a driver in and waits for the socket and its getOperation query.
 * offer pushes the TRIP JSON and returns the TripDialog, and accept, accepted and atDestination
 * carry the trip to a chosen stage of TripActivity. Checks read the frames the app sent through
 * got and last, while frame pushes server frames tagged with the current offer's opid, so email
 * and op must be set by online and offer first. Alerts are answered by their message text, and
 * private dialog fields are reached through ReflectionHelpers.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;
import android.os.Looper;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cocosw.bottomsheet.BottomSheet;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.SetAmountActivity;
import com.zenvobex.android.taxista.genericdriver.activity.TripCostActivity;
import com.zenvobex.android.taxista.genericdriver.activity.TripActivity;
import com.zenvobex.android.taxista.genericdriver.activity.TripActivityController;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.TripDialog;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

/** A trip from the offer on MainActivity through running, cancelling and charging it. */
@RunWith(RobolectricTestRunner.class)
public class TripTest extends DriverTest {
    /**
     * Account every helper addresses on the server; it is set only by online, so got, offer and
     * frame need online to have run.
     */
    private String email;

    /** Logs in through DriverTest's main, then waits for the app's socket and its getOperation query. */
    private MainActivity online(String who, String password) {
        email = who;
        MainActivity main = main(who, password);
        // Returns only once the handler reports a connection and a getOperation frame has reached
        // the server.
        waitFor(() -> DriverMessageHandler.isConnected() && has("getOperation"));
        return main;
    }

    /** An offered trip accepted: the driver's TripActivity. */
    private TripActivity accepted(String who, String password) {
        online(who, password);
        return accept();
    }

    private TripActivity accept() {
        // Accepts a fresh offer, which replaces op, and expects TripActivity to start next.
        offer().accept.performClick();
        return next(TripActivity.class);
    }

    /** The trip the operator offers: a passenger, pick-up and destination, a comment and the passenger's options. */
    private static final String TRIP = "{\"user\":{\"firstName\":\"Laura\",\"lastName\":\"Gomez\",\"phone\":\"+5491155550101\"},"
            + "\"placeFrom\":{\"street\":\"Av. Corrientes\",\"streetNumber\":\"1200\",\"lat\":-34.6037,\"lng\":-58.3816},"
            + "\"placeTo\":{\"street\":\"Av. Santa Fe\",\"streetNumber\":\"3300\",\"lat\":-34.5880,\"lng\":-58.4100},"
            + "\"comments\":\"Door bell 3B\",\"options\":{\"luggage\":true,\"smoker\":false,\"messaging\":false,\"airConditioning\":true,"
            + "\"pet\":false,\"specialAssistant\":false,\"airport\":false,\"invoice\":false,\"vip\":false}}";

    private TripDialog offer() {
        // Keeps the server's operation object in op: opid reads its id, and tests later read back
        // the status and amount from this same object.
        op = server.offerTrip(email, JsonParser.parseString(TRIP).getAsJsonObject());
        // The dialog appears asynchronously; both its type and isShowing are checked so that an
        // earlier, dismissed dialog is not returned.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TripDialog && ShadowDialog.getLatestDialog().isShowing());
        return (TripDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Operation of the latest offer; it stays null until offer runs, and opid and frame fail
     * before that.
     */
    private JsonObject op;

    private List<JsonObject> got() { return server.received(email); }

    private boolean has(String action) { return last(action) != null; }

    private JsonObject last(String action) {
        JsonObject r = null;
        // Frames without an action are skipped, and the newest match wins; the result is null when
        // none matches.
        for (JsonObject f : got()) if (f.has("action") && f.get("action").getAsString().equals(action)) r = f;
        return r;
    }

    /**
     * The id text is spliced unquoted into frames, so an id of 3001 appears as "opid":3001.
     */
    private String opid() { return op.get("id").getAsString(); }

    private void frame(String action, String more) {
        // Builds the frame as text; more must be empty or start with a comma, as in
        // ",\"method\":\"CASH\"".
        server.send(email, "{\"action\":\"" + action + "\",\"opid\":" + opid() + more + "}");
    }

    private static void click(View v) {
        // Asserting visibility first makes a click on a hidden button fail the test instead of
        // doing nothing.
        assertTrue(v.isShown());
        v.performClick();
        // Runs whatever the click posted to the main looper before returning.
        idle();
    }

    /** Waits for an alert with the text and presses its button (positive when yes). */
    private static void answer(String text, boolean yes) {
        // Matches on the message because alerts follow one another; String.valueOf turns a null
        // message into "null", which fails the contains check instead of throwing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE));
    }

    private String str(int id) { return app.getString(id); }

    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    @Test
    public void offerAcceptedOpensTheTrip() throws Exception {
        MainActivity main = online("driver1@fleet.example", "secret1");
        TripDialog d = offer();
        // The offer's countdown starts at 20.
        assertEquals("20", d.countDown.getText().toString());
        assertEquals("Av. Corrientes 1200", d.addressFromPreview.getText().toString());
        assertEquals("Av. Santa Fe 3300", d.addressToPreview.getText().toString());
        assertEquals("Laura Gomez", d.userNamePreview.getText().toString());
        click(d.reject);
        server.offerTrip(email, "3002");   // the next offer has no destination, phone or comments
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        TripDialog corporate = (TripDialog) ShadowDialog.getLatestDialog();
        // Rows without data are removed from the layout with GONE, not just hidden.
        for (View row : new View[]{corporate.addressToPreviewLayout, corporate.userPhonePreviewLayout, corporate.commentsPreviewLayout})
            assertEquals(View.GONE, row.getVisibility());
        click(corporate.reject);
        d = offer();
        server.close(email, 1001);   // the socket drops while the offer shows: the accept goes once it is back
        while (DriverMessageHandler.isConnected()) Thread.sleep(10);
        d.accept.performClick();
        TripActivity trip = next(TripActivity.class);
        // The accept still arrives once the connection is back, carrying this offer's id.
        assertEquals(opid(), last("driver/AcceptTrip").get("opid").getAsString());
        assertEquals("Laura Gomez", trip.tvNamePassenger.getText().toString());
        assertEquals("Av. Corrientes 1200", trip.tvAddress.getText().toString());
        server.send(email, "{\"action\":\"newTrip\",\"operation\":{\"id\":3002},\"message_id\":\"n1\"}"); // confirmed on the trip screen too
        // The ack echoes the pushed message_id back in its id field.
        waitFor(() -> got().stream().anyMatch(f -> f.get("action").getAsString().equals("ackPushMessageReceived") && f.get("id").getAsString().equals("n1")));
        // The screen woken for the trip is let go once the finished main screen is destroyed.
        PowerManager.WakeLock woke = ShadowPowerManager.getLatestWakeLock();
        assertTrue(woke.isHeld());
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        assertFalse(woke.isHeld());
        assertTrue(shadowOf(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("t")).isEnabled());
    }

    @Test
    public void tripRunsFromOriginToDestination() {
        TripActivity trip = accepted("driver3@fleet.example", "secret3");
        click(trip.detailTextView);   // this account may not see the passenger's phone
        // The details dialog keeps its text in a private field named details, read here by
        // reflection.
        String details = ((TextView) ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "details")).getText().toString();
        assertTrue(details, details.contains("Laura Gomez") && !details.contains("+5491155550101"));
        ShadowDialog.getLatestDialog().dismiss();
        click(trip.arrivedAtOrigin);
        waitFor(() -> trip.passengerOnBoard.isShown());
        // Reaching the origin sends a HoldingUser frame with status HOLDINGUSER.
        assertEquals("HOLDINGUSER", last("driver/HoldingUser").get("status").getAsString());
        click(trip.actionContact);
        // Contact sheet items: 0 opens the SMS choices, 1 rings the passenger through the socket,
        // and 2 only shows not_now for this account, which cannot see the phone.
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
        MainActivity main = next(MainActivity.class);
        // With no fare screen for this account, arriving returns to main marked free, and the
        // server records the operation as COMPLETED.
        assertEquals(str(R.string.free), main.free_busy_text.getText().toString());
        assertTrue(has("driver/InTransactionTrip"));
        assertEquals("COMPLETED", server.driver(email).getAsJsonArray("operations").get(0).getAsJsonObject().get("status").getAsString());
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(trip);   // as a device does once it finished
        // eventThrower and its listeners are private; finding no TripActivityController left shows
        // the destroyed trip unregistered itself.
        List<?> listeners = ReflectionHelpers.getField(ReflectionHelpers.getField(DriverApplication.getInstance(), "eventThrower"), "listeners");
        assertFalse(listeners.stream().anyMatch(l -> l instanceof TripActivityController));
    }

    private void sheetItem(int position) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheet && ShadowDialog.getLatestDialog().isShowing());
        // BottomSheet keeps its grid in a private field named list; the click passes a null view
        // and uses the adapter's id for that position.
        GridView grid = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "list");
        grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
        idle();
    }

    /**
     * Stops with arrivedAtDestination showing but not pressed, so each caller decides what the
     * final press leads to.
     */
    private TripActivity atDestination(String who, String password) {
        TripActivity trip = accepted(who, password);
        click(trip.arrivedAtOrigin);
        waitFor(() -> trip.passengerOnBoard.isShown());
        click(trip.passengerOnBoard);
        waitFor(() -> trip.arrivedAtDestination.isShown());
        return trip;
    }

    @Test
    public void offerRejectedOrTimedOutSendsNothingAndAnotherDriverIsTold() {
        online("driver2@fleet.example", "secret2");
        TripDialog d = offer();
        // This account's offer hides both the passenger's name and the destination rows.
        assertEquals(View.GONE, d.userNamePreviewLayout.getVisibility());
        assertEquals(View.GONE, d.addressToPreviewLayout.getVisibility());
        click(d.reject);
        assertFalse(d.isShowing());
        TripDialog late = offer();
        // 21 s of virtual time outlasts the 20 s countdown, closing the dialog with no answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertFalse(late.isShowing());
        // Neither the reject nor the timeout sent an accept.
        assertFalse(has("driver/AcceptTrip"));
        // With more empty, the frame holds only the action and opid.
        frame("company/AnotherDriverAssigned", "");
        answer(str(R.string.socket_driver_another_driver_assigned), true);
    }

    @Test
    public void tripScreenDetailsDirectionsCallSmsAndReconnect() {
        TripActivity trip = accepted("driver1@fleet.example", "secret1");
        click(trip.detailTextView);
        String details = ((TextView) ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "details")).getText().toString();
        assertTrue(details, details.contains("Av. Santa Fe 3300") && details.contains("Laura Gomez") && details.contains("Door bell 3B")
                && details.contains("+5491155550101"));
        ShadowDialog.getLatestDialog().dismiss();
        click(trip.directionsButton);
        // Declines the prompt shown when no maps app handles the directions.
        answer(str(R.string.install_maps), false);
        click(trip.actionContact);
        sheetItem(2);
        // With the phone visible, item 2 opens the dialer on the passenger's tel: URI.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+5491155550101", dial.getDataString());
        frame("passenger/sendSms", ",\"SMS_code\":\"ON_MY_WAY\"");
        answer(str(R.string.on_my_way), false);
        // Setting op to in-transaction before dropping the socket means the reconnect restores the
        // trip at its destination stage.
        op.addProperty("status", "INTRANSACTION");
        server.close(email, 1001);
        waitFor(() -> trip.arrivedAtDestination.isShown());
    }

    @Test
    public void cancelFromMenuAsksForTheReason() {
        TripActivity trip = accepted("driver1@fleet.example", "secret1");
        // The first confirmation is declined, so the menu is used twice; only the second
        // confirmation leads on to the reason prompt.
        shadowOf(trip).clickMenuItem(R.id.actionbar_cancel_trip);
        answer(str(R.string.operation_list_cancel_popup_message), false);
        shadowOf(trip).clickMenuItem(R.id.actionbar_cancel_trip);
        answer(str(R.string.operation_list_cancel_popup_message), true);
        // The reason prompt is recognised as the alert whose custom view is an EditText.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof EditText);
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(reason).getView()).setText("Flat tyre");
        click(reason.getButton(AlertDialog.BUTTON_POSITIVE));
        next(MainActivity.class);
        // Exactly one CancelTrip is sent, it carries the typed reason, and the server marks op
        // CANCELED.
        assertEquals(1, got().stream().filter(f -> f.get("action").getAsString().equals("driver/CancelTrip")).count());
        assertEquals("Flat tyre", last("driver/CancelTrip").get("reason").getAsString());
        assertEquals("CANCELED", op.get("status").getAsString());
    }

    @Test
    public void backCancelsWithoutReasonAndPassengerCancelReturnsToMain() {
        TripActivity trip = accepted("driver3@fleet.example", "secret3");
        trip.onBackPressed();
        answer(str(R.string.operation_list_cancel_popup_message), true);
        next(MainActivity.class);
        // Cancelling through back sends no reason field.
        assertFalse(last("driver/CancelTrip").has("reason"));
        // Keeps the first trip's id, because accept replaces op.
        String first = opid();
        TripActivity second = accept();
        // Clears alert tracking so that any alert from the earlier steps cannot be taken for one
        // raised by the stale cancel.
        ShadowAlertDialog.reset();
        server.send(email, "{\"action\":\"company/CancelTrip\",\"opid\":" + first + ",\"message_id\":\"c1\"}"); // the trip before
        waitFor(() -> got().stream().anyMatch(f -> f.get("action").getAsString().equals("ackPushMessageReceived") && f.get("id").getAsString().equals("c1")));
        // A cancel for the earlier trip is acknowledged but raises no alert and leaves the current
        // trip open.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(second.isFinishing());
        frame("passenger/CancelTrip", "");
        answer(str(R.string.in_transaction_alert_text), true);
        next(MainActivity.class);
        Intent canceled = second.getIntent();   // the trip's screen opened with it canceled goes back to main
        // Rewrites the status inside the intent's OPERATION JSON text from ASSIGNEDTAXI to
        // CANCELED.
        canceled.putExtra("OPERATION", canceled.getStringExtra("OPERATION").replace("ASSIGNEDTAXI", "CANCELED"));
        Robolectric.buildActivity(TripActivity.class, canceled).setup();
        next(MainActivity.class);
        // Still one CancelTrip: neither the passenger's cancel nor the canceled relaunch sends one
        // of its own.
        assertEquals(1, got().stream().filter(f -> f.get("action").getAsString().equals("driver/CancelTrip")).count());
    }

    @Test
    public void chargeWithTheKeypad() {
        click(atDestination("driver2@fleet.example", "secret2").arrivedAtDestination);
        SetAmountActivity pad = next(SetAmountActivity.class);
        // An empty amount keeps confirm disabled.
        assertFalse(pad.confirm.isEnabled());
        // Keys 1, 2, dot, 5, 0, 7 display 12.50; the 7 beyond two decimals does not appear.
        for (int k : new int[]{1, 2}) click(pad.enterNumber[k]);
        click(pad.enterDot);
        for (int k : new int[]{5, 0, 7}) click(pad.enterNumber[k]);
        assertEquals("12.50", pad.amount.getText().toString());
        click(pad.delete);
        click(pad.confirm);
        next(MainActivity.class);
        assertEquals("12.50", last("driver/SetAmount").get("amount").getAsString());
        // The keypad charge sends SetAmount only, with no FinishTrip frame.
        assertFalse(has("driver/FinishTrip"));
        assertEquals(12.5, op.get("amount").getAsDouble(), 0);
    }

    @Test
    public void keypadReplacesTheSuggestionAndConfirmsOnlyAboveZero() {
        // Opened directly with id 7 and a suggested amount of 7.5, which shows as 7.50.
        SetAmountActivity pad = Robolectric.buildActivity(SetAmountActivity.class, new Intent(app, SetAmountActivity.class)
                .putExtra(SetAmountActivity.OP_ID, 7L).putExtra(SetAmountActivity.OP_AMOUNT, 7.5)).setup().get();
        assertEquals("7.50", pad.amount.getText().toString());
        assertTrue(pad.confirm.isEnabled());
        // The first key replaces the suggestion, so a dot alone becomes 0.
        click(pad.enterDot);
        assertEquals("0.", pad.amount.getText().toString());
        // 0. and 0.00 are both zero, so confirm stays off; delete and then 3 give 0.03, above
        // zero, which enables it.
        assertFalse(pad.confirm.isEnabled());
        click(pad.enterNumber[0]);
        click(pad.enterNumber[0]);
        assertFalse(pad.confirm.isEnabled());
        click(pad.delete);
        click(pad.enterNumber[3]);
        assertEquals("0.03", pad.amount.getText().toString());
        assertTrue(pad.confirm.isEnabled());
    }

    @Test
    public void fareCalculatorPriceAndAdditionalsAreCharged() {
        TripActivity trip = atDestination("driver1@fleet.example", "secret1");
        // TIME 30.5 and DISTANCE 120 show as 150.50, their sum.
        server.send(email, "{\"action\":\"driver/FareCalculator\",\"TIME\":30.5,\"DISTANCE\":120}");
        waitFor(() -> "150.50".equals(trip.tvCostTrip.getText().toString()));
        click(trip.arrivedAtDestination);
        TripCostActivity cost = next(TripCostActivity.class);
        assertEquals("$ 150.50", cost.tvPrice.getText().toString());
        // Adds four additional-charge rows, all blank.
        for (int i = 0; i < 4; i++) click(cost.btnAddNew);
        View second = cost.lvAdditional.getChildAt(1);
        for (String typed : new String[]{"", "."}) {   // no amount, or no digit in it
            ((EditText) second.findViewById(R.id.etAmount)).setText(typed);
            ((Spinner) second.findViewById(R.id.spTip)).setSelection(1);
            idle();
            // Picking a type while the amount is empty or only a dot sets the amount_enter error
            // on the field.
            assertEquals(str(R.string.amount_enter), ((EditText) second.findViewById(R.id.etAmount)).getError().toString());
        }
        String[] amounts = {"35.5", "12", "80"};
        // The selection 2 - i % 2 gives 1, 2, 1 for i = 1, 2, 3, matching the types in the
        // comment.
        for (int i = 1; i < 4; i++) {   // Peaje, Equipaje, Peaje
            ((EditText) cost.lvAdditional.getChildAt(i).findViewById(R.id.etAmount)).setText(amounts[i - 1]);
            ((Spinner) cost.lvAdditional.getChildAt(i).findViewById(R.id.spTip)).setSelection(2 - i % 2);
            idle();
        }
        click(cost.lvAdditional.getChildAt(0).findViewById(R.id.ibtnDelete));   // each row's view now shows the next row
        // 150.50 + 35.50 + 12 + 80 = 278.00; the deleted blank row added nothing.
        assertEquals("$ 278.00", cost.tvPrice.getText().toString());
        Locale.setDefault(new Locale("es", "AR"));   // a comma for decimals
        shadowOf(cost).clickMenuItem(R.id.actionbar_send_trip_cost);
        next(MainActivity.class);
        JsonObject sent = last("driver/SetAmount");
        // Amounts go out with a dot despite the es-AR locale, and the additionals travel as a JSON
        // string of type and amount pairs, each with two decimals.
        assertEquals("278.00", sent.get("amount").getAsString());
        assertEquals("[{\"type\":\"Peaje\",\"amount\":\"35.50\"},{\"type\":\"Equipaje\",\"amount\":\"12.00\"},{\"type\":\"Peaje\",\"amount\":\"80.00\"}]",
                sent.get("additionals").getAsString());
    }

    @Test
    public void panelAndPaymentFramesShowTheirDialogs() {
        accepted("driver3@fleet.example", "secret3");
        frame("PaymentStarted", ",\"method\":\"CASH\"");
        answer(str(R.string.user_paying_cash), true);
        // After the cash alert is confirmed, the app sends its own PaymentStarted frame.
        assertTrue(has("PaymentStarted"));
        frame("CreditTransactionFinished", ",\"result\":\"AUTHORISED\",\"amount\":\"12345\"");
        // An amount of 12345 is shown as 123.45, read as hundredths.
        answer("123.45", true);
        // Keeps this frame object so that a later getOperation can be told apart by identity.
        JsonObject asked = last("getOperation");
        frame("company/SetAmount", ",\"amount\":\"99.00\"");
        // A panel-set amount completes the trip, and the alert text ends with $99.00.
        answer(str(R.string.trip_was_completed_from_panel) + " $99.00", true);
        MainActivity main = next(MainActivity.class);
        waitFor(() -> last("getOperation") != asked);   // MainActivity's socket asks for an open trip again
        frame("passenger/ResetAmount", "");   // comes after any answer to that getOperation
        // The reset opens the keypad with an empty amount.
        assertEquals(0, next(SetAmountActivity.class).amount.length());   // no TripActivity started before it
        assertFalse(main.isFinishing());
        // The server's op ends as COMPLETED with the panel's amount of 99.
        assertEquals("COMPLETED", op.get("status").getAsString());
        assertEquals(99.0, op.get("amount").getAsDouble(), 0);
    }
}
