package com.belvalor.pcmonitor;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;

/**
 * The start: launches MainActivity under Robolectric with the real Capacitor Bridge, then reads
 * lines from standard input and does the web layer's part. "Plugin.method {json}" calls a plugin
 * method (waited for, unless the line ends in "&"); "intent <uri>" hands MainActivity a VIEW
 * intent with that data. Every resolve, reject and plugin event is printed to standard output as
 * one JSON line; everything else goes to standard error. A call that opens an activity for a
 * result (the document picker) prints {"id", "call", "started": <intent>} instead of waiting;
 * "result <uri>" or "result cancel" then hands the last activity started for a result, by a call
 * or a screen, its result as the system does (Packages.result), and the call's answer follows.
 *
 * It also plays the rest of the system's part (README): it runs the services and jobs the app asks
 * for (Services), prints each notification posted, updated or cancelled, and "tap <id> [<tag>]
 * [<action title>]" taps one (StatusBar); an activity of the app opens as a screen whose texts are
 * printed, which "tap <text>", "type <text>", "hold <text>", "move <dx> <dy>", "release" and "back"
 * use (Screens), and one that the system shows prints {"started": <intent>}; "grant|deny
 * <permission>..." answers the pending permission request of the open screen or the app, and
 * "grant installs" allows installs from the app (Packages); toasts and clipboard texts are printed.
 * It plays the devices: "pc {json}" changes the PC's readings, "camera <text>" shows the open
 * scanner a QR code of text (Camera), "gallery <file>" adds a photo to the phone's media store
 * (MediaFiles), the microphone and speaker record and play (Microphone, Speaker); and the operator:
 * "reply <ticket> <text>" (Operator). Run by start.sh.
 */
public final class Start {
    private static final PrintStream OUT = System.out;
    /** How long a screen is given to settle after a tap, typing or back, ms. */
    private static final long SETTLE = 1500;
    /** Marks the end of standard input. */
    private static final String END = new String("end of input");

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {Microphone.class, Speaker.class})
    public static final class Session {
        /** Compose on a clock that only Screens moves: endless animations can't stall the looper. */
        @Rule public final ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();
        private ActivityController<MainActivity> controller;
        private WebLayer web;
        private Services services;
        private StatusBar bar;
        /** The activity intents that the start has answered for (opened for a result). */
        private final Set<Intent> handled = Collections.newSetFromMap(new IdentityHashMap<>());
        /** The last activity started for a result that waits for it, and the activity that started it. */
        private Intent waiting;
        private Activity waitingFor;
        private MediaFiles gallery;
        private Operator operator;
        /** The texts that the app put on the clipboard, not printed yet. */
        private final java.util.Queue<CharSequence> copied = new java.util.ArrayDeque<>();
        private int toasts;

        @Test
        public void run() throws Exception {
            compose.getMainClock().setAutoAdvance(false);
            standin.StandIns.startAll();
            Application app = RuntimeEnvironment.getApplication();
            for (String host : standin.Feed.HOSTS) {
                Packages.reads(app, new java.io.File(standin.StandIns.feed.dir(host), "downloads/PCMonitor-2.2.0.apk"));
            }
            ShadowAlarmManager.setAutoSchedule(true);
            gallery = Robolectric.setupContentProvider(MediaFiles.class, "media");
            operator = new Operator(standin.StandIns.helpdesk);
            ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
            clipboard.addPrimaryClipChangedListener(() -> copied.add(clipboard.getPrimaryClip().getItemAt(0).getText()));
            controller = WebLayer.launch();
            Camera.backCamera(controller.get());
            web = new WebLayer(controller.get().getBridge());
            services = new Services(app);
            bar = new StatusBar(app);
            web.realTime = true;
            // Standard input is read on its own thread, so the app runs on while nothing is typed.
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                try {
                    for (String read; (read = input.readLine()) != null; ) lines.add(read);
                } catch (java.io.IOException closed) {
                    // Same as the end of input.
                }
                lines.add(END);
            });
            reader.setDaemon(true);
            reader.start();
            for (String line; (line = next(lines)) != END; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                try {
                    line(line, app);
                } catch (Exception | AssertionError failed) {
                    error(String.valueOf(failed.getMessage()).split("\n")[0], line);
                }
                drain(300);
            }
            drain(1000);
        }

        /** Does what line says. */
        private void line(String line, Application app) throws Exception {
            int space = line.indexOf(' ');
            String word = space < 0 ? line : line.substring(0, space), rest = space < 0 ? "" : line.substring(space + 1).trim();
            if (word.equals("intent")) {
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)));
            } else if (word.equals("result")) {
                if (waiting == null) error("No activity is waiting for a result", line);
                else Packages.result(waitingFor, waiting, rest);
                waiting = null;
            } else if (word.equals("tap") && rest.matches("-?\\d+( .*)?")) {
                tap(rest, line);
            } else if (word.matches("tap|type|hold|move|release") || word.equals("back") && Screens.isOpen()) {
                String[] by = rest.split(" ");
                JSONObject screen = !Screens.isOpen() ? null : word.equals("tap") ? Screens.tap(rest, compose, SETTLE)
                    : word.equals("type") ? Screens.type(rest, compose, SETTLE) : word.equals("hold") ? Screens.hold(rest, compose, SETTLE)
                    : word.equals("move") ? Screens.move(Float.parseFloat(by[0]), Float.parseFloat(by[by.length - 1]), compose, SETTLE)
                    : word.equals("release") ? Screens.release(compose, SETTLE) : Screens.back(compose, SETTLE);
                if (screen == null) error(!Screens.isOpen() ? "No screen is open" : word.matches("move|release") ? "No finger is down"
                    : "Nothing on the screen shows that text or has focus", line);
                else OUT.println(screen);
            } else if (word.equals("back")) {
                Screens.pressBack(controller.get()); // the app's own back: the scanner closes on it
            } else if (word.equals("pc")) {
                standin.StandIns.relay.pc.set(new JSONObject(rest.isEmpty() ? "{}" : rest));
            } else if (word.equals("gallery")) {
                gallery.add(new java.io.File(rest));
            } else if (word.equals("reply")) {
                String[] parts = rest.split(" ", 2);
                operator.reply(Long.parseLong(parts[0]), parts.length > 1 ? parts[1] : "");
            } else if (word.equals("camera")) {
                PairCameraView scanner = Camera.scanner(controller.get());
                if (scanner == null) error("No scanner is open", line);
                else Camera.frame(scanner, rest, 1);
            } else if (word.equals("grant") || word.equals("deny")) {
                boolean grant = word.equals("grant");
                if (rest.equals("installs")) {
                    // The install-sources screen's switch, then back to the app.
                    Shadows.shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(grant);
                    controller.pause().resume();
                } else {
                    // One dialog may ask for several permissions (photos and videos): the line answers them all.
                    List<String> asked = new ArrayList<>();
                    for (String name : rest.split("\\s+")) asked.add(name.contains(".") ? name : "android.permission." + name);
                    Activity screen = Screens.activity();
                    if ((screen == null || Packages.answer(screen, asked, grant) == null)
                            && Packages.answer(controller.get(), asked, grant) == null) {
                        error("The app has not asked for that permission", line);
                    }
                }
            } else {
                // A call ending in "&" is not waited for, as the web layer leaves a scan open
                // while it docks or stops it; its answer is printed when it comes.
                boolean wait = !line.endsWith("&");
                if (!wait) line = line.substring(0, line.length() - 1).trim();
                space = line.indexOf(' ');
                int dot = line.indexOf('.');
                String target = space < 0 ? line : line.substring(0, space);
                if (dot < 0 || dot > target.length()) {
                    error("Expected Plugin.method {json}, or a line that README names", line);
                    return;
                }
                String id = web.send(target.substring(0, dot), target.substring(dot + 1), space < 0 ? "" : line.substring(space + 1).trim());
                if (wait) {
                    JSONObject answer = null;
                    for (long end = System.currentTimeMillis() + 60_000; answer == null && System.currentTimeMillis() < end; ) {
                        answer = web.await(id, 100);
                        Intent opened = forResult();
                        if (opened != null) handled.add(opened);
                        if (opened != null && answer == null) {
                            answer = new JSONObject().put("id", id).put("call", target).put("started", opened.toUri(0));
                        }
                    }
                    OUT.println(answer != null ? answer : new JSONObject().put("id", id).put("timeout", true));
                }
            }
        }

        /**
         * The next activity started for a result, if any; all but a permission request (answered by
         * grant or deny) are kept as the one that waits for "result", with the activity on top,
         * which started it.
         */
        private Intent forResult() {
            ShadowActivity.IntentForResult opened = Shadows.shadowOf(controller.get()).getNextStartedActivityForResult();
            if (opened == null || opened.requestCode < 0) return null; // started without a result
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(opened.intent.getAction())) {
                waiting = opened.intent;
                waitingFor = Screens.isOpen() ? Screens.activity() : controller.get();
            }
            return opened.intent;
        }

        /** tap <id> [<tag>] [<action title>]: the notification's content intent, or that action's. */
        private void tap(String words, String line) throws Exception {
            String[] parts = words.split(" ", 3);
            int id = Integer.parseInt(parts[0]);
            StatusBarNotification item = parts.length > 1 ? bar.find(id, parts[1]) : null;
            String action = parts.length > 1 && item == null ? words.substring(parts[0].length()).trim()
                : parts.length > 2 ? parts[2] : null;
            if (item == null) item = bar.find(id, null);
            if (item == null) error("No such notification", line);
            else if (!bar.tap(item, action, controller)) error("The notification has no such action", line);
        }

        /** The next input line, doing the system's part while it is awaited. */
        private String next(BlockingQueue<String> lines) throws Exception {
            for (String line; ; ) {
                system();
                if ((line = lines.poll(20, TimeUnit.MILLISECONDS)) != null) return line;
            }
        }

        /** Does the system's part for millis. */
        private void drain(long millis) throws Exception {
            long end = System.currentTimeMillis() + millis;
            do {
                system();
                Thread.sleep(20);
            } while (System.currentTimeMillis() < end);
        }

        /**
         * Runs the main looper, the services and jobs, and prints the answers and events, the
         * notifications' changes and the activities that the app starts: MainActivity (singleTask)
         * gets the intent as a new intent, another of the app's activities opens as a screen, and
         * one that the system shows (settings, the installer) is printed as {"started": intent}.
         */
        private void system() throws Exception {
            web.runLooper();
            services.step();
            for (JSONObject answer; (answer = web.answers.poll()) != null; ) OUT.println(answer);
            for (JSONObject change : bar.changes()) OUT.println(change);
            JSONObject screen = Screens.step(compose);
            if (screen != null) OUT.println(screen);
            while (forResult() != null) {
                // Printed below with the activities started.
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                OUT.println(new JSONObject().put("toast", ShadowToast.getTextOfLatestToast()));
            }
            for (CharSequence text; (text = copied.poll()) != null; ) OUT.println(new JSONObject().put("clipboard", text));
            for (Intent intent; (intent = Shadows.shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
                if (handled.remove(intent)) continue;
                String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
                if (MainActivity.class.getName().equals(name)) controller.newIntent(intent);
                else if (name != null) OUT.println(Screens.open(intent, compose, 3000));
                else OUT.println(new JSONObject().put("started", intent.toUri(0)));
            }
        }

        private static void error(String message, String line) throws Exception {
            OUT.println(new JSONObject().put("error", message).put("line", line));
        }
    }
}
