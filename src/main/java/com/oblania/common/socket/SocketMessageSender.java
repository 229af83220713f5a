/*
 * Builds JSON operation messages and sends them as text over a WebSocket connection that each
 * subclass supplies through getConnection. sendSms fills the shared opid, status and action fields
 * via createOperationJson and adds the SMS code. sendMessage then logs the action, stamps the
 * user's validation id and session token onto the message, and writes it.
 */
package com.oblania.common.socket;

import android.util.Log;

import com.google.gson.JsonObject;
import com.splunk.mint.Mint;
import com.oblania.common.trip.SmsType;
import com.oblania.common.trip.TypeOperation;
import com.oblania.common.users.UserService;

import de.tavendo.autobahn.WebSocketConnection;

public abstract class SocketMessageSender {
    protected UserService mService;
    private static final String TAG = "SocketMessageSender";

    public SocketMessageSender(UserService userService) {
        mService = userService;
    }

    /**
     * Sends a JsonObject to the server over the current connection,
     * adding the user's validation id and session token.
     *
     * @param message valid JsonObject
     */
    protected void sendMessage(JsonObject message) {
        // Only messages carrying an action produce a Mint event; the JsonElement's toString keeps
        // JSON quotes around a string value.
        if (message.has("action")) {
            Mint.logEvent("WS sent - " + message.get("action").toString());
        }
        // The message is logged before the credentials are added, so the logged text has no
        // validation_id or token.
        Log.d(TAG, "SENDING MESSAGE: " + message.toString());
        try {
            message.addProperty("validation_id", mService.userInfo().getId());
            message.addProperty("token", mService.session().token);
        } catch (NullPointerException e) {
            // When user info or session is missing, the exception goes to Mint and the message is
            // still sent without the fields that weren't added.
            Mint.logException(e);
        }
        getConnection().sendTextMessage(message.toString());
    }

    protected JsonObject createOperationJson(long opid, TypeOperation status, String action) {
        JsonObject obj = new JsonObject();
        obj.addProperty("opid", opid);
        obj.addProperty("status", status.toString());
        obj.addProperty("action", action);

        return obj;
    }

    public void sendSms(long opid, TypeOperation status, SmsType smsCode) {
        JsonObject obj = createOperationJson(opid, status, "sendSms");
        obj.addProperty("SMS_code", smsCode.toString());
        sendMessage(obj);
    }

    /**
     * Called on every send, so each subclass decides which connection carries the message.
     */
    protected abstract WebSocketConnection getConnection();
}
