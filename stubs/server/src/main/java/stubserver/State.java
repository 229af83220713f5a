// Backend stand-in (not the real dispatch server): the in-memory state it serves, seeded from data.json.
package stubserver;

import com.google.gson.*;

import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;

class State {
    static final Gson GSON = new Gson();
    final JsonArray drivers, contacts, ops, invoices, receipts, messages, mails = new JsonArray();
    final JsonObject version;
    final Map<String, String> tokens = new HashMap<>();     // token -> driver email
    final Map<String, JsonObject> live = new HashMap<>();   // driver email -> socket-side record
    long nextOp = 5000, nextMsg = 1000;

    State(String path) throws Exception {
        JsonObject d = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)), "UTF-8")).getAsJsonObject();
        drivers = d.getAsJsonArray("drivers");
        contacts = d.getAsJsonArray("contacts");
        ops = d.getAsJsonArray("operations");
        invoices = d.getAsJsonArray("invoices");
        receipts = d.getAsJsonArray("receipts");
        messages = d.getAsJsonArray("messages");
        version = d.getAsJsonObject("version");
        for (JsonElement e : ops) fill(e.getAsJsonObject());
    }

    static String now(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    static String s(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    /** Gives an operation every key the app's HistoryItem/DriverTrip parsing requires. */
    JsonObject fill(JsonObject op) {
        for (String k : new String[]{"driver", "comments", "executionTime", "status", "type"})
            if (!op.has(k)) op.addProperty(k, k.equals("status") ? "PENDING" : k.equals("type") ? "REGULAR" : "");
        if (!op.has("createdDate")) op.addProperty("createdDate", now("yyyy-MM-dd HH:mm"));
        if (!op.has("options")) op.add("options", new JsonObject());
        if (s(op, "status").equals("IN_QUEUE") && !op.has("queuedAt")) op.addProperty("queuedAt", System.currentTimeMillis());
        JsonObject u = op.has("user") ? op.getAsJsonObject("user") : new JsonObject();
        for (String k : new String[]{"firstName", "lastName", "companyName", "phone"}) if (!u.has(k)) u.addProperty(k, "");
        if (!u.has("isCC")) u.addProperty("isCC", false);
        op.add("user", u);
        for (String p : new String[]{"placeFrom", "placeTo"}) {
            JsonObject pl = op.has(p) ? op.getAsJsonObject(p) : new JsonObject();
            for (String k : new String[]{"street", "streetNumber", "floor", "appartment"}) if (!pl.has(k)) pl.addProperty(k, "");
            for (String k : new String[]{"lat", "lng"}) if (!pl.has(k)) pl.addProperty(k, 0);
            op.add(p, pl);
        }
        if (!op.has("lat")) op.add("lat", op.getAsJsonObject("placeFrom").get("lat"));
        if (!op.has("lng")) op.add("lng", op.getAsJsonObject("placeFrom").get("lng"));
        return op;
    }

    JsonObject find(JsonArray a, String k, String v) {
        for (JsonElement e : a) if (s(e.getAsJsonObject(), k).equals(v)) return e.getAsJsonObject();
        return null;
    }

    JsonObject driver(String email) { return find(drivers, "email", email); }

    JsonObject byToken(String token) { return token == null || !tokens.containsKey(token) ? null : driver(tokens.get(token)); }

    JsonObject op(String id) { return find(ops, "id", id); }

    JsonObject live(String email) {
        return live.computeIfAbsent(email, k -> obj("state", "", "lat", "", "lng", "", "count", 0, "pongs", 0,
                "received", new JsonArray(), "sent", new JsonArray(), "sms", new JsonArray()));
    }

    /** The operation as the app reads it: driverAssigned is the driver's name, queueDate the ms since it was queued. */
    JsonObject view(JsonObject op) {
        JsonObject v = op.deepCopy(), d = driver(s(op, "driver"));
        v.addProperty("driverAssigned", d == null ? "" : s(d, "firstName") + " " + s(d, "lastName"));
        if (op.has("queuedAt")) v.addProperty("queueDate", System.currentTimeMillis() - op.get("queuedAt").getAsLong());
        return v;
    }

    List<JsonObject> opsWhere(Predicate<JsonObject> p) {
        List<JsonObject> l = new ArrayList<>();
        for (int i = ops.size() - 1; i >= 0; i--) if (p.test(ops.get(i).getAsJsonObject())) l.add(view(ops.get(i).getAsJsonObject()));
        return l;
    }

    /** One page of a list; page counts from base; a page below base means the whole list. */
    static JsonArray page(List<JsonObject> l, String page, int base, int size) {
        int p = Integer.parseInt(page) - base;
        JsonArray a = new JsonArray();
        for (int i = p < 0 ? 0 : p * size; i < l.size() && (p < 0 || i < (p + 1) * size); i++) a.add(l.get(i));
        return a;
    }

    JsonObject newOp(JsonObject fields) {
        fields.addProperty("id", nextOp++);
        ops.add(fill(fields));
        return fields;
    }

    /** Open trip of a driver: assigned, not scheduled, neither finished nor cancelled. */
    JsonObject openOp(String email) {
        for (JsonElement e : ops) {
            JsonObject o = e.getAsJsonObject();
            if (s(o, "driver").equals(email) && !s(o, "type").equals("SCHEDULED") && Arrays.asList("ASSIGNEDTAXI", "HOLDINGUSER", "INTRANSACTION").contains(s(o, "status"))) return o;
        }
        return null;
    }

    List<String> pendingIds() {
        List<String> l = new ArrayList<>();
        for (JsonElement e : ops) {
            JsonObject o = e.getAsJsonObject();
            if (s(o, "status").equals("PENDING") && s(o, "driver").isEmpty() && !s(o, "type").equals("SCHEDULED")) l.add(s(o, "id"));
        }
        return l;
    }

    /** A chat contact: a driver (type_user 1) or one of the company's other users. */
    JsonObject contact(String id, int type) {
        if (type == 1) {
            JsonObject d = find(drivers, "id", id);
            return d == null ? null : obj("id", Integer.parseInt(id), "first_name", s(d, "firstName"), "last_name", s(d, "lastName"),
                    "phone", s(d, "phone"), "email", s(d, "email"), "type_user", 1);
        }
        for (JsonElement e : contacts)
            if (s(e.getAsJsonObject(), "id").equals(id) && e.getAsJsonObject().get("type_user").getAsInt() == type) return e.getAsJsonObject();
        return null;
    }

    List<JsonObject> allContacts() {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : drivers) l.add(contact(s(e.getAsJsonObject(), "id"), 1));
        for (JsonElement e : contacts) l.add(e.getAsJsonObject());
        return l;
    }

    JsonObject sender(JsonObject m) { return contact(s(m, "sender_id"), m.get("type_user_sender").getAsInt()); }

    JsonObject fullMsg(JsonObject m) {
        JsonObject f = obj("id", s(m, "id"), "bytes", s(m, "bytes"), "type", m.get("type"), "type_message", m.get("type_message"),
                "filename", s(m, "filename"), "created_at", s(m, "created_at"), "recipients", m.has("recipients") ? m.get("recipients") : new JsonArray(),
                "recipients_ack", m.has("recipients_ack") ? m.get("recipients_ack") : new JsonArray());
        f.add("sender", sender(m));
        return f;
    }

    JsonObject basicMsg(JsonObject m) {
        JsonObject c = sender(m);
        return obj("message_id", s(m, "id"), "type", m.get("type"), "sender_id", m.get("sender_id"), "type_user_sender", m.get("type_user_sender"),
                "filename", s(m, "filename"), "bytes", s(m, "bytes"), "type_message", m.get("type_message"), "created_at", s(m, "created_at"),
                "sender_name", c == null ? "" : s(c, "first_name") + " " + s(c, "last_name"));
    }

    /** Stores a chat message from the socket's SendMessage frame and returns it. */
    JsonObject addMessage(JsonObject f) {
        JsonObject m = obj("id", "m" + nextMsg++, "type", f.get("type").getAsInt(), "type_message", f.get("type_message").getAsInt(),
                "sender_id", f.get("sender_id").getAsInt(), "type_user_sender", f.has("type_user_sender") ? f.get("type_user_sender").getAsInt() : f.has("type_user") ? f.get("type_user").getAsInt() : 1,
                "filename", s(f, "filename"), "bytes", s(f, "bytes"), "created_at", now("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"), "recipients_ack", new JsonArray());
        if (f.has("receiver_id")) {
            m.add("receiver_id", f.get("receiver_id"));
            m.add("type_user_receiver", f.has("type_user_receiver") ? f.get("type_user_receiver") : new JsonPrimitive(1));
        }
        messages.add(m);
        return m;
    }
}
