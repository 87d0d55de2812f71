/*
 * A Capacitor plugin that gives the web layer native services: pairing with a PC through
 * hardware-backed EC keys, approval polling, and forwarding signed commands to a paired PC over
 * the local network or through the relay. It also handles launch-link and thermal-notification
 * hand-off, panel capture, display mode, the optional helpdesk, list preferences and app updates.
 * Most network work goes through submit, which runs a Task on a shared pool and turns its result
 * or exception into resolve or reject codes. Pairing is a fixed sequence. preparePair creates a
 * key, claim stores a "claim:<id>" record in the vault, and pollClaim later promotes it to a
 * "device:<id>" record. deviceRequest and forget then use that device record.
 */
package com.belvalor.pcmonitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.PixelCopy;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Exposed to the web layer under the plugin name MonitorLink. Plugin methods either answer
 * directly on the calling thread or hand their work to the pool through submit.
 */
@CapacitorPlugin(name = "MonitorLink")
public class MonitorLink extends Plugin {
    /**
     * A unit of background work for submit. The JSONObject it returns becomes the call's resolved
     * value, and any exception it throws becomes a rejection.
     */
    private interface Task { JSONObject run() throws Exception; }
    /**
     * Base address for every relay request. It is copied into base in load and, through relay,
     * gets "/v1" plus a path appended.
     */
    static final String ORIGIN = "https://relay.pcmonitor.example";

    /**
     * Shared by submit and encodePanel, so at most four network or encoding jobs run at once and
     * the rest wait in the queue.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    /**
     * Read by relay, by claim's region lookup and by the Updates helper. It starts as ORIGIN and
     * is set again in load.
     */
    private String base = ORIGIN;
    /**
     * Written by checkUpdate and read by installUpdate, which may run on different pool threads.
     * Volatile makes the checked release visible to the installer.
     */
    private volatile UpdateFeed.Release available;
    /**
     * Set by installUpdate with compareAndSet and cleared in its finally block, so a second
     * install request fails while a download is running.
     */
    private final AtomicBoolean downloading = new AtomicBoolean();
    /**
     * Pending pairing-link payload, kept until the web layer collects it with takeLink. Only
     * synchronized methods read or write it.
     */
    private JSObject launchLink;
    /**
     * Pending thermal-notification target, kept until takeThermalNotification consumes it. It has
     * the same locking as launchLink.
     */
    private ThermalNotifications.Target launchThermal;
    /**
     * Created in load. It holds the claim, device and blocked records used by the pairing and
     * request methods.
     */
    private Vault vault;

    /**
     * Returns the fixed relay origin whatever context is passed.
     */
    static String origin(Context context) {
        return ORIGIN;
    }

    /**
     * The activity's launch intent is checked here, so a cold start from a pairing link or a
     * thermal notification is captured before the web layer asks for it. The notification channel
     * is created before the thermal intent is examined.
     */
    @Override public void load() {
        vault = new Vault(getContext());
        Intent intent = getActivity().getIntent();
        base = origin(getContext());
        ThermalNotifications.channel(getContext());
        receiveLink(intent);
        receiveThermal(intent);
    }

    /**
     * Intents that arrive while the app is running get the same handling, so a newer link or
     * notification replaces one that was never collected.
     */
    @Override protected void handleOnNewIntent(Intent intent) {
        receiveLink(intent);
        receiveThermal(intent);
    }

    /**
     * Anything that is not an app link is ignored. A link that fails to parse is stored as an
     * object carrying only "error", so the web layer still hears about it. The payload is both
     * sent as an event and kept for a later takeLink.
     */
    private synchronized void receiveLink(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (!PairInvite.isAppLink(uri)) return;
        try {
            launchLink = PairInvite.parse(uri);
        } catch (IllegalArgumentException e) {
            launchLink = new JSObject().put("error", e.getMessage());
        }
        notifyListeners("pairLink", launchLink);
    }

    /**
     * Returns the pending link, or an empty object, after adding the app version name and device
     * model, and then clears the pending link. If the package lookup fails, appVersion is simply
     * absent.
     */
    @PluginMethod public synchronized void takeLink(PluginCall call) {
        JSObject link = launchLink == null ? new JSObject() : launchLink;
        try { link.put("appVersion", getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName); }
        catch (PackageManager.NameNotFoundException ignored) {}
        call.resolve(link.put("model", Build.MODEL));
        launchLink = null;
    }

    /**
     * Only targets that ThermalNotifications reports as launchable are kept. The event carries no
     * data, so the web layer must call takeThermalNotification to read the target.
     */
    private synchronized void receiveThermal(Intent intent) {
        ThermalNotifications.Target target = ThermalNotifications.fromIntent(getContext(), intent);
        if (!ThermalNotifications.launchable(getContext(), target)) return;
        launchThermal = target;
        notifyListeners("thermalNotification", new JSObject());
    }

    /**
     * The pending target is cleared before it is checked. Each target is therefore delivered at
     * most once, and one that is no longer launchable yields an empty object.
     */
    @PluginMethod public synchronized void takeThermalNotification(PluginCall call) {
        ThermalNotifications.Target target = launchThermal;
        launchThermal = null;
        JSObject response = new JSObject();
        if (ThermalNotifications.launchable(getContext(), target)) {
            response.put("id", target.id).put("pc", target.pc)
                    .put("episode", target.episode).put("action", target.action);
        }
        call.resolve(response);
    }

    /**
     * Builds a target from the call's id, pc and episode with an empty action. Both
     * acknowledgement methods use it.
     */
    private static ThermalNotifications.Target thermalTarget(PluginCall call) {
        return new ThermalNotifications.Target(
                call.getString("id"), call.getString("pc"), call.getString("episode"), "");
    }

    /**
     * Reports whether ThermalNotifications recorded the acknowledgement.
     */
    @PluginMethod public void acknowledgeThermal(PluginCall call) {
        boolean done = ThermalNotifications.acknowledge(getContext(), thermalTarget(call));
        call.resolve(new JSObject().put("acknowledged", done));
    }

    /**
     * Only queries whether the target was acknowledged earlier and records nothing itself.
     */
    @PluginMethod public void thermalAcknowledgement(PluginCall call) {
        boolean done = ThermalNotifications.acknowledged(getContext(), thermalTarget(call));
        call.resolve(new JSObject().put("acknowledged", done));
    }

    /**
     * The helpdesk hub is reached by reflection. A missing class, or an API level below 26, still
     * resolves the call. Any other reflective failure, such as a missing prepare method or an
     * exception it throws, rejects the call.
     */
    @PluginMethod public void initializeHelpdesk(PluginCall call) {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                Class.forName("com.tordato.helpdesk.support.SupportHub")
                        .getMethod("prepare", Context.class)
                        .invoke(null, getContext());
            } catch (ClassNotFoundException ignored) {
                // The helpdesk module is optional.
            } catch (ReflectiveOperationException e) {
                call.reject("Не удалось запустить поддержку", e); return;
            }
        }
        call.resolve();
    }

    /**
     * The support activity is addressed by class name. The call reports unavailable when the API
     * level is below 26 or nothing resolves that class. Otherwise the activity is started on the
     * UI thread.
     */
    @PluginMethod public void openHelpdesk(PluginCall call) {
        Intent support = new Intent();
        support.setClassName(getContext(), "com.tordato.helpdesk.support.SupportActivity");
        if (Build.VERSION.SDK_INT < 26 || support.resolveActivity(getContext().getPackageManager()) == null) {
            call.unavailable("Расширенный чат недоступен на этом устройстве");
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                getActivity().startActivity(support);
                call.resolve();
            } catch (RuntimeException e) {
                call.reject("Не удалось открыть поддержку", e);
            }
        });
    }

    /**
     * Landscape is requested only when both active and landscape are true, and landscape defaults
     * to true. Turning the mode off restores an unspecified orientation, lets the screen sleep
     * again and shows the system bars.
     */
    @PluginMethod public void desktopDisplay(PluginCall call) {
        boolean active = Boolean.TRUE.equals(call.getBoolean("active", false));
        getActivity().runOnUiThread(() -> {
            Activity activity = getActivity();
            activity.setRequestedOrientation(active && Boolean.TRUE.equals(call.getBoolean("landscape", true)) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            View view = activity.getWindow().getDecorView();
            if (active) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
            call.resolve();
        });
    }

    /**
     * Captures the visible web view as a JPEG. PixelCopy is tried first on API 26 and above, and
     * drawing the view into a canvas is the fallback. Either path ends in encodePanel, which
     * resolves the call.
     */
    @PluginMethod public void capturePanel(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            WebView view = getBridge().getWebView();
            int width = view.getWidth(), height = view.getHeight();
            if (width <= 0 || height <= 0) { call.reject("Экран закрыт"); return; }
            // Scales the longest side down to at most 1152 pixels and never scales up. For
            // example, a 1440x3040 view gives scale 1152/3040, about 0.379, and a bitmap of
            // 546x1152.
            float scale = Math.min(1f, 1152f / Math.max(width, height));
            // Math.max(1, …) keeps each bitmap dimension at least one pixel even for a very thin
            // view.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), Bitmap.Config.ARGB_8888);
            Runnable drawFallback = () -> {
                try {
                    Canvas canvas = new Canvas(bitmap);
                    canvas.scale(scale, scale);
                    // The canvas is shifted by the scroll offset so the region currently on screen
                    // is drawn, not the top of the content.
                    canvas.translate(-view.getScrollX(), -view.getScrollY());
                    view.draw(canvas);
                    encodePanel(call, bitmap);
                } catch (RuntimeException e) {
                    // The bitmap is recycled here because encodePanel, which normally recycles it,
                    // is never reached on this path.
                    bitmap.recycle();
                    call.reject("Экран изменился");
                }
            };
            if (Build.VERSION.SDK_INT >= 26) {
                int[] position = new int[2];
                view.getLocationInWindow(position);
                // PixelCopy takes window coordinates, so the view's offset inside the window
                // becomes the source rectangle, and PixelCopy scales that region into the smaller
                // bitmap.
                Rect bounds = new Rect(position[0], position[1], position[0] + width, position[1] + height);
                try {
                    // The result callback runs on the main looper. A copy that does not succeed
                    // falls back to drawing the view into the same bitmap.
                    PixelCopy.request(getActivity().getWindow(), bounds, bitmap, result -> {
                        if (result == PixelCopy.SUCCESS) encodePanel(call, bitmap);
                        else drawFallback.run();
                    }, new Handler(Looper.getMainLooper()));
                    // Returning here stops the fallback from also running. If request throws
                    // IllegalArgumentException, control falls through to the draw fallback
                    // instead.
                    return;
                } catch (IllegalArgumentException ignored) {}
            }
            drawFallback.run();
        });
    }

    /**
     * Compresses at JPEG quality 85 on the pool, off the UI thread, and resolves with unwrapped
     * Base64. The bitmap is always recycled in finally, so callers must not touch it after handing
     * it over.
     */
    private void encodePanel(PluginCall call, Bitmap bitmap) {
        pool.execute(() -> {
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output);
                call.resolve(new JSObject().put("image", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)));
            } catch (RuntimeException e) {
                call.reject("Не удалось подготовить анимацию");
            } finally {
                bitmap.recycle();
            }
        });
    }

    /**
     * Each specific exception type gets its own rejection code. PcIdentity.Mismatch maps to
     * "identity" and Http.Status to its numeric code as text. Any other failure maps to
     * "transport" and uses a default connection message when the exception has none. The specific
     * catches must stay ahead of the general one.
     */
    private void submit(PluginCall call, Task task) {
        pool.execute(() -> {
            // The result is converted to a JSObject by serializing and re-parsing it.
            try { call.resolve(new JSObject(task.run().toString())); }
            catch (PcIdentity.Mismatch error) { call.reject(error.getMessage(), "identity"); }
            catch (Http.Status error) { call.reject(error.getMessage(), String.valueOf(error.code)); }
            catch (Exception error) {
                String message = error.getMessage() == null ? "Ошибка подключения" : error.getMessage();
                call.reject(message, "transport");
            }
        });
    }

    /**
     * Joins base, "/v1" and the path, so "/pair/claim" becomes base + "/v1/pair/claim". It passes
     * null where LAN calls pass the certificate pin.
     */
    private JSONObject relay(String path, String method, String token, JSONObject body) throws Exception {
        return Http.json(new URL(base + "/v1" + path), null, method, token, body);
    }

    /**
     * Works as both setter and getter. If either sort or mode is given, both must be valid and are
     * written synchronously with commit. The stored pair is returned only once a sort has been
     * saved, and before that the web layer gets an empty object.
     */
    @PluginMethod public void fleetPreferences(PluginCall call) {
        SharedPreferences preferences = getContext().getSharedPreferences("fleet-view", Context.MODE_PRIVATE);
        String order = call.getString("sort");
        String mode = call.getString("mode");
        if (order != null || mode != null) {
            // Both fields must come together, so a call that supplies only one is rejected rather
            // than saved half-way.
            if (order == null || !order.matches("manual|load|boot|session|seen|name")
                    || mode == null || !mode.matches("compact|detail")) {
                call.reject("Некорректные настройки списка");
                return;
            }
            if (!preferences.edit().putString("sort", order).putString("mode", mode).commit()) {
                call.reject("Не удалось сохранить вид списка");
                return;
            }
        }
        JSObject response = new JSObject();
        if (preferences.contains("sort")) {
            response.put("sort", preferences.getString("sort", "load"))
                    .put("mode", preferences.getString("mode", "detail"));
        }
        call.resolve(response);
    }

    /**
     * Opens the Android keystore. load(null) must be called before any entry can be read or
     * deleted.
     */
    static KeyStore keys() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }

    /**
     * Accepts only aliases shaped like the ones preparePair makes: the prefix plus a 36-character
     * UUID string. The web layer therefore cannot name any other keystore entry for claim,
     * cancelClaim or approval checks.
     */
    private static String pairingAlias(String alias) {
        if (alias == null || !alias.matches("pcmon-proof-[a-f0-9-]{36}")) {
            throw new IllegalArgumentException("Некорректный ключ привязки");
        }
        return alias;
    }

    /**
     * Creates a fresh P-256 signing key in the keystore under a random alias. It returns the
     * alias, the Base64 SubjectPublicKeyInfo and a short fingerprint. The key stays in the
     * keystore until cancelClaim or forget deletes it.
     */
    @PluginMethod public void preparePair(PluginCall call) {
        submit(call, () -> {
            String alias = "pcmon-proof-" + UUID.randomUUID();
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256).build());
            KeyPair pair = generator.generateKeyPair();
            byte[] spki = pair.getPublic().getEncoded();
            // The fingerprint is the first 12 hex characters, that is 6 bytes, of the SHA-256 of
            // the encoded public key.
            String fingerprint = Http.hex(MessageDigest.getInstance("SHA-256").digest(spki)).substring(0, 12);
            return new JSONObject().put("alias", alias)
                    .put("public_key", Base64.encodeToString(spki, Base64.NO_WRAP)).put("fingerprint", fingerprint);
        });
    }

    /**
     * Sends a pairing claim for the key under alias with a six-digit code. It chooses between the
     * LAN and relay routes, retries on 422 with fewer optional fields, checks the returned PC
     * identity against the QR payload, and keeps the claim token only in the vault.
     */
    @PluginMethod public void claim(PluginCall call) {
        submit(call, () -> {
            String alias = pairingAlias(call.getString("alias"));
            KeyStore store = keys();
            // The public key is read back from the keystore certificate, so the key sent and the
            // key that signs consent are always the same entry.
            byte[] spki = store.getCertificate(alias).getPublicKey().getEncoded();
            String publicKey = Base64.encodeToString(spki, Base64.NO_WRAP);
            JSONObject qr = call.getObject("qr");
            String pin = "";
            String code = call.getString("code", "");
            if (!code.matches("[0-9]{6}")) throw new IllegalArgumentException("Введите шестизначный код.");
            boolean remember = call.getBoolean("remember", true);
            JSONObject body = new JSONObject().put("code", code)
                    .put("name", call.getString("name", Build.MODEL)).put("public_key", publicKey);
            // For code 123456 with remember on, the signed text is
            // "vm-pair-consent-v1\n123456\n<Base64 key>\n1\n-". Changing any part changes what the
            // server must verify.
            String canonical = "vm-pair-consent-v1\n" + code + "\n" + publicKey + "\n"
                    + (remember ? "1" : "0") + "\n-";
            Signature consent = Signature.getInstance("SHA256withECDSA");
            // Keystore private keys have no password, so null is passed.
            consent.initSign((PrivateKey) keys().getKey(alias, null));
            consent.update(canonical.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            body.put("remember", remember)
                    .put("consent_sig", Base64.encodeToString(consent.sign(), Base64.NO_WRAP));
            boolean lan = false; URL url = null; Network network = null;
            // Only version-2 QR payloads can use the LAN route. Without a QR, or with another
            // version, the claim always goes through the relay.
            if (qr != null && qr.optInt("v") == 2) {
                long now = System.currentTimeMillis() / 1000;
                // Times are in seconds. A missing exp reads as 0 and so always counts as expired,
                // and the claim fails with status 410 before any request is made.
                if (qr.optLong("exp") <= now || !qr.optBoolean("ready")) {
                    throw new Http.Status(410, "Срок QR-кода истёк");
                }
                // The LAN route is used only when PairNetwork finds a local network for the QR's
                // address and the probe with the QR pin reaches the PC.
                if (qr.has("lan")) network = PairNetwork.local(getContext(), qr.getString("lan"));
                if (network != null) {
                    url = new URL("https", qr.getString("lan"), qr.getInt("port"), "/pair/claim");
                    lan = PairNetwork.reachable(network, url, qr.getString("pin"));
                }
            }
            if (lan) {
                body.put("ticket", qr.getString("ticket"));
                try {
                    // The region ticket is optional. It is requested from the relay with a 1400
                    // timeout argument, and a reply is used only if it is exactly 64 lowercase hex
                    // characters.
                    URL region = new URL(base + "/v1/pair/network-region");
                    JSONObject proof = Http.json(region, null, "POST", null,
                            new JSONObject().put("code", code).put("public_key", publicKey),
                            null, 1400);
                    String ticket = proof.optString("region_ticket", "");
                    if (ticket.matches("[0-9a-f]{64}")) body.put("region_ticket", ticket);
                } catch (Exception ignored) {
                    // The region ticket is optional.
                }
            } else {
                // Relay claims state explicitly that they were not forwarded over the LAN.
                body.put("lan_forwarded", false);
            }
            JSONObject result;
            // Each 422 response drops one group of optional fields and tries again. The route
            // fields go first, then remember and consent_sig, so there are at most three attempts.
            // Any other status, or a 422 with nothing left to drop, propagates.
            for (;;) {
                try {
                    result = lan ? Http.json(url, qr.getString("pin"), "POST", null, body, network)
                            : relay("/pair/claim", "POST", null, body);
                    break;
                } catch (Http.Status error) {
                    if (error.code != 422) throw error;
                    // Drop the optional fields one group at a time and retry.
                    if (body.has("region_ticket") || body.has("lan_forwarded")) {
                        body.remove("region_ticket");
                        body.remove("lan_forwarded");
                    } else if (remember && (qr == null || !qr.has("ek")) && body.has("consent_sig")) {
                        body.remove("remember");
                        body.remove("consent_sig");
                    } else throw error;
                }
            }
            // Tells the web layer which route carried the claim.
            result.put("route", lan ? "lan" : "relay");
            String requestId = result.getString("request_id");
            String pc = result.getString("pc_id");
            if (qr != null) pin = qr.optString("pin", "");
            // The PC id must be well-formed. With a QR, it must also equal the QR's pc, the QR's
            // server must be the expected fixed value, and any QR pin must be well-formed.
            // Otherwise nothing is stored and the call is rejected with code "identity".
            if (!PcIdentity.validPc(pc) || qr != null && (!pc.equals(qr.getString("pc")) || !"aureolin".equals(qr.getString("server"))
                    || (!pin.isEmpty() && !PcIdentity.validPin(pin)))) {
                throw new PcIdentity.Mismatch();
            }
            // The claim record is later copied into the device record. lan_allowed is true for
            // manual-code claims and for QR claims that carried a pin, and requires_lifetime
            // records whether the QR carried "ek".
            JSONObject stored = new JSONObject().put("pc", pc).put("pin", pin)
                    .put("v", qr == null ? 1 : qr.optInt("v", 1))
                    .put("lan_allowed", qr == null || !pin.isEmpty())
                    .put("server", "aureolin").put("alias", alias)
                    .put("token", result.getString("claim_token")).put("remember", remember)
                    .put("requires_lifetime", qr != null && qr.has("ek"));
            // A non-remembered pairing gets a local one-hour deadline. A claim made at second 1000
            // gets 4600, and pollClaim later caps the access expiry by it.
            if (!remember) stored.put("local_deadline", System.currentTimeMillis() / 1000 + 3600);
            if (lan) stored.put("lan", qr.getString("lan")).put("port", qr.getInt("port"));
            if (lan) result.put("lan_ip", qr.getString("lan"));
            // pollClaim and withdrawClaim read this record. finishClaim and cancelClaim delete it.
            vault.save("claim:" + requestId, stored.toString());
            // The claim token stays native-only, and the web layer receives only the request id
            // and status fields.
            result.remove("claim_token");
            return result;
        });
    }

    /**
     * Polls a claim over the stored LAN address when possible and through the relay otherwise. On
     * approval it validates the expiry and the PC identity, verifies relay attestation for
     * version-2 pairings and saves a "device:<id>" record. The returned result never carries the
     * device token.
     */
    @PluginMethod public void pollClaim(PluginCall call) {
        submit(call, () -> {
            String requestId = call.getString("id", "");
            // The id becomes part of the vault key and of the relay path, so only 1 to 100
            // letters, digits, underscores and dashes are allowed.
            if (!requestId.matches("[a-zA-Z0-9_-]{1,100}")) throw new IllegalArgumentException("Некорректный запрос");
            JSONObject stored = new JSONObject(vault.get("claim:" + requestId));
            boolean lan = false; JSONObject result = null; Network network = null;
            String relayPath = "/pair/claims/" + requestId, token = stored.getString("token");
            if (stored.has("lan")) network = PairNetwork.local(getContext(), stored.getString("lan"));
            if (network != null) {
                try {
                    result = Http.json(new URL("https", stored.getString("lan"), stored.getInt("port"), relayPath),
                            stored.getString("pin"), "GET", token, null, network);
                    lan = true;
                } catch (PcIdentity.Mismatch | javax.net.ssl.SSLPeerUnverifiedException error) {
                    throw new PcIdentity.Mismatch();
                } catch (Http.Status error) { throw error; }
                  catch (IOException ignored) {}
            }
            if (!lan) result = relay(relayPath, "GET", token, null);
            result.put("route", lan ? "lan" : "relay");
            if ("approved".equals(result.optString("status"))) {
                String device = result.getString("device_id"), deviceToken = result.getString("token");
                if (!stored.getString("pc").equals(result.getString("pc_id"))) throw new PcIdentity.Mismatch();
                // A reported expiry must be an integer within the next hour plus a small margin.
                long now = System.currentTimeMillis() / 1000;
                Object expiryValue = result.opt("access_expires_at");
                long expiry = 0;
                if (expiryValue != null && expiryValue != JSONObject.NULL) {
                    // A fractional expiry parses as a Double and is rejected, as is a value
                    // outside the allowed window. At now 1000, only 1001 to 4690 is accepted.
                    if (!(expiryValue instanceof Long) && !(expiryValue instanceof Integer)) {
                        throw new PcIdentity.Mismatch();
                    }
                    expiry = ((Number) expiryValue).longValue();
                    if (expiry <= now || expiry > now + 3600 + 90) {
                        throw new PcIdentity.Mismatch();
                    }
                }
                // A pairing that was not remembered must come with an expiry.
                if (!stored.optBoolean("remember", true) && expiry == 0) throw new PcIdentity.Mismatch();
                // Relay results of version-2 pairings must carry an attestation that PairApproval
                // checks against the pin, PC, request, device, public key, device token, lifetime
                // requirement and expiry. LAN results were fetched over the connection opened with
                // the stored pin.
                if (!lan && stored.optInt("v", 1) == 2) {
                    KeyStore keyStore = keys();
                    byte[] spki = keyStore.getCertificate(pairingAlias(stored.getString("alias")))
                            .getPublicKey().getEncoded();
                    PairApproval.approval(stored.getString("pin"), stored.getString("pc"), requestId,
                            device, spki, deviceToken, result.optJSONObject("attestation"),
                            stored.optBoolean("requires_lifetime"), expiry);
                }
                // The attestation is used only natively and is removed before the result reaches
                // the web layer.
                result.remove("attestation");
                // The device record is a copy of the claim record with the device token in place
                // of the claim token.
                JSONObject device_ = new JSONObject(stored.toString()).put("token", deviceToken);
                if (expiry > 0) {
                    // The expiry is capped at both one hour from now and the claim's local
                    // deadline. If an approval is polled after the deadline has passed, expiry
                    // falls to now or below and the call fails with 401.
                    long local = Math.min(now + 3600, stored.optLong("local_deadline", Long.MAX_VALUE));
                    expiry = Math.min(expiry, local);
                    if (expiry <= now) {
                        throw new Http.Status(401, "Срок доступа истёк. Привяжите телефон повторно.");
                    }
                    device_.put("access_expires_at", expiry);
                }
                // A null access_expires_at tells the web layer the pairing has no expiry.
                result.put("access_expires_at", expiry == 0 ? JSONObject.NULL : expiry);
                JSONObject descriptor = lan ? result.getJSONObject("descriptor")
                        : relay("/device", "GET", deviceToken, null);
                // verifyDescriptor can write a newly reported pin into device_, so it has to run
                // before the record is saved for that pin to be kept.
                verifyDescriptor(device, device_, descriptor);
                result.put("descriptor", descriptor);
                // The claim record is left in place. The web layer removes it separately with
                // finishClaim.
                vault.save("device:" + device, device_.toString());
                // After a new device is saved, the main activity resyncs its alerts on the UI
                // thread.
                if (getActivity() instanceof MainActivity) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.runOnUiThread(activity::syncAlerts);
                }
                // The web layer gets the pin and LAN permission it needs for direct requests, and
                // never the device token.
                result.put("pin", device_.optString("pin")).put("lan_allowed", device_.getBoolean("lan_allowed"));
                result.remove("token");
            }
            return result;
        });
    }

    /**
     * Deletes the claim record without validating the id.
     */
    @PluginMethod public void finishClaim(PluginCall call) {
        vault.remove("claim:" + call.getString("id", "")); call.resolve();
    }

    /**
     * Notification channels are created before the settings screen opens. API 26 and above open
     * the app's notification settings, and older versions open the app details page.
     */
    @PluginMethod public void notificationSettings(PluginCall call) {
        PcNotifications.channels(getContext());
        Intent intent = Build.VERSION.SDK_INT >= 26
                ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getContext().getPackageName(), null));
        getActivity().startActivity(intent); call.resolve();
    }

    /**
     * Withdraws a pending claim at the relay with its claim token. A 409 answer is a normal
     * outcome reported as withdrawn false, and other status errors reject. The claim record itself
     * is not removed here.
     */
    @PluginMethod public void withdrawClaim(PluginCall call) {
        submit(call, () -> {
            String requestId = call.getString("id", "");
            if (!requestId.matches("[a-zA-Z0-9_-]{1,100}")) throw new IllegalArgumentException("Некорректный запрос");
            JSONObject stored = new JSONObject(vault.get("claim:" + requestId));
            try { relay("/pair/claims/" + requestId, "DELETE", stored.getString("token"), null); }
            catch (Http.Status error) {
                if (error.code == 409) return new JSONObject().put("withdrawn", false);
                throw error;
            }
            return new JSONObject().put("withdrawn", true);
        });
    }

    /**
     * The keystore entry is deleted before the claim record. If the deletion throws, the record
     * stays and the call rejects.
     */
    @PluginMethod public void cancelClaim(PluginCall call) {
        submit(call, () -> {
            String alias = pairingAlias(call.getString("alias")); keys().deleteEntry(alias);
            vault.remove("claim:" + call.getString("id", "")); return new JSONObject();
        });
    }

    /**
     * Checks a PC descriptor against a stored device record: the device id must match, and any
     * reported certificate hash must be a valid pin. PcIdentity.verify then compares the stored
     * pc, server and pin with the descriptor's. It returns true only when it adopted a newly
     * reported pin into stored, which tells callers to save the record.
     */
    static boolean verifyDescriptor(String device, JSONObject stored, JSONObject descriptor) throws Exception {
        String fallback = stored.optString("pin", "");
        // A JSON null certificate hash counts as empty, meaning the descriptor reports no pin.
        String reported = descriptor.isNull("cert_sha256") ? "" : descriptor.getString("cert_sha256");
        if (!device.equals(descriptor.optString("device_id"))
                || (!reported.isEmpty() && !PcIdentity.validPin(reported))) {
            throw new PcIdentity.Mismatch();
        }
        PcIdentity.verify(stored.optString("pc"), stored.optString("server"), fallback,
                descriptor.optString("pc_id"), descriptor.optString("server"), reported);
        // A pin is adopted only for LAN-allowed records that have none yet. An existing pin is
        // never replaced here.
        if (stored.optBoolean("lan_allowed") && fallback.isEmpty() && !reported.isEmpty()) {
            stored.put("pin", reported);
            return true;
        }
        return false;
    }

    /**
     * Reads an integral limit and checks it against the range, returning it as an int. With
     * minimum 10 and maximum 95, the values 0, 10 and 95 pass, while 5 and 96 are rejected.
     */
    private static int resourceLimit(JSONObject payload, String name, int minimum, int maximum)
            throws Exception {
        // Only integral JSON numbers are accepted; zero is always allowed.
        Object value = payload.get(name);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IllegalArgumentException("Ожидается целочисленный лимит");
        }
        long number = ((Number) value).longValue();
        // The range check happens before the int cast, so a Long beyond int range fails here
        // instead of wrapping.
        if (number != 0 && (number < minimum || number > maximum)) {
            throw new IllegalArgumentException("Лимит за пределами диапазона");
        }
        return (int) number;
    }

    /**
     * Reads a positive element number. A value of 0 or below is rejected, and 9007199254740991 is
     * the largest accepted.
     */
    private static long treeNode(JSONObject payload, String name) throws Exception {
        // Element numbers are integral and within the JavaScript safe integer range.
        Object value = payload.get(name);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IllegalArgumentException("Некорректный номер элемента");
        }
        long number = ((Number) value).longValue();
        if (number < 1 || number > 9007199254740991L) {
            throw new IllegalArgumentException("Некорректный номер элемента");
        }
        return number;
    }

    /**
     * Accepts "/tasks" alone, or a query of at most 1500 characters in which each parameter
     * appears once and matches its allowed form. substring(7) skips "/tasks?".
     */
    private static boolean tasksRead(String path) throws Exception {
        if (path.equals("/tasks")) return true;
        if (!path.startsWith("/tasks?") || path.length() > 1500) return false;
        java.util.Set<String> seen = new HashSet<>();
        // Splitting with limit -1 keeps empty pieces. "/tasks?" and "/tasks?sort=cpu&" both yield
        // an empty pair, which has no '=' and is rejected.
        for (String pair : path.substring(7).split("&", -1)) {
            int split = pair.indexOf('='); if (split < 1) return false;
            String name = pair.substring(0, split), value = pair.substring(split + 1);
            if (!seen.add(name)) return false;
            if (name.equals("q")) {
                if (!value.matches("(?:[A-Za-z0-9._~*'!()+-]|%[0-9A-Fa-f]{2})*")) return false;
                // The query is a percent-encoded UTF-8 field; bound its true Unicode length,
                // not the wire length or Java's UTF-16 character count.
                String text = java.net.URLDecoder.decode(value, "UTF-8");
                if (text.codePointCount(0, text.length()) > 100) return false;
                for (int i = 0; i < text.length(); i++) if (Character.isISOControl(text.charAt(i))) return false;
            } else if (!pair.matches("sort=(?:cpu|ram|ram_percent|read|write|threads|name|pid|user|status|gpu|vram|net_in|net_out)"
                    + "|direction=(?:asc|desc)|offset=[0-9]{1,10}|limit=[0-9]{1,3}|snapshot=[a-f0-9]{32}")) return false;
        }
        return true;
    }

    /**
     * Allows the manifest, a job lookup by 32-hex id, or a page query of at most 200 characters.
     * substring(11) skips "/tree/page?".
     */
    private static boolean treeRead(String path) {
        if (path.equals("/tree/manifest") || path.matches("/tree/job\\?id=[0-9a-f]{32}")) return true;
        if (!path.startsWith("/tree/page?") || path.length() > 200) return false;
        // Each page parameter may appear once; generation and folder are required.
        HashSet<String> seen = new HashSet<>();
        for (String pair : path.substring(11).split("&", -1)) {
            if (!pair.matches("generation=[0-9a-f]{32}|(?:folder|offset|limit)=[0-9]{1,16}"
                    + "|sort=(?:size|allocated)_(?:asc|desc)|folders_only=[01]")) return false;
            // Every pair has already matched a pattern containing '=', so the name before it is
            // never empty.
            if (!seen.add(pair.substring(0, pair.indexOf('=')))) return false;
        }
        return seen.contains("generation") && seen.contains("folder");
    }

    /**
     * Builds the signed text for a tree action as generation, node, operation and data joined by
     * newlines. Copying node 5 to 9 gives "<generation>\n5\ncopy\n9".
     */
    private static String treeValue(JSONObject payload) throws Exception {
        String generation = payload.getString("generation"); String operation = payload.getString("op");
        long node = treeNode(payload, "node");
        if (!generation.matches("[a-f0-9]{32}")) throw new IllegalArgumentException("Некорректный снимок");
        String data;
        switch (operation) {
            case "reveal": case "delete": data = ""; break;
            case "rename": data = payload.getString("name");
                // A rename target must be non-empty and contain no slash, backslash or control
                // character below 0x20.
                if (data.isEmpty() || data.matches("(?s).*[\\\\/\\x00-\\x1F].*")) throw new IllegalArgumentException("Укажите имя файла или папки"); break;
            case "copy": data = Long.toString(treeNode(payload, "destination")); break;
            default: throw new IllegalArgumentException("Неизвестная операция с файлами");
        }
        // Reveal and delete take exactly generation, op and node. Rename and copy take one extra
        // field. Any unexpected extra field changes the count and is rejected.
        if (payload.length() != (data.isEmpty() ? 3 : 4)) throw new IllegalArgumentException("Некорректные параметры операции");
        return generation + "\n" + node + "\n" + operation + "\n" + data;
    }

    /**
     * Sends a web request to a paired PC. It checks expiry and block state, classifies the path,
     * validates and signs POST bodies, and then sends through the relay under "/pc" or directly to
     * the LAN address with the stored pin. Paths outside the allowlist are refused, except support
     * messages.
     */
    @PluginMethod public void deviceRequest(PluginCall call) {
        submit(call, () -> {
            String device = call.getString("id", "");
            JSONObject stored = new JSONObject(vault.get("device:" + device));
            long expiry = stored.optLong("access_expires_at", 0);
            // Expiry is in seconds, and 0 means the pairing has no time limit.
            if (expiry > 0 && System.currentTimeMillis() / 1000 >= expiry) {
                throw new Http.Status(401, "Срок доступа истёк. Привяжите телефон повторно.");
            }
            String token = stored.getString("token"), path = call.getString("path", "");
            String method = call.getString("method", "GET");
            JSONObject body = call.getObject("body"); boolean wakeOperation = path.equals("/device/wake") && method.equals("POST");
            // The allowlist of requests forwarded to the PC, covering both reads and signed POST
            // commands. Everything else is refused below or sent to the relay's support endpoint.
            boolean signedRead = (path.equals("/files") && method.equals("GET"))
                    || (path.equals("/files/op") && method.equals("POST"))
                    || ("GET".equals(method) && (tasksRead(path)
                    || treeRead(path)
                    || path.equals("/snapshot") || path.equals("/software") || path.equals("/folders") || path.equals("/resources")
                    || path.equals("/history/status")
                    || path.matches("/history\\?(from=[0-9]+&to=[0-9]+&buckets=[0-9]+|limit=[0-9]+)(?:&details=1)?(?:&online_only=1)?")))
                    || ("POST".equals(method)
                    && (path.equals("/control/overlay/position")
                    || path.equals("/control/overlay/live")
                    || path.equals("/control/power")
                    || path.equals("/control/power/cancel") || path.equals("/tasks/terminate") || path.equals("/tree/action")
                    || path.equals("/tree/refresh") || path.equals("/control/desktop") || path.equals("/control/zapret")
                    || path.equals("/control/volume")
                    || path.equals("/control/software") || path.equals("/control/folders") || path.equals("/control/limits")
                    || path.equals("/control/gpu") || path.equals("/control/locate")
                    || path.equals("/history/delete")));
            // Unpairing at the relay comes before the block check, so a blocked device can still
            // be deleted.
            if (path.equals("/device") && method.equals("DELETE")) {
                JSONObject deleted = relay(path, method, token, body);
                PhoneWake.forget(getContext(), device);
                return deleted;
            }
            // Devices blocked after an identity failure get no further requests until forget
            // clears the block record.
            if (vault.blocked(device)) throw new PcIdentity.Mismatch();
            if (wakeOperation || (path.equals("/device") && method.equals("GET"))) {
                JSONObject descriptor;
                try {
                    // A descriptor that PhoneWake reports as mismatched blocks the device and
                    // drops its wake data.
                    descriptor = PhoneWake.descriptor(getContext(), device, stored);
                } catch (PcIdentity.Mismatch error) {
                    vault.block(device); PhoneWake.forget(getContext(), device); throw error;
                }
                // The record is re-read under the vault lock so concurrent verifications do not
                // overwrite each other. It is saved only when verifyDescriptor adopted a new pin.
                synchronized (vault) {
                    stored = new JSONObject(vault.get("device:" + device));
                    try { if (verifyDescriptor(device, stored, descriptor)) vault.save("device:" + device, stored.toString()); }
                    catch (PcIdentity.Mismatch error) { vault.block(device); throw error; }
                }
                PhoneWake.describe(getContext(), device, descriptor);
                if (!wakeOperation) return descriptor;
                JSONObject wake = descriptor.optJSONObject("wake");
                if (wake == null) throw new IllegalStateException("Обновите сервер для включения по локальной сети");
                // A phone transport is queued locally with the pairing expiry. Any other wake
                // transport continues and is signed and sent to the relay further down.
                if ("phone".equals(wake.optString("transport"))) {
                    return PhoneWake.enqueue(getContext(), device, descriptor, expiry);
                }
            }
            // Only support messages, by GET or POST, pass without being allowlisted. They go
            // unsigned to the relay.
            if (!signedRead && !wakeOperation) {
                if (!path.equals("/support/messages") || (!method.equals("GET") && !method.equals("POST"))) {
                    throw new IllegalArgumentException("Неизвестная операция");
                }
                return relay(path, method, token, body);
            }
            // A stored PC id that is malformed blocks the device before anything is signed.
            if (!PcIdentity.validPc(stored.optString("pc"))) { vault.block(device); throw new PcIdentity.Mismatch(); }
            // Every POST is signed over a command string derived from its validated body. Paths
            // with no branch below, such as the wake and tree refresh requests, sign an empty
            // command.
            if (method.equals("POST")) {
                if (body == null) throw new IllegalArgumentException("Отсутствуют параметры");
                String command = "";
                if (path.equals("/files/op")) command = FileProof.command(body);
                if (path.equals("/control/overlay/live")) {
                    int opacity = resourceLimit(body, "opacity", 15, 100),
                            seq = resourceLimit(body, "seq", 1, Integer.MAX_VALUE);
                    String theme = body.getString("theme"), gesture = body.getString("gesture"), phase = body.getString("phase");
                    String profile = body.optString("profile", "");
                    // The body has exactly x, y, monitor, opacity, theme, gesture, seq and phase,
                    // plus an optional profile. The zero checks remove resourceLimit's usual zero
                    // exemption. A valid command looks like
                    // "50\n20\n0\n80\nclassic\n<gesture>\n7\npreview".
                    if (body.length() != (body.has("profile") ? 9 : 8)
                            || (body.has("profile") && !profile.matches(
                            "(on|off):(cpu|ram|disk|gpu)(,(cpu|ram|disk|gpu)){0,3}:(left|right):(graph|plain)"))
                            || opacity == 0 || seq == 0
                            || !theme.matches("classic|pixel|retro|detail|random")
                            || !gesture.matches("[a-f0-9]{32}") || !phase.matches("preview|commit|cancel")) {
                        throw new IllegalArgumentException("Некорректные параметры оверлея");
                    }
                    command = resourceLimit(body, "x", 0, 100) + "\n" + resourceLimit(body, "y", 0, 100)
                            + "\n" + resourceLimit(body, "monitor", 0, 65535) + "\n" + opacity
                            + "\n" + theme + "\n" + gesture + "\n" + seq + "\n" + phase
                            + (body.has("profile") ? "\n" + profile : "");
                }
                if (path.equals("/control/overlay/position")) {
                    // Only x, y and an optional monitor are allowed, and a missing monitor is
                    // signed as 0. For example "30\n70\n0".
                    if (body.length() != (body.has("monitor") ? 3 : 2)) {
                        throw new IllegalArgumentException("Некорректные параметры положения таймера");
                    }
                    int monitor = body.has("monitor")
                            ? resourceLimit(body, "monitor", 0, 65535) : 0;
                    command = resourceLimit(body, "x", 0, 100) + "\n"
                            + resourceLimit(body, "y", 0, 100) + "\n" + monitor;
                }
                if (path.equals("/control/power")) {
                    Object rawMinutes = body.get("minutes");
                    String action = body.getString("action");
                    // The body must hold exactly action and an integral minutes value.
                    if (body.length() != 2 || !(rawMinutes instanceof Integer || rawMinutes instanceof Long)
                            || (!action.equals("shutdown") && !action.equals("reboot"))) {
                        throw new IllegalArgumentException("Некорректная команда питания");
                    }
                    long minutes = ((Number) rawMinutes).longValue();
                    // A reboot must be immediate. A shutdown accepts 0 to 525600 minutes and is
                    // signed as, for example, "shutdown\n30".
                    if (minutes < 0 || minutes > 525600 || (action.equals("reboot") && minutes != 0)) {
                        throw new IllegalArgumentException("Некорректное время");
                    }
                    command = action + "\n" + minutes;
                }
                if (path.equals("/control/power/cancel")) {
                    command = body.getString("id");
                    // Only a single 32-hex timer id is accepted, and it is signed as is.
                    if (body.length() != 1 || !command.matches("[a-f0-9]{32}")) {
                        throw new IllegalArgumentException("Выберите действующий таймер");
                    }
                }
                if (path.equals("/control/software")) {
                    String op = body.getString("op");
                    JSONArray items = body.getJSONArray("items");
                    // Takes one of three operations and 1 to 32 items. Each item must be a
                    // distinct lowercase package-style id, and the command lists the operation and
                    // then each id on its own line.
                    if (body.length() != 2
                            || !java.util.Arrays.asList("install", "reinstall", "cancel").contains(op)
                            || items.length() < 1 || items.length() > 32) {
                        throw new IllegalArgumentException("Некорректная команда установки");
                    }
                    StringBuilder lines = new StringBuilder(op);
                    HashSet<String> ids = new HashSet<>();
                    for (int index = 0; index < items.length(); index++) {
                        Object raw = items.get(index);
                        if (!(raw instanceof String)
                                || !((String) raw).matches("[a-z0-9][a-z0-9.-]{0,63}")
                                || !ids.add((String) raw)) {
                            throw new IllegalArgumentException("Некорректная позиция очереди");
                        }
                        lines.append('\n').append((String) raw);
                    }
                    command = lines.toString();
                }
                if (path.equals("/control/folders")) {
                    String op = body.getString("op"), target = body.getString("path");
                    // The folder path must be 1 to 1024 UTF-16 units long with no character below
                    // 32, and is signed as "add\n<path>" or "remove\n<path>".
                    if (body.length() != 2 || (!op.equals("add") && !op.equals("remove"))
                            || target.isEmpty() || target.length() > 1024
                            || target.chars().anyMatch(c -> c < 32)) {
                        throw new IllegalArgumentException("Некорректная команда защиты папок");
                    }
                    command = op + "\n" + target;
                }
                if (path.equals("/tasks/terminate")) {
                    long pid = treeNode(body, "pid"); Object creation = body.get("start");
                    // The pid must be 1 to 2147483647. The start value must be a digit string, not
                    // a JSON number, and is signed as "<pid>\n<start>".
                    if (body.length() != 2 || pid > 2147483647L || !(creation instanceof String)
                            || !((String) creation).matches("[0-9]{1,20}")) {
                        throw new IllegalArgumentException("Не удалось подтвердить выбранный процесс");
                    }
                    command = Long.toString(pid) + "\n" + creation;
                }
                if (path.equals("/tree/action")) command = treeValue(body);
                if (path.equals("/tree/refresh") && body.length() != 0) {
                    throw new IllegalArgumentException("Обновление дерева не требует параметров");
                }
                if (path.equals("/control/desktop")) {
                    command = body.getString("packet");
                    // The packet limit counts UTF-8 bytes, so non-ASCII text reaches it sooner
                    // than its character count suggests.
                    if (body.length() != 1 || command.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 2400) {
                        throw new IllegalArgumentException("Некорректный пакет");
                    }
                }
                if (path.equals("/control/zapret")) {
                    command = body.getString("selection");
                    // The selection must be 1 to 255 characters and is signed unchanged.
                    if (body.length() != 1 || command.isEmpty() || command.length() > 255) {
                        throw new IllegalArgumentException("Некорректная конфигурация zapret");
                    }
                }
                if (path.equals("/control/volume")) {
                    command = body.getString("direction");
                    // Only up or down is accepted, and the direction itself is the signed command.
                    if (!command.equals("up") && !command.equals("down")) {
                        throw new IllegalArgumentException("Некорректное направление");
                    }
                }
                if (path.equals("/control/limits") || path.equals("/control/gpu")) {
                    String target = body.getString("target");
                    // The target must be a valid PC id. Limits are signed as "target:cpu:ram",
                    // where 0 passes for either value.
                    if (!PcIdentity.validPc(target)) throw new IllegalArgumentException("Цель не разрешена");
                    if (path.equals("/control/limits")) {
                        command = target + ":" + resourceLimit(body, "cpu", 10, 95) + ":"
                                + resourceLimit(body, "ram", 256, 32768);
                    } else if (body.has("watts") == body.has("offset")) {
                        throw new IllegalArgumentException("Требуется один режим мощности");
                    } else {
                        command = body.has("offset")
                                ? target + ":offset:" + resourceLimit(body, "offset", -100, 0)
                                : target + ":" + resourceLimit(body, "watts", 1, Integer.MAX_VALUE);
                    }
                }
                if (path.equals("/history/delete")) {
                    // Deletion needs confirm set to true, and the signed command is always the
                    // text "true".
                    if (!body.getBoolean("confirm")) throw new IllegalArgumentException("Требуется подтверждение");
                    command = "true";
                }
                // Adds nonce, ts and sig to the body in place, so the request sent below carries
                // them.
                signCommand(stored, path, body, command);
            }
            // Wake requests that did not use the phone transport always go through the relay.
            if (wakeOperation) return relay(path, method, token, body);
            // When the web layer supplies a lan object the request goes direct, and otherwise it
            // goes through the relay.
            JSONObject lan = call.getObject("lan");
            // Another request may have blocked this device in the meantime.
            if (vault.blocked(device)) throw new PcIdentity.Mismatch();
            // Monotonic start time, passed to PhoneWake along with snapshot results and denials.
            long attemptStarted = SystemClock.elapsedRealtime();
            if (lan == null) {
                JSONObject result;
                try {
                    result = relay("/pc" + path, method, token, body);
                } catch (Http.Status error) {
                    // Relay status errors go through pcDenial, which may turn a 401 into a 403 or
                    // block the device.
                    throw pcDenial(device, stored, path, error, attemptStarted);
                }
                if (vault.blocked(device)) throw new PcIdentity.Mismatch();
                return result;
            }
            String ip = lan.getString("lan_ip");
            int lanPort = lan.getInt("lan_port");
            // The LAN target must be a local address with a port between 1 and 65535.
            if (!Http.localIp(ip) || lanPort < 1 || lanPort > 65535) {
                throw new IllegalArgumentException("Некорректный адрес ПК");
            }
            String pin = stored.optString("pin");
            // A direct request needs LAN permission, a valid stored pin, and a web-supplied
            // certificate hash equal to that pin. Any difference blocks the device.
            if (!stored.optBoolean("lan_allowed") || !PcIdentity.validPin(pin)
                    || !pin.equals(lan.optString("cert_sha256"))) {
                vault.block(device); throw new PcIdentity.Mismatch();
            }
            Http.Status denial;
            // The inner catch keeps the PC's HTTP denial for pcDenial. The outer catch handles an
            // identity mismatch on the LAN connection by checking the relay descriptor before
            // deciding whether to block.
            try {
                try {
                    Network network = PairNetwork.local(getContext(), ip);
                    if (network == null) throw new IOException("ПК находится в другой сети");
                    JSONObject result = Http.json(new URL("https", ip, lanPort, path),
                            pin, method, token, body, network);
                    if (vault.blocked(device)) throw new PcIdentity.Mismatch();
                    // Only a snapshot from the expected PC updates the remembered LAN address in
                    // "pc-alerts" and the wake state.
                    if (path.equals("/snapshot") && stored.getString("pc").equals(result.optString("pc_id"))) {
                        getContext().getSharedPreferences("pc-alerts", Context.MODE_PRIVATE).edit()
                                .putString("ip:" + device, ip).putInt("port:" + device, lanPort).apply();
                        PhoneWake.trustSnapshot(getContext(), device, stored, network, ip, lanPort,
                                result, attemptStarted);
                    }
                    return result;
                } catch (Http.Status error) {
                    denial = error;
                }
            } catch (PcIdentity.Mismatch error) {
                JSONObject descriptor = relay("/device", "GET", token, null);
                try { verifyDescriptor(device, stored, descriptor); }
                catch (PcIdentity.Mismatch inner) { vault.block(device); throw inner; }
                // A descriptor that still lists this exact address means the PC at that address is
                // not the paired one, so the device is blocked. A changed address instead gives an
                // I/O error, and the web layer can retry with the new address.
                if (ip.equals(descriptor.optString("lan_ip")) && lanPort == descriptor.optInt("lan_port")) {
                    vault.block(device); throw error;
                }
                throw new IOException("Локальный адрес ПК обновился");
            }
            throw pcDenial(device, stored, path, denial, attemptStarted);
        });
    }

    /**
     * Signs "vm2", the path, a random nonce, the current time in seconds and the command, joined
     * by newlines, with the pairing key. A volume-up request signs
     * "vm2\n/control/volume\n<uuid>\n<ts>\nup".
     */
    static void signCommand(JSONObject stored, String path, JSONObject body, String command) throws Exception {
        String nonce = UUID.randomUUID().toString();
        long time = System.currentTimeMillis() / 1000;
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign((PrivateKey) keys().getKey(stored.getString("alias"), null));
        signer.update(("vm2\n" + path + "\n" + nonce + "\n" + time + "\n" + command).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        body.put("nonce", nonce).put("ts", time).put("sig", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }

    /**
     * Returns the status instead of throwing it, so callers can write throw pcDenial(...).
     * Snapshot failures and 401s are reported to PhoneWake. A 401 triggers a descriptor check: a
     * mismatch blocks the device, and otherwise the error becomes a 403 meaning access is not yet
     * confirmed.
     */
    private Http.Status pcDenial(String device, JSONObject stored, String path,
                                 Http.Status error, long attemptStarted) throws Exception {
        if (path.equals("/snapshot") || error.code == 401) {
            PhoneWake.snapshotDenied(getContext(), device, error, attemptStarted);
        }
        if (error.code != 401) return error;
        try { PhoneWake.descriptor(getContext(), device, stored); }
        catch (PcIdentity.Mismatch invalid) {
            vault.block(device); PhoneWake.forget(getContext(), device); throw invalid;
        }
        return new Http.Status(403, "Компьютер пока не подтвердил доступ");
    }

    /**
     * Wake data is dropped first. If the key deletion or the record read throws, the finally block
     * still removes the device and block records, the transfer queue, notifications and the
     * service pairing, and then the call rejects.
     */
    @PluginMethod public void forget(PluginCall call) {
        submit(call, () -> {
            String device = call.getString("id", ""), key = "device:" + device;
            PhoneWake.forget(getContext(), device);
            try { keys().deleteEntry(new JSONObject(vault.get(key)).getString("alias")); }
            finally {
                vault.remove(key);
                vault.remove("blocked:" + device);
                TransferQueue.get(getContext()).forget(device);
                PcNotifications.forget(getContext(), device);
                PcMonitorService.pairingRemoved(getContext(), device);
            }
            return new JSONObject();
        });
    }

    /**
     * Stores the checked release, or null when there is none, for installUpdate to compare
     * against.
     */
    @PluginMethod public void checkUpdate(PluginCall call) {
        submit(call, () -> {
            call.getBoolean("manual", false);
            UpdateFeed.Release release = new Updates(getContext(), base).check(getContext());
            available = release;
            return release == null ? new JSONObject()
                    : new JSONObject().put("version", release.version).put("versionCode", release.code).put("size", release.size);
        });
    }

    /**
     * Runs on every resume. On API levels below 26 the event is always sent.
     */
    @Override protected void handleOnResume() {
        // Tell the web layer once this app may install packages.
        if (Build.VERSION.SDK_INT < 26 || getContext().getPackageManager().canRequestPackageInstalls()) {
            notifyListeners("installerAllowed", new JSObject());
        }
    }

    /**
     * Installs only the release from the last check, and only when the web layer names the same
     * versionCode. The operation value is echoed in each progress event so the web layer can match
     * them, and the downloading flag is cleared even when the install fails.
     */
    @PluginMethod public void installUpdate(PluginCall call) {
        submit(call, () -> {
            UpdateFeed.Release release = available;
            if (release == null || release.code != call.getData().optLong("versionCode", -1)
                    || !downloading.compareAndSet(false, true)) {
                throw new IllegalStateException("Проверьте доступную версию ещё раз");
            }
            int operation = call.getInt("operation", 0);
            try {
                String state = new Updates(getContext(), base).install(getActivity(), release,
                        (phase, received, total, attempt) -> notifyListeners("updateProgress", new JSObject()
                                .put("state", phase).put("received", received).put("total", total).put("attempt", attempt).put("operation", operation)));
                return new JSONObject().put("state", state);
            } finally { downloading.set(false); }
        });
    }
}
