package com.belvalor.pcmonitor;

import static com.belvalor.pcmonitor.PairingTest.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.SystemClock;

import java.net.InetAddress;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.Hosts;
import standin.Relay;

@RunWith(RobolectricTestRunner.class)
public class WakeTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
    private Relay relay;
    private WebLayer web;
    private String device;
    private Network wifi;

    @Before
    public void start() throws Exception {
        relay = Relay.start(Hosts.start());
        // Puts the PC on the phone wake transport, the path PhoneWake serves in every test here.
        relay.pc.wakeTransport = "phone";
        web = new WebLayer(WebLayer.launch().get().getBridge());
        device = PairingTest.pair(web, relay.pc);
        // The phone is on the PC's Wi-Fi, 192.168.1.5/24.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        wifi = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
        shadowOf(connectivity).addNetwork(wifi, info);
        shadowOf(connectivity).setActiveNetworkInfo(info);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(wifi, capabilities);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress("192.168.1.5/24"));
        shadowOf(connectivity).setLinkProperties(wifi, link);
    }

    /** Trusts this Wi-Fi as MonitorLink does after a snapshot over the pinned LAN route, which needs a real LAN. */
    private void trustWifi() throws Exception {
        // The snapshot answer, the pairing record stored in the Vault under device:<id>, and the
        // current elapsed realtime are passed to PhoneWake as this network's trust.
        JSONObject snapshot = call(web, "deviceRequest", new JSONObject().put("id", device).put("path", "/snapshot"));
        JSONObject stored = new JSONObject(new Vault(context).get("device:" + device));
        PhoneWake.trustSnapshot(context, device, stored, wifi, relay.pc.lanIp, relay.pc.lanPort, snapshot, SystemClock.elapsedRealtime());
    }

    private JSONObject wake() throws Exception {
        // A POST to /device/wake with an empty body, routed through deviceRequest.
        return new JSONObject().put("id", device).put("method", "POST").put("path", "/device/wake").put("body", new JSONObject());
    }

    @Test(timeout = 60_000)
    public void phoneWakeIsQueuedRunByWakeServiceAndEndsAwake() throws Exception {
        // While the PC is offline and this Wi-Fi is untrusted, the wake is refused with a message
        // asking to open the PC's charts over Wi-Fi.
        relay.pc.setOnline(false);
        assertEquals("Откройте графики работающего ПК по Wi-Fi, чтобы подтвердить эту локальную сеть.",
            PairingTest.refused(web, "deviceRequest", wake()).getString("message"));
        // The PC must be online for the snapshot that trusts the Wi-Fi, and then goes offline so
        // the wake has something to do.
        relay.pc.setOnline(true);
        trustWifi();
        relay.pc.setOnline(false);
        JSONObject queued = call(web, "deviceRequest", wake());
        assertEquals("queued", queued.getString("state"));
        assertTrue(queued.getBoolean("available"));
        // expires_at is in epoch seconds. A fresh job lasts 600 s, and one second of slack covers
        // the two clock reads.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(Math.abs(now + 600 - queued.getLong("expires_at")) <= 1);

        // The Wi-Fi is gone when WakeService runs: the job stays queued and no packet is sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Counting the relay requests made so far lets the wait look only for the GET /v1/device
        // that follows the service starting in the foreground with notification 1941.
        int requests = relay.requests.size();
        Services system = new Services(context);
        system.step();
        assertEquals(1941, shadowOf(system.running(WakeService.class)).getLastForegroundNotificationId());
        MonitoringTest.waitFor(() -> relay.requests.subList(requests, relay.requests.size()).contains("GET /v1/device"));
        // The short pause lets the round finish. With no active network, the job is still queued
        // and no attempt has been counted.
        Thread.sleep(200);
        JSONObject job = PhoneWake.job(context, device);
        assertEquals("queued", job.getString("state"));
        assertEquals(0, job.getInt("attempts"));
        // The PC comes online; the next round (10 s later) ends the job as awake.
        relay.pc.setOnline(true);
        // Polls until the job reads awake; a read that throws counts as not yet.
        MonitoringTest.waitFor(() -> {
            try {
                return "awake".equals(PhoneWake.job(context, device).getString("state"));
            } catch (Exception unreadable) {
                return false;
            }
        });
        // The device description carries the wake job as well, with the already-online reason.
        JSONObject described = call(web, "deviceRequest", new JSONObject().put("id", device).put("path", "/device")).getJSONObject("wake");
        assertEquals("awake", described.getString("state"));
        assertEquals("Компьютер уже в сети.", described.getString("reason"));
        // Another services step stops WakeService, because the awake job leaves nothing queued.
        system.step();
        assertNull("the service stops once no job is left", system.running(WakeService.class));
    }

    @Test(timeout = 60_000)
    public void aWakeJobEndingAwakePostsTheWakeNoticeOnce() throws Exception {
        trustWifi();
        new PcMonitorPoll().scan(context);  // the live card's poll keeps the PC's name
        relay.pc.setOnline(false);
        call(web, "deviceRequest", wake());
        // The PC reports online while the job is queued: the job ends awake.
        relay.pc.setOnline(true);
        // Describing the device while the PC is online ends the queued job awake. It posts the
        // notice tagged device:wake under the alert id, titled with the PC's host name.
        JSONObject describe = new JSONObject().put("id", device).put("path", "/device");
        call(web, "deviceRequest", describe);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        Notification notice = shadowOf(notifications).getNotification(device + ":wake", PcNotifications.ALERT_ID);
        assertEquals(relay.pc.hostname, notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("ПК проснулся и подтвердил связь.", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // After the notice is cancelled, describing the device again does not post it a second
        // time.
        notifications.cancelAll();
        call(web, "deviceRequest", describe);
        assertNull(shadowOf(notifications).getNotification(device + ":wake", PcNotifications.ALERT_ID));
    }

    @Test(timeout = 60_000)
    public void wakeJobExpiry() throws Exception {
        trustWifi();
        relay.pc.setOnline(false);
        JSONObject stored = new JSONObject(new Vault(context).get("device:" + device));
        // Builds the job descriptor from the stored pairing record, as enqueue takes it.
        JSONObject descriptor = PhoneWake.descriptor(context, device, stored);
        long now = System.currentTimeMillis() / 1000;
        // At most 10 minutes, fewer when the pairing ends sooner; a queued job is reused as it is.
        assertTrue(Math.abs(now + 300 - PhoneWake.enqueue(context, device, descriptor, now + 300).getLong("expires_at")) <= 1);
        // A second enqueue while that job is queued returns it unchanged, still expiring at now +
        // 300, even though 0 is passed as the pairing end.
        assertTrue(Math.abs(now + 300 - PhoneWake.enqueue(context, device, descriptor, 0).getLong("expires_at")) <= 1);
        // Once the job has finished awake, a new job with the pairing ending in 5000 s is capped
        // at now + 600.
        PhoneWake.finish(context, device, PhoneWake.job(context, device), "awake");
        assertTrue(Math.abs(now + 600 - PhoneWake.enqueue(context, device, descriptor, now + 5000).getLong("expires_at")) <= 1);
        // A job of another boot has expired when it is read.
        JSONObject job = PhoneWake.job(context, device).put("boot", "another boot");
        PhoneWake.prefs(context).edit().putString("job:" + device, job.toString()).commit();
        assertEquals("expired", PhoneWake.job(context, device).getString("state"));
        // A pairing that ended one second ago refuses the job with status 401.
        try {
            PhoneWake.enqueue(context, device, descriptor, now - 1);
            fail("queued past the pairing's end");
        } catch (Http.Status ended) {
            assertEquals(401, ended.code);
        }
        // A denial of a newer snapshot attempt drops the Wi-Fi trust.
        PhoneWake.snapshotDenied(context, device, new Http.Status(403, "denied"), SystemClock.elapsedRealtime());
        assertEquals("", PhoneWake.prefs(context).getString("lan:" + device, ""));
    }

    @Test(timeout = 60_000)
    public void magicPacketAndSubnetBroadcast() throws Exception {
        // The packet is 102 bytes: six 0xFF bytes, then the MAC sixteen times, 6 + 16 × 6.
        byte[] packet = WakePacket.magic(relay.pc.mac);
        assertEquals(102, packet.length);
        // The bytes that the PC's MAC string is expected to parse to.
        byte[] mac = {(byte) 0xa4, 0x5e, 0x60, (byte) 0xc1, 0x00, 0x10};
        assertArrayEquals(new byte[] {-1, -1, -1, -1, -1, -1}, Arrays.copyOf(packet, 6));
        for (int at = 6; at < 102; at += 6) assertArrayEquals(mac, Arrays.copyOfRange(packet, at, at + 6));
        // Each of these is refused with a message naming the MAC: upper-case hex, a multicast
        // address (low bit of the first octet set), all zeros, and hyphens instead of colons.
        for (String bad : new String[] {"A4:5E:60:C1:00:10", "01:00:5e:00:00:01", "00:00:00:00:00:00", "a4-5e-60-c1-00-10"}) {
            try {
                WakePacket.magic(bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().contains("MAC"));
            }
        }
        assertArrayEquals(ip("192.168.1.255"), WakePacket.broadcast(ip("192.168.1.5"), 24, ip(relay.pc.lanIp)));
        assertArrayEquals(ip("10.0.31.255"), WakePacket.broadcast(ip("10.0.17.3"), 20, ip("10.0.18.9")));
        assertArrayEquals(ip("172.16.0.3"), WakePacket.broadcast(ip("172.16.0.1"), 30, ip("172.16.0.2")));
        assertNull(WakePacket.broadcast(ip("192.168.1.5"), 24, ip("192.168.2.20")));  // another subnet
        // Null is expected for a /31 and for a prefix as short as /7, even with the PC next to the
        // phone.
        assertNull(WakePacket.broadcast(ip("192.168.1.5"), 31, ip("192.168.1.4")));
        assertNull(WakePacket.broadcast(ip("10.1.2.3"), 7, ip("10.1.2.4")));
        assertNull(WakePacket.broadcast(ip("192.168.1.5"), 24, ip("192.168.1.5")));   // the phone itself
        assertNull(WakePacket.broadcast(ip("192.168.1.5"), 24, ip("192.168.1.255"))); // the broadcast address
        assertNull(WakePacket.broadcast(ip("192.168.1.5"), 24, ip("192.168.1.0")));   // the network address
    }

    /**
     * The address's bytes in network order, the form broadcast takes.
     */
    private static byte[] ip(String address) throws Exception {
        return InetAddress.getByName(address).getAddress();
    }
}
