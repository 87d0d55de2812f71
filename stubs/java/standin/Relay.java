/*
 * Stand-in for the relay (MonitorLink.ORIGIN, https://relay.pcmonitor.example), which pairs phones
 * with PCs and forwards their requests to the PC, with the PCs behind it (Pc). It answers from its
 * own state: POST /v1/pair/claim makes a pending claim only for the code that one of its PCs shows,
 * and that PC approves it when the claim is polled; approval hands out a device id and token (and
 * the PC's signed attestation). /v1/device describes, deletes or wakes the device's PC,
 * /v1/support/messages keeps the device's messages, and /v1/pc/<path> goes to the PC, which checks
 * the signature of each POST against the public key sent with the claim. Errors are
 * {"detail": ...} with the status a relay gives. Started by StandIns.startAll() and by tests.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Relay implements HttpHandler {
    public static final String HOST = "relay.pcmonitor.example";
    static final SecureRandom RANDOM = new SecureRandom();

    /** The first PC; more come from addPc. */
    public final Pc pc;
    /** Every request served, as "METHOD /path?query", in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<Pc> pcs = new CopyOnWriteArrayList<>();
    private final Map<String, Claim> claims = new ConcurrentHashMap<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();

    /** A phone's claim on a PC, from POST /pair/claim until it is approved or withdrawn. */
    static final class Claim {
        final String id = hex(16), token = hex(32);
        final Pc pc;
        final byte[] spki;
        final String name;
        final boolean remember;
        String status = "pending";
        Device device;

        Claim(Pc pc, byte[] spki, String name, boolean remember) {
            this.pc = pc;
            this.spki = spki;
            this.name = name;
            this.remember = remember;
        }
    }

    /** A paired phone: its id, token, PC, public key and access expiry (0: none). */
    static final class Device {
        final String id = hex(16), token = hex(32);
        final Pc pc;
        final PublicKey key;
        final String name;
        final long expiresAt;
        final List<JSONObject> messages = new CopyOnWriteArrayList<>();
        /** Nonces of the signed commands seen, so none is carried out twice. */
        final Set<String> nonces = ConcurrentHashMap.newKeySet();

        Device(Pc pc, PublicKey key, String name, long expiresAt) {
            this.pc = pc;
            this.key = key;
            this.name = name;
            this.expiresAt = expiresAt;
        }
    }

    /** Makes a relay with one PC, serves it on hosts and prints the PC's code to stderr. */
    public static Relay start(Hosts hosts) throws Exception {
        Relay relay = new Relay();
        hosts.serve(HOST, relay);
        return relay;
    }

    private Relay() throws Exception {
        pc = addPc("WORKSTATION");
    }

    /** Puts another PC behind the relay, with its own code, id and certificate. */
    public Pc addPc(String hostname) throws Exception {
        Pc added = new Pc(hostname, pcs.size());
        pcs.add(added);
        System.err.println("relay stand-in: PC \"" + hostname + "\" (pc_id " + added.id + ") shows pairing code "
            + added.code + "; pairing link: " + added.link(false));
        return added;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(method + " " + path + (query == null ? "" : "?" + query));
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        try {
            byte[] raw = Hosts.body(exchange);
            JSONObject body = raw.length == 0 ? null : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            JSONObject answer = route(method, path, query, bearer, body);
            Hosts.send(exchange, answer == null ? 204 : 200, answer == null ? "" : answer.toString());
        } catch (Refusal refusal) {
            Hosts.send(exchange, refusal.status, Refusal.detail(refusal.getMessage()));
        } catch (Exception malformed) {
            Hosts.send(exchange, 400, Refusal.detail("Некорректный запрос: " + malformed.getMessage()));
        }
    }

    private JSONObject route(String method, String path, String query, String bearer, JSONObject body) throws Exception {
        String call = method + " " + path;
        if (call.equals("POST /v1/pair/claim")) return claim(body);
        if (path.startsWith("/v1/pair/claims/")) return claimState(method, path.substring(16), bearer);
        if (path.startsWith("/v1/pc/")) {
            Device device = device(bearer);
            return device.pc.request(device, method, path.substring(6) + (query == null ? "" : "?" + query), body);
        }
        if (call.equals("GET /v1/device")) return descriptor(device(bearer));
        if (call.equals("DELETE /v1/device")) {
            Device device = device(bearer);
            devices.remove(device.id);
            device.pc.untrust(device.id);
            return null;
        }
        if (call.equals("POST /v1/device/wake")) {
            Device device = device(bearer);
            Pc.verify(device, "/device/wake", body, "");
            device.pc.setOnline(true);
            return new JSONObject().put("state", "sent");
        }
        if (path.equals("/v1/support/messages") && (method.equals("GET") || method.equals("POST"))) {
            return messages(device(bearer), method, body);
        }
        throw new Refusal(404, "Нет такого пути: " + call);
    }

    /** POST /pair/claim: a pending claim on the PC that shows the code, with a checked consent. */
    private JSONObject claim(JSONObject body) throws Exception {
        String code = body.optString("code");
        Pc target = null;
        for (Pc candidate : pcs) if (candidate.code.equals(code)) target = candidate;
        if (target == null) throw new Refusal(404, "Код не найден. Проверьте код на экране компьютера.");
        String publicKey = body.getString("public_key");
        byte[] spki = Base64.getDecoder().decode(publicKey);
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
        boolean remember = body.optBoolean("remember", true);
        if (body.has("consent_sig") && !verifies(key, "vm-pair-consent-v1\n" + code + "\n" + publicKey + "\n"
                + (remember ? "1" : "0") + "\n-", body.getString("consent_sig"))) {
            throw new Refusal(403, "Согласие не подтверждено");
        }
        Claim claim = new Claim(target, spki, body.optString("name", "Телефон"), remember);
        claims.put(claim.id, claim);
        return new JSONObject().put("request_id", claim.id).put("pc_id", target.id)
            .put("claim_token", claim.token).put("status", claim.status);
    }

    /** GET (poll, approving a pending claim when its PC confirms) or DELETE (withdraw) a claim. */
    private synchronized JSONObject claimState(String method, String id, String bearer) throws Exception {
        Claim claim = claims.get(id);
        if (claim == null) throw new Refusal(404, "Запрос не найден");
        if (!claim.token.equals(bearer)) throw new Refusal(401, "Неверный токен запроса");
        if (method.equals("DELETE")) {
            if (claim.status.equals("approved")) throw new Refusal(409, "Запрос уже подтверждён");
            claim.status = "withdrawn";
            return null;
        }
        if (!method.equals("GET")) throw new Refusal(405, "Метод не поддерживается");
        if (claim.status.equals("pending") && claim.pc.confirming) {
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(claim.spki));
            claim.device = new Device(claim.pc, key, claim.name, claim.remember ? 0 : now() + 3600);
            devices.put(claim.device.id, claim.device);
            claim.pc.trust(claim.device.id, key);
            claim.status = "approved";
        }
        JSONObject answer = new JSONObject().put("status", claim.status);
        if (claim.device == null) return answer;
        Device device = claim.device;
        return answer.put("device_id", device.id).put("token", device.token).put("pc_id", device.pc.id)
            .put("access_expires_at", device.expiresAt == 0 ? JSONObject.NULL : device.expiresAt)
            .put("attestation", device.pc.attestation(claim.id, device.id, claim.spki, device.token, device.expiresAt));
    }

    private Device device(String bearer) {
        for (Device device : devices.values()) {
            if (!device.token.equals(bearer)) continue;
            if (device.expiresAt > 0 && now() >= device.expiresAt) throw new Refusal(401, "Срок доступа истёк");
            return device;
        }
        throw new Refusal(401, "Устройство не привязано");
    }

    private static JSONObject descriptor(Device device) throws Exception {
        Pc pc = device.pc;
        return new JSONObject().put("device_id", device.id).put("pc_id", pc.id).put("server", "aureolin")
            .put("cert_sha256", pc.pin()).put("lan_ip", pc.lanIp).put("lan_port", pc.lanPort)
            .put("online", pc.online()).put("phone_wake_mac", pc.controlEnabled ? pc.mac : JSONObject.NULL)
            .put("wake", new JSONObject().put("transport", pc.wakeTransport));
    }

    /** The device's support messages: GET lists them, POST adds {text} from the phone. */
    private static JSONObject messages(Device device, String method, JSONObject body) throws Exception {
        if (method.equals("GET")) return new JSONObject().put("messages", new JSONArray(new ArrayList<>(device.messages)));
        String text = body == null ? "" : body.optString("text").trim();
        if (text.isEmpty() || text.length() > 4000) throw new Refusal(422, "Пустое или слишком длинное сообщение");
        JSONObject message = new JSONObject().put("id", device.messages.size() + 1).put("from", "phone")
            .put("text", text).put("at", now());
        device.messages.add(message);
        return message;
    }

    static boolean verifies(PublicKey key, String text, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(text.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception invalid) {
            return false;
        }
    }


    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return hex(value);
    }

    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    static String sha256(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
