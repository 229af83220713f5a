/*
 * Turns an incoming push intent into at most one status-bar notification, on the IntentService
 * worker thread. It reads the "action" and "message" extras and parses the message as JSON. For
 * "pushNewMessage" the text names the sender. For "pushOperationMessage" an inner action is mapped
 * to a string resource by getMsgNotification, and unknown inner actions are dropped.
 * sendNotification then posts the text with a tap intent that carries the raw extras to
 * SplashActivity. After the try block the wakeful intent is handed back to GcmBroadcastReceiver.
 */
package com.zenvobex.android.taxista.genericdriver.pushNotification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.SplashActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    private NotificationManager mNotificationManager;
    /**
     * Fixed id, so each new push replaces the notification already shown rather than stacking a
     * new one.
     */
    private int NOTIFICATION_ID = 1234;

    public GcmIntentService() {
        // IntentService uses this string as the name of its worker thread.
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        String action;
        String msgNotification = getResources().getString(R.string.new_message);

        try {
            action = extras.getString("action");
            String message = extras.getString("message");

            if ((extras != null) && (action != null) && (message != null)) {
                // A message that is not valid JSON throws here, and the catch below skips the
                // notification.
                JSONObject jsonGeneric = new JSONObject(message);

                if(action.equals("pushNewMessage")) {
                    msgNotification = getResources().getString(R.string.new_message) + ": " + jsonGeneric.getString("sender_name");
                }else if(action.equals("pushOperationMessage")){
                    // The outer "message" field holds a second JSON document encoded as a string,
                    // so it is parsed again to reach its "action".
                    JSONObject jsonInnerMessage = new JSONObject(jsonGeneric.getString("message"));
                    String actionSocket = jsonInnerMessage.getString("action");
                    msgNotification=getMsgNotification(actionSocket);
                }

                // && binds tighter than ||, so the non-empty and "gcm" type checks apply only to
                // "pushNewMessage"; "pushOperationMessage" passes whatever the message type.
                if(!extras.isEmpty() && "gcm".equals(messageType) && action.equals("pushNewMessage")
                        || action.equals("pushOperationMessage")
                ){
                    // "invalid_action" is the marker getMsgNotification returns for an unmapped
                    // inner action.
                    if(!msgNotification.equals("invalid_action")) {
                        sendNotification(msgNotification, action, message);
                    }
                }
            }
        }catch(Exception e){ e.printStackTrace(); }

        // Sits after the catch, so a parse failure or missing field still releases the wake lock
        // the receiver started.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * The original action and raw message JSON ride along as extras, so SplashActivity can act on
     * the push when it is tapped.
     */
    private void sendNotification(String text, String action, String message) {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intentPush = new Intent(this, SplashActivity.class);
        intentPush.putExtra("action", action);
        intentPush.putExtra("message", message);
        // With SINGLE_TOP and CLEAR_TOP, an existing SplashActivity is brought forward and the
        // activities above it are closed instead of stacking another copy.
        intentPush.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, replacing its extras
        // with those of the latest push.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intentPush, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat
                .Builder(this)
                .setSmallIcon(R.drawable.ic_stat_gcm)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setTicker(getResources().getString(R.string.app_name))
                .build();
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Passenger and company variants of the same event share one string. Any action not listed
     * returns the literal "invalid_action", which the caller treats as "do not notify".
     */
    private String getMsgNotification(String actionSocket) {
        String message;
        switch (actionSocket) {
            case "passenger/InTransactionTrip":
                message = getResources().getString(R.string.passenger_on_board);
                break;
            case "company/InTransactionTrip":
                message = getResources().getString(R.string.passenger_on_board);
                break;
            case "passenger/CancelTrip":
                message = getResources().getString(R.string.his_trip_was_canceled);
                break;
            case "company/CancelTrip":
                message = getResources().getString(R.string.his_trip_was_canceled);
                break;
            case "driver/AcceptTrip":
                message = getResources().getString(R.string.you_are_assigned_a_trip);
                break;
            case "company/FinishTrip":
                message = getResources().getString(R.string.your_trip_has_ended);
                break;
            case "passenger/FinishTrip":
                message = getResources().getString(R.string.your_trip_has_ended);
                break;
            case "company/SetAmount":
                message = getResources().getString(R.string.trip_finished_confirm_amount);
                break;
            case "newOperations":
                message = getResources().getString(R.string.new_car_available);
                break;
            default:
                message = "invalid_action";
                break;
        }

        return message;
    }

}
