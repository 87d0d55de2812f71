/*
 * Checks PC monitoring under Robolectric: a Relay over Hosts serves one or more Pc endpoints,
 * PairingTest pairs them through the WebLayer bridge of a launched MainActivity, and the tests
 * drive PcMonitorPoll scans, PcLiveCard building, PcNotifications alert handling and the job and
 * service lifecycle through Services. start() first clears PcMonitorService's static fields with
 * release(), which also runs after each test, then builds the relay and the bridge and keeps the
 * NotificationManager for reading posts. Waits go through waitFor, which turns the main looper
 * until a condition holds. Time rules such as staleness and expiry are reached by advancing
 * ShadowSystemClock instead of sleeping.
 */
package com.belvalor.pcmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import standin.Hosts;
import standin.Pc;
import standin.Relay;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private Relay relay;
    private ActivityController<MainActivity> controller;
    private WebLayer web;
    private NotificationManager notifications;

    /** The monitor's owner lives in static fields, which outlive a test's application. */
    @After
    public void release() {
        for (String field : new String[] {"foreground", "recovery", "expiry", "deadlines"}) {
            ReflectionHelpers.setStaticField(PcMonitorService.class, field, null);
        }
        ReflectionHelpers.setStaticField(PcMonitorService.class, "starting", false);
        ReflectionHelpers.setStaticField(PcMonitorService.class, "latest", Collections.emptyMap());
    }

    @Before
    public void start() throws Exception {
        // Run before each test as well, so static state left by any earlier test cannot leak into
        // the first one here.
        release();
        relay = Relay.start(Hosts.start());
        controller = WebLayer.launch();
        web = new WebLayer(controller.get().getBridge());
        notifications = context.getSystemService(NotificationManager.class);
    }

    /**
     * Idles the main looper so posted work runs, then sleeps 20 ms, until the condition holds;
     * after 20 s of wall time the assertion fails with timed out.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * The EXTRA_TEXT of each active notification, sorted so assertions do not depend on posting
     * order; String.valueOf turns a missing text into null.
     */
    static List<String> texts(NotificationManager notifications) {
        List<String> texts = new ArrayList<>();
        for (StatusBarNotification item : notifications.getActiveNotifications()) {
            texts.add(String.valueOf(item.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        Collections.sort(texts);
        return texts;
    }

    /**
     * The live card is read by its id; null while it is not posted.
     */
    private Notification card() {
        return shadowOf(notifications).getNotification(1942);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Runs the fast reconnect job as the system does once it is due, until it shows the card. */
    private JobService runJob(Services system) throws Exception {
        JobService job = system.runJob(1943);
        // The card can appear after runJob returns, so waitFor polls for it.
        waitFor(() -> card() != null);
        return job;
    }

    @Test(timeout = 60_000)
    public void pairingAndBootBringUpTheLiveCard() throws Exception {
        PairingTest.pair(web, relay.pc);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Pairing alone schedules the job with no minimum delay.
        assertEquals(0, scheduler.getPendingJob(1943).getMinLatencyMillis());
        Services system = new Services(context);
        JobService job = runJob(system);
        assertNull("a one-shot job that runs is no longer pending", scheduler.getPendingJob(1943));
        assertEquals("В сети · WORKSTATION", card().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The fresh sample promotes the job to the foreground service, which takes the card over.
        system.step();
        PcMonitorService service = system.running(PcMonitorService.class);
        // The service is in the foreground with the card's own id, and the job that started it has
        // finished.
        assertEquals(1942, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(job).getIsJobFinished());
        system.destroy(PcMonitorService.class.getName());
        system.step();
        assertNull(card());
        // Once the service is destroyed its card goes away and the job is scheduled again with a
        // 60,000 ms minimum delay.
        assertEquals(60_000, scheduler.getPendingJob(1943).getMinLatencyMillis());

        scheduler.cancelAll();
        // With no job pending, the boot broadcast, made explicit by setPackage, schedules it again
        // with no delay; idling the main looper delivers it.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals(0, scheduler.getPendingJob(1943).getMinLatencyMillis());
        runJob(system);
    }

    @Test(timeout = 60_000)
    public void liveCardShowsOneOrSeveralPcsAndDashesOnceStale() throws Exception {
        relay.pc.setLoad(37, 61, 12);
        Pc laptop = relay.addPc("LAPTOP");
        String office = PairingTest.pair(web, relay.pc);
        PairingTest.pair(web, laptop);
        // One scan asks each paired PC and returns its samples keyed by the id that pair returned.
        Map<String, PcLiveCard.Sample> samples = new PcMonitorPoll().scan(context);
        assertEquals(2, samples.size());

        Notification one = PcLiveCard.build(context, Map.of(office, samples.get(office)));
        assertEquals("В сети · WORKSTATION", one.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("CPU 37 %  ·  RAM 61 %  ·  GPU 12 %", one.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // apply inflates the expanded RemoteViews into real views so their texts can be read.
        View card = one.bigContentView.apply(context, new FrameLayout(context));
        assertEquals("WORKSTATION", text(card, R.id.pc_live_name));
        ViewGroup metrics = card.findViewById(R.id.pc_live_metrics);
        // Three metric rows, CPU first and GPU third, in the same order as the text line.
        assertEquals(3, metrics.getChildCount());
        assertEquals("37 %", text(metrics.getChildAt(0), R.id.pc_live_value));
        assertEquals("52 °C", text(metrics.getChildAt(0), R.id.pc_live_temperature));
        assertEquals("GeForce RTX 4070 · 65 Вт", text(card, R.id.pc_live_gpu_info));
        // With a single PC the peers row is hidden.
        assertEquals(View.GONE, card.findViewById(R.id.pc_live_peers).getVisibility());

        Notification both = PcLiveCard.build(context, samples);
        // With two PCs the title counts them and names LAPTOP, and WORKSTATION moves to the single
        // peer row.
        assertEquals("В сети: 2 · LAPTOP", both.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        ViewGroup peers = both.bigContentView.apply(context, new FrameLayout(context)).findViewById(R.id.pc_live_peers);
        assertEquals(1, peers.getChildCount());
        assertEquals("WORKSTATION", text(peers.getChildAt(0), R.id.pc_live_peer_name));
        assertEquals("CPU 37 %  ·  RAM 61 %  ·  GPU 12 %", text(peers.getChildAt(0), R.id.pc_live_peer_load));

        // 90 s of clock later the same samples are no longer current: every value becomes a dash,
        // the subtext gets its stale prefix and the peer row shows its no-sample text.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
        Notification stale = PcLiveCard.build(context, samples);
        assertEquals("CPU —  ·  RAM —  ·  GPU —", stale.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(stale.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString().startsWith("Данные устарели · "));
        View old = stale.bigContentView.apply(context, new FrameLayout(context));
        assertEquals("—", text(((ViewGroup) old.findViewById(R.id.pc_live_metrics)).getChildAt(2), R.id.pc_live_value));
        assertEquals("— °C", text(((ViewGroup) old.findViewById(R.id.pc_live_metrics)).getChildAt(0), R.id.pc_live_temperature));
        assertEquals("Нет свежего замера", text(((ViewGroup) old.findViewById(R.id.pc_live_peers)).getChildAt(0), R.id.pc_live_peer_load));
    }

    @Test(timeout = 60_000)
    public void alertsArePostedOncePerEventAndClearedByForget() throws Exception {
        String device = PairingTest.pair(web, relay.pc);
        PcMonitorPoll poll = new PcMonitorPoll();
        poll.scan(context);
        // Scanning twice still posts a single start alert.
        poll.scan(context);
        assertEquals(List.of("ПК запущен."), texts(notifications));
        relay.pc.setLoad(97, 40, 10);
        relay.pc.setTemperatures(92, 50, 40);
        poll.scan(context);
        // The load and temperature alerts join the start alert; the texts are sorted, so they read
        // load, then temperature, then start.
        poll.scan(context);
        String load = "Высокая нагрузка CPU — 97%.", boot = "ПК запущен.";
        assertEquals(List.of(load, "Высокая температура · Ryzen 7 7700 (package) — 92.0 °C. Запас до Tjmax: 8.0 °C.", boot),
            texts(notifications));
        // LoadAlertExpiry ends the load alert 20 minutes after it was first posted, not before.
        String tag = null;
        for (StatusBarNotification item : notifications.getActiveNotifications()) {
            // The load alert's tag becomes the Intent action handed to LoadAlertExpiry.
            if (load.contentEquals(item.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT))) tag = item.getTag();
        }
        ShadowSystemClock.advanceBy(Duration.ofMinutes(19));
        new LoadAlertExpiry().onReceive(context, new Intent(tag));
        // At 19 minutes the alert is still posted: three notifications.
        assertEquals(3, notifications.getActiveNotifications().length);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        new LoadAlertExpiry().onReceive(context, new Intent(tag));
        assertFalse(texts(notifications).contains(load));
        poll.scan(context);
        // The expired load alert is not posted again by the next scan while the load is unchanged:
        // only temperature and start remain.
        assertEquals(2, notifications.getActiveNotifications().length);
        // A reboot is a new event: a new start alert, and the loads and temperatures still high.
        relay.pc.reboot();
        poll.scan(context);
        // The five texts after the reboot sort as load, temperature, temperature, start, start, so
        // indices 3 and 4 are the old and the new start alert.
        assertEquals(List.of(boot, boot), texts(notifications).subList(3, 5));
        assertEquals(5, notifications.getActiveNotifications().length);

        PairingTest.call(web, "forget", new JSONObject().put("id", device));
        // forget removes every notification of that pairing, leaving none.
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test(timeout = 60_000)
    public void notificationSettingsOpensTheAppsSettings() throws Exception {
        PairingTest.call(web, "notificationSettings", new JSONObject());
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(context.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertNotNull(notifications.getNotificationChannel("pc-temperature"));
        assertFalse(notifications.getNotificationChannel("pc-starts").shouldVibrate());
    }
    @Test(timeout = 60_000)
    public void sampleRangesAndFreshness() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        PcLiveCard.Sample sample = PcLiveCard.from(" Office\u202E ", new JSONObject().put("cpu_percent", 101)
            .put("cpu", new JSONObject().put("percent", 55)).put("ram_percent", "42").put("cpu_temp_c", 250)
            .put("ts", now - 100).put("boot_time", now - 3700), null);
        // Trimmed, with the format character stripped.
        assertEquals("Office", sample.name);
        assertEquals(55, sample.cpu, 0);
        // A string percentage and a 250 °C temperature are both dropped to NaN rather than
        // clamped.
        assertTrue(Double.isNaN(sample.ram) && Double.isNaN(sample.cpuTemp));
        // Uptime is ts minus boot_time: (now − 100) − (now − 3700) = 3,600 s, given in
        // milliseconds.
        assertEquals(3_600_000, sample.uptimeMs);
        // Measured 100 s before receipt: current while the total age stays within 120 s.
        assertTrue(sample.current(sample.receivedElapsed + 19_000));
        assertFalse(sample.current(sample.receivedElapsed + 21_000));
        // A ts 180 s in the future is not current even at the moment of receipt.
        assertFalse(PcLiveCard.from("pc", new JSONObject().put("ts", now + 180), null).current(sample.receivedElapsed));
        PcLiveCard.Sample untimed = PcLiveCard.from("", new JSONObject(), null);
        assertEquals("Компьютер", untimed.name);
        // Without ts the sample is current for under 90 s after receipt: 89,999 ms yes, 90,000 ms
        // no; an empty name falls back to a default.
        assertTrue(untimed.current(untimed.receivedElapsed + 89_999));
        assertFalse(untimed.current(untimed.receivedElapsed + 90_000));
        // A CPU temperature lives 35 s less its age; the same reading again keeps its first expiry.
        JSONObject frame = new JSONObject().put("cpu_temp_c", 70).put("cpu_temp_age_ms", 10_000)
            .put("cpu_temperature_diagnostics", new JSONObject().put("sampled_at", now - 10));
        PcLiveCard.Sample first = PcLiveCard.from("pc", frame, null);
        // An age of 10,000 ms gives 35 − 10 = 25 s: the reading shows at 24,999 ms and is NaN from
        // 25,000 ms.
        assertEquals(70, first.cpuTemperature(first.receivedElapsed + 24_999), 0);
        assertTrue(Double.isNaN(first.cpuTemperature(first.receivedElapsed + 25_000)));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        // 20 s later, passing first as the previous sample keeps its expiry; with no previous
        // sample the same frame expires 20,000 ms later.
        assertEquals(first.cpuExpiresElapsed, PcLiveCard.from("pc", frame, first).cpuExpiresElapsed);
        assertEquals(first.cpuExpiresElapsed + 20_000, PcLiveCard.from("pc", frame, null).cpuExpiresElapsed);
        // Two adapters and none selected: the busier one's own values, not the top-level ones.
        PcLiveCard.Sample gpu = PcLiveCard.from("pc", new JSONObject().put("gpu_percent", 90).put("gpu", new JSONObject()
            .put("gpus", new org.json.JSONArray().put(new JSONObject().put("id", "a").put("util_gpu", 10).put("temp_c", 40))
                .put(new JSONObject().put("id", "b").put("name", "RTX").put("util_gpu", 70).put("temp_c", 66)))), null);
        // Adapter b, at 70 against 10, wins: its utilisation, temperature and name, not the
        // top-level 90.
        assertEquals(70, gpu.gpu, 0);
        assertEquals(66, gpu.gpuTemp, 0);
        assertEquals("RTX", gpu.gpuName);
    }

    @Test(timeout = 60_000)
    public void alertStreamIsDeduplicated() throws Exception {
        // A 32-character pc id, the same one forget takes at the end.
        String key = "0123456789abcdef0123456789abcdef";
        long now = System.currentTimeMillis() / 1000;
        org.json.JSONArray entries = new org.json.JSONArray()
            .put(new JSONObject().put("id", 1).put("ts", now - 100).put("kind", "boot").put("key", "boot"))
            .put(new JSONObject().put("id", 2).put("ts", now - 50).put("kind", "load").put("key", "cpu-load").put("component", "cpu").put("value", 95))
            .put(new JSONObject().put("id", 3).put("ts", now - 10).put("kind", "temperature").put("key", "cpu-temperature")
                .put("component", "cpu").put("value", 91.5).put("sensor", "package").put("limit", 100));
        JSONObject alerts = new JSONObject().put("version", 1).put("stream", "s1").put("seq", 3).put("boot", now - 100)
            .put("entries", entries).put("levels", new JSONObject().put("cpu-load", 0).put("cpu-temperature", 1));
        JSONObject heartbeat = new JSONObject().put("pc_id", key).put("ts", now).put("monitor_alerts", alerts);
        // First sight of a stream: only what is still current is told (the load has passed).
        PcNotifications.accept(context, key, "Office", heartbeat);
        // The second identical heartbeat posts nothing new.
        PcNotifications.accept(context, key, "Office", heartbeat);
        assertEquals(List.of("Высокая температура · CPU (package) — 91.5 °C. Предел 100.0 °C.", "ПК запущен."), texts(notifications));
        entries.put(new JSONObject().put("id", 4).put("ts", now).put("kind", "load").put("key", "cpu-load").put("component", "cpu").put("value", 96.4));
        // After first sight a new entry with a higher seq is posted even though levels still puts
        // the load at 0; 96.4 shows as 96%.
        PcNotifications.accept(context, key, "Office", heartbeat.put("monitor_alerts", alerts.put("seq", 4)));
        assertEquals(3, notifications.getActiveNotifications().length);
        assertTrue(texts(notifications).contains("Высокая нагрузка CPU — 96%."));
        // A new stream whose boot is within 3 s of the known one is the same start.
        JSONObject restarted = new JSONObject().put("version", 1).put("stream", "s2").put("seq", 1).put("boot", now - 98)
            .put("levels", new JSONObject()).put("entries", new org.json.JSONArray()
                .put(new JSONObject().put("id", 1).put("ts", now - 98).put("kind", "boot").put("key", "boot")));
        // The heartbeat is copied through toString so the original stays as it was; boot now − 98
        // is 2 s from now − 100, so no start alert is added.
        PcNotifications.accept(context, key, "Office", new JSONObject(heartbeat.toString()).put("monitor_alerts", restarted));
        assertEquals(3, notifications.getActiveNotifications().length);
        // Without a stream the start is the heartbeat's time less its uptime, told once.
        String other = "fedcba9876543210fedcba9876543210";
        // Start = ts − uptime: now − 3,599.6 is stored as now − 3,600; 20 s later now + 20 −
        // 3,621.2 = now − 3,601.2 is taken as the same start, so only one alert is added.
        PcNotifications.accept(context, other, "Laptop", new JSONObject().put("ts", now).put("uptime_seconds", 3599.6));
        PcNotifications.accept(context, other, "Laptop", new JSONObject().put("ts", now + 20).put("uptime_seconds", 3621.2));
        assertEquals(4, notifications.getActiveNotifications().length);
        // The stored start is the first one, kept under boot: followed by the pc id in the
        // pc-alerts preferences.
        assertEquals(now - 3600, context.getSharedPreferences("pc-alerts", 0).getLong("boot:" + other, 0));
        PcNotifications.forget(context, key);
        // Forgetting Office clears its three notifications and leaves the Laptop start alert.
        assertEquals(1, notifications.getActiveNotifications().length);
    }
    @Test(timeout = 60_000)
    public void pollMarksRevokedPairingsAndBlocksAnotherPc() throws Exception {
        Pc laptop = relay.addPc("LAPTOP");
        String office = PairingTest.pair(web, relay.pc), mobile = PairingTest.pair(web, laptop);
        PcMonitorPoll poll = new PcMonitorPoll();
        // The PC refuses the phone while the relay still knows it: no sample, nothing marked.
        relay.pc.untrust(office);
        // Only the laptop's pairing yields a sample.
        assertEquals(Set.of(mobile), poll.scan(context).keySet());
        assertFalse(context.getSharedPreferences("pc-alerts", 0).contains("revoked:" + office));
        // Unpaired at the relay: the descriptor's 401 marks the pairing revoked.
        PairingTest.call(web, "deviceRequest", new JSONObject().put("id", office).put("method", "DELETE").put("path", "/device"));
        poll.scan(context);
        // The mark is stored under revoked: followed by the pairing id.
        assertEquals(PcMonitorPoll.REVOKED, context.getSharedPreferences("pc-alerts", 0).getString("revoked:" + office, ""));
        // A refusal from a PC whose certificate changed blocks the device.
        laptop.untrust(mobile);
        laptop.replaceCertificate();
        // Now neither pairing yields a sample: office is revoked and the laptop pairing is blocked
        // in the Vault.
        assertTrue(poll.scan(context).isEmpty());
        assertTrue(new Vault(context).blocked(mobile));
        int requests = relay.requests.size();
        poll.scan(context);
        // A blocked device is not asked again: the relay sees no new request, and eligible is
        // false.
        assertEquals(requests, relay.requests.size());
        assertFalse(poll.eligible);
    }
}
