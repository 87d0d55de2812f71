package com.belvalor.pcmonitor;

import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Does the web layer's part and nothing more: it posts plugin calls to the Bridge in the message
 * form that Capacitor's JavaScript sends, listens to the plugins' events, and turns every resolve,
 * reject and event into one JSON object: {"id", "call", "resolve"} or {"id", "call", "reject":
 * {message, code, data}}, and {"event", "plugin", "data"}.
 */
final class WebLayer extends MessageHandler {
    /** The events that the plugins send, per plugin. */
    static final String[][] EVENTS = {
        {"MonitorLink", "pairLink"}, {"MonitorLink", "thermalNotification"}, {"MonitorLink", "installerAllowed"},
        {"MonitorLink", "updateProgress"}, {"PairScanner", "cameraClosed"}};

    /** The ANDROID_ID that launch gives the device. */
    static final String ANDROID_ID = "5f3a9c21e0b4d7aa";

    private final Bridge bridge;
    private final AtomicInteger next = new AtomicInteger();
    private final Map<String, String> listeners = new ConcurrentHashMap<>();
    private final Map<String, String> calls = new ConcurrentHashMap<>();
    /** Every answer and event, in the order they arrived. */
    final BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();

    /**
     * Launches MainActivity as the system does. The host's WebView package is what Robolectric
     * lacks: it is given as a current System WebView, which the Bridge checks before it loads, and
     * the device's keystore is the stand-in in stubs/.
     */
    static ActivityController<MainActivity> launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webView);
        standin.AndroidKeyStoreStandIn.install();
        // Every device has an ANDROID_ID (the helpdesk keys the device on it); Robolectric's settings have none.
        ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
        if (Settings.Secure.getString(settings, Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(settings, Settings.Secure.ANDROID_ID, ANDROID_ID);
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    WebLayer(Bridge bridge) throws Exception {
        super(bridge, bridge.getWebView(), null);
        this.bridge = bridge;
        for (String[] event : EVENTS) {
            String id = send(event[0], "addListener", "{\"eventName\":\"" + event[1] + "\"}");
            listeners.put(id, event[1]);
        }
    }

    /** Posts Plugin.method with its JSON options; returns the call's callback id. */
    String send(String plugin, String method, String options) throws Exception {
        String id = Integer.toString(next.incrementAndGet());
        calls.put(id, plugin + "." + method);
        try {
            postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", new JSONObject(options.isEmpty() ? "{}" : options)).toString());
        } catch (Exception invalid) {
            answers.add(line(id, "reject", new JSONObject().put("message", "Invalid JSON: " + invalid.getMessage())));
        }
        return id;
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
        try {
            String id = call.getCallbackId();
            String event = listeners.get(id);
            if (event != null) {
                answers.add(new JSONObject().put("event", event).put("plugin", call.getPluginId())
                    .put("data", json(success)));
            } else if (error != null) {
                answers.add(line(id, "reject", json(error)));
            } else {
                answers.add(line(id, "resolve", json(success)));
            }
        } catch (Exception ignored) {
            // org.json only throws for non-finite numbers, which plugins do not send.
        }
        if (!call.isKeptAlive()) call.release(bridge);
    }

    /** Waits for the answer to callback id, running the main looper meanwhile; null on time-out. */
    JSONObject await(String id, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            for (JSONObject answer : answers) {
                if (id.equals(answer.optString("id"))) {
                    answers.remove(answer);
                    return answer;
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** Calls Plugin.method and waits up to 20 s for its answer. */
    JSONObject call(String plugin, String method, String options) throws Exception {
        return await(send(plugin, method, options), 20_000);
    }

    /** Waits for the next event of that name; null on time-out. */
    JSONObject event(String name, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            for (JSONObject answer : answers) {
                if (name.equals(answer.optString("event"))) {
                    answers.remove(answer);
                    return answer;
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    private JSONObject line(String id, String kind, Object value) throws Exception {
        return new JSONObject().put("id", id).put("call", calls.remove(id)).put(kind, value);
    }

    private static Object json(PluginResult result) throws Exception {
        return result == null ? new JSONObject() : new JSONObject(result.toString());
    }
}
