package com.belvalor.pcmonitor;

import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;

/**
 * The start: launches MainActivity under Robolectric with the real Capacitor Bridge, then reads
 * lines from standard input and does the web layer's part. "Plugin.method {json}" calls a plugin
 * method; "intent <uri>" hands MainActivity a VIEW intent with that data. Every resolve, reject
 * and plugin event is printed to standard output as one JSON line; everything else goes to
 * standard error. An activity that a call asks the system for (openHelpdesk's SupportActivity) is
 * started as the system would, and the texts its screen shows are printed as one JSON line
 * {"activity", "screen": [...]}. Run by start.sh.
 */
public final class Start {
    private static final PrintStream OUT = System.out;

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
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = input.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("intent ")) {
                    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(line.substring(7).trim())));
                } else {
                    int space = line.indexOf(' '), dot = line.indexOf('.');
                    String target = space < 0 ? line : line.substring(0, space);
                    if (dot < 0 || dot > target.length()) {
                        OUT.println(new JSONObject().put("error", "Expected Plugin.method {json} or intent <uri>").put("line", line));
                        continue;
                    }
                    String id = web.send(target.substring(0, dot), target.substring(dot + 1), space < 0 ? "" : line.substring(space + 1).trim());
                    JSONObject answer = web.await(id, 60_000);
                    OUT.println(answer != null ? answer : new JSONObject().put("id", id).put("timeout", true));
                }
                JSONObject screen = Screens.openStarted(controller.get(), compose, 3000);
                if (screen != null) OUT.println(screen);
                drain(web, 300);
            }
            drain(web, 1000);
        }

        /** Prints the events that arrive within millis. */
        private static void drain(WebLayer web, long millis) throws Exception {
            long end = System.currentTimeMillis() + millis;
            do {
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                for (JSONObject answer; (answer = web.answers.poll()) != null; ) OUT.println(answer);
                Thread.sleep(20);
            } while (System.currentTimeMillis() < end);
        }
    }
}
