/*
 * Builds the driver's JSON commands for trip steps, location, acks and chat, and writes them to
 * the WebSocket held statically in DriverMessageHandler.mConnection. Trip methods start from the
 * inherited createOperationJson with an operation id, a TypeOperation and an action path, add
 * fields, and pass the result to the inherited sendMessage. Location and pong text come ready-made
 * from DriverService and go straight to the connection. Chat sends, one-to-one or broadcast to an
 * rtaxi id, and the payment ack check isConnected first and are silently dropped otherwise.
 */
package com.zenvobex.android.taxista.genericdriver.socket;

import android.util.Log;

import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.model.Audio;
import com.zenvobex.android.taxista.genericdriver.model.Contact;
import com.zenvobex.android.taxista.genericdriver.model.Message;
import com.google.gson.JsonObject;
import com.oblania.common.socket.SocketMessageSender;
import com.oblania.common.trip.TypeOperation;
import com.oblania.common.users.UserService;

import de.tavendo.autobahn.WebSocketConnection;

import java.io.File;

public class DriverSocketMessageSender extends SocketMessageSender {
    /**
     * Lazily created shared instance; only the DriverService from the first getInstance call is
     * kept, and later arguments are ignored.
     */
    private static DriverSocketMessageSender mInstance;

    public static DriverSocketMessageSender getInstance(DriverService driverService) {
        if (mInstance == null) mInstance = new DriverSocketMessageSender(driverService);

        return mInstance;
    }

    public DriverSocketMessageSender(UserService service) {
        super(service);
    }

    @Override
    protected WebSocketConnection getConnection() {
        // The connection is a static field of DriverMessageHandler, so every instance of this
        // sender writes to the same socket.
        return DriverMessageHandler.mConnection;
    }

    /**
     * Requires DriverMessageHandler.mConnection to be set before it is called, since it is
     * dereferenced directly.
     */
    public static boolean isConnected() {
        return DriverMessageHandler.mConnection.isConnected();
    }

    /**
     * Within a trip, the location JSON also carries driverService.getOpId(), tying the position to
     * the current operation.
     */
    public void pushLocation(double latitude, double longitude, boolean inTransaction) {
        DriverService driverService = (DriverService) mService;

        if (!inTransaction) getConnection().sendTextMessage(driverService.getLocationJson(latitude, longitude, false));
        else getConnection().sendTextMessage(driverService.getLocationJson(latitude, longitude, true, driverService.getOpId()));
    }

    /**
     * Same as the overload above, but DriverService supplies the coordinates itself.
     */
    public void pushLocation(boolean inTransaction) {
        DriverService driverService = (DriverService) mService;

        if (!inTransaction) getConnection().sendTextMessage(driverService.getLocationJson(false));
        else getConnection().sendTextMessage(driverService.getLocationJson(true, driverService.getOpId()));
    }

    /**
     * The operation id is sent again as an "opid" string, alongside a fixed estimated time of 300
     * sent as text.
     */
    public void assignTrip(long opid) {
        JsonObject jsonObject = createOperationJson(opid, TypeOperation.ASSIGNEDTAXI, "driver/AssignTrip");

        jsonObject.addProperty("email", mService.userInfo().getEmail());
        jsonObject.addProperty("opid", Long.toString(opid));
        jsonObject.addProperty("timeEstimated", Integer.toString(300));
        sendMessage(jsonObject);
    }

    /**
     * The operation id is repeated as a string in "operation_id".
     */
    public void addToQueue(long opid) {
        JsonObject jsonObject = createOperationJson(opid, TypeOperation.ASSIGNEDTAXI, "driver/addToQueue");

        jsonObject.addProperty("operation_id", Long.toString(opid));
        sendMessage(jsonObject);
    }

    public void joinToQueue(long opid) {
        JsonObject jsonObject = createOperationJson(opid, TypeOperation.ASSIGNEDTAXI, "driver/joinToQueue");

        jsonObject.addProperty("operation_id", Long.toString(opid));
        sendMessage(jsonObject);
    }

    /**
     * String.format uses the default locale, so 12.5 may become "12,50"; the replace turns that
     * into "12.50". The amount is sent as a string.
     */
    public void setAmount(long opId, double amount, String additional, String driverId) {
        JsonObject jsonObject = createOperationJson(opId, TypeOperation.COMPLETED, "driver/SetAmount");

        jsonObject.addProperty("driver", driverId);
        jsonObject.addProperty("amount", String.format("%.2f", amount).replace(",", "."));
        jsonObject.addProperty("additionals", additional);
        sendMessage(jsonObject);
    }

    public void acceptTrip(long opid) {
        JsonObject jsonObject = createOperationJson(opid, TypeOperation.ASSIGNEDTAXI, "driver/AcceptTrip");

        jsonObject.addProperty("email", mService.userInfo().getEmail());
        sendMessage(jsonObject);
    }

    public void cancelTrip(long opid, String reason) {
        JsonObject jsonObject = createOperationJson(opid, TypeOperation.CANCELED, "driver/CancelTrip");

        // The reason field is left out when empty; a null reason would throw at isEmpty.
        if (!reason.isEmpty()) jsonObject.addProperty("reason", reason);
        sendMessage(jsonObject);
    }

    /**
     * Shares the HOLDINGUSER type with atTripOrigin; only the action path differs.
     */
    public void ringUser(long opid) {
        JsonObject jsonObject = createOperationJson(opid, TypeOperation.HOLDINGUSER, "driver/RingUser");

        sendMessage(jsonObject);
    }

    public void atTripOrigin(long opid) {
        JsonObject jsonObject = createOperationJson(opid, TypeOperation.HOLDINGUSER, "driver/HoldingUser");

        sendMessage(jsonObject);
    }

    public void passengerOnBoard(long opid) {
        JsonObject jsonObject = createOperationJson(opid, TypeOperation.INTRANSACTION, "driver/InTransactionTrip");

        sendMessage(jsonObject);
    }

    public void finishTrip(long opid) {
        JsonObject jsonObject = createOperationJson(opid, TypeOperation.COMPLETED, "driver/FinishTrip");

        sendMessage(jsonObject);
    }

    /**
     * A plain action message, not built by createOperationJson, so it carries no operation fields,
     * only the driver id and filename.
     */
    public void ackAudioReceived(String filename, String driverId) {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("action", "ackMessageReceived");

        jsonObject.addProperty("id", driverId);
        jsonObject.addProperty("filename", filename);
        sendMessage(jsonObject);
    }

    public void ackPaymentMethodReceived(String token, String opid, String method){
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("action", "PaymentStarted");
        jsonObject.addProperty("token",token);
        jsonObject.addProperty("opid",opid);
        WebSocketConnection connection = getConnection();
        // When the socket is down the ack is not queued; it is simply lost.
        if(connection.isConnected()){
            sendMessage(jsonObject);
        }
    }

    /**
     * The caller chooses the action name, so one method serves several kinds of ack keyed by
     * message id.
     */
    public void ackDriver(String messageId, String actionAck) {
        JsonObject jsonObject= new JsonObject();
        jsonObject.addProperty("action", actionAck);
        jsonObject.addProperty("id", messageId);
        super.sendMessage(jsonObject);
    }

    public void getOperation() {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("action", "getOperation");
        sendMessage(jsonObject);
    }

    public void pong(String token) {
        DriverService driverService = (DriverService) mService;

         // The whole pong text is built by DriverService and written straight to the socket,
         // bypassing sendMessage.
         getConnection().sendTextMessage(driverService.pongDriverJson());
    }

    /* MESSAGES */

    // type_message: 1 = text, 0 = audio
    public void sendText(Contact receiver, String text, String rtaxiId) {
        // Text travels in the "bytes" field with an empty filename.
        sendMessage(receiver, new Message().setBytes(text).setFileName("").setTypeMessage(Utils.TYPE_MESSAGE_TEXT), rtaxiId);
    }

    public void sendAudio(Contact receiver, String pathFile, String rtaxiId) {
        File file = new File(pathFile);
        // Reads the whole audio file into the message; only the last path segment is sent as the
        // filename.
        sendMessage(receiver, new Message().setBytes(Audio.getAudioFileBytes(pathFile)).setFileName(file.getName()).setTypeMessage(Utils.TYPE_MESSAGE_AUDIO), rtaxiId);
    }

    /**
     * The sender id comes from the current user session, and the receiver id and user type from
     * the Contact.
     */
    private void sendMessage(Contact receiver, Message message, String rtaxiId) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("action", "SendMessage");
        jsonObject.addProperty("sender_id", Utils.getUserSession().getId());
        jsonObject.addProperty("type_user_sender", Utils.TYPE_USER_DRIVER);
        jsonObject.addProperty("type", Utils.TYPE_ONE_TO_ONE);
        jsonObject.addProperty("receiver_id", receiver.getId());
        jsonObject.addProperty("type_user_receiver", receiver.getTypeUser());
        jsonObject.addProperty("rtaxi_id", rtaxiId);
        jsonObject.addProperty("filename", message.getFileName());
        jsonObject.addProperty("bytes", message.getBytes());
        jsonObject.addProperty("type_message", message.getTypeMessage());

        // Reads the same static connection that getConnection returns.
        final WebSocketConnection connection = DriverMessageHandler.mConnection;
        if (connection.isConnected()) sendMessage(jsonObject);
    }

    /**
     * Sends a message to every recipient of the given rtaxi.
     * @param message to send
     * @param rtaxi operation rtaxi_id
     */
    public void broadcastText(Message message, String rtaxi){
        sendBroadcastMessage(message, rtaxi);
    }

    /**
     * Same audio packing as sendAudio, but sent as a broadcast to the rtaxi id, with no single
     * receiver.
     */
    public void broadcastAudio(String pathFile, String rtaxi){
        File file = new File(pathFile);
        Message ircMessage = new Message();
        ircMessage.setBytes(Audio.getAudioFileBytes(pathFile)).setFileName(file.getName())
                .setTypeMessage(Utils.TYPE_MESSAGE_AUDIO);

        sendBroadcastMessage(ircMessage, rtaxi);
    }

    /**
     * Unlike the one-to-one payload, this has no receiver fields and a single "type_user" key for
     * the sender's kind. It is logged only after a send.
     */
    private void sendBroadcastMessage(Message ircMessage, String rtaxiId){
        JsonObject json = new JsonObject();
        json.addProperty("action", "SendMessage");
        json.addProperty("sender_id", Utils.getUserSession().getId());

        json.addProperty("type", Utils.TYPE_BROADCAST);
        json.addProperty("type_user", Utils.TYPE_USER_DRIVER);

        json.addProperty("rtaxi_id", rtaxiId);
        json.addProperty("filename", ircMessage.getFileName());
        json.addProperty("bytes", ircMessage.getBytes());
        json.addProperty("type_message", ircMessage.getTypeMessage());


        if(getConnection().isConnected()){
            sendMessage(json);
            Log.d("SENDER IRC MESSAGE >> ", "SOCKET - " + json.toString());
        }
    }
}
