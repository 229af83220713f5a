// Stand-in for autobahn's WebSocketConnectionHandler: callbacks of a WebSocketConnection, all run
// on the main looper.
package de.tavendo.autobahn;

public class WebSocketConnectionHandler {

    public void onOpen() {
    }

    public void onTextMessage(String payload) {
    }

    /** code is the close code the server sent, or Java-WebSocket's own (e.g. 1006) on a drop. */
    public void onClose(int code, String reason) {
    }
}
