// Stand-in for autobahn's WebSocketOptions. WebSocketConnection applies tcpNoDelay and the frame
// payload limit to Java-WebSocket; the other settings have no counterpart there and are only kept.
package de.tavendo.autobahn;

public class WebSocketOptions {

    int maxFramePayloadSize = Integer.MAX_VALUE;
    int maxMessagePayloadSize = Integer.MAX_VALUE;
    int socketReceiveTimeout;
    int reconnectInterval;
    boolean validateIncomingUtf8 = true;
    boolean tcpNoDelay = true;

    public void setMaxFramePayloadSize(int size) {
        maxFramePayloadSize = size;
    }

    public void setMaxMessagePayloadSize(int size) {
        maxMessagePayloadSize = size;
    }

    public void setSocketReceiveTimeout(int millis) {
        socketReceiveTimeout = millis;
    }

    public void setReconnectInterval(int millis) {
        reconnectInterval = millis;
    }

    public void setValidateIncomingUtf8(boolean validate) {
        validateIncomingUtf8 = validate;
    }

    public void setTcpNoDelay(boolean noDelay) {
        tcpNoDelay = noDelay;
    }
}
