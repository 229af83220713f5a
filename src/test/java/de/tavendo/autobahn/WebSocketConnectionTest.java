package de.tavendo.autobahn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import stubserver.BackendServer;

/** Issue 3: the autobahn replacement against the backend stand-in's driver socket. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketConnectionTest {
    final WebSocketConnection conn = new WebSocketConnection();
    final List<String> events = new ArrayList<>();
    boolean offMain;

    @After
    public void close() {
        conn.disconnect();
    }

    void waitFor(int n) throws InterruptedException {
        for (int i = 0; i < 500 && events.size() < n; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(events.toString(), n, events.size());
    }

    @Test
    public void framesAndTheServersCloseCodeArriveOnTheMainLooper() throws Exception {
        BackendServer server = BackendServer.start();
        String json = URLEncoder.encode("{\"email\":\"driver1@fleet.example\",\"password\":\"secret1\",\"rtaxi\":\"company@fleet.example\"}", "UTF-8");
        try (InputStream in = new URL("http://127.0.0.1:18080/usersTaxistaApi/login?json=" + json).openStream()) {
            String token = JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject().get("token").getAsString();
            conn.connect("ws://127.0.0.1:18081/driver?id=1&token=" + token, new WebSocketConnectionHandler() {
                public void onOpen() { record("open"); }
                public void onTextMessage(String payload) { record(JsonParser.parseString(payload).getAsJsonObject().get("action").getAsString()); }
                public void onClose(int code, String reason) { record("close " + code); }
            }, new WebSocketOptions());
        }
        waitFor(1);
        assertTrue(conn.isConnected());
        conn.sendTextMessage("{\"action\":\"driver/RingUser\",\"opid\":\"7\"}");
        waitFor(2);
        assertEquals("driver/RingUser", events.get(1));
        server.close("driver1@fleet.example", 3000);
        waitFor(3);
        assertEquals("close 3000", events.get(2));
        assertFalse(conn.isConnected());
        assertFalse(offMain);
    }

    void record(String event) {
        offMain |= Looper.myLooper() != Looper.getMainLooper();
        events.add(event);
    }
}
