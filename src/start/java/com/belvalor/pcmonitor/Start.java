package com.belvalor.pcmonitor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;

/**
 * The start: launches MainActivity under Robolectric with the real Capacitor Bridge, then reads
 * lines from standard input and does the web layer's part. "Plugin.method {json}" calls a plugin
 * method (waited for, unless the line ends in "&"); "intent <uri>" hands MainActivity a VIEW
 * intent with that data. Every resolve, reject and plugin event is printed to standard output as
 * one JSON line; everything else goes to standard error. A call that opens an activity for a
 * result (the document picker) prints {"id", "call", "started": <intent>} instead of waiting;
 * "result <uri>" or "result cancel" then hands the app that activity's result, as the system does,
 * and the call's answer follows. An activity that a call asks the system for (openHelpdesk's
 * SupportActivity) is started as the system would, and the texts its screen shows are printed as
 * one JSON line {"activity", "screen": [...]}. Run by start.sh.
 */
public final class Start {
    private static final PrintStream OUT = System.out;
    /** Marks the end of standard input. */
    private static final String END = new String("end of input");

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        /** Compose on a clock that only Screens moves: endless animations can't stall the looper. */
        @Rule public final ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

        @Test
        public void run() throws Exception {
            compose.getMainClock().setAutoAdvance(false);
            standin.StandIns.startAll();
            ActivityController<MainActivity> controller = WebLayer.launch();
            WebLayer web = new WebLayer(controller.get().getBridge());
            ShadowActivity.IntentForResult started = null;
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
            for (String line; (line = next(web, lines)) != END; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("intent ")) {
                    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(line.substring(7).trim())));
                } else if (line.startsWith("result ")) {
                    String value = line.substring(7).trim();
                    if (started == null) OUT.println(new JSONObject().put("error", "No activity is waiting for a result").put("line", line));
                    else Shadows.shadowOf(controller.get()).receiveResult(started.intent,
                        value.equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                        value.equals("cancel") ? null : new Intent().setData(Uri.parse(value)));
                    started = null;
                } else {
                    // A call ending in "&" is not waited for, as the web layer leaves a scan open
                    // while it docks or stops it; its answer is printed when it comes.
                    boolean wait = !line.endsWith("&");
                    if (!wait) line = line.substring(0, line.length() - 1).trim();
                    int space = line.indexOf(' '), dot = line.indexOf('.');
                    String target = space < 0 ? line : line.substring(0, space);
                    if (dot < 0 || dot > target.length()) {
                        OUT.println(new JSONObject().put("error", "Expected Plugin.method {json}, intent <uri> or result <uri>").put("line", line));
                        continue;
                    }
                    String id = web.send(target.substring(0, dot), target.substring(dot + 1), space < 0 ? "" : line.substring(space + 1).trim());
                    if (wait) {
                        JSONObject answer = null;
                        for (long end = System.currentTimeMillis() + 60_000; answer == null && System.currentTimeMillis() < end; ) {
                            answer = web.await(id, 100);
                            ShadowActivity.IntentForResult opened = Shadows.shadowOf(controller.get()).getNextStartedActivityForResult();
                            if (opened != null) started = opened;
                            if (opened != null && answer == null) {
                                answer = new JSONObject().put("id", id).put("call", target).put("started", opened.intent.toUri(0));
                            }
                        }
                        OUT.println(answer != null ? answer : new JSONObject().put("id", id).put("timeout", true));
                    }
                }
                JSONObject screen = Screens.openStarted(controller.get(), compose, 3000);
                if (screen != null) OUT.println(screen);
                drain(web, 300);
            }
            drain(web, 1000);
        }

        /** The next input line, printing the events that arrive while it is awaited. */
        private static String next(WebLayer web, BlockingQueue<String> lines) throws Exception {
            for (String line; ; ) {
                web.runLooper();
                for (JSONObject answer; (answer = web.answers.poll()) != null; ) OUT.println(answer);
                if ((line = lines.poll(20, TimeUnit.MILLISECONDS)) != null) return line;
            }
        }

        /** Prints the events that arrive within millis. */
        private static void drain(WebLayer web, long millis) throws Exception {
            long end = System.currentTimeMillis() + millis;
            do {
                web.runLooper();
                for (JSONObject answer; (answer = web.answers.poll()) != null; ) OUT.println(answer);
                Thread.sleep(20);
            } while (System.currentTimeMillis() < end);
        }
    }
}
