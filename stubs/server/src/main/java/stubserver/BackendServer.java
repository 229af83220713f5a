// Backend stand-in (not the real dispatch server): REST API on 127.0.0.1:18080, chat REST on 18082,
// operator control under /control/ on the API port, and the driver WebSocket on 18081 (DriverSocketServer).
// All three speak TLS only, with the key pair the build makes in target/stub-tls (see pom.xml).
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import javax.net.ssl.*;
import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;

import static stubserver.State.obj;
import static stubserver.State.s;

public class BackendServer {
    private static BackendServer instance;
    State state;
    private HttpServer api, chat;
    DriverSocketServer ws;
    SSLContext tls;

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    /** Starts the listeners once per JVM; every call reseeds the state from data.json. */
    public static synchronized BackendServer start() {
        try {
            if (instance == null) {
                BackendServer b = new BackendServer();
                b.state = b.load();
                b.tls = tls();
                b.api = b.listen(18080);
                b.chat = b.listen(18082);
                b.ws = new DriverSocketServer(b, 18081);
                b.ws.startAndWait();
                instance = b;
            } else instance.reset();
            return instance;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized void stop() {
        if (instance == null) return;
        instance.api.stop(0);
        instance.chat.stop(0);
        try { instance.ws.stop(1000); } catch (InterruptedException ignored) { }
        instance = null;
    }

    /** The server side of TLS, from the build's key store for 127.0.0.1. */
    private static SSLContext tls() throws Exception {
        char[] pass = "stubtls".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore", "target/stub-tls/server.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        return c;
    }

    private State load() throws Exception {
        return new State(System.getProperty("stubserver.data", "stubs/server/data.json"));
    }

    public synchronized void reset() {
        try { state = load(); } catch (Exception e) { throw new RuntimeException(e); }
        ws.closeAll();
    }

    private HttpServer listen(int port) throws IOException {
        HttpsServer h = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        h.setHttpsConfigurator(new HttpsConfigurator(tls));
        h.createContext("/", this::handle);
        h.setExecutor(Executors.newCachedThreadPool());
        h.start();
        return h;
    }

    static Map<String, String> form(String q) throws UnsupportedEncodingException {
        Map<String, String> m = new HashMap<>();
        if (q != null) for (String p : q.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private void handle(HttpExchange x) throws IOException {
        byte[] out;
        int code = 200;
        String type = "application/json; charset=utf-8";
        try {
            Thread.sleep(100); // a network's round trip: the app's screens are drawn before a reply comes
            String body = new String(x.getRequestBody().readAllBytes(), "UTF-8");
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            if (x.getRequestHeaders().getFirst("Content-Type") != null
                    && x.getRequestHeaders().getFirst("Content-Type").startsWith("application/x-www-form-urlencoded")) q.putAll(form(body));
            String path = x.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/|/$", "");
            Object r;
            synchronized (this) {
                r = path.startsWith("control/") ? control(path.substring(8), q, body) : api(path, q);
            }
            if (r instanceof byte[]) { out = (byte[]) r; type = "image/jpeg"; }
            else if (r == null) { out = new byte[0]; code = 404; }
            else out = r.toString().getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            out = String.valueOf(e).getBytes("UTF-8");
            code = 500;
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        if (out.length > 0) x.getResponseBody().write(out);
        x.close();
    }

    static JsonObject status(int st) { return obj("status", st); }

    static JsonObject rows(String key, JsonArray rows) {
        JsonObject o = status(100);
        o.add(key, rows);
        return o;
    }

    private Object api(String path, Map<String, String> q) {
        State st = state;
        switch (path) {
            case "usersTaxistaApi/login": {
                JsonObject req = JsonParser.parseString(q.get("json")).getAsJsonObject(), d = st.driver(s(req, "email"));
                if (d == null || !s(d, "password").equals(s(req, "password")) || !s(d, "rtaxi").equals(s(req, "rtaxi"))) return status(104);
                String token = UUID.randomUUID().toString();
                st.tokens.put(token, s(d, "email"));
                JsonObject r = d.deepCopy();
                for (String k : new String[]{"password", "credit", "debit", "photo"}) r.remove(k);
                r.addProperty("status", 100);
                r.addProperty("token", token);
                return r;
            }
            case "usersTaxistaApi/version":
                return st.version;
            case "taxiApi/displayDriverLogoByEmail": case "taxiApi/displayDriverLogo": {
                JsonObject d = q.containsKey("id") ? st.find(st.drivers, "id", q.get("id")) : st.driver(q.get("email"));
                return d == null || !d.has("photo") ? null : Base64.getDecoder().decode(s(d, "photo"));
            }
            case "inboxApi/send_email":
                st.mails.add(obj("from", q.get("from"), "to", q.get("to"), "subject", q.get("subject"), "message", q.get("message")));
                return status(100);
        }
        JsonObject d = st.byToken(q.get("token"));
        if (d == null) return status(1);
        String email = s(d, "email");
        switch (path) {
            case "usersTaxistaApi/logout":
                st.tokens.remove(q.get("token"));
                return status(100);
            case "usersTaxistaApi/editSettings":
                for (String[] k : new String[][]{{"firstName", "firstName"}, {"lastName", "lastName"}, {"patente", "plate"},
                        {"marca", "brandCompany"}, {"modelo", "model"}, {"phone", "phone"}})
                    if (q.containsKey(k[0])) d.addProperty(k[1], q.get(k[0]));
                return status(100);
            case "usersTaxistaApi/changePassword":
                if (!s(d, "password").equals(q.get("current"))) return status(4);
                d.addProperty("password", q.get("newPass"));
                return obj("status", 100, "token", q.get("token"));
            case "taxiApi/uploadPhoto":
                d.addProperty("photo", Base64.getEncoder().encodeToString(Base64.getMimeDecoder().decode(q.get("image"))));
                return status(100);
            case "taxiApi/getOperationHistory":
                return rows("rows", State.page(st.opsWhere(o -> s(o, "driver").equals(email)
                        && (s(o, "status").equals("COMPLETED") || s(o, "status").equals("CANCELED"))), q.get("page"), 1, 10));
            case "taxiApi/getOperationScheduled":
                return rows("rows", State.page(st.opsWhere(o -> s(o, "type").equals("SCHEDULED") && isOpen(o)
                        && (s(o, "driver").equals(email) || s(o, "driver").isEmpty())), q.get("page"), 1, 10));
            case "taxiApi/getPendingOperationScheduled":
                return rows("rows", State.page(st.opsWhere(o -> s(o, "type").equals("SCHEDULED") && s(o, "driver").isEmpty() && isOpen(o)), q.get("page"), 1, 10));
            case "taxiApi/getOperationPending":
                return rows("rows", State.page(st.opsWhere(o -> s(o, "status").equals("PENDING") && s(o, "driver").isEmpty()), q.get("page"), 1, 10));
            case "taxiApi/getOperationQueue":
                return rows("rows", State.page(st.opsWhere(o -> !s(o, "type").equals("SCHEDULED") && s(o, "driver").isEmpty()
                        && (s(o, "status").equals("PENDING") || s(o, "status").equals("IN_QUEUE"))), q.get("page"), 0, 10));
            case "taxiApi/getCountPendingOperation": {
                JsonObject r = status(100);
                r.add("operations", State.GSON.toJsonTree(st.pendingIds().stream().map(Integer::valueOf).toArray()));
                return r;
            }
            case "taxiApi/acceptDelayTrip": {
                JsonObject o = st.op(q.get("id"));
                if (o == null || !s(o, "driver").isEmpty() || !isOpen(o)) return status(119);
                o.addProperty("driver", email);
                o.addProperty("status", "ASSIGNEDTAXI");
                return status(100);
            }
            case "taxiApi/sendToPendingDelayTrip": {
                JsonObject o = st.op(q.get("id"));
                if (o == null || !s(o, "driver").equals(email)) return status(119);
                o.addProperty("driver", "");
                o.addProperty("status", "PENDING");
                return status(100);
            }
            case "taxiApi/balanceDriver":
                return obj("status", 100, "credit", d.get("credit"), "debit", d.get("debit"));
            case "taxiApi/checkBalance":
                return obj("status", 100, "balance", d.get("credit").getAsDouble() - d.get("debit").getAsDouble());
            case "taxiApi/balance_account": {
                double credit = d.get("credit").getAsDouble(), debit = d.get("debit").getAsDouble();
                if (credit < debit) return status(403);
                d.addProperty("credit", credit - debit);
                d.addProperty("debit", 0);
                return status(200);
            }
            case "taxiApi/payReceipts":
                return rows("rows", State.page(mine(st.receipts, email), q.get("page"), 0, 10));
            case "taxiApi/chargeInvoices":
                return rows("rows", State.page(mine(st.invoices, email), q.get("page"), 0, 10));
            case "oblaNiaOperationsApi/create_trip_anonymous": {
                JsonObject a = JsonParser.parseString(q.get("addressFrom")).getAsJsonObject();
                JsonObject from = obj("street", s(a, "street"), "streetNumber", s(a, "number"), "floor", s(a, "floor"), "appartment", s(a, "apartment"),
                        "lat", Double.parseDouble(s(a, "lat")), "lng", Double.parseDouble(s(a, "lng")));
                JsonObject o = st.newOp(obj("placeFrom", from, "createdBy", email, "is_web_user", q.get("is_web_user")));
                ws.newOperations();
                return obj("status", 100, "id", o.get("id"));
            }
            case "driver/SetAmount": {
                JsonObject o = st.openOp(email);
                if (o == null) return status(119);
                o.addProperty("amount", Double.parseDouble(q.get("price")));
                o.addProperty("status", "COMPLETED");
                return status(100);
            }
            case "taxiApi/getContactList": {
                String t = q.getOrDefault("type", ""), f = q.getOrDefault("searchField", "").toLowerCase();
                int type = Arrays.asList("OPERADOR", "TAXISTA", "MONITOR", "TELEFONISTA").indexOf(t);
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject c : st.allContacts())
                    if (!(c.get("type_user").getAsInt() == 1 && s(c, "email").equals(email)) && (type < 0 || c.get("type_user").getAsInt() == type) && matches(c, f)) l.add(c);
                return rows("rows", State.page(l, q.get("page"), 0, 10));
            }
            case "chat/conversation/list": {
                String me = s(d, "id"), f = q.getOrDefault("searchField", "").toLowerCase();
                Map<String, JsonObject> last = new LinkedHashMap<>();
                for (JsonElement e : st.messages) {
                    JsonObject m = e.getAsJsonObject();
                    if (m.get("type").getAsInt() != 1) continue;
                    if (s(m, "sender_id").equals(me) && m.get("type_user_sender").getAsInt() == 1) last.put(s(m, "receiver_id") + "/" + s(m, "type_user_receiver"), m);
                    else if (s(m, "receiver_id").equals(me) && m.get("type_user_receiver").getAsInt() == 1) last.put(s(m, "sender_id") + "/" + s(m, "type_user_sender"), m);
                }
                List<JsonObject> l = new ArrayList<>();
                for (Map.Entry<String, JsonObject> e : last.entrySet()) {
                    String[] k = e.getKey().split("/");
                    JsonObject other = st.contact(k[0], Integer.parseInt(k[1]));
                    if (other == null || !matches(other, f)) continue;
                    JsonObject c = obj("id", e.getKey(), "in_conversation", true, "updated_at", s(e.getValue(), "created_at"),
                            "sender", st.contact(me, 1), "receiver", other, "message_chat", st.basicMsg(e.getValue()));
                    l.add(c);
                }
                l.sort((a, b) -> s(b, "updated_at").compareTo(s(a, "updated_at")));
                return rows("data", State.page(l, q.get("page"), 0, 10));
            }
            case "chat/conversation": {
                String me = s(d, "id"), other = q.get("receiver_id");
                List<JsonObject> l = new ArrayList<>();
                for (int i = st.messages.size() - 1; i >= 0; i--) {
                    JsonObject m = st.messages.get(i).getAsJsonObject();
                    if (m.get("type").getAsInt() == 1 && (s(m, "sender_id").equals(me) && s(m, "receiver_id").equals(other)
                            || s(m, "sender_id").equals(other) && s(m, "receiver_id").equals(me))) l.add(st.fullMsg(m));
                }
                return rows("data", State.page(l, q.get("page"), 0, 10));
            }
            case "chat/irc": {
                List<JsonObject> l = new ArrayList<>();
                for (int i = st.messages.size() - 1; i >= 0; i--)
                    if (st.messages.get(i).getAsJsonObject().get("type").getAsInt() == 0) l.add(st.fullMsg(st.messages.get(i).getAsJsonObject()));
                return rows("data", State.page(l, q.get("page"), 0, 10));
            }
            case "chat/media/details": {
                JsonObject m = st.find(st.messages, "id", q.get("id"));
                if (m == null) return status(404);
                JsonObject r = status(100);
                r.add("data", obj("bytes", s(m, "bytes"), "filename", s(m, "filename")));
                return r;
            }
        }
        return null;
    }

    static boolean isOpen(JsonObject o) { return !s(o, "status").equals("COMPLETED") && !s(o, "status").equals("CANCELED"); }

    static boolean matches(JsonObject c, String f) {
        return (s(c, "first_name") + " " + s(c, "last_name") + " " + s(c, "email")).toLowerCase().contains(f);
    }

    static List<JsonObject> mine(JsonArray a, String email) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : a) if (s(e.getAsJsonObject(), "driver").equals(email)) l.add(e.getAsJsonObject());
        return l;
    }

    private Object control(String path, Map<String, String> q, String body) {
        String email = q.get("driver");
        switch (path) {
            case "offer": return q.containsKey("id") ? offerTrip(email, q.get("id")) : offerTrip(email, JsonParser.parseString(body).getAsJsonObject());
            case "send": return obj("sent", send(email, body));
            case "close": return obj("closed", close(email, Integer.parseInt(q.getOrDefault("code", "3000"))));
            case "state": return email == null ? obj("operations", state.ops, "mails", state.mails, "messages", state.messages) : driver(email);
            case "version": setVersion(Integer.parseInt(q.get("code"))); return state.version;
            case "patch":
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) state.driver(email).add(e.getKey(), e.getValue());
                return state.driver(email);
            case "reset": reset(); return status(100);
        }
        return null;
    }

    /** Creates a pending trip with the given fields (user, placeFrom, placeTo, comments, options...) and offers it to the
     *  driver as newTrip; returns the operation. */
    public synchronized JsonObject offerTrip(String email, JsonObject trip) {
        return offerTrip(email, s(state.newOp(trip), "id"));
    }

    /** Offers an existing operation (e.g. a pending one) to the driver as newTrip; null if there is no such operation. */
    public synchronized JsonObject offerTrip(String email, String id) {
        JsonObject o = state.op(id);
        if (o == null) return null;
        if (!o.has("offered")) o.add("offered", new JsonArray());
        o.getAsJsonArray("offered").add(email);
        ws.push(email, obj("action", "newTrip", "operation", state.view(o)));
        return o;
    }

    /** Sends any frame (JSON text) to the driver's socket; false when the driver is not connected. A passenger or company
     *  CancelTrip cancels its operation and a company SetAmount completes it with the frame's amount, as the backend
     *  does, so a later getOperation does not bring it back. */
    public synchronized boolean send(String email, String json) {
        JsonObject f = JsonParser.parseString(json).getAsJsonObject(), o = state.op(s(f, "opid"));
        if (o != null && s(f, "action").matches("(passenger|company)/CancelTrip")) o.addProperty("status", "CANCELED");
        if (o != null && s(f, "action").equals("company/SetAmount")) {
            o.addProperty("status", "COMPLETED");
            if (f.has("amount")) o.addProperty("amount", Double.parseDouble(s(f, "amount")));
        }
        return ws.push(email, f);
    }

    /** Tells the connected dispatcher drivers the ids of the pending operations (newOperations). */
    public synchronized void newOperations() { ws.newOperations(); }

    public synchronized boolean close(String email, int code) { return ws.close(email, code); }

    /** Frames the driver's app has sent over the socket, oldest first. */
    public synchronized List<JsonObject> received(String email) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : state.live(email).getAsJsonArray("received")) l.add(e.getAsJsonObject());
        return l;
    }

    /** What the stand-in holds for a driver: profile, socket record (location, frames, sms; the port of the app's end of the
     *  socket it holds), operations, mails. */
    public synchronized JsonObject driver(String email) {
        JsonObject r = state.live(email).deepCopy();
        r.add("profile", state.driver(email));
        r.addProperty("connected", ws.connected(email));
        r.addProperty("port", ws.port(email));
        r.add("operations", State.GSON.toJsonTree(state.opsWhere(o -> s(o, "driver").equals(email))));
        r.add("mails", state.mails);
        return r;
    }

    public synchronized JsonArray mails() { return state.mails; }

    public synchronized JsonArray operations() { return state.ops; }

    public synchronized void setVersion(int code) { state.version.addProperty("version_code", code); }
}
