// Stand-in for autobahn's WebSocketConnection, built on Java-WebSocket's client. Every handler
// callback is posted to the main looper.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.DefaultExtension;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ServerHandshake;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;

public class WebSocketConnection {

    private static final String TAG = "WebSocketConnection";
    private volatile WebSocketClient client;

    /** Opens the socket in the background; throws while a previous connection is still live. */
    public void connect(String wsUri, final WebSocketConnectionHandler handler, WebSocketOptions options)
            throws WebSocketException {
        WebSocketClient current = client;
        if (current != null && !current.isClosed()) {
            throw new WebSocketException("already connected");
        }
        URI uri;
        try {
            uri = new URI(wsUri);
        } catch (URISyntaxException e) {
            throw new WebSocketException("invalid WebSocket URI " + wsUri);
        }
        final Handler main = new Handler(Looper.getMainLooper());
        WebSocketClient c = new WebSocketClient(uri, new Draft_6455(
                Collections.<IExtension>singletonList(new DefaultExtension()), options.maxFramePayloadSize)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                main.post(new Runnable() {
                    public void run() {
                        handler.onOpen();
                    }
                });
            }

            @Override
            public void onMessage(final String message) {
                main.post(new Runnable() {
                    public void run() {
                        handler.onTextMessage(message);
                    }
                });
            }

            @Override
            public void onClose(final int code, final String reason, boolean remote) {
                main.post(new Runnable() {
                    public void run() {
                        // The code handed on is Java-WebSocket's close code (such as 1000 or
                        // 1006), not autobahn's own small constants such as CLOSE_NORMAL or
                        // CLOSE_CONNECTION_LOST.
                        handler.onClose(code, reason);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                Log.w(TAG, "WebSocket error", e);
            }
        };
        c.setTcpNoDelay(options.tcpNoDelay);
        client = c;
        c.connect();
    }

    public boolean isConnected() {
        WebSocketClient c = client;
        return c != null && c.isOpen();
    }

    /** Messages sent while not open are dropped. */
    public void sendTextMessage(String payload) {
        WebSocketClient c = client;
        if (c != null && c.isOpen()) {
            try {
                c.send(payload);
                return;
            } catch (RuntimeException e) {
                Log.w(TAG, "send failed", e);
            }
        }
        Log.w(TAG, "not connected, message dropped");
    }

    /** Closes with a normal close frame; onClose follows. */
    public void disconnect() {
        WebSocketClient c = client;
        if (c != null) c.close();
    }

    /** Drops the TCP connection without a close handshake; onClose follows with 1006. */
    public void forceDisconnect() {
        WebSocketClient c = client;
        if (c == null) return;
        Socket s = c.getSocket();
        try {
            if (s != null) s.close();
        } catch (IOException e) {
            Log.w(TAG, "forceDisconnect", e);
        }
    }
}
