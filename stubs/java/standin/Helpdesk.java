/*
 * Stand-in for the helpdesk server (SupportApi.DEFAULT_BASE, https://api.example/v1/helpdesk),
 * served through Hosts. It holds tickets, messages, blobs, profiles, key bundles, receipts,
 * typing and presence in memory and answers the endpoints that SupportApi calls from that state.
 * Every request needs an X-Helpdesk-Token; a token is bound to the first android_id it is used
 * with and refused for another one. X-Helpdesk-Operator must carry this stand-in's operator
 * token (printed when it starts) and makes the caller the operator, who sees every ticket.
 * Message texts arrive as ciphertext and blobs as sealed bytes: the stand-in stores them as sent.
 * Until an operator publishes a key, GET /operator-key hands out the public half of a real X25519
 * key made at start (its private half is not kept). Errors are {"detail"}; times epoch seconds.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Helpdesk implements HttpHandler {
    public static final String HOST = "api.example";
    static final String BASE = "/v1/helpdesk";
    static final String OPERATOR = "operator";
    static final List<String> PRIORITIES = List.of("low", "medium", "high", "critical", "ufo");
    static final List<String> CATEGORIES = List.of("", "crash", "bug", "suggestion", "question", "alien",
        "connection", "speed", "account", "privacy", "compat", "feedback", "other");
    static final List<String> STATUSES = List.of("new", "open", "waiting_user", "waiting_operator", "closed");
    static final List<String> KINDS = List.of("text", "photo", "file", "voice", "video");
    static final long MAX_BLOB = 100L << 20, KEEP_SECONDS = 90L * 86_400, ONLINE_SECONDS = 60, TYPING_SECONDS = 5;
    static final long POLL_HOLD_MS = 20_000;
    static final int PAGE = 200;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern TICKET = Pattern.compile("/tickets/(\\d+)/(delete|status|meta)");
    private static final Pattern MESSAGE = Pattern.compile("/messages/(\\d+)/delete");
    private static final Pattern BLOB = Pattern.compile("/blobs/([0-9a-f]+)(/data)?");

    private final String operatorToken = hex(bytes(16));
    private final Map<String, String> devices = new HashMap<>();
    private final Map<String, JSONObject> keys = new HashMap<>();
    private JSONObject operatorKey;
    private final Map<Long, Ticket> tickets = new LinkedHashMap<>();
    private final Map<Long, Msg> messages = new LinkedHashMap<>();
    private final Map<String, Blob> blobs = new HashMap<>();
    private final Map<String, Profile> profiles = new HashMap<>();
    private final Map<String, Long> typing = new HashMap<>();
    private long operatorSeen, nextTicket = 1, nextMessage = 1, revision, cursor;

    private static final class Ticket {
        long id, createdAt, lastMessageAt;
        String androidId, subject, status = "new", priority, category;
    }

    private static final class Msg {
        long id, ticketId, seq, sentAt, deliveredAt, readAt, revision;
        String clientId, sender, kind, cipher;
        JSONArray blobs;
        boolean deleted;
    }

    private static final class Blob {
        String id, kind;
        long ticketId, size;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        boolean used;
    }

    private static final class Profile {
        String nick = "";
        int version;
        byte[] avatar;
        boolean locked;
    }

    /** Who calls: the operator, or the device (android_id) that the token is bound to. */
    private static final class Caller {
        final boolean operator;
        final String androidId;

        Caller(boolean operator, String androidId) {
            this.operator = operator;
            this.androidId = androidId;
        }

        String side() {
            return operator ? OPERATOR : "user";
        }
    }

    /** Serves a new, empty helpdesk on hosts and prints its operator token. */
    public static Helpdesk start(Hosts hosts) throws Exception {
        Helpdesk helpdesk = new Helpdesk();
        hosts.serve(HOST, helpdesk);
        System.err.println("helpdesk stand-in: operator token " + helpdesk.operatorToken);
        return helpdesk;
    }

    Helpdesk() throws Exception {
        byte[] spki = KeyPairGenerator.getInstance("X25519").generateKeyPair().getPublic().getEncoded();
        operatorKey = new JSONObject().put("operator_pk", b64(Arrays.copyOfRange(spki, spki.length - 32, spki.length)))
            .put("sk_wrapped", "").put("kek_id", "");
    }

    /** The token that makes a caller the operator (header X-Helpdesk-Operator). */
    public String operatorToken() {
        return operatorToken;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            if (!path.startsWith(BASE + "/")) throw new Refusal(404, "not found");
            String route = path.substring(BASE.length());
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] raw = Hosts.body(exchange);
            JSONObject body = method.equals("POST") ? json(raw) : new JSONObject();
            if (method.equals("GET") && BLOB.matcher(route).matches()) {
                byte[] data;
                synchronized (this) { data = blobData(caller(exchange, null), route); }
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
                if (data.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
                return;
            }
            if (method.equals("GET") && route.equals("/profile/avatar")) {
                byte[] avatar;
                synchronized (this) {
                    caller(exchange, null);
                    Profile p = profiles.get(query.getOrDefault("who", ""));
                    if (p == null || p.avatar == null) throw new Refusal(404, "no avatar");
                    avatar = p.avatar;
                }
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                exchange.sendResponseHeaders(200, avatar.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(avatar); }
                return;
            }
            JSONObject answer;
            synchronized (this) { answer = route(exchange, method, route, query, body, raw); }
            Hosts.send(exchange, 200, answer.toString());
        } catch (Refusal refusal) {
            Hosts.send(exchange, refusal.status, Refusal.detail(refusal.getMessage()));
        } catch (JSONException | NumberFormatException bad) {
            Hosts.send(exchange, 400, Refusal.detail("bad request: " + bad.getMessage()));
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
            Hosts.send(exchange, 503, Refusal.detail("stopping"));
        }
    }

    private JSONObject route(HttpExchange exchange, String method, String route, Map<String, String> query,
                             JSONObject body, byte[] raw) throws Refusal, JSONException, InterruptedException {
        String id = body.has("android_id") ? body.optString("android_id") : query.get("android_id");
        Caller caller = caller(exchange, id);
        Matcher ticket = TICKET.matcher(route), message = MESSAGE.matcher(route), blob = BLOB.matcher(route);
        switch (method + " " + route) {
            case "GET /keybundle": return keyBundle(caller, id);
            case "POST /register": return register(caller, body);
            case "GET /operator-key": return operatorKey;
            case "POST /operator-key": return publishOperatorKey(caller, body);
            case "GET /tickets": return ticketList(caller, query);
            case "POST /tickets": return new JSONObject().put("ticket", ticketJson(createTicket(caller, body)));
            case "GET /messages": return messagePage(caller, query);
            case "POST /messages": return new JSONObject().put("message", messageJson(send(caller, body)));
            case "POST /receipts": return receipts(caller, body);
            case "POST /typing": return typing(caller, body);
            case "GET /typing": return peerTyping(caller, query);
            case "POST /presence": return new JSONObject().put("ok", true);
            case "GET /poll": return poll(caller, query);
            case "POST /blobs": return createBlob(caller, body);
            case "GET /profile/batch": return profileBatch(query);
            case "POST /profile": return saveProfile(caller, body);
            case "POST /profile/moderate": return moderate(caller, body);
            default: break;
        }
        if (method.equals("POST") && ticket.matches()) return ticketAction(caller, Long.parseLong(ticket.group(1)), ticket.group(2), body);
        if (method.equals("POST") && message.matches()) return deleteMessage(caller, Long.parseLong(message.group(1)));
        if (method.equals("PUT") && blob.matches() && blob.group(2) != null) return upload(caller, blob.group(1), exchange, raw);
        throw new Refusal(404, "no endpoint " + method + " " + route);
    }

    // ── callers ──────────────────────────────────────────────────────────────

    private Caller caller(HttpExchange exchange, String androidId) throws Refusal, JSONException {
        String token = exchange.getRequestHeaders().getFirst("X-Helpdesk-Token");
        if (token == null || token.isEmpty()) throw new Refusal(401, "token required");
        String operator = exchange.getRequestHeaders().getFirst("X-Helpdesk-Operator");
        if (operator != null) {
            if (!operator.equals(operatorToken)) throw new Refusal(403, "operator token refused");
            operatorSeen = now();
            return new Caller(true, null);
        }
        String bound = devices.get(token);
        if (androidId != null && !androidId.isEmpty()) {
            if (bound != null && !bound.equals(androidId)) throw new Refusal(403, "token belongs to another device");
            devices.put(token, androidId);
            return new Caller(false, androidId);
        }
        if (bound == null) throw new Refusal(401, "android_id required");
        return new Caller(false, bound);
    }

    private static void operatorOnly(Caller caller) throws Refusal, JSONException {
        if (!caller.operator) throw new Refusal(403, "operator only");
    }

    private Ticket ticket(Caller caller, long id) throws Refusal, JSONException {
        Ticket t = tickets.get(id);
        if (t == null || !caller.operator && !t.androidId.equals(caller.androidId)) throw new Refusal(404, "no ticket " + id);
        return t;
    }

    // ── keys ─────────────────────────────────────────────────────────────────

    /** A device's bundle; the operator, who may ask for any device, gets its public key only. */
    private JSONObject keyBundle(Caller caller, String androidId) throws JSONException {
        JSONObject key = keys.get(caller.operator ? String.valueOf(androidId) : caller.androidId);
        return new JSONObject().put("found", key != null)
            .put("sk_wrapped", key == null || caller.operator ? "" : key.getString("sk_wrapped"))
            .put("kek_id", key == null ? "" : key.getString("kek_id"))
            .put("chat_pk", key == null ? "" : key.getString("chat_pk"))
            .put("operator_pk", operatorKey.getString("operator_pk"));
    }

    private JSONObject register(Caller caller, JSONObject body) throws Refusal, JSONException {
        if (caller.operator) throw new Refusal(403, "devices register, the operator publishes");
        publicKey(body.getString("chat_pk"));
        if (body.getString("sk_wrapped").isEmpty()) throw new Refusal(400, "sk_wrapped required");
        keys.put(caller.androidId, new JSONObject(body.toString()));
        return new JSONObject().put("ok", true);
    }

    private JSONObject publishOperatorKey(Caller caller, JSONObject body) throws Refusal, JSONException {
        operatorOnly(caller);
        publicKey(body.getString("operator_pk"));
        operatorKey = new JSONObject().put("operator_pk", body.getString("operator_pk"))
            .put("sk_wrapped", body.optString("sk_wrapped")).put("kek_id", body.optString("kek_id"));
        return new JSONObject().put("ok", true);
    }

    private static void publicKey(String text) throws Refusal, JSONException {
        byte[] key;
        try { key = Base64.getDecoder().decode(text); } catch (IllegalArgumentException e) { key = new byte[0]; }
        if (key.length != 32) throw new Refusal(400, "an X25519 public key has 32 bytes");
    }

    // ── tickets ──────────────────────────────────────────────────────────────

    private JSONObject ticketList(Caller caller, Map<String, String> query) throws JSONException {
        String status = query.get("status");
        List<Ticket> shown = new ArrayList<>();
        for (Ticket t : tickets.values()) {
            if (!caller.operator && !t.androidId.equals(caller.androidId)) continue;
            if (caller.operator && query.containsKey("android_id") && !t.androidId.equals(query.get("android_id"))) continue;
            if (status != null && !status.equals(t.status)) continue;
            shown.add(t);
        }
        shown.sort((a, b) -> Long.compare(b.lastMessageAt, a.lastMessageAt));
        JSONArray list = new JSONArray();
        for (Ticket t : shown) list.put(ticketJson(t));
        return new JSONObject().put("tickets", list).put("operator", presence());
    }

    private Ticket createTicket(Caller caller, JSONObject body) throws Refusal, JSONException {
        String owner = caller.operator ? body.optString("android_id") : caller.androidId;
        if (owner.isEmpty()) throw new Refusal(400, "android_id required");
        String priority = body.optString("priority", "medium"), category = body.optString("category", "");
        if (!PRIORITIES.contains(priority)) throw new Refusal(400, "unknown priority " + priority);
        if (!CATEGORIES.contains(category)) throw new Refusal(400, "unknown category " + category);
        String subject = body.optString("subject").trim();
        if (subject.length() > 200) throw new Refusal(400, "subject longer than 200");
        Ticket t = new Ticket();
        t.id = nextTicket++;
        t.androidId = owner;
        t.subject = subject;
        t.priority = priority;
        t.category = category;
        t.createdAt = t.lastMessageAt = now();
        tickets.put(t.id, t);
        changed();
        return t;
    }

    private JSONObject ticketAction(Caller caller, long id, String action, JSONObject body) throws Refusal, JSONException {
        Ticket t = ticket(caller, id);
        if (action.equals("delete")) {
            tickets.remove(id);
            messages.values().removeIf(m -> m.ticketId == id);
            blobs.values().removeIf(b -> b.ticketId == id);
            changed();
            return new JSONObject().put("ok", true);
        }
        operatorOnly(caller);
        if (action.equals("status")) {
            if (!STATUSES.contains(body.getString("status"))) throw new Refusal(400, "unknown status");
            t.status = body.getString("status");
        } else {
            if (!PRIORITIES.contains(body.getString("priority"))) throw new Refusal(400, "unknown priority");
            if (!CATEGORIES.contains(body.getString("category"))) throw new Refusal(400, "unknown category");
            t.priority = body.getString("priority");
            t.category = body.getString("category");
        }
        changed();
        return new JSONObject().put("ticket", ticketJson(t));
    }

    private JSONObject ticketJson(Ticket t) throws JSONException {
        int unreadUser = 0, unreadOperator = 0;
        long bytes = 0;
        for (Msg m : messages.values()) {
            if (m.ticketId != t.id || m.deleted) continue;
            if (m.readAt == 0 && m.sender.equals(OPERATOR)) unreadUser++;
            if (m.readAt == 0 && !m.sender.equals(OPERATOR)) unreadOperator++;
            bytes += m.cipher.length();
            for (int i = 0; i < m.blobs.length(); i++) bytes += m.blobs.getJSONObject(i).getLong("size");
        }
        return new JSONObject().put("ticket_id", t.id).put("android_id", t.androidId).put("subject", t.subject)
            .put("status", t.status).put("created_at", t.createdAt).put("last_message_at", t.lastMessageAt)
            .put("unread_user", unreadUser).put("unread_operator", unreadOperator).put("bytes_total", bytes)
            .put("purge_at", t.lastMessageAt + KEEP_SECONDS).put("purged", false)
            .put("priority", t.priority).put("category", t.category);
    }

    // ── messages ─────────────────────────────────────────────────────────────

    private JSONObject messagePage(Caller caller, Map<String, String> query) throws Refusal, JSONException {
        Ticket t = ticket(caller, Long.parseLong(query.getOrDefault("ticket", "0")));
        long afterRevision = Long.parseLong(query.getOrDefault("after_revision", "0"));
        long afterId = Long.parseLong(query.getOrDefault("after_id", "0"));
        List<Msg> found = new ArrayList<>();
        for (Msg m : messages.values()) {
            if (m.ticketId == t.id && (m.revision > afterRevision || m.id > afterId)) found.add(m);
        }
        found.sort((a, b) -> Long.compare(a.revision, b.revision));
        boolean more = found.size() > PAGE;
        if (more) found = found.subList(0, PAGE);
        JSONArray list = new JSONArray();
        long next = afterRevision;
        for (Msg m : found) {
            list.put(messageJson(m));
            next = Math.max(next, m.revision);
        }
        return new JSONObject().put("messages", list).put("next_revision", next).put("has_more", more);
    }

    private Msg send(Caller caller, JSONObject body) throws Refusal, JSONException {
        Ticket t = ticket(caller, body.getLong("ticket_id"));
        String clientId = body.getString("client_id"), sender = caller.side();
        for (Msg m : messages.values()) {
            if (m.ticketId == t.id && m.clientId.equals(clientId)) return m;
        }
        long seq = body.getLong("seq");
        if (seq <= 0) throw new Refusal(400, "seq starts at 1");
        for (Msg m : messages.values()) {
            if (m.ticketId == t.id && m.sender.equals(sender) && m.seq == seq) throw new Refusal(409, "seq " + seq + " already used");
        }
        if (!KINDS.contains(body.getString("kind"))) throw new Refusal(400, "unknown kind");
        if (body.getString("cipher").isEmpty()) throw new Refusal(400, "cipher required");
        JSONArray refs = body.optJSONArray("blobs") == null ? new JSONArray() : body.getJSONArray("blobs");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < refs.length(); i++) {
            Blob b = blobs.get(refs.getJSONObject(i).getString("id"));
            if (b == null || b.ticketId != t.id) throw new Refusal(404, "no blob " + refs.getJSONObject(i).optString("id") + " in this ticket");
            if (b.data.size() != b.size) throw new Refusal(409, "blob " + b.id + " incomplete");
            if (b.used) throw new Refusal(409, "blob " + b.id + " already sent");
            kept.put(new JSONObject().put("id", b.id).put("size", b.size).put("kind", b.kind));
        }
        for (int i = 0; i < kept.length(); i++) blobs.get(kept.getJSONObject(i).getString("id")).used = true;
        Msg m = new Msg();
        m.id = nextMessage++;
        m.ticketId = t.id;
        m.clientId = clientId;
        m.seq = seq;
        m.sender = sender;
        m.kind = body.getString("kind");
        m.cipher = body.getString("cipher");
        m.blobs = kept;
        m.sentAt = now();
        m.revision = ++revision;
        messages.put(m.id, m);
        t.lastMessageAt = m.sentAt;
        if (caller.operator) t.status = "waiting_user";
        else if (!t.status.equals("new")) t.status = "waiting_operator";
        changed();
        return m;
    }

    private JSONObject deleteMessage(Caller caller, long id) throws Refusal, JSONException {
        Msg m = messages.get(id);
        if (m == null) throw new Refusal(404, "no message " + id);
        ticket(caller, m.ticketId);
        if (!m.sender.equals(caller.side())) throw new Refusal(403, "only the sender deletes a message for all");
        for (int i = 0; i < m.blobs.length(); i++) blobs.remove(m.blobs.getJSONObject(i).getString("id"));
        m.deleted = true;
        m.cipher = "";
        m.blobs = new JSONArray();
        m.revision = ++revision;
        changed();
        return new JSONObject().put("ok", true);
    }

    private JSONObject receipts(Caller caller, JSONObject body) throws Refusal, JSONException {
        Ticket t = ticket(caller, body.getLong("ticket_id"));
        String kind = body.getString("kind");
        if (!kind.equals("read") && !kind.equals("delivered")) throw new Refusal(400, "unknown receipt " + kind);
        JSONArray ids = body.getJSONArray("ids");
        int updated = 0;
        for (int i = 0; i < ids.length(); i++) {
            Msg m = messages.get(ids.getLong(i));
            if (m == null || m.ticketId != t.id || m.sender.equals(caller.side())) continue;
            boolean change = m.deliveredAt == 0 || kind.equals("read") && m.readAt == 0;
            if (m.deliveredAt == 0) m.deliveredAt = now();
            if (kind.equals("read") && m.readAt == 0) m.readAt = now();
            if (change) {
                m.revision = ++revision;
                updated++;
            }
        }
        if (updated > 0) changed();
        return new JSONObject().put("updated", updated);
    }

    private JSONObject messageJson(Msg m) throws JSONException {
        return new JSONObject().put("id", m.id).put("client_id", m.clientId).put("ticket_id", m.ticketId)
            .put("seq", m.seq).put("sender", m.sender).put("kind", m.kind).put("cipher", m.cipher)
            .put("blobs", m.blobs).put("sent_at", m.sentAt).put("delivered_at", m.deliveredAt)
            .put("read_at", m.readAt).put("deleted", m.deleted);
    }

    // ── typing, presence, poll ───────────────────────────────────────────────

    private JSONObject typing(Caller caller, JSONObject body) throws Refusal, JSONException {
        Ticket t = ticket(caller, body.getLong("ticket_id"));
        typing.put(t.id + "|" + caller.side(), now());
        return new JSONObject().put("ok", true);
    }

    private JSONObject peerTyping(Caller caller, Map<String, String> query) throws Refusal, JSONException {
        Ticket t = ticket(caller, Long.parseLong(query.getOrDefault("ticket", "0")));
        Long at = typing.get(t.id + "|" + (caller.operator ? "user" : OPERATOR));
        return new JSONObject().put("typing", at != null && now() - at <= TYPING_SECONDS);
    }

    private JSONObject presence() throws JSONException {
        return new JSONObject().put("online", operatorSeen > 0 && now() - operatorSeen <= ONLINE_SECONDS)
            .put("last_seen", operatorSeen);
    }

    /** Holds the request until something changed after the caller's cursor, or POLL_HOLD_MS. */
    private JSONObject poll(Caller caller, Map<String, String> query) throws JSONException, InterruptedException {
        long after = Long.parseLong(query.getOrDefault("after", "0"));
        long end = System.currentTimeMillis() + POLL_HOLD_MS;
        for (long left; cursor == after && (left = end - System.currentTimeMillis()) > 0; ) wait(left);
        int unread = 0;
        for (Ticket t : tickets.values()) {
            if (!caller.operator && !t.androidId.equals(caller.androidId)) continue;
            unread += ticketJson(t).getInt(caller.operator ? "unread_operator" : "unread_user");
        }
        return new JSONObject().put("cursor", cursor).put("unread", unread).put("operator", presence());
    }

    private void changed() {
        cursor++;
        notifyAll();
    }

    // ── blobs ────────────────────────────────────────────────────────────────

    private JSONObject createBlob(Caller caller, JSONObject body) throws Refusal, JSONException {
        Ticket t = ticket(caller, body.getLong("ticket_id"));
        long size = body.getLong("size");
        if (size <= 0 || size > MAX_BLOB) throw new Refusal(413, "a blob has 1 to " + MAX_BLOB + " bytes");
        Blob b = new Blob();
        b.id = hex(bytes(12));
        b.ticketId = t.id;
        b.size = size;
        b.kind = body.optString("kind", "original");
        blobs.put(b.id, b);
        return new JSONObject().put("blob_id", b.id);
    }

    private Blob blob(Caller caller, String id) throws Refusal, JSONException {
        Blob b = blobs.get(id);
        if (b == null) throw new Refusal(404, "no blob " + id);
        ticket(caller, b.ticketId);
        return b;
    }

    /** Writes a chunk at X-Helpdesk-Offset, which may not lie beyond what was received. */
    private JSONObject upload(Caller caller, String id, HttpExchange exchange, byte[] chunk) throws Refusal, JSONException {
        Blob b = blob(caller, id);
        if (b.used) throw new Refusal(409, "blob already sent");
        long offset = Long.parseLong(String.valueOf(exchange.getRequestHeaders().getFirst("X-Helpdesk-Offset")));
        if (offset < 0 || offset > b.data.size()) throw new Refusal(409, "offset " + offset + " beyond received " + b.data.size());
        if (offset + chunk.length > b.size) throw new Refusal(413, "chunk runs past the blob's size " + b.size);
        byte[] kept = Arrays.copyOf(b.data.toByteArray(), (int) offset);
        b.data.reset();
        b.data.write(kept, 0, kept.length);
        b.data.write(chunk, 0, chunk.length);
        return new JSONObject().put("received", b.data.size());
    }

    private byte[] blobData(Caller caller, String route) throws Refusal, JSONException {
        Matcher m = BLOB.matcher(route);
        if (!m.matches() || m.group(2) != null) throw new Refusal(404, "not found");
        Blob b = blob(caller, m.group(1));
        if (b.data.size() != b.size) throw new Refusal(409, "blob incomplete");
        return b.data.toByteArray();
    }

    // ── profiles ─────────────────────────────────────────────────────────────

    private JSONObject profileBatch(Map<String, String> query) throws JSONException {
        JSONObject found = new JSONObject();
        for (String who : query.getOrDefault("ids", "").split(",")) {
            Profile p = profiles.get(who);
            if (p != null) found.put(who, profileJson(p));
        }
        return new JSONObject().put("profiles", found);
    }

    private JSONObject saveProfile(Caller caller, JSONObject body) throws Refusal, JSONException {
        String who = caller.operator ? OPERATOR : caller.androidId;
        Profile p = profiles.computeIfAbsent(who, k -> new Profile());
        if (p.locked && !caller.operator) throw new Refusal(403, "profile locked by the operator");
        if (body.has("nick")) p.nick = nick(body.getString("nick"));
        if (body.has("avatar_b64")) p.avatar = avatar(body.getString("avatar_b64"));
        p.version++;
        changed();
        return new JSONObject().put("nick", p.nick).put("v", p.version).put("has_avatar", p.avatar != null);
    }

    private JSONObject moderate(Caller caller, JSONObject body) throws Refusal, JSONException {
        operatorOnly(caller);
        String who = body.getString("android_id");
        Profile p = profiles.computeIfAbsent(who, k -> new Profile());
        if (body.optBoolean("clear_avatar")) p.avatar = null;
        if (body.optBoolean("clear_nick")) p.nick = "";
        if (body.has("nick")) p.nick = nick(body.getString("nick"));
        if (body.has("lock")) p.locked = body.getBoolean("lock");
        p.version++;
        changed();
        return profileJson(p);
    }

    private static String nick(String nick) throws Refusal, JSONException {
        String trimmed = nick.trim();
        if (trimmed.length() > 32) throw new Refusal(400, "nick longer than 32");
        return trimmed;
    }

    private static byte[] avatar(String b64) throws Refusal, JSONException {
        if (b64.isEmpty()) return null;
        try {
            return Base64.getMimeDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            throw new Refusal(400, "avatar_b64 is not Base64");
        }
    }

    private static JSONObject profileJson(Profile p) throws JSONException {
        return new JSONObject().put("nick", p.nick).put("v", p.version).put("has_avatar", p.avatar != null)
            .put("locked", p.locked).put("h", p.avatar == null ? "" : hex(sha256(p.avatar)).substring(0, 16));
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static JSONObject json(byte[] raw) throws JSONException {
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        return new JSONObject(text.isEmpty() ? "{}" : text);
    }


    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static byte[] bytes(int n) {
        byte[] out = new byte[n];
        RANDOM.nextBytes(out);
        return out;
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().withoutPadding().encodeToString(data);
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) out.append(String.format("%02x", b));
        return out.toString();
    }
}
