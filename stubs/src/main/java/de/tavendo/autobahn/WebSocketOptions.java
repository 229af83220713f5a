// Stand-in for autobahn's WebSocketOptions. WebSocketConnection applies tcpNoDelay and the frame
// payload limit to Java-WebSocket; the other settings have no counterpart there and are ignored.
package de.tavendo.autobahn;

public class WebSocketOptions {

    int maxFramePayloadSize = Integer.MAX_VALUE;
    boolean tcpNoDelay = true;

    public void setMaxFramePayloadSize(int size) {
        maxFramePayloadSize = size;
    }

    public void setMaxMessagePayloadSize(int size) {
    }

    public void setSocketReceiveTimeout(int millis) {
    }

    public void setReconnectInterval(int millis) {
    }

    public void setValidateIncomingUtf8(boolean validate) {
    }

    public void setTcpNoDelay(boolean noDelay) {
        tcpNoDelay = noDelay;
    }
}
