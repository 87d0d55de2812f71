/*
 * Exercises MonitorLink and PairInvite through the Bridge against a Relay and its Pc built on
 * Hosts: pairing links arriving as intents, the claim sequence preparePair, claim, pollClaim,
 * finishClaim, withdrawal and cancellation of a claim, QR attestation against the PC's pin,
 * forgetting a paired device, and the rules PairInvite.parse applies to links. The static helpers
 * ok, refused, call and pair unwrap the resolve or reject part of a Bridge answer so tests read as
 * plain calls. Each test gets a fresh relay and activity from start, and checks side effects
 * directly in the Vault, shared preferences, the notification manager and the job scheduler
 * through the application context.
 */
package com.belvalor.pcmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.Hosts;
import standin.Pc;
import standin.Relay;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    /**
     * Holds the PC the app pairs with; tests change its confirming flag and certificate to steer
     * the relay's answers.
     */
    private Relay relay;
    private ActivityController<MainActivity> controller;
    private WebLayer web;
    /**
     * The application context, used to inspect the Vault, shared preferences and system services
     * the plugin writes to.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        // A new relay for each test, so claims and paired devices from one test do not reach
        // another.
        relay = Relay.start(Hosts.start());
        controller = WebLayer.launch();
        web = new WebLayer(controller.get().getBridge());
    }

    /** The call's resolved value; fails with the answer when it was rejected. */
    static JSONObject ok(JSONObject answer) throws Exception {
        // String.valueOf puts the whole answer, or "null", into the failure message.
        assertTrue(String.valueOf(answer), answer != null && answer.has("resolve"));
        return answer.getJSONObject("resolve");
    }

    /** The reject of MonitorLink.method; fails when it resolved. */
    static JSONObject refused(WebLayer web, String method, JSONObject options) throws Exception {
        // The reject object carries a code string such as "404", "identity" or "transport" that
        // the tests compare.
        JSONObject answer = web.call("MonitorLink", method, options.toString());
        assertTrue(String.valueOf(answer), answer != null && answer.has("reject"));
        return answer.getJSONObject("reject");
    }

    static JSONObject call(WebLayer web, String method, JSONObject options) throws Exception {
        return ok(web.call("MonitorLink", method, options.toString()));
    }

    /** Pairs with pc as the web layer does (preparePair, claim, pollClaim, finishClaim); returns the device id. */
    static String pair(WebLayer web, Pc pc) throws Exception {
        // Each call needs the previous one's result: the key alias from preparePair goes into
        // claim, and claim's request_id into pollClaim and finishClaim.
        String alias = call(web, "preparePair", new JSONObject()).getString("alias");
        String id = call(web, "claim", new JSONObject().put("alias", alias).put("code", pc.code)).getString("request_id");
        JSONObject approved = call(web, "pollClaim", new JSONObject().put("id", id));
        // The first poll must already be approved; a PC that is not confirming would fail this
        // helper.
        assertEquals("approved", approved.getString("status"));
        call(web, "finishClaim", new JSONObject().put("id", id));
        // Runs work that finishClaim posts to the main thread before the device id is used.
        ShadowLooper.idleMainLooper();
        return approved.getString("device_id");
    }

    @Test(timeout = 60_000)
    public void pairingLinkReachesTheWebLayerOnce() throws Exception {
        // Opening the PC's link as a VIEW intent makes the activity emit a pairLink event carrying
        // the parsed code and qr.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(relay.pc.link(false))));
        JSONObject event = web.event("pairLink", 5_000).getJSONObject("data");
        assertEquals(relay.pc.code, event.getString("code"));
        assertEquals(relay.pc.id, event.getJSONObject("qr").getString("pc"));
        JSONObject taken = call(web, "takeLink", new JSONObject());
        assertEquals(relay.pc.code, taken.getString("code"));
        assertEquals("2.1.9", taken.getString("appVersion"));
        assertTrue(taken.has("model"));
        // takeLink hands the link over once; the second call has no code.
        assertFalse(call(web, "takeLink", new JSONObject()).has("code"));

        // A five-digit code makes the event carry an error and no code.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/pair?code=12345&pc=" + relay.pc.id + "&server=aureolin")));
        JSONObject invalid = web.event("pairLink", 5_000).getJSONObject("data");
        assertTrue(invalid.toString(), invalid.has("error"));
        assertFalse(invalid.has("code"));
    }

    @Test(timeout = 60_000)
    public void pairingWithTheShownCodeSavesTheDeviceAndStartsMonitoring() throws Exception {
        String alias = call(web, "preparePair", new JSONObject()).getString("alias");
        // Picks a code that cannot be the PC's: if the PC shows 000000 it tries 000001, otherwise
        // 000000.
        String wrong = relay.pc.code.equals("000000") ? "000001" : "000000";
        assertEquals("404", refused(web, "claim", new JSONObject().put("alias", alias).put("code", wrong)).getString("code"));

        JSONObject claim = call(web, "claim", new JSONObject().put("alias", alias).put("code", relay.pc.code).put("name", "Pixel"));
        assertEquals("pending", claim.getString("status"));
        assertEquals("relay", claim.getString("route"));
        // The claim token stays inside the plugin; the web layer only gets the request id and
        // status.
        assertFalse(claim.has("claim_token"));
        String id = claim.getString("request_id");
        JSONObject approved = call(web, "pollClaim", new JSONObject().put("id", id));
        assertEquals("approved", approved.getString("status"));
        // The approved answer exposes neither the token nor the attestation, only the pin.
        assertFalse(approved.has("token") || approved.has("attestation"));
        assertEquals(relay.pc.pin(), approved.getString("pin"));
        // With remember left out, access has no expiry and comes back as JSON null.
        assertEquals(JSONObject.NULL, approved.get("access_expires_at"));
        String device = approved.getString("device_id");
        assertEquals(device, approved.getJSONObject("descriptor").getString("device_id"));

        Vault vault = new Vault(context);
        assertTrue(vault.pairedDevices().contains(device));
        // The Vault keeps each device as JSON under "device:" plus its id, recording which PC it
        // belongs to.
        assertEquals(relay.pc.id, new JSONObject(vault.get("device:" + device)).getString("pc"));
        ShadowLooper.idleMainLooper();
        // syncAlerts: channels made and the reconnect job scheduled to run at once.
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("pc-load"));
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(1943));

        call(web, "finishClaim", new JSONObject().put("id", id));
        // finishClaim removes the claim's "claim:" entry from the device-secrets preferences.
        assertFalse(context.getSharedPreferences("device-secrets", 0).contains("claim:" + id));
    }

    @Test(timeout = 60_000)
    public void pendingClaimIsWithdrawnAndCancelled() throws Exception {
        // With confirming off the PC leaves the claim pending, so it can still be withdrawn.
        relay.pc.confirming = false;
        String alias = call(web, "preparePair", new JSONObject()).getString("alias");
        String id = call(web, "claim", new JSONObject().put("alias", alias).put("code", relay.pc.code).put("remember", false)).getString("request_id");
        assertEquals("pending", call(web, "pollClaim", new JSONObject().put("id", id)).getString("status"));
        assertTrue(call(web, "withdrawClaim", new JSONObject().put("id", id)).getBoolean("withdrawn"));
        // Turning confirming back on does not undo the withdrawal; the next poll still reports
        // withdrawn.
        relay.pc.confirming = true;
        assertEquals("withdrawn", call(web, "pollClaim", new JSONObject().put("id", id)).getString("status"));
        call(web, "cancelClaim", new JSONObject().put("alias", alias).put("id", id));
        // cancelClaim deletes the alias from the key store, after which polling the same id is
        // rejected.
        assertFalse(MonitorLink.keys().containsAlias(alias));
        refused(web, "pollClaim", new JSONObject().put("id", id));

        // An approved claim can no longer be withdrawn; a non-remembered one expires within the hour.
        alias = call(web, "preparePair", new JSONObject()).getString("alias");
        id = call(web, "claim", new JSONObject().put("alias", alias).put("code", relay.pc.code).put("remember", false)).getString("request_id");
        long expiry = call(web, "pollClaim", new JSONObject().put("id", id)).getLong("access_expires_at");
        // A remember=false claim expires strictly after now and at most 3600 s later, in seconds
        // since the epoch.
        assertTrue(expiry > System.currentTimeMillis() / 1000 && expiry <= System.currentTimeMillis() / 1000 + 3600);
        // Withdrawal after approval returns withdrawn false instead of rejecting.
        assertFalse(call(web, "withdrawClaim", new JSONObject().put("id", id)).getBoolean("withdrawn"));
    }

    @Test(timeout = 60_000)
    public void versionTwoQrPairingNeedsTheAttestationOfThePinnedPc() throws Exception {
        // link(true) builds the version-two link; its parsed qr is passed to claim so the pin can
        // be checked.
        JSONObject qr = PairInvite.parse(Uri.parse(relay.pc.link(true))).getJSONObject("qr");
        String alias = call(web, "preparePair", new JSONObject()).getString("alias");
        String id = call(web, "claim", new JSONObject().put("alias", alias).put("code", relay.pc.code).put("qr", qr)).getString("request_id");
        assertEquals("approved", call(web, "pollClaim", new JSONObject().put("id", id)).getString("status"));

        // A QR code that names another certificate: the PC's attestation does not match its pin.
        String other = relay.pc.link(true).replace(relay.pc.pin(), relay.pc.pin().replaceAll("[0-9a-f]", "a"));
        qr = PairInvite.parse(Uri.parse(other)).getJSONObject("qr");
        alias = call(web, "preparePair", new JSONObject()).getString("alias");
        id = call(web, "claim", new JSONObject().put("alias", alias).put("code", relay.pc.code).put("qr", qr)).getString("request_id");
        // The claim itself is accepted; the mismatch only shows when pollClaim compares the
        // attestation with the pin.
        assertEquals("identity", refused(web, "pollClaim", new JSONObject().put("id", id)).getString("code"));
        // The QR's PC must be the one that answers the claim.
        qr.put("pc", relay.pc.id.replaceAll("[0-9a-f]", "b"));
        assertEquals("identity", refused(web, "claim", new JSONObject().put("alias", alias).put("code", relay.pc.code).put("qr", qr)).getString("code"));
    }

    @Test(timeout = 60_000)
    public void forgetRemovesRecordBlockTransfersAndAlerts() throws Exception {
        String device = pair(web, relay.pc);
        // One poll scan raises one notification for the paired PC, which forget must later remove.
        new PcMonitorPoll().scan(context);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertEquals(1, notifications.getActiveNotifications().length);
        // Clears the singleton so TransferQueue.get builds a fresh queue with this test's context.
        ReflectionHelpers.setStaticField(TransferQueue.class, "instance", null);
        TransferQueue queue = TransferQueue.get(context);
        JSONObject job = TransferQueue.job(device, relay.pc.id, "notes.txt", 5, "ab".repeat(32), "to_phone", false);
        queue.insert(job);
        File payload = queue.payload(job);
        // createNewFile returning true shows the payload file did not exist before.
        assertTrue(payload.createNewFile());
        relay.pc.replaceCertificate();
        // After the certificate changes, a device request fails with identity and the Vault marks
        // the device blocked.
        assertEquals("identity", refused(web, "deviceRequest", new JSONObject().put("id", device).put("path", "/device")).getString("code"));
        Vault vault = new Vault(context);
        assertTrue(vault.blocked(device));

        call(web, "forget", new JSONObject().put("id", device));
        ShadowLooper.idleMainLooper();
        assertFalse(vault.pairedDevices().contains(device));
        assertFalse(vault.blocked(device));
        assertTrue(queue.rows(device).isEmpty());
        assertFalse(payload.exists());
        assertEquals(0, notifications.getActiveNotifications().length);
        assertFalse(context.getSharedPreferences("pc-alerts", 0).contains("name:" + device));
        // With the record gone the request fails with transport, not identity.
        assertEquals("transport", refused(web, "deviceRequest", new JSONObject().put("id", device).put("path", "/snapshot")).getString("code"));
    }

    @Test(timeout = 60_000)
    public void pairingLinkRules() throws Exception {
        // The base link has a six-digit code, a 32-character lowercase hex PC id and the aureolin
        // server.
        String pc = "0123456789abcdef0123456789abcdef", pin = "ab".repeat(32), base = "https://app.example/pair?code=123456&pc=" + pc + "&server=aureolin";
        long now = System.currentTimeMillis() / 1000;
        // exp is 60 s ahead, inside the 90 s window the rules allow.
        String v2 = base + "&v=2&ready=1&exp=" + (now + 60) + "&identity=" + pin;
        JSONObject parsed = PairInvite.parse(Uri.parse(base + "&name=Office"));
        assertEquals("123456", parsed.getString("code"));
        assertEquals("Office", parsed.getJSONObject("qr").getString("name"));
        assertEquals(2, PairInvite.parse(Uri.parse(v2)).getJSONObject("qr").getInt("v"));
        // The ticket rides in the fragment, not the query; port and ticket appear in the parsed
        // qr.
        JSONObject lan = PairInvite.parse(Uri.parse(v2 + "&lan=192.168.1.20&port=8443&pin=" + pin + "#ticket=" + pc)).getJSONObject("qr");
        assertEquals(8443, lan.getInt("port"));
        assertEquals(pc, lan.getString("ticket"));

        // Only https links on the pair path itself count as app links.
        assertFalse(PairInvite.isAppLink(Uri.parse("http://app.example/pair?code=123456")));
        assertFalse(PairInvite.isAppLink(Uri.parse("https://app.example/pair/x")));
        // Each link breaks one rule: a five-digit code, an uppercase PC id, another server, a
        // repeated code, a ticket in the query, an ek fragment, a 161-character name, and the
        // commented version-two cases; a trailing ampersand after the ticket fragment is also
        // refused.
        for (String link : new String[] {
                base.replace("123456", "12345"), base.replace(pc, pc.toUpperCase()), base.replace("aureolin", "other"),
                base + "&code=654321", base + "&ticket=" + pc, base + "#ek=x", base + "&name=" + "n".repeat(161),
                base + "&v=2&ready=1&exp=" + (now + 60),                        // v2 without identity
                base + "&v=2&ready=1&exp=" + (now + 120) + "&identity=" + pin,  // more than 90 s ahead
                base + "&v=2&ready=0&exp=" + (now + 60) + "&identity=" + pin,
                v2 + "&lan=8.8.8.8&port=8443&pin=" + pin + "#ticket=" + pc,     // not a private address
                v2 + "&lan=192.168.1.20&port=8443&pin=" + pin,                  // LAN details without a ticket
                v2 + "&lan=192.168.1.20&port=0&pin=" + pin + "#ticket=" + pc,
                v2 + "&lan=192.168.1.20&port=8443&pin=" + "cd".repeat(32) + "#ticket=" + pc, // pin differs from identity
                v2 + "#ticket=" + pc + "&"}) {
            try {
                PairInvite.parse(Uri.parse(link));
                fail("accepted " + link);
            } catch (IllegalArgumentException expected) {
                // Every refusal carries a message.
                assertNotNull(expected.getMessage());
            }
        }
        try {
            PairInvite.parse(Uri.parse(base + "&v=2&ready=1&exp=" + (now - 1) + "&identity=" + pin));
            fail("accepted an expired code");
        } catch (IllegalArgumentException expired) {
            // An expired code has its own message, recognised by its prefix.
            assertTrue(expired.getMessage().startsWith("Срок кода истёк"));
        }
    }
}
