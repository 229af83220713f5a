/*
 * Converts chat API JSON into Message, Contact and Chat models. parseToChat reads both
 * participants with parseToContact and, when present, the last message with parseToMessageBasic,
 * which expects flat sender fields. parseToMessage reads the full nested sender object instead.
 * The public parsers that catch JSONException log it and return null, while parseToContact throws
 * it, so a bad contact makes the whole chat null.
 */
package com.zenvobex.android.taxista.genericdriver.global;

import com.zenvobex.android.taxista.genericdriver.model.Chat;
import com.zenvobex.android.taxista.genericdriver.model.Contact;
import com.zenvobex.android.taxista.genericdriver.model.Message;
import com.oblania.common.application.CommonSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse JSon to Java Objects
 */
public class ParseJsonUtil {

    /**
     * Parse JSonObject to Message Object
     *
     * @param jsonMessage JSon message with full sender data
     * @return the message, or null if a field is missing
     */
    public static Message parseToMessage(JSONObject jsonMessage) {
        Message message = null;
        try {
            // getString and getInt throw on a missing key, which jumps to the catch and leaves
            // message null.
            String bytes = jsonMessage.getString("bytes");
            String id = jsonMessage.getString("id");
            Integer type = jsonMessage.getInt("type");
            Integer typeMessage = jsonMessage.getInt("type_message");
            // The directory constant is concatenated straight onto the name, so the constant must
            // end with a separator.
            String fileName = Global.AUDIO_DESTINATION_DIRECTORY + jsonMessage.getString("filename");
            String createdAt = jsonMessage.getString("created_at");
            JSONArray jsonRecipientsAcks = jsonMessage.getJSONArray("recipients_ack");
            // A bad entry leaves null slots in the array instead of failing the message.
            Integer[] recipientsAcks = parseRecipients(jsonRecipientsAcks);
            JSONArray jsonRecipients = jsonMessage.getJSONArray("recipients");
            Integer[] recipients = parseRecipients(jsonRecipients);

            JSONObject jsonSender = jsonMessage.getJSONObject("sender");
            Integer senderId = jsonSender.getInt("id");
            String senderFirstName = jsonSender.getString("first_name");
            String senderLastName = jsonSender.getString("last_name");
            String senderPhone = jsonSender.getString("phone");
            String senderEmail = jsonSender.getString("email");
            int typeUserSender = jsonSender.getInt("type_user");

            // The avatar URL appends the raw email to the host as a query value.
            Contact sender =  new Contact().setPhone(senderPhone).setTypeUser(typeUserSender).setId(senderId)
                    .setFirstName(senderFirstName).setLastName(senderLastName).setEmail(senderEmail)
                    .setImageURL(CommonSettings.API.HOST + "taxiApi/displayDriverLogoByEmail?email=" + senderEmail);

            message = new Message();
            // The creation time passes through two Utils conversions before it is stored as a
            // date.
            message.setBytes(bytes).setId(id).setType(type).setTypeMessage(typeMessage).setFileName(fileName)
                    .setCreatedAt(Utils.parseToDate(Utils.parseToFormatDate(createdAt)))
                    .setRecipientsAck(recipientsAcks).setRecipients(recipients).setSender(sender);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Parse JSonObject to Message Object
     *
     * @param jsonMessage JSon message with only the sender id and name
     * @return the message, or null if a field is missing
     */
    public static Message parseToMessageBasic(JSONObject jsonMessage) {
        Message message = null;
        try {
            int type = jsonMessage.getInt("type");
            int senderId = jsonMessage.getInt("sender_id");
            // type_user_sender wins when present; otherwise type_user must exist or the message is
            // null.
            int typeUser = jsonMessage.has("type_user_sender")
                    ? jsonMessage.getInt("type_user_sender")
                    : jsonMessage.getInt("type_user");
            // A missing message_id gives an empty id instead of failing.
            String messageId = (jsonMessage.has("message_id") ? jsonMessage.getString("message_id") :"");
            String filename = jsonMessage.getString("filename");
            String bytes = jsonMessage.getString("bytes");
            String senderName = jsonMessage.getString("sender_name");
            String createdAt = jsonMessage.getString("created_at");
            int typeMessage = jsonMessage.getInt("type_message");

            Contact sender =  new Contact().setTypeUser(typeUser);
            // The email is a fixed literal, not read from the JSON, and the avatar is looked up by
            // sender id.
            sender.setId(senderId).setFirstName(senderName).setEmail("test@test.com")
                    .setImageURL(CommonSettings.API.HOST + "/taxiApi/displayDriverLogo?id=" + senderId);

            message = new Message().setId(messageId).setType(type).setTypeMessage(typeMessage)
                    .setFileName(Global.AUDIO_DESTINATION_DIRECTORY + filename).setBytes(bytes).setSender(sender)
            .setCreatedAt(Utils.parseToDate(Utils.parseToFormatDate(createdAt)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Reads the user ids of a recipients array; stops at the first invalid entry.
     */
    private static Integer[] parseRecipients(JSONArray jsonRecipients) {
        // The array is sized up front, so with [5, "x", 7] the loop stops at "x" and returns [5,
        // null, null].
        Integer[] recipients = new Integer[jsonRecipients.length()];
        try {
            for (int i = 0; i < jsonRecipients.length(); i++) {
                recipients[i] = jsonRecipients.getInt(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return recipients;
    }

    /**
     * Parse JSon user to Contact Object
     */
    public static Contact parseToContact(JSONObject jsonSender) throws JSONException{
            // Unlike the other parsers, this one propagates JSONException to the caller.
            Contact sender = new Contact();
            Integer senderId = jsonSender.getInt("id");
            String senderFirstName = jsonSender.getString("first_name");
            String senderLastName = jsonSender.getString("last_name");
            String senderPhone = jsonSender.getString("phone");
            String senderEmail = jsonSender.getString("email");
            // type_user_receiver wins over type_user when both exist.
            int typeUserSender = jsonSender.has("type_user_receiver")
                    ? jsonSender.getInt("type_user_receiver")
                    : jsonSender.getInt("type_user");

            sender.setPhone(senderPhone).setTypeUser(typeUserSender).setId(senderId)
                    .setFirstName(senderFirstName).setLastName(senderLastName).setEmail(senderEmail)
                    .setImageURL(CommonSettings.API.HOST + "taxiApi/displayDriverLogoByEmail?email=" + senderEmail);
            return sender;
    }

    /**
     * Parse JSon to Chat Object
     *
     * @param jsonChat JSon Object with format Api
     * @return the chat, or null if a field is missing
     */
    public static Chat parseToChat(JSONObject jsonChat) {
        Chat chat = null;
        try {
            String id = jsonChat.getString("id");
            // in_conversation decides which JSon key holds the sender and which the receiver
            Boolean inConversation = jsonChat.getBoolean("in_conversation");
            // The chat's updated time is read from updated_at.
            String updatedAt = jsonChat.getString("updated_at");

            // When in_conversation is true the keys map directly; when false, the "receiver"
            // object becomes the sender and "sender" becomes the receiver.
            String keySender = inConversation ? "sender" : "receiver";
            String keyReceiver = inConversation ? "receiver" : "sender";
            Contact sender = parseToContact(jsonChat.getJSONObject(keySender));
            Contact receiver = parseToContact(jsonChat.getJSONObject(keyReceiver));

            // message_chat must exist as an object, even an empty one.
            JSONObject jsonMessage = jsonChat.getJSONObject("message_chat");

            Message message = null;

            // An empty object leaves the last message null while the chat is still built; a
            // malformed one also yields null, because parseToMessageBasic catches its own errors.
            if(jsonMessage.length() > 0) message = parseToMessageBasic(jsonMessage);


            chat = new Chat().setId(id).setUpdatedAt(Utils.parseToDate(Utils.parseToFormatDate(updatedAt))).setInConversation(inConversation)
                    .setSender(sender).setReceiver(receiver).setLastMessage(message);
        } catch (JSONException e){
            e.printStackTrace();
        }
        return chat;
    }
}
