/*
 * Reads the filename, the sender and the "bytes" payload from an incoming audio message JSON. Each
 * method returns null when its field is missing or of the wrong type, after reporting the
 * JSONException to Mint and printing the stack trace.
 */
package com.zenvobex.android.taxista.genericdriver.socket;

import com.splunk.mint.Mint;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayAudioMessageParser {
    public String parseFilename(JSONObject message){
        String res = null;
        try {
            res = message.getString("filename");
        } catch (JSONException e) {
            Mint.logException(e);
            e.printStackTrace();
        }

        return res;
    }

    /**
     * The first non-null key wins: "operator" gives a SenderOperator, while "driver" or else
     * "sender_id" gives a SenderDriver. All three need "sender_name", and with none of the keys
     * present the result is null.
     */
    public Sender parseSender(JSONObject message){
        Sender res = null;
        try {
            if(!message.isNull("operator"))
                res = new SenderOperator(message.getString("sender_name"), message.getString("operator"));
            else if(!message.isNull("driver"))
                res = new SenderDriver(message.getString("sender_name"), message.getString("driver"));
            else if(!message.isNull("sender_id"))
                res = new SenderDriver(message.getString("sender_name"), message.getString("sender_id"));
        } catch (JSONException e) {
            Mint.logException(e);
            e.printStackTrace();
        }

        return res;
    }

    public String parseData(JSONObject message){
        String res = null;
        try {
            res = message.getString("bytes");
        } catch (JSONException e) {
            Mint.logException(e);
            e.printStackTrace();
        }

        return res;
    }
}
