/*
 * Drives MonitorLink.deviceRequest against a local relay and a paired PC, checking which requests
 * leave the phone and what comes back. start pairs the app with relay.pc through PairingTest.pair,
 * and every request then names that device id. relay.requests records each call that reached the
 * relay as "METHOD path", and relay.pc.commands records the signed command text the PC received.
 * The tests compare the sizes of these lists before and after, to show that a local refusal sent
 * nothing, and read the last command to see how a body became signed text.
 */
package com.belvalor.pcmonitor;

import static com.belvalor.pcmonitor.PairingTest.call;
import static com.belvalor.pcmonitor.PairingTest.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Hosts;
import standin.Relay;

@RunWith(RobolectricTestRunner.class)
public class DeviceRequestTest {
    private Relay relay;
    private WebLayer web;
    /**
     * Device id returned by pairing; every request built here carries it as id.
     */
    private String device;

    @Before
    public void start() throws Exception {
        relay = Relay.start(Hosts.start());
        web = new WebLayer(WebLayer.launch().get().getBridge());
        device = PairingTest.pair(web, relay.pc);
    }

    /**
     * Builds the deviceRequest options from the paired id, method and path, adding body only when
     * one is given, so a null body leaves no body member at all, which the missing-parameters case
     * relies on.
     */
    private JSONObject request(String method, String path, JSONObject body) throws Exception {
        JSONObject options = new JSONObject().put("id", device).put("method", method).put("path", path);
        return body == null ? options : options.put("body", body);
    }

    /**
     * Command text the PC received last; it throws an index error if nothing has been recorded
     * yet.
     */
    private String lastCommand() {
        return relay.pc.commands.get(relay.pc.commands.size() - 1);
    }

    @Test(timeout = 60_000)
    public void requestsReachThePairedPcAndItsRefusalsComeBack() throws Exception {
        JSONObject descriptor = call(web, "deviceRequest", request("GET", "/device", null));
        assertEquals(relay.pc.id, descriptor.getString("pc_id"));
        assertEquals(device, descriptor.getString("device_id"));
        JSONObject snapshot = call(web, "deviceRequest", request("GET", "/snapshot", null));
        assertEquals("WORKSTATION", snapshot.getString("hostname"));
        assertEquals(45, call(web, "deviceRequest", request("POST", "/control/volume", new JSONObject().put("direction", "up"))).getInt("volume"));
        // The signed text is the path followed by each body value on its own line, here only the
        // direction.
        assertEquals("/control/volume\nup", lastCommand());
        // A tree action must quote the generation of the current manifest, so the manifest is read
        // first.
        String generation = call(web, "deviceRequest", request("GET", "/tree/manifest", null)).getString("generation");
        JSONObject renamed = call(web, "deviceRequest", request("POST", "/tree/action",
            new JSONObject().put("generation", generation).put("op", "rename").put("node", 3).put("name", "notes.docx")));
        assertEquals("notes.docx", renamed.getJSONObject("node").getString("name"));
        JSONObject sent = call(web, "deviceRequest", request("POST", "/support/messages", new JSONObject().put("text", "Нужна помощь")));
        assertEquals(1, call(web, "deviceRequest", request("GET", "/support/messages", null)).getJSONArray("messages").length());
        assertEquals("Нужна помощь", sent.getString("text"));

        // Counts taken before the refusals, so the checks below can show which refusals reached
        // the relay or the PC.
        int commands = relay.pc.commands.size(), requests = relay.requests.size();
        assertEquals("Некорректное направление",
            refused(web, "deviceRequest", request("POST", "/control/volume", new JSONObject().put("direction", "left"))).getString("message"));
        assertEquals("Неизвестная операция", refused(web, "deviceRequest", request("GET", "/admin", null)).getString("message"));
        // Neither the bad direction nor the unknown path produced a relay request, so both were
        // refused on the phone.
        assertEquals(requests, relay.requests.size());
        // The PC answers what the relay forwards: a stale tree generation, and a PC that no longer trusts the phone.
        assertEquals("409", refused(web, "deviceRequest", request("POST", "/tree/action",
            new JSONObject().put("generation", "0".repeat(32)).put("op", "reveal").put("node", 3))).getString("code"));
        relay.pc.untrust(device);
        JSONObject denied = refused(web, "deviceRequest", request("GET", "/snapshot", null));
        assertEquals("403", denied.getString("code"));
        assertEquals("Компьютер пока не подтвердил доступ", denied.getString("message"));
        // Since the counts were taken, exactly one command text was added, across the stale tree
        // action and the denied snapshot.
        assertEquals(commands + 1, relay.pc.commands.size());
    }

    @Test(timeout = 60_000)
    public void onlyAllowlistedPathsAreForwarded() throws Exception {
        // A 32-character lowercase hex value, the form that generation and job id parameters take.
        String hex = "0123456789abcdef0123456789abcdef";
        String[] forwarded = {"/tasks", "/tasks?sort=cpu&direction=desc&limit=50", "/tasks?q=%D0%BF%D1%80&offset=0",
            "/tree/page?generation=" + hex + "&folder=1&sort=size_desc", "/tree/job?id=" + hex, "/software",
            "/history?limit=10&details=1", "/history?from=1&to=2&buckets=3&online_only=1", "/history/status", "/files"};
        // This array hides the statically imported refused method, so the loop below calls it
        // through PairingTest. Each entry breaks one query rule: an empty query, a repeated or
        // unknown parameter value, a 101-character search, an encoded newline, a missing
        // generation, a repeated folder, uppercase hex, history parameters mixed across the two
        // accepted forms or left out, or a path that GET may not use.
        String[] refused = {"/tasks?", "/tasks?sort=cpu&sort=ram", "/tasks?sort=disk", "/tasks?q=" + "a".repeat(101),
            "/tasks?q=%0A", "/tree/page?folder=1", "/tree/page?generation=" + hex + "&folder=1&folder=2",
            "/tree/job?id=" + hex.toUpperCase(), "/history?limit=10&online_only=1&details=1", "/history", "/control/volume"};
        for (String path : forwarded) {
            int before = relay.requests.size();
            // The answer itself is not checked; only the forwarded request line matters, and it
            // must carry the path unchanged under /v1/pc.
            web.call("MonitorLink", "deviceRequest", request("GET", path, null).toString());
            assertEquals(path, "GET /v1/pc" + path, relay.requests.get(before));
        }
        int before = relay.requests.size();
        for (String path : refused) {
            assertEquals(path, "Неизвестная операция", PairingTest.refused(web, "deviceRequest", request("GET", path, null)).getString("message"));
        }
        assertEquals("Неизвестная операция", PairingTest.refused(web, "deviceRequest", request("POST", "/snapshot", new JSONObject())).getString("message"));
        assertEquals("Неизвестная операция", PairingTest.refused(web, "deviceRequest", request("DELETE", "/files", null)).getString("message"));
        // No refused path or method produced a relay request.
        assertEquals(before, relay.requests.size());
    }

    @Test(timeout = 60_000)
    public void signedCommandTextsFollowTheBodyRules() throws Exception {
        // Power, cancel and tree actions each sign a fixed sequence of body fields. A tree action
        // signs generation, node, op and destination, and the delete below shows the last line
        // left empty when there is no destination.
        JSONObject timer = call(web, "deviceRequest", request("POST", "/control/power",
            new JSONObject().put("action", "shutdown").put("minutes", 30))).getJSONObject("timer");
        assertEquals("/control/power\nshutdown\n30", lastCommand());
        call(web, "deviceRequest", request("POST", "/control/power/cancel", new JSONObject().put("id", timer.getString("id"))));
        assertEquals("/control/power/cancel\n" + timer.getString("id"), lastCommand());
        String generation = call(web, "deviceRequest", request("GET", "/tree/manifest", null)).getString("generation");
        call(web, "deviceRequest", request("POST", "/tree/action",
            new JSONObject().put("generation", generation).put("op", "copy").put("node", 3).put("destination", 4)));
        assertEquals("/tree/action\n" + generation + "\n3\ncopy\n4", lastCommand());
        call(web, "deviceRequest", request("POST", "/tree/action", new JSONObject().put("generation", generation).put("op", "delete").put("node", 4)));
        assertEquals("/tree/action\n" + generation + "\n4\ndelete\n", lastCommand());
        call(web, "deviceRequest", request("POST", "/control/power", new JSONObject().put("action", "reboot").put("minutes", 0)));
        assertEquals("/control/power\nreboot\n0", lastCommand());

        int requests = relay.requests.size();
        // Each pair is a path and a body that breaks one body rule: reboot with nonzero minutes,
        // minutes as a string or as 525601, an unknown action, an uppercase id, a name with a
        // slash, a name on delete, node 0, a malformed generation, or a move without a
        // destination.
        JSONObject[][] broken = {
            {new JSONObject().put("path", "/control/power"), new JSONObject().put("action", "reboot").put("minutes", 5)},
            {new JSONObject().put("path", "/control/power"), new JSONObject().put("action", "shutdown").put("minutes", "30")},
            {new JSONObject().put("path", "/control/power"), new JSONObject().put("action", "shutdown").put("minutes", 525601)},
            {new JSONObject().put("path", "/control/power"), new JSONObject().put("action", "sleep").put("minutes", 0)},
            {new JSONObject().put("path", "/control/power/cancel"), new JSONObject().put("id", generation.toUpperCase())},
            {new JSONObject().put("path", "/tree/action"), new JSONObject().put("generation", generation).put("op", "rename").put("node", 3).put("name", "a/b")},
            {new JSONObject().put("path", "/tree/action"), new JSONObject().put("generation", generation).put("op", "delete").put("node", 3).put("name", "x")},
            {new JSONObject().put("path", "/tree/action"), new JSONObject().put("generation", generation).put("op", "reveal").put("node", 0)},
            {new JSONObject().put("path", "/tree/action"), new JSONObject().put("generation", "xyz").put("op", "reveal").put("node", 3)},
            {new JSONObject().put("path", "/tree/action"), new JSONObject().put("generation", generation).put("op", "move").put("node", 3)}};
        for (JSONObject[] item : broken) {
            String path = item[0].getString("path");
            // A broken body is refused with code transport before anything is sent.
            assertEquals(item[1].toString(), "transport", refused(web, "deviceRequest", request("POST", path, item[1])).getString("code"));
        }
        // A request with no body at all gets its own message rather than the transport code.
        assertEquals("Отсутствуют параметры", refused(web, "deviceRequest", request("POST", "/control/volume", null)).getString("message"));
        assertEquals(requests, relay.requests.size());
    }

    @Test(timeout = 60_000)
    public void identityMismatchBlocksTheDeviceUntilForget() throws Exception {
        // Once the PC's certificate changes, the next request fails with code identity, and the
        // Vault marks the device blocked.
        relay.pc.replaceCertificate();
        assertEquals("identity", refused(web, "deviceRequest", request("GET", "/device", null)).getString("code"));
        assertTrue(new Vault(RuntimeEnvironment.getApplication()).blocked(device));
        // From here on, requests for the blocked device are refused on the phone without reaching
        // the relay.
        int requests = relay.requests.size();
        assertEquals("identity", refused(web, "deviceRequest", request("GET", "/snapshot", null)).getString("code"));
        assertEquals("identity", refused(web, "deviceRequest", request("POST", "/control/volume", new JSONObject().put("direction", "up"))).getString("code"));
        assertEquals(requests, relay.requests.size());
        // Unpairing at the relay still goes through; the relay then no longer knows the token.
        call(web, "deviceRequest", request("DELETE", "/device", null));
        assertEquals("DELETE /v1/device", relay.requests.get(requests));
        // forget with the device id is what clears the block in the Vault.
        call(web, "forget", new JSONObject().put("id", device));
        assertFalse(new Vault(RuntimeEnvironment.getApplication()).blocked(device));
    }
}
