// Backend stand-in (not the real dispatch server): the driver WebSocket on 127.0.0.1:18081/driver, over TLS (wss).
// Checks the token of the connect query, records what the app sends and answers it from the shared State.
package stubserver;

import com.google.gson.*;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

import static stubserver.State.obj;
import static stubserver.State.s;

class DriverSocketServer extends WebSocketServer {
    /** Actions whose frames the app confirms (sendAck), so they go out with message_need_confirmation. */
    private static final Set<String> CONFIRMED = new HashSet<>(Arrays.asList("NEW_TRIP", "ACCEPT_TRIP", "RING_USER", "HOLDING_USER",
            "IN_TRANSACTION_TRIP", "FINISH_TRIP", "SET_AMOUNT", "CANCEL_TRIP", "NEW_OPERATIONS", "NEW_MESSAGE"));
    private final BackendServer b;
    private final Map<String, WebSocket> conns = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private long nextPush = 1;

    DriverSocketServer(BackendServer b, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.b = b;
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(b.tls));
    }

    void startAndWait() throws InterruptedException {
        start();
        started.await(10, TimeUnit.SECONDS);
    }

    @Override
    public void onStart() { started.countDown(); }

    @Override
    public void onOpen(WebSocket c, ClientHandshake h) {
        String res = h.getResourceDescriptor();
        int i = res.indexOf('?');
        synchronized (b) {
            try {
                Map<String, String> q = BackendServer.form(i < 0 ? "" : res.substring(i + 1));
                JsonObject d = b.state.byToken(q.get("token"));
                if (!res.startsWith("/driver") || d == null || !s(d, "id").equals(q.get("id"))) {
                    c.close(1008, "invalid token");
                    return;
                }
                String email = s(d, "email");
                c.setAttachment(email);
                WebSocket old = conns.put(email, c);
                if (old != null && old != c) old.close(1000, "replaced");
                JsonObject l = b.state.live(email);
                l.add("query", State.GSON.toJsonTree(q));
                if (!q.getOrDefault("lat", "").isEmpty()) { l.addProperty("lat", q.get("lat")); l.addProperty("lng", q.get("lng")); }
            } catch (Exception e) {
                e.printStackTrace();
                c.close(1011, "error");
            }
        }
    }

    @Override
    public void onClose(WebSocket c, int code, String reason, boolean remote) {
        if (c.getAttachment() != null) conns.remove(c.<String>getAttachment(), c);
    }

    @Override
    public void onError(WebSocket c, Exception e) { e.printStackTrace(); }

    /** Enum name the app's parseAction gives an action: text after the first '/', camelCase to UPPER_SNAKE. */
    static String kind(String action) {
        return action.substring(action.indexOf('/') + 1).replaceAll("(.)(\\p{Upper})", "$1_$2").toUpperCase();
    }

    @Override
    public void onMessage(WebSocket c, String text) {
        String email = c.getAttachment();
        if (email == null) return;
        synchronized (b) {
            try {
                handle(email, JsonParser.parseString(text).getAsJsonObject());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handle(String email, JsonObject f) {
        State st = b.state;
        JsonObject me = st.driver(email), l = st.live(email);
        l.getAsJsonArray("received").add(f);
        String action = s(f, "action"), opid = s(f, "opid");
        JsonObject op = st.op(opid);
        switch (kind(action)) {
            case "PULLING_TRIPS": case "PULL_IN_TRANSACTION": case "PONG":
                for (String k : new String[]{"state", "lat", "lng", "date_client"}) if (f.has(k)) l.add(k, f.get(k));
                if (f.has("opid")) l.add("opid", f.get("opid"));
                l.addProperty(action.equals("Pong") ? "pongs" : "count", l.get(action.equals("Pong") ? "pongs" : "count").getAsInt() + 1);
                break;
            case "GET_OPERATION": {
                JsonObject o = st.openOp(email);
                if (o != null) {
                    JsonObject v = st.view(o);
                    v.addProperty("action", "getOperation");
                    push(email, v);
                }
                break;
            }
            case "ACCEPT_TRIP":
                if (op == null) push(email, obj("action", "driver/AcceptTrip", "message", 404));
                else if (!s(op, "driver").isEmpty() && !s(op, "driver").equals(email)) push(email, obj("action", "company/AnotherDriverAssigned", "opid", opid));
                else {
                    op.addProperty("driver", email);
                    op.addProperty("status", "ASSIGNEDTAXI");
                    push(email, obj("action", "driver/AcceptTrip", "operation", st.view(op)));
                    if (op.has("offered")) for (JsonElement e : op.getAsJsonArray("offered"))
                        if (!e.getAsString().equals(email)) push(e.getAsString(), obj("action", "company/AnotherDriverAssigned", "opid", opid));
                }
                break;
            case "HOLDING_USER": case "IN_TRANSACTION_TRIP": case "FINISH_TRIP": case "CANCEL_TRIP": case "SET_AMOUNT":
                if (op == null || !s(op, "driver").equals(email)) break;
                op.addProperty("status", s(f, "status"));
                if (f.has("reason")) op.add("reason", f.get("reason"));
                if (f.has("amount")) op.addProperty("amount", Double.parseDouble(s(f, "amount")));
                if (f.has("additionals")) op.add("additionals", f.get("additionals"));
                JsonObject echo = obj("action", action, "opid", opid, "status", s(f, "status"));
                if (f.has("amount")) echo.add("amount", f.get("amount"));
                push(email, echo);
                break;
            case "RING_USER":
                push(email, obj("action", action, "opid", opid));
                break;
            case "SEND_SMS":
                l.getAsJsonArray("sms").add(f);
                break;
            case "JOIN_TO_QUEUE": case "ADD_TO_QUEUE":
                op = st.op(s(f, "operation_id"));
                if (op == null) break;
                if (!op.has("queue")) op.add("queue", new JsonArray());
                if (!op.getAsJsonArray("queue").contains(new JsonPrimitive(email))) op.getAsJsonArray("queue").add(email);
                if (!op.has("queuedAt")) op.addProperty("queuedAt", System.currentTimeMillis());
                op.addProperty("status", "IN_QUEUE");
                push(email, obj("action", action.contains("join") ? "driver/JoinToQueue" : "driver/AcceptQueue", "opid", s(op, "id")));
                break;
            case "SEND_MESSAGE": {
                JsonObject m = st.addMessage(f), out = st.basicMsg(m);
                out.addProperty("action", "NewMessage");
                if (m.get("type").getAsInt() == 0) {
                    for (String e : conns.keySet()) if (!e.equals(email)) push(e, out.deepCopy());
                } else if (m.get("type_user_receiver").getAsInt() == 1) {
                    JsonObject r = st.find(st.drivers, "id", s(m, "receiver_id"));
                    if (r != null) push(s(r, "email"), out);
                }
                break;
            }
            case "ALERT_NEW_AUDIO_BROADCAST":
                for (String e : conns.keySet()) if (!e.equals(email))
                    push(e, obj("action", "AlertNewAudioBroadcast", "filename", s(f, "filename"), "bytes", s(f, "bytes"),
                            "sender_name", s(me, "firstName") + " " + s(me, "lastName"), "driver", s(me, "id"), "sender_id", s(me, "id")));
                break;
            case "ACK_CHAT_RECEIVED": {
                JsonObject m = st.find(st.messages, "id", s(f, "id"));
                if (m != null) m.getAsJsonArray("recipients_ack").add(Integer.parseInt(s(me, "id")));
                break;
            }
        }
    }

    /** Sends a frame to the driver, adding message_id and message_need_confirmation; false if not connected. */
    boolean push(String email, JsonObject f) {
        if (!f.has("message_id")) f.addProperty("message_id", "p" + nextPush++);
        if (!f.has("message_need_confirmation")) f.addProperty("message_need_confirmation", CONFIRMED.contains(kind(s(f, "action"))));
        b.state.live(email).getAsJsonArray("sent").add(f);
        WebSocket c = conns.get(email);
        if (c == null || !c.isOpen()) return false;
        c.send(f.toString());
        return true;
    }

    /** Tells the connected dispatcher drivers the ids of the pending operations. */
    void newOperations() {
        String ids = String.join(",", b.state.pendingIds());
        for (String e : conns.keySet())
            if (b.state.driver(e).get("hasDriverDispatcherFunction").getAsBoolean()) push(e, obj("action", "newOperations", "operations", ids));
    }

    boolean connected(String email) { return conns.containsKey(email); }

    /** The app-side port of the driver's socket the stand-in holds (0 when none). */
    int port(String email) {
        WebSocket c = conns.get(email);
        return c == null ? 0 : c.getRemoteSocketAddress().getPort();
    }

    boolean close(String email, int code) {
        WebSocket c = conns.remove(email);
        if (c != null) c.close(code, "closed by operator");
        return c != null;
    }

    void closeAll() { for (String e : new ArrayList<>(conns.keySet())) close(e, 1001); }
}
