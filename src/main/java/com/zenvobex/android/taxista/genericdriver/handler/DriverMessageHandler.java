/*
 * Receives the driver app's WebSocket events, acknowledges them and routes each one to the screen
 * that is open or to that screen's controller. Each text message is parsed as JSON. If it has a
 * message_id it gets a read receipt. Its action string is then mapped to an enum and dispatched.
 * The current screen and controller are set through setActivity and shared by every callback;
 * dispatch drops messages while no screen is set or the screen is finishing. On close, the
 * controller is told, two close codes trigger a logout, and a main-thread loop retries the
 * connection every five seconds until the shared static connection reports connected.
 */
package com.zenvobex.android.taxista.genericdriver.handler;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.AvailableTripsActivity;
import com.zenvobex.android.taxista.genericdriver.activity.ChatActivity;
import com.zenvobex.android.taxista.genericdriver.activity.DriverActivityController;
import com.zenvobex.android.taxista.genericdriver.activity.DriverFragmentActivity;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.ProfileActivity;
import com.zenvobex.android.taxista.genericdriver.activity.TripActivity;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.google.gson.JsonObject;
import com.splunk.mint.Mint;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketConnectionHandler;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverMessageHandler extends WebSocketConnectionHandler {

    private static final String TAG = "MessageHandler";
    private static final String ACK_CHAT_RECEIVE = "ackChatReceived";
    private static final String ACK_PUSH_MESSAGE_RECEIVE = "ackPushMessageReceived";
    /**
     * Created eagerly when the class loads; instance() always returns this same object, so every
     * screen shares one handler state.
     */
    private static DriverMessageHandler _instance = new DriverMessageHandler();
    /**
     * Delay in milliseconds between reconnect attempts, passed to postDelayed.
     */
    public static final int RECONNECT_TIMER = 5000;

    /**
     * One connection for the whole process; isConnected and acknowledge read and write it directly
     * rather than through a screen.
     */
    public static final WebSocketConnection mConnection = new WebSocketConnection();

    public static DriverMessageHandler instance() {
        return _instance;
    }

    /**
     * Screen that receives dispatched messages; null means no screen is attached and dispatch
     * drops everything.
     */
    private DriverFragmentActivity mActivity = null;
    /**
     * Kept from the last screen that had a controller, so it can outlive mActivity; it stays null
     * until some screen with a controller is set.
     */
    private DriverActivityController mController;

    @Override
    public void onOpen() {
        Log.d(TAG, "Status: Connected to ");
        if (mController != null){
            mController.onConnectionStatusUpdated();
        }
        // A null mActivity throws here and is caught, so the open callback still completes without
        // an attached screen.
        try {
            mActivity.onSocketConnectionOpened();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Non-null while a retry loop is scheduled; reconnect uses it as a guard so repeated closes
     * don't start parallel loops.
     */
    private Handler reconnectHandler;

    /**
     * Runs the retry body at once on the main looper, then every RECONNECT_TIMER ms while the
     * connection is down. A failed connectSocket is only logged and retried on the next tick.
     */
    public void reconnect(){
        if(reconnectHandler == null) {
            Log.d("Reconnecting", "Creating timer");
            reconnectHandler = new Handler(Looper.getMainLooper());
            final Runnable reconnectRunnable = new Runnable() {
                public void run() {
                    if(!DriverMessageHandler.isConnected()) {
                        try {
                            Log.d("Reconnecting", "Trying to reconnect");
                            mActivity.connectSocket();
                        } catch (Exception e) {
                            Log.d("Reconnecting", "No connection");
                        }

                        // Rescheduled after every attempt, successful or not; the next run's
                        // isConnected check is what ends the loop.
                        reconnectHandler.postDelayed(this, RECONNECT_TIMER);
                    } else{
                        Log.d("Reconnecting", "Already connected");
                        if(reconnectHandler != null){
                            reconnectHandler.removeCallbacks(this);
                            // Clearing the handler lets a later close start a fresh loop through
                            // reconnect().
                            reconnectHandler = null;
                        }
                    }
                }
            };
            reconnectHandler.post(reconnectRunnable);
        }
    }

    public static boolean isConnected(){
        return mConnection.isConnected();
    }

    @Override
    public void onTextMessage(String payload) {
        JSONObject json;
        Log.d(TAG, "Message: " +payload);
        String action;
        // A payload that is not JSON, or has no action field, is logged to Mint and dropped before
        // any acknowledgement.
        try {
            json = new JSONObject(payload);
            action = json.getString("action");

        } catch (JSONException e) {
            e.printStackTrace();
            Mint.logException(e);
            return;
        }

        try {
            // The receipt goes out before dispatch, so a message is acknowledged even when
            // dispatch drops it or a handler throws.
            if(json.has("message_id")){
                acknowledge(json);
            }
            dispatch(action, json);
        } catch (Exception e) {
            e.printStackTrace();
            Mint.logException(e);
        }
    }

    /**
     * Echoes the message_id back as a messenger/ReadMessage action on the shared connection. This
     * is separate from sendAck, which answers only messages flagged as needing confirmation.
     */
    private void acknowledge(JSONObject message) {
        Log.d("MESSAGE ", ">>>>>>>>>>> " + message.toString());

        String messageId;
        try {
            messageId = message.getString("message_id");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "Message without messageId: " + message.toString());
            return;
        }
        JsonObject ack = new JsonObject();
        ack.addProperty("message_id", messageId);
        ack.addProperty("action", "messenger/ReadMessage");
        mConnection.sendTextMessage(ack.toString());
    }


    private void dispatch(String action, JSONObject json) {
        // Logged before the screen check, so messages that are dropped are still recorded.
        Mint.logEvent("WS recd. - " + action);
        if(mActivity == null || mActivity.isFinishing()){
            Log.e(TAG, "Activity " + mActivity + " is null or finishing, can't deliver message");
            return;
        }
        // Strings not in parseAction's table become UNKNOWN and fall through to the default
        // branch.
        WebSocketAction.ACTIONS receivedAction = WebSocketAction.parseAction(action);

        switch (receivedAction){
            // The offer is shown only on MainActivity, whose dialog takes it; the ack is sent from
            // any screen.
            case NEW_TRIP:
                if(mActivity instanceof MainActivity) {
                    ((MainActivity) mActivity).showNewTrip(json);
                }
                sendAck(json, ACK_PUSH_MESSAGE_RECEIVE);
                break;
            // On the available-trips list the assignment goes to that screen; on every other
            // screen it goes to the shared controller.
            case ACCEPT_TRIP:
                if(mActivity instanceof AvailableTripsActivity){
                    ((AvailableTripsActivity) mActivity).onAssignTrip(json);
                }else {
                    Log.d("TRIP >>", ">>> " + json.toString());
                    mController.onAssignTrip(json);
                }
                sendAck(json, ACK_PUSH_MESSAGE_RECEIVE);
                break;
            // Unlike the other trip-state cases, this one sends no confirmation ack.
            case ANOTHER_DRIVER_ASSIGNED:
                if(mActivity instanceof MainActivity) {
                    ((MainActivity) mActivity).anotherDriverAssigned(json);
                }
                break;
            case RING_USER:
                if (mActivity instanceof TripActivity) {
                    ((TripActivity) mActivity).ringUser(json);
                }
                sendAck(json, ACK_PUSH_MESSAGE_RECEIVE);
                break;

            case HOLDING_USER:
                if (mActivity instanceof TripActivity) {
                        ((TripActivity) mActivity).holdingUser(json);
                }
                sendAck(json, ACK_PUSH_MESSAGE_RECEIVE);
                break;
            case IN_TRANSACTION_TRIP:
                if (mActivity instanceof TripActivity) {
                    ((TripActivity) mActivity).inTransactionTrip(json);
                }
                sendAck(json, ACK_PUSH_MESSAGE_RECEIVE);
                break;
            case FINISH_TRIP:
                if (mActivity instanceof TripActivity) {
                    ((TripActivity) mActivity).finishTrip(json);
                }
                sendAck(json, ACK_PUSH_MESSAGE_RECEIVE);
                break;
            case SET_AMOUNT:
                // Delivered to whatever screen is open, with no screen-type check.
                mActivity.returnToMainActivity(json);
                sendAck(json, ACK_PUSH_MESSAGE_RECEIVE);
                break;
            case CANCEL_TRIP:
                // Uses the raw action, not the parsed enum, because parseAction drops the prefix
                // before "/". For example "passenger/cancelTrip" goes to the controller, while a
                // "driver/cancelTrip" goes to the open screen cast as a trip screen.
                if(action.contains("passenger") || action.contains("company")){
                    mController.onCancelTripPassenger(json);
                }else {
                    ((TripActivity) mActivity).cancelTrip(json);
                }
                sendAck(json, ACK_PUSH_MESSAGE_RECEIVE);
                break;
            case PAYMENT_STARTED:
                mController.onPaymentStarted(json);
                break;
            case SEND_SMS:
                try {
                    // Actions whose text contains "driver" are skipped, so only SMS events from
                    // other senders reach showSms.
                    if(!json.getString("action").contains("driver")) {
                    mController.showSms(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case GET_OPERATION:
                // The only controller call in this switch that checks the controller for null
                // first.
                if(mController != null){
                    mController.recoverOperation(json);
                }
                break;
            case PARKING:
                if(mActivity instanceof MainActivity) {
                    ((MainActivity) mActivity).onParkingNotification(json);
                }
                break;
            case RESET_AMOUNT:
                mActivity.showSetAmount(json);
                break;
            case ALERT_NEW_AUDIO:
                mController.onMessagePlayAudio(json);
                break;
            // Both audio alerts, direct and broadcast, take the same controller path.
            case ALERT_NEW_AUDIO_BROADCAST:
                mController.onMessagePlayAudio(json);
                break;
            case CREDIT_TRANSACTION_FINISHED:
                mController.onCreditTransactionFinished(json);
                break;
            case PING:
                mController.onPing(json);
                break;
            case FARE_CALCULATOR:
                if (mActivity instanceof TripActivity){
                    ((TripActivity) mActivity).onFareCalculator(json);
                }
                break;
            case NEW_OPERATIONS:
                if(mActivity instanceof MainActivity) {
                    ((MainActivity) mActivity).updateAvailableTripsBadgeBySocket(json);
                }
                sendAck(json, ACK_PUSH_MESSAGE_RECEIVE);
                break;
            // With the chat screen open the message is shown inline; otherwise notifyMessage plays
            // it or shows a toast. Either way the ack uses the chat action rather than the push
            // one.
            case NEW_MESSAGE:
                if(mActivity instanceof ChatActivity){
                    ((ChatActivity)mActivity).showMessage(json);
                }else{
                    try {
                        notifyMessage(json);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                sendAck(json, ACK_CHAT_RECEIVE);
                break;
            case ACCEPT_QUEUE:
                // Shows the localized auction notice and reloads the list without blocking the
                // screen.
                if(mActivity instanceof AvailableTripsActivity){
                    AvailableTripsActivity availableTripsActivity = ((AvailableTripsActivity) mActivity);
                    availableTripsActivity.showMessage(availableTripsActivity.getResources().getString(R.string.new_car_auction));
                    availableTripsActivity.refreshInBackGround();
                }
                break;
            case JOIN_TO_QUEUE:
                if(mActivity instanceof AvailableTripsActivity){
                    mActivity.showMessage(mActivity.getResources().getString(R.string.you_join_the_queue));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends a confirmation through the screen's DriverService only when message_need_confirmation
     * is true. If that field or message_id is missing, the JSONException is caught and no ack is
     * sent.
     */
    public void sendAck(JSONObject message, String actionAck) {
        try{
            DriverService dS = mActivity.getDS();
            if(message.getBoolean("message_need_confirmation")){
                DriverSocketMessageSender.getInstance(dS).ackDriver(message.getString("message_id"),actionAck);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void notifyMessage(JSONObject data) {
        try {
            // Type 0 goes to the controller's audio playback; any other type shows a short toast
            // with sender_name. Both type and sender_id must be readable ints, or the exception is
            // caught and nothing is shown.
            int type = data.getInt("type");
            data.getInt("sender_id");
            if (type == 0) {
                mController.onMessagePlayAudio(data);
            } else {
                Toast.makeText(mActivity,
                        "Mensaje nuevo de " + data.getString("sender_name"),
                        Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClose(int code, String reason) {
        Log.d("CLOSED", " >>>>>>>>>>>> " + code + " - " + reason );
        // The controller is told before any logout handling, so status views update even when the
        // session ends.
        if(mController != null) {
                mController.onConnectionStatusUpdated();
        }
        switch (code) {
                // Code 3000 logs out through logout(), which acts only on the trip, main and
                // profile screens.
                case 3000:
                    logout();
                    break;
                case 3001:
                    // Code 3001 calls the trip or main screen's own logoutAttack routine, or a
                    // plain logout on the profile screen; other screens do nothing.
                    if(mActivity != null && mActivity instanceof  TripActivity) {
                            ((TripActivity) mActivity).logoutAttack();
                    }else if(mActivity != null && mActivity instanceof  MainActivity){
                            ((MainActivity) mActivity).logoutAttack();
                    }else if(mActivity != null && mActivity instanceof  ProfileActivity){
                            mActivity.logout();
                    }

                    break;


            default:
                break;
            }

        try{
            assert(mActivity != null);
            // The closed notice goes to the screen inside a try, so a null screen doesn't stop the
            // reconnect below.
            mActivity.onSocketConnectionClosed();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Reached for every close code, including the two logout codes; if a retry loop is already
        // running this call does nothing.
        reconnect();
    }

    private void logout(){
        // All three branches make the same call; any other screen type, or a null screen, is
        // ignored.
        if (mActivity != null && mActivity instanceof  TripActivity){
            mActivity.logout();
        }else if(mActivity != null && mActivity instanceof  MainActivity){
            mActivity.logout();
        }else if(mActivity != null && mActivity instanceof  ProfileActivity){
            mActivity.logout();
        }
    }
    public Activity getActivity() {
        return mActivity;
    }

    public void setActivity(DriverFragmentActivity activity) {
        // Passing null makes dispatch drop every message until a screen is set again.
        this.mActivity = activity;
        // A null activity, or a screen without a controller (chat, available trips, amount, cost),
        // keeps the previous controller, so controller calls such as Ping still reach it.
        if(activity != null && activity.getController() != null){
            this.mController = activity.getController();
        }
    }

    /**
     * Maps server action strings to enum values that dispatch can switch on.
     */
    public static final class WebSocketAction {

        public static enum ACTIONS{
            NEW_TRIP,
            ACCEPT_TRIP,
            ANOTHER_DRIVER_ASSIGNED,
            RING_USER,
            HOLDING_USER,
            IN_TRANSACTION_TRIP,
            FINISH_TRIP,
            CANCEL_TRIP,
            SET_AMOUNT,
            PAYMENT_STARTED,
            SEND_SMS,
            GET_OPERATION,
            PARKING,
            RESET_AMOUNT,
            ALERT_NEW_AUDIO,
            ALERT_NEW_AUDIO_BROADCAST,
            CREDIT_TRANSACTION_FINISHED,
            PING,
            FARE_CALCULATOR,
            NEW_OPERATIONS,
            UNKNOWN,
            NEW_MESSAGE,
            ACCEPT_QUEUE,
            JOIN_TO_QUEUE
        }

        /**
         * The lookup table is rebuilt on each call. The name is reduced to its part after "/" and
         * turned from camelCase into UPPER_SNAKE_CASE. For example "driver/alertNewAudioBroadcast"
         * becomes "alertNewAudioBroadcast", then "alert_New_Audio_Broadcast", then
         * ALERT_NEW_AUDIO_BROADCAST.
         */
        public static ACTIONS parseAction(String action){
            HashMap<String, ACTIONS> actionsAdapter = new HashMap<String, ACTIONS>(){{
                put("NEW_TRIP", ACTIONS.NEW_TRIP);
                put("ACCEPT_TRIP", ACTIONS.ACCEPT_TRIP);
                put("ANOTHER_DRIVER_ASSIGNED", ACTIONS.ANOTHER_DRIVER_ASSIGNED);
                put("RING_USER", ACTIONS.RING_USER);
                put("HOLDING_USER", ACTIONS.HOLDING_USER);
                put("IN_TRANSACTION_TRIP", ACTIONS.IN_TRANSACTION_TRIP);
                put("FINISH_TRIP", ACTIONS.FINISH_TRIP);
                put("CANCEL_TRIP", ACTIONS.CANCEL_TRIP);
                put("SET_AMOUNT", ACTIONS.SET_AMOUNT);
                put("PAYMENT_STARTED", ACTIONS.PAYMENT_STARTED);
                put("SEND_SMS", ACTIONS.SEND_SMS);
                put("GET_OPERATION", ACTIONS.GET_OPERATION);
                put("PARKING", ACTIONS.PARKING);
                put("RESET_AMOUNT", ACTIONS.RESET_AMOUNT);
                put("ALERT_NEW_AUDIO", ACTIONS.ALERT_NEW_AUDIO);
                put("ALERT_NEW_AUDIO_BROADCAST", ACTIONS.ALERT_NEW_AUDIO_BROADCAST);
                put("CREDIT_TRANSACTION_FINISHED", ACTIONS.CREDIT_TRANSACTION_FINISHED);
                put("FARE_CALCULATOR", ACTIONS.FARE_CALCULATOR);
                put("NEW_OPERATIONS", ACTIONS.NEW_OPERATIONS);
                put("PING", ACTIONS.PING);
                put("NEW_MESSAGE", ACTIONS.NEW_MESSAGE);
                put("ACCEPT_QUEUE", ACTIONS.ACCEPT_QUEUE);
                put("JOIN_TO_QUEUE", ACTIONS.JOIN_TO_QUEUE);
            }};
            try {
                // A string like "driver/" splits into one element, so index 1 throws and is
                // caught. The action then stays "driver/" and ends up UNKNOWN.
                if (action.contains("/"))
                    action = action.split("/")[1];
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // camelCase action name to UPPER_SNAKE_CASE key
                action = action.replaceAll("(.)(\\p{Upper})", "$1_$2").toUpperCase();
            }

            // UNKNOWN itself has no key, so it is returned only through this fallback.
            if (actionsAdapter.containsKey(action))
                return actionsAdapter.get(action);

            return ACTIONS.UNKNOWN;
        }
    }
}
