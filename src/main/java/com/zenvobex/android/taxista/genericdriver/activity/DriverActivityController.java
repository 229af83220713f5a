/*
 * Handles server messages on behalf of a DriverFragmentActivity. Each handler parses one JSON
 * message, sends an acknowledgement through the DriverSocketMessageSender singleton where the
 * message needs one, and calls back into the held activity to update its views. The driver service
 * and its session are always reached through the activity's getDS. The connection-status,
 * GPS-accuracy, passenger-cancel and assign-trip handlers are left empty here.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.util.Log;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.audio.VoiceMessagesController;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.zenvobex.android.taxista.genericdriver.socket.PlayAudioMessageParser;
import com.splunk.mint.Mint;
import com.oblania.common.trip.SmsType;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverActivityController {

    public static final String TAG = "DriverActController";

    /**
     * The activity set at construction. It supplies the service, strings and views, and it starts
     * the next activity.
     */
    protected DriverFragmentActivity mView;
    /**
     * Refetched from the application on every play-audio message.
     */
    VoiceMessagesController voiceController;

    public DriverActivityController(DriverFragmentActivity activity) {
        mView = activity;
    }

    protected DriverService getDS() {
        return mView.getDS();
    }

    public void onMessagePlayAudio(JSONObject message) {
        // Audio is handled only when the credentials enable digitalRadio. The chained null checks
        // skip the message if the activity, service or credentials are not ready.
        if (mView !=null && mView.getDS() !=null && mView.getDS().getCredentials() !=null && mView.getDS().getCredentials().digitalRadio) {
            PlayAudioMessageParser parser = new PlayAudioMessageParser();
            String filename = parser.parseFilename(message);

            // Acknowledges before playback, so the server gets the ack even if the voice
            // controller fails.
            ackAudioReceived(filename);

            voiceController = DriverApplication.getInstance().getVoiceMessagesController();
            voiceController.onReceiveMessage(filename, parser.parseSender(message),
                    parser.parseData(message), getDS().getCredentials());
        }
    }

    // Acknowledges receipt of a play_audio message to the server when connected
    private void ackAudioReceived(String filename) {
        // When the socket is down the ack is skipped, but the message is still played.
        if(DriverMessageHandler.mConnection.isConnected()) {
            DriverSocketMessageSender.getInstance(getDS()).ackAudioReceived(filename,
                    getDS().getCredentials().getId());
        } 
    }

    /**
     * Both method and opid are required. If either is missing, the error is logged to Mint and the
     * method returns with no ack and no UI change.
     */
    public void onPaymentStarted(JSONObject message) {
        String method;
        String opid;
        try {
            method = message.getString("method");
            opid = message.getString("opid");
        } catch (JSONException e) {
            Mint.logExceptionMessage("onPaymentStarted", "field 'method' missing in payment start message ", e);
            e.printStackTrace();
            return;
        }
        // The ack carries the session token, the operation id and the payment method back to the
        // server.
        DriverSocketMessageSender.getInstance(getDS()).ackPaymentMethodReceived(mView.getDS().session().token,  opid, method);
        mView.showPaymentStarted(method);
    }

    public void onCreditTransactionFinished(JSONObject message) {
        String result;
        String amount;
        try {
            // Lowercases with Locale.US so the result does not depend on the device language; for
            // example "OK" becomes "ok" even under a Turkish locale.
            result = message.getString("result").toLowerCase(Locale.US);
            amount = message.getString("amount");
        } catch (JSONException e) {
            // A missing result or amount still informs the view, as result "error" with a null
            // amount.
            mView.showCreditTransactionFinished("error", null);
            Mint.logExceptionMessage("onCreditTransactionFinished", "field 'result' missing in payment start message ", e);
            e.printStackTrace();
            return;
        }
        mView.showCreditTransactionFinished(result, amount);
    }

    /**
     * Acts only on operations carrying a status. It puts the driver into INTRAVEL and pushes the
     * location before deciding how to show the trip.
     */
    public void recoverOperation(JSONObject operation) {
        if(operation.has("status")){
            getDS().setState(FullDriverState.DriverState.INTRAVEL);
            DriverSocketMessageSender.getInstance(getDS()).pushLocation(false);
            // The exact-class check means a TripActivity subclass is restarted rather than updated
            // in place. If reading the status throws, control falls through to the restart.
            if (mView.getClass() == TripActivity.class) {
                try {
                    ((TripActivity) mView).updateViewOperationStatusBased(operation, operation.getString("status"));
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Intent intent = new Intent(mView, TripActivity.class);
            DriverTrip trip = new DriverTrip(operation);
            try {
                intent.putExtras(trip.toBundle());
                mView.startActivity(intent);
                mView.finish();
            } catch (NullPointerException e) {
                Mint.logExceptionMessage("recoverOperation", "operation not recovered", e);
            }
        }
    }

    public void showSms(JSONObject message) {
        try {
            String sms = "";
            String title = null;
            // SMS_code takes precedence over SMS_content. With neither, an empty text is shown,
            // and the title stays null without sender_name.
            if (message.has("SMS_code"))
                sms = decodeSmsCode(message.getString("SMS_code"));
            else if (message.has("SMS_content"))
                sms = message.getString("SMS_content");
            if (message.has("sender_name"))
                title = message.getString("sender_name");
            mView.showSms(sms,title);
        } catch (JSONException e) {
            Log.d(TAG, "Invalid SMS JSON: " + message.toString());
            Mint.logException(e);
        }
    }

    /**
     * Maps a known SmsType code to its localized text. Any other code yields "".
     */
    public String decodeSmsCode(String code){
        String message = "";
        if(code.equals(SmsType.ON_MY_WAY.toString()))
            message = getString(R.string.on_my_way);
        if(code.equals(SmsType.OK.toString()))
            message = getString(R.string.ok_login);
        if(code.equals(SmsType.WAIT.toString()))
            message = getString(R.string.wait_five_min);
        if(code.equals(SmsType.WAITING.toString()))
            message = getString(R.string.i_am_waiting);
        return message;
    }

    protected String getString(int resId) {
        return mView.getString(resId);
    }

    public void onConnectionStatusUpdated() {
    }

    public void onGPSAccuracyUpdate() {
    }

    public void onCancelTripPassenger(JSONObject message) {
    }

    public void onAssignTrip(JSONObject message) {
    }

    public void onPing(JSONObject message) {
        // Answers each ping with a pong carrying the current session token.
        DriverSocketMessageSender.getInstance(getDS()).pong(getDS().session().token);
    }
}
