/*
 * Tests the thermal-episode notification end to end under Robolectric. A paired relay PC reports
 * temperatures, PcMonitorPoll.scan posts, refreshes or clears a single notification whose tag
 * contains ":thermal:", and tapping it or its last action reaches the web layer through
 * MainActivity. The second test calls ThermalNotifications.accept directly with hand-built frames.
 * It pins how the tag's episode key is formed, which frames are too old to count, and which inputs
 * end the shown episode. Both tests share the application's NotificationManager, looked up again
 * before each test.
 */
package com.belvalor.pcmonitor;

import static com.belvalor.pcmonitor.PairingTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Hosts;
import standin.Relay;

@RunWith(RobolectricTestRunner.class)
public class ThermalTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private NotificationManager notifications;

    @Before
    public void start() {
        notifications = context.getSystemService(NotificationManager.class);
    }

    /** The thermal-episode notification, or null. */
    private StatusBarNotification thermal() {
        for (StatusBarNotification item : notifications.getActiveNotifications()) {
            if (item.getTag().contains(":thermal:")) return item;
        }
        return null;
    }

    private static String text(StatusBarNotification item) {
        // The body line, for example the model and the rounded temperature checked below.
        return item.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test(timeout = 60_000)
    public void thermalEpisodeIsPostedRefreshedHandedOverAndAcknowledged() throws Exception {
        Relay relay = Relay.start(Hosts.start());
        ActivityController<MainActivity> controller = WebLayer.launch();
        WebLayer web = new WebLayer(controller.get().getBridge());
        String device = PairingTest.pair(web, relay.pc);
        PcMonitorPoll poll = new PcMonitorPoll();
        // The first value is the CPU reading: 99.2 is shown as "99 °C", and the title reports
        // headroom to the critical temperature of at most 1 °C.
        relay.pc.setTemperatures(99.2, 60, 40);
        poll.scan(context);
        StatusBarNotification posted = thermal();
        assertEquals("WORKSTATION · до критической температуры ≤ 1 °C",
            posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ryzen 7 7700 99 °C", text(posted));
        relay.pc.setTemperatures(99.6, 60, 40);
        poll.scan(context);
        // An unchanged tag means the same episode was refreshed in place; 99.6 now shows as "100
        // °C".
        assertEquals(posted.getTag(), thermal().getTag());
        assertEquals("Ryzen 7 7700 100 °C", text(thermal()));

        // Tapping the notification hands MainActivity the target; the web layer takes it once.
        StatusBar bar = new StatusBar(context);
        // A null action name taps the notification body rather than one of its actions.
        assertTrue(bar.tap(thermal(), null, controller));
        assertNotNull(web.event("thermalNotification", 5_000));
        JSONObject target = call(web, "takeThermalNotification", new JSONObject());
        assertEquals(device, target.getString("id"));
        assertEquals(relay.pc.id, target.getString("pc"));
        assertEquals("open", target.getString("action"));
        String episode = target.getString("episode");
        // The episode id taken by the web layer is the tag's last colon-separated segment.
        assertTrue(posted.getTag().endsWith(":" + episode));
        // The target is handed over once: a second take returns an empty object.
        assertEquals(0, call(web, "takeThermalNotification", new JSONObject()).length());

        // Cooling to 70 ends the episode and removes the notification.
        relay.pc.setTemperatures(70, 60, 40);
        poll.scan(context);
        assertNull(thermal());

        // The next episode: its "Всё ок" action records the acknowledgement and keeps it silent.
        relay.pc.setTemperatures(99.5, 60, 40);
        poll.scan(context);
        Notification.Action[] actions = thermal().getNotification().actions;
        assertEquals("Всё ок", actions[actions.length - 1].title.toString());
        Intent acknowledge = shadowOf(actions[actions.length - 1].actionIntent).getSavedIntent();
        // The acknowledge action's intent URI carries the episode id as its third path segment.
        String second = acknowledge.getData().getPathSegments().get(2);
        assertFalse(second.equals(episode));
        assertTrue(bar.tap(thermal(), "Всё ок", controller));
        // Polls, because the acknowledgement clears the notification asynchronously.
        MonitoringTest.waitFor(() -> thermal() == null);
        JSONObject query = new JSONObject().put("id", device).put("pc", relay.pc.id).put("episode", second);
        assertTrue(call(web, "thermalAcknowledgement", query).getBoolean("acknowledged"));
        // Still at 99.5, so a rescan would post again if the acknowledgement were not kept.
        poll.scan(context);
        assertNull(thermal());
        JSONObject first = new JSONObject().put("id", device).put("pc", relay.pc.id).put("episode", episode);
        // The earlier episode stays unacknowledged until acknowledgeThermal is called for it.
        assertFalse(call(web, "thermalAcknowledgement", first).getBoolean("acknowledged"));
        assertTrue(call(web, "acknowledgeThermal", first).getBoolean("acknowledged"));
        assertTrue(call(web, "thermalAcknowledgement", first).getBoolean("acknowledged"));
        // Another phone's pairing or another PC is not acknowledged.
        assertFalse(call(web, "acknowledgeThermal", first.put("pc", "0".repeat(32))).getBoolean("acknowledged"));
    }

    @Test(timeout = 60_000)
    public void episodeKeysFreshnessAndOrder() throws Exception {
        String id = "0123456789abcdef0123456789abcdef", pc = "fedcba9876543210fedcba9876543210";
        // Seconds, because the frame's "ts" is in seconds and freshness is measured against a 35 s
        // window.
        long now = System.currentTimeMillis() / 1000;
        // With a null model, the row is labelled by its key, so "cpu" shows as "ЦП 99 °C".
        JSONObject row = new JSONObject().put("key", "cpu").put("temp", 99.4).put("imminent", true).put("model", JSONObject.NULL);
        JSONObject overlay = new JSONObject().put("episode", 3).put("rows", new JSONArray().put(row));
        JSONObject data = new JSONObject().put("pc_id", pc).put("ts", now).put("control_enabled", true)
            .put("agent_session_started_at", 1234.50).put("overlay_activity", overlay);
        assertTrue(ThermalNotifications.accept(context, id, "Office", data));
        assertEquals(id + ":thermal:" + pc + ":1234.5/3", thermal().getTag());
        assertEquals("ЦП 99 °C", text(thermal()));
        // A slash-form key is rebuilt from the numbers; a 32-hex key is taken and replaces the episode.
        overlay.put("episode_key", "999/9");
        assertTrue(ThermalNotifications.accept(context, id, "Office", data));
        assertEquals(id + ":thermal:" + pc + ":1234.5/3", thermal().getTag());
        overlay.put("episode_key", "ab".repeat(16));
        row.put("headroom_c", 0);
        // A headroom of 0 switches the title to the critical form, and the new key replaces the
        // old notification rather than adding one.
        assertTrue(ThermalNotifications.accept(context, id, "Office", data));
        assertEquals(1, notifications.getActiveNotifications().length);
        assertEquals(id + ":thermal:" + pc + ":" + "ab".repeat(16), thermal().getTag());
        assertTrue(thermal().getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith("· критическая температура"));
        // Frames older than 35 s, or older than the newest seen, change nothing.
        overlay.remove("episode_key");
        // Copies keep data's own ts at now: now − 40 is past the 35 s window, and now − 5 is older
        // than the newest ts already accepted.
        assertFalse(ThermalNotifications.accept(context, id, "Office", new JSONObject(data.toString()).put("ts", now - 40)));
        assertFalse(ThermalNotifications.accept(context, id, "Office", new JSONObject(data.toString()).put("ts", now - 5)));
        assertEquals(id + ":thermal:" + pc + ":" + "ab".repeat(16), thermal().getTag());
        // A fractional episode number gives no key, which ends the shown episode.
        overlay.put("episode", 2.5);
        assertFalse(ThermalNotifications.accept(context, id, "Office", data));
        assertNull(thermal());
        overlay.put("episode", 4);
        // The same ts as the newest seen is accepted again, so only strictly older frames are
        // dropped.
        assertTrue(ThermalNotifications.accept(context, id, "Office", data));
        // Turning control off refuses the frame and clears the shown episode.
        assertFalse(ThermalNotifications.accept(context, id, "Office", data.put("control_enabled", false)));
        assertNull(thermal());
        // An id containing ":" is refused, and nothing is posted.
        assertFalse(ThermalNotifications.accept(context, "bad:id", "Office", data.put("control_enabled", true)));
        assertNull(thermal());
    }
}
