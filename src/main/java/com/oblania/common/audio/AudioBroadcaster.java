package com.oblania.common.audio;

import android.util.Base64;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import de.tavendo.autobahn.WebSocketConnection;

/**
 * Sends a recorded clip over the socket as one frame: action, filename, Base64 bytes and the
 * sender ids (operator only when given).
 */
public class AudioBroadcaster {
    private final String operatorId, userId, action, rtaxiId;
    private final WebSocketConnection connection;

    public AudioBroadcaster(String operatorId, String userId, String action, String rtaxiId,
            WebSocketConnection connection) {
        this.operatorId = operatorId;
        this.userId = userId;
        this.action = action;
        this.rtaxiId = rtaxiId;
        this.connection = connection;
    }

    /** False when the socket is down or the clip cannot be read. */
    public boolean send(File clip) {
        // Checked first, so the clip is not read when the socket is down.
        if (!connection.isConnected()) return false;
        byte[] bytes;
        try {
            RandomAccessFile in = new RandomAccessFile(clip, "r");
            // The whole clip is read into memory and sent as one frame.
            bytes = new byte[(int) in.length()];
            in.readFully(bytes);
            in.close();
        } catch (IOException e) {
            return false;
        }
        JsonObject frame = new JsonObject();
        frame.addProperty("action", action);
        frame.addProperty("filename", clip.getName());
        // NO_WRAP keeps the Base64 text on one line with no newlines.
        frame.addProperty("bytes", Base64.encodeToString(bytes, Base64.NO_WRAP));
        if (operatorId != null && !operatorId.isEmpty()) frame.addProperty("operator", operatorId);
        // The same userId goes out as both driver and sender_id.
        frame.addProperty("driver", userId);
        frame.addProperty("sender_id", userId);
        frame.addProperty("rtaxi", rtaxiId);
        // True means the frame was handed to the socket, not that it arrived.
        connection.sendTextMessage(frame.toString());
        return true;
    }
}
