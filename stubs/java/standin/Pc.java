/*
 * Stand-in for a PC behind the relay stand-in (Relay): the machine that shows a pairing code,
 * holds an EC certificate (made once by the JDK's keytool under target/standin/) whose SHA-256 is
 * its pin, and answers the relay's /v1/pc/<path> from its own state. Its state is set by tests
 * and read back in each snapshot: loads, temperatures, boot time, the monitor alert stream that
 * load and temperature changes write, and the thermal overlay episode that a temperature within
 * 1 °C of the limit opens. It keeps the devices it trusts, checks every signed POST against the
 * device's key over "vm2\n<path>\n<nonce>\n<ts>\n<command>" with the command rebuilt from the
 * body, and carries out volume, power, file-tree and file-transfer commands.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Pc {
    /** One file request carries at most this many bytes, as FileProof.MAX_CHUNK. */
    static final int CHUNK = 196608;
    private static final long ROOT = 1;

    public final String id = Relay.hex(16), hostname, code, lanIp, mac;
    public final int lanPort = 8443;
    /** Temperature limit (Tjmax) of CPU and GPU, °C. */
    public final double limit = 100;
    /** False keeps claims on this PC pending (nobody confirms them on the PC). */
    public volatile boolean confirming = true;
    /** False: the PC reports no wake MAC and no thermal control. */
    public volatile boolean controlEnabled = true;
    /** The wake transport that the relay describes: "relay" wakes through the relay, "phone" by the phone. */
    public volatile String wakeTransport = "relay";
    /** Signed commands carried out, as "<path>\n<command>". */
    public final List<String> commands = new CopyOnWriteArrayList<>();

    private final int index;
    private X509Certificate certificate;
    private PrivateKey certificateKey;
    private final Map<String, PublicKey> trusted = new ConcurrentHashMap<>();
    private boolean online = true;
    private double cpu = 14, ram = 43, gpu = 6, cpuTemp = 52, gpuTemp = 41, ramTemp = 38;
    private long bootTime, seq;
    private double sessionStarted;
    private String stream;
    private final List<JSONObject> entries = new ArrayList<>();
    private final Map<String, Integer> levels = new LinkedHashMap<>();
    private int episode;
    private boolean episodeOpen;
    private int volume = 40;
    private final Map<String, JSONObject> timers = new LinkedHashMap<>();
    private final String generation = Relay.hex(16);
    private final Map<Long, JSONObject> tree = new TreeMap<>();
    private long nextNode = 1;
    private final Map<String, Transfer> transfers = new LinkedHashMap<>();

    Pc(String hostname, int index) throws Exception {
        this.hostname = hostname;
        this.index = index;
        code = String.format("%06d", Relay.RANDOM.nextInt(1_000_000));
        lanIp = "192.168.1." + (20 + index);
        mac = String.format("a4:5e:60:c1:%02x:%02x", index, 0x10 + index);
        load(new File("target/standin/pc-" + index + ".p12"));
        boot(Relay.now() - 3600 - 600L * index);
        long users = node(ROOT, "Users", true, 0);
        node(users, "report.docx", false, 48_213);
        node(ROOT, "Backup", true, 0);
    }

    /** The pairing link that the PC's window shows as a QR code; v2 adds expiry and identity. */
    public String link(boolean v2) throws Exception {
        return "https://app.example/pair?code=" + code + "&pc=" + id + "&server=aureolin&name="
            + URLEncoder.encode(hostname, "UTF-8")
            + (v2 ? "&v=2&ready=1&exp=" + (Relay.now() + 60) + "&identity=" + pin() : "");
    }

    /** SHA-256 of the certificate, as the QR code's identity and the relay's cert_sha256. */
    public synchronized String pin() throws Exception {
        return Relay.sha256(certificate.getEncoded());
    }

    /** The PC was set up anew: a new certificate, so a new pin. */
    public synchronized void replaceCertificate() throws Exception {
        File file = new File("target/standin/pc-" + index + "-" + System.nanoTime() + ".p12");
        load(file);
        file.delete();
    }

    public synchronized boolean online() {
        return online;
    }

    /** Going online after being off is a boot. */
    public synchronized void setOnline(boolean on) {
        if (on && !online) boot(Relay.now());
        online = on;
    }

    public synchronized void reboot() {
        boot(Relay.now());
    }

    /** Loads in percent; one at or above 90 % raises a load alert. */
    public synchronized void setLoad(double cpu, double ram, double gpu) {
        this.cpu = cpu;
        this.ram = ram;
        this.gpu = gpu;
        evaluate();
    }

    /** Temperatures in °C; within 10 °C of the limit is an alert, at the limit a critical one. */
    public synchronized void setTemperatures(double cpu, double gpu, double ram) {
        cpuTemp = cpu;
        gpuTemp = gpu;
        ramTemp = ram;
        evaluate();
    }

    /**
     * Sets the readings that readings names, as a PC whose state changes (the start's "pc" line):
     * cpu, ram, gpu (load %), cpu_temp, gpu_temp, ram_temp (°C), online, control (thermal control
     * and wake MAC), reboot (true).
     */
    public synchronized void set(JSONObject readings) {
        setOnline(readings.optBoolean("online", online));
        controlEnabled = readings.optBoolean("control", controlEnabled);
        if (readings.optBoolean("reboot")) reboot();
        cpu = readings.optDouble("cpu", cpu);
        ram = readings.optDouble("ram", ram);
        gpu = readings.optDouble("gpu", gpu);
        setTemperatures(readings.optDouble("cpu_temp", cpuTemp), readings.optDouble("gpu_temp", gpuTemp), readings.optDouble("ram_temp", ramTemp));
    }

    /** The device may reach this PC (approval) or not any more (the PC's owner removed it). */
    void trust(String device, PublicKey key) {
        trusted.put(device, key);
    }

    public void untrust(String device) {
        trusted.remove(device);
    }

    /** Offers a file to the phone of device; returns the transfer id. */
    public synchronized String offer(String device, String name, byte[] data) throws Exception {
        Transfer transfer = new Transfer(Relay.hex(16), device, "to_phone", name, data.length, Relay.sha256(data));
        transfer.data.write(data);
        transfers.put(transfer.id, transfer);
        return transfer.id;
    }

    /** The bytes that the phone uploaded to transfer id so far. */
    public synchronized byte[] received(String id) {
        return transfers.get(id).data.toByteArray();
    }

    private void boot(long at) {
        bootTime = at;
        sessionStarted = at + 20.5;
        stream = Relay.hex(16);
        seq = 0;
        entries.clear();
        levels.clear();
        episodeOpen = false;
        entry("boot", "boot", null, Double.NaN, at);
        evaluate();
    }

    /** Writes an alert entry for each level that rose and opens or closes the thermal episode. */
    private void evaluate() {
        double[] loads = {cpu, ram, gpu};
        String[] names = {"cpu", "ram", "gpu"};
        for (int i = 0; i < 3; i++) {
            int level = loads[i] >= 90 ? 1 : 0;
            if (level > levels.getOrDefault(names[i] + "-load", 0)) entry("load", names[i] + "-load", names[i], loads[i], Relay.now());
            levels.put(names[i] + "-load", level);
        }
        boolean imminent = false;
        for (String part : new String[] {"cpu", "gpu"}) {
            double temperature = part.equals("cpu") ? cpuTemp : gpuTemp;
            int level = temperature >= limit ? 2 : temperature >= limit - 10 ? 1 : 0;
            if (level > levels.getOrDefault(part + "-temperature", 0)) {
                entry(level == 2 ? "critical" : "temperature", part + "-temperature", part, temperature, Relay.now());
            }
            levels.put(part + "-temperature", level);
            imminent |= temperature >= limit - 1;
        }
        if (imminent && !episodeOpen) episode++;
        episodeOpen = imminent;
    }

    /** Appends alert entry number ++seq; temperature entries carry their sensor, headroom and limit. */
    private void entry(String kind, String key, String part, double value, long ts) {
        try {
            JSONObject entry = new JSONObject().put("id", ++seq).put("ts", ts).put("kind", kind)
                .put("key", key).put("component", part == null ? JSONObject.NULL : part)
                .put("model", model(part));
            if (!Double.isNaN(value)) entry.put("value", value);
            if (key.endsWith("-temperature")) {
                entry.put("sensor", part.equals("cpu") ? "package" : "edge").put("headroom", Math.round((limit - value) * 10) / 10.0).put("limit", limit);
            }
            entries.add(entry);
            if (entries.size() > 32) entries.remove(0);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static Object model(String part) {
        return "gpu".equals(part) ? "GeForce RTX 4070" : "cpu".equals(part) ? "Ryzen 7 7700" : JSONObject.NULL;
    }

    /** The PC's answer to the relay's /v1/pc/<path> for device. */
    synchronized JSONObject request(Relay.Device device, String method, String path, JSONObject body) throws Exception {
        runTimers();
        if (!online) throw new Refusal(504, "Компьютер не в сети");
        if (!trusted.containsKey(device.id)) throw new Refusal(401, "Компьютер не подтвердил этот телефон");
        if (method.equals("GET")) return read(device, path);
        if (!method.equals("POST") || body == null) throw new Refusal(405, "Метод не поддерживается");
        JSONObject fields = new JSONObject(body.toString());
        fields.remove("nonce");
        fields.remove("ts");
        fields.remove("sig");
        String command = command(path, fields);
        verify(device, path, body, command);
        commands.add(path + "\n" + command);
        switch (path) {
            case "/control/volume":
                volume = Math.max(0, Math.min(100, volume + (command.equals("up") ? 5 : -5)));
                return new JSONObject().put("volume", volume);
            case "/control/power":
                return power(fields.getString("action"), fields.getLong("minutes"));
            case "/control/power/cancel":
                if (timers.remove(command) == null) throw new Refusal(404, "Таймер не найден");
                return new JSONObject().put("cancelled", command);
            case "/tree/action":
                return treeAction(fields);
            default:
                return fileOp(device, fields);
        }
    }

    /** Checks a signed body: a fresh nonce, a time within 5 minutes and the device's signature. */
    static void verify(Relay.Device device, String path, JSONObject body, String command) {
        String nonce = body == null ? "" : body.optString("nonce");
        long ts = body == null ? 0 : body.optLong("ts");
        if (nonce.isEmpty() || Math.abs(Relay.now() - ts) > 300 || !device.nonces.add(nonce)
                || !Relay.verifies(device.key, "vm2\n" + path + "\n" + nonce + "\n" + ts + "\n" + command, body.optString("sig"))) {
            throw new Refusal(401, "Подпись команды не подтверждена");
        }
    }

    /** Rebuilds the signed command text of a POST body, refusing a body that breaks its rule. */
    private static String command(String path, JSONObject body) throws Exception {
        switch (path) {
            case "/control/volume": {
                String direction = body.optString("direction");
                if (body.length() != 1 || !direction.matches("up|down")) throw bad();
                return direction;
            }
            case "/control/power": {
                String action = body.optString("action");
                long minutes = integral(body, "minutes");
                if (body.length() != 2 || !action.matches("shutdown|reboot") || minutes > 525600
                        || action.equals("reboot") && minutes != 0) throw bad();
                return action + "\n" + minutes;
            }
            case "/control/power/cancel": {
                String timer = body.optString("id");
                if (body.length() != 1 || !timer.matches("[a-f0-9]{32}")) throw bad();
                return timer;
            }
            case "/tree/action": {
                String generation = body.optString("generation"), op = body.optString("op"), data;
                long node = integral(body, "node");
                if (op.equals("reveal") || op.equals("delete")) data = "";
                else if (op.equals("rename")) data = body.optString("name");
                else if (op.equals("copy")) data = Long.toString(integral(body, "destination"));
                else throw bad();
                if (!generation.matches("[a-f0-9]{32}") || node < 1 || body.length() != (data.isEmpty() ? 3 : 4)) throw bad();
                return generation + "\n" + node + "\n" + op + "\n" + data;
            }
            case "/files/op":
                return fileCommand(body);
            default:
                throw new Refusal(404, "Неизвестная команда: " + path);
        }
    }

    /** The command of a /files/op body, by the rules of the app's FileProof. */
    private static String fileCommand(JSONObject body) throws Exception {
        String op = body.optString("op"), id = body.optString("id");
        if (!id.matches("[a-f0-9]{32}")) throw bad();
        StringBuilder command = new StringBuilder(op).append('\n').append(id);
        int fields;
        switch (op) {
            case "create":
                command.append('\n').append(body.getString("name")).append('\n').append(integral(body, "size"))
                    .append('\n').append(body.getString("sha256"));
                fields = 5;
                break;
            case "put":
                command.append('\n').append(integral(body, "offset")).append('\n').append(digest(body));
                fields = 5;
                break;
            case "read":
                command.append('\n').append(integral(body, "offset"));
                fields = 3;
                break;
            case "ack":
                command.append('\n').append(integral(body, "offset")).append('\n').append(digest(body));
                fields = 4;
                break;
            case "finish":
                command.append('\n').append(body.getString("sha256"));
                fields = 3;
                break;
            case "cancel": case "pause": case "resume":
                fields = 2;
                break;
            default:
                throw bad();
        }
        if (body.length() != fields) throw bad();
        return command.toString();
    }

    private static long integral(JSONObject body, String name) {
        Object value = body.opt(name);
        if (!(value instanceof Integer || value instanceof Long) || ((Number) value).longValue() < 0) throw bad();
        return ((Number) value).longValue();
    }

    private static String digest(JSONObject body) {
        String digest = body.optString("digest");
        if (!digest.matches("[a-f0-9]{64}")) throw bad();
        return digest;
    }

    private static Refusal bad() {
        return new Refusal(400, "Некорректная команда");
    }

    private JSONObject read(Relay.Device device, String path) throws Exception {
        if (path.equals("/snapshot")) return snapshot();
        if (path.equals("/tree/manifest")) {
            return new JSONObject().put("generation", generation).put("root", ROOT).put("nodes", tree.size());
        }
        if (path.startsWith("/tree/page?")) {
            Map<String, String> query = new HashMap<>();
            for (String pair : path.substring(11).split("&")) {
                int split = pair.indexOf('=');
                query.put(pair.substring(0, Math.max(0, split)), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
            }
            if (!generation.equals(query.get("generation"))) throw new Refusal(409, "Снимок дерева устарел");
            long folder = Long.parseLong(query.getOrDefault("folder", "0"));
            JSONObject parent = tree.get(folder);
            if (parent == null || !parent.getBoolean("folder")) throw new Refusal(404, "Папка не найдена");
            JSONArray items = new JSONArray();
            for (JSONObject node : tree.values()) if (node.getLong("parent") == folder) items.put(node);
            return new JSONObject().put("generation", generation).put("folder", folder).put("items", items);
        }
        if (path.equals("/files")) {
            JSONArray list = new JSONArray();
            for (Transfer transfer : transfers.values()) if (transfer.device.equals(device.id)) list.put(transfer.json());
            return new JSONObject().put("chunk_size", CHUNK).put("transfers", list);
        }
        throw new Refusal(404, "Нет такого пути: " + path);
    }

    /** The live status: identity, loads, temperatures, uptime, the alert stream and any thermal episode. */
    private JSONObject snapshot() throws Exception {
        long now = Relay.now();
        JSONArray list = new JSONArray();
        for (JSONObject entry : entries) list.put(new JSONObject(entry.toString()));
        JSONObject snapshot = new JSONObject().put("pc_id", id).put("hostname", hostname).put("ts", now)
            .put("boot_time", bootTime).put("uptime_seconds", now - bootTime).put("agent_session_started_at", sessionStarted)
            .put("cpu_percent", cpu).put("ram_percent", ram).put("gpu_percent", gpu)
            .put("cpu_temp_c", cpuTemp).put("gpu_temp_c", gpuTemp).put("ram_temp_c", ramTemp)
            .put("gpu_name", model("gpu")).put("gpu_power_w", 35 + 2.5 * gpu).put("control_enabled", controlEnabled)
            .put("monitor_alerts", new JSONObject().put("version", 1).put("stream", stream).put("seq", seq)
                .put("boot", bootTime).put("entries", list).put("levels", new JSONObject(levels)));
        if (controlEnabled) snapshot.put("wake_mac", mac);
        if (episodeOpen) {
            JSONArray rows = new JSONArray();
            boolean critical = false;
            for (String part : new String[] {"cpu", "gpu"}) {
                double temperature = part.equals("cpu") ? cpuTemp : gpuTemp;
                int level = levels.getOrDefault(part + "-temperature", 0);
                critical |= level == 2;
                rows.put(new JSONObject().put("key", part).put("temp", temperature).put("level", level)
                    .put("imminent", temperature >= limit - 1).put("headroom_c", limit - temperature).put("model", model(part)));
            }
            snapshot.put("overlay_activity", new JSONObject().put("episode", episode).put("critical", critical).put("rows", rows));
        }
        return snapshot;
    }

    private JSONObject power(String action, long minutes) throws Exception {
        if (minutes > 0) {
            JSONObject timer = new JSONObject().put("id", Relay.hex(16)).put("action", action).put("at", Relay.now() + minutes * 60);
            timers.put(timer.getString("id"), timer);
            return new JSONObject().put("timer", timer);
        }
        if (action.equals("reboot")) boot(Relay.now());
        else online = false;
        return new JSONObject().put("action", action).put("minutes", 0);
    }

    private void runTimers() throws Exception {
        for (JSONObject timer : new ArrayList<>(timers.values())) {
            if (timer.getLong("at") > Relay.now()) continue;
            timers.remove(timer.getString("id"));
            power(timer.getString("action"), 0);
        }
    }

    private JSONObject treeAction(JSONObject body) throws Exception {
        if (!generation.equals(body.getString("generation"))) throw new Refusal(409, "Снимок дерева устарел");
        JSONObject node = tree.get(body.getLong("node"));
        String op = body.getString("op");
        if (node == null) throw new Refusal(404, "Элемент не найден");
        if (node.getLong("id") == ROOT && !op.equals("reveal")) throw new Refusal(409, "Корень нельзя изменить");
        switch (op) {
            case "delete":
                for (Long id : new ArrayList<>(tree.keySet())) if (within(id, node.getLong("id"))) tree.remove(id);
                return new JSONObject().put("deleted", node.getLong("id"));
            case "rename": {
                String name = body.getString("name");
                if (name.matches("(?s).*[\\\\/\\x00-\\x1F].*")) throw bad();
                return new JSONObject().put("node", node.put("name", name));
            }
            case "copy": {
                JSONObject target = tree.get(body.getLong("destination"));
                if (target == null || !target.getBoolean("folder") || within(target.getLong("id"), node.getLong("id"))) {
                    throw new Refusal(409, "Нельзя скопировать сюда");
                }
                long copy = node(target.getLong("id"), node.getString("name"), node.getBoolean("folder"), node.getLong("size"));
                return new JSONObject().put("node", tree.get(copy));
            }
            default:
                return new JSONObject().put("revealed", node.getLong("id"));
        }
    }

    /** True when node id is top or lies under it. */
    private boolean within(long id, long top) throws Exception {
        for (JSONObject node = tree.get(id); node != null; node = tree.get(node.getLong("parent"))) {
            if (node.getLong("id") == top) return true;
        }
        return false;
    }

    private long node(long parent, String name, boolean folder, long size) throws Exception {
        if (tree.isEmpty()) tree.put(ROOT, new JSONObject().put("id", ROOT).put("parent", 0).put("name", "C:")
            .put("folder", true).put("size", 0));
        long id = ++nextNode;
        tree.put(id, new JSONObject().put("id", id).put("parent", parent).put("name", name).put("folder", folder).put("size", size));
        return id;
    }

    /** A file on its way to the PC (to_pc) or offered to the phone (to_phone). */
    static final class Transfer {
        final String id, device, direction, name, sha256;
        final long size, created = Relay.now();
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        long offset;
        String state = "active";

        Transfer(String id, String device, String direction, String name, long size, String sha256) {
            this.id = id;
            this.device = device;
            this.direction = direction;
            this.name = name;
            this.size = size;
            this.sha256 = sha256;
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("id", id).put("device_id", device).put("direction", direction).put("name", name)
                .put("size", size).put("sha256", sha256).put("offset", offset).put("state", state).put("spooled", false)
                .put("created_at", created).put("expires_at", created + 86400);
        }
    }

    private JSONObject fileOp(Relay.Device device, JSONObject body) throws Exception {
        String op = body.getString("op"), id = body.getString("id");
        Transfer transfer = transfers.get(id);
        if (op.equals("create")) {
            String name = body.getString("name"), sha256 = body.getString("sha256");
            long size = body.getLong("size");
            if (transfer == null) {
                if (name.isEmpty() || name.length() > 255 || name.matches("(?s).*[\\p{Cntrl}/\\\\].*") || !sha256.matches("[a-f0-9]{64}")) throw bad();
                transfer = new Transfer(id, device.id, "to_pc", name, size, sha256);
                transfers.put(id, transfer);
            } else if (!transfer.device.equals(device.id) || !transfer.direction.equals("to_pc") || !transfer.name.equals(name)
                    || transfer.size != size || !transfer.sha256.equals(sha256)) {
                throw new Refusal(409, "Передача с этим id уже есть");
            }
            return new JSONObject().put("transfer", transfer.json());
        }
        if (transfer == null || !transfer.device.equals(device.id)) throw new Refusal(404, "Передача не найдена");
        boolean upload = transfer.direction.equals("to_pc"), terminal = transfer.state.matches("complete|failed|canceled|expired");
        JSONObject answer = new JSONObject();
        switch (op) {
            case "put": {
                byte[] chunk = Base64.getDecoder().decode(body.getString("data"));
                if (!upload || !transfer.state.equals("active") || body.getLong("offset") != transfer.offset) throw new Refusal(409, "Неверное смещение");
                if (chunk.length == 0 || chunk.length > CHUNK || transfer.offset + chunk.length > transfer.size
                        || !Relay.sha256(chunk).equals(body.getString("digest"))) throw new Refusal(422, "Некорректный блок файла");
                transfer.data.write(chunk);
                transfer.offset += chunk.length;
                break;
            }
            case "read": {
                long offset = body.getLong("offset");
                if (upload || terminal || offset > transfer.size) throw new Refusal(409, "Неверное смещение");
                byte[] chunk = Arrays.copyOfRange(transfer.data.toByteArray(), (int) offset, (int) Math.min(transfer.size, offset + CHUNK));
                answer.put("offset", offset).put("data", Base64.getEncoder().encodeToString(chunk)).put("digest", Relay.sha256(chunk));
                break;
            }
            case "ack": {
                long offset = body.getLong("offset");
                if (upload || terminal || offset <= transfer.offset || offset > transfer.size) throw new Refusal(409, "Неверное смещение");
                byte[] chunk = Arrays.copyOfRange(transfer.data.toByteArray(), (int) transfer.offset, (int) offset);
                if (!Relay.sha256(chunk).equals(body.getString("digest"))) throw new Refusal(422, "Контрольная сумма не совпала");
                transfer.offset = offset;
                break;
            }
            case "finish":
                if (terminal) break;
                if (transfer.offset != transfer.size || !transfer.sha256.equals(body.getString("sha256"))
                        || !Relay.sha256(transfer.data.toByteArray()).equals(transfer.sha256)) throw new Refusal(422, "Файл не совпал");
                transfer.state = "complete";
                break;
            case "cancel":
                if (!terminal) transfer.state = "canceled";
                break;
            case "pause":
                if (!terminal) transfer.state = "paused";
                break;
            default:
                if (!terminal) transfer.state = "active";
        }
        return answer.put("transfer", transfer.json());
    }

    /** Signs an approval as the app's PairApproval checks it: pc, request, device, key hash, token hash. */
    synchronized JSONObject attestation(String request, String device, byte[] spki, String token, long expiresAt) throws Exception {
        String message = String.join("\n", "vm-pair-approved-v2", id, request, device, Relay.sha256(spki),
            Relay.sha256(token.getBytes(StandardCharsets.UTF_8)));
        return new JSONObject().put("certificate", Base64.getEncoder().encodeToString(certificate.getEncoded()))
            .put("signature", sign(message)).put("lifetime", sign(message + "\naccess\n" + expiresAt));
    }

    private String sign(String text) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(certificateKey);
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    /** Loads the PC's EC key and certificate, made with keytool when file is missing. */
    private void load(File file) throws Exception {
        char[] password = "standin".toCharArray();
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "pc", "-keyalg", "EC", "-groupname", "secp256r1", "-sigalg", "SHA256withECDSA",
                "-validity", "3650", "-dname", "CN=" + hostname, "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", new String(password), "-keypass", new String(password)).redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) { store.load(in, password); }
        certificate = (X509Certificate) store.getCertificate("pc");
        certificateKey = (PrivateKey) store.getKey("pc", password);
    }
}
