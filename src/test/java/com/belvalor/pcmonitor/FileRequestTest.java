/*
 * Tests file transfers through deviceRequest. The files helper sends GET /files for the listing
 * and POST /files/op for each operation. For an upload, the test creates a transfer with the
 * data's size and SHA-256, puts the bytes at offset 0 with their digest, finishes it, and compares
 * what relay.pc received. The other direction uses a transfer the PC offers and reads it back.
 * After each signed operation, the last command text shows which body fields were signed and in
 * what order.
 */
package com.belvalor.pcmonitor;

import static com.belvalor.pcmonitor.PairingTest.call;
import static com.belvalor.pcmonitor.PairingTest.refused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Hosts;
import standin.Relay;

@RunWith(RobolectricTestRunner.class)
public class FileRequestTest {
    /**
     * Transfer id as 32 lowercase hex characters; an id such as notes is refused below.
     */
    private static final String ID = "0123456789abcdef0123456789abcdef";
    private static final byte[] DATA = "notes for the PC".getBytes(StandardCharsets.UTF_8);
    private Relay relay;
    private WebLayer web;
    private String device;

    @Before
    public void start() throws Exception {
        relay = Relay.start(Hosts.start());
        web = new WebLayer(WebLayer.launch().get().getBridge());
        device = PairingTest.pair(web, relay.pc);
    }

    /**
     * A null body selects the listing path, and any body selects the operation path.
     */
    private JSONObject files(String method, JSONObject body) throws Exception {
        JSONObject options = new JSONObject().put("id", device).put("method", method)
            .put("path", body == null ? "/files" : "/files/op");
        return body == null ? options : options.put("body", body);
    }

    /**
     * Text form, from Http.hex, of the SHA-256 digest; it is the same form that the create and put
     * bodies carry.
     */
    private static String sha256(byte[] bytes) throws Exception {
        return Http.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private String lastCommand() {
        return relay.pc.commands.get(relay.pc.commands.size() - 1);
    }

    @Test(timeout = 60_000)
    public void filesAreListedAndSignedOperationsCarriedOutByThePc() throws Exception {
        String hash = sha256(DATA);
        call(web, "deviceRequest", files("POST", new JSONObject().put("op", "create").put("id", ID)
            .put("name", "notes.txt").put("size", DATA.length).put("sha256", hash)));
        // The create text lists op, id, name, size and hash after the path, one per line.
        assertEquals("/files/op\ncreate\n" + ID + "\nnotes.txt\n" + DATA.length + "\n" + hash, lastCommand());
        JSONObject put = call(web, "deviceRequest", files("POST", new JSONObject().put("op", "put").put("id", ID)
            .put("offset", 0).put("digest", hash).put("data", Base64.encodeToString(DATA, Base64.NO_WRAP))));
        // After the 16-byte put at offset 0, the transfer's offset is 16.
        assertEquals(DATA.length, put.getJSONObject("transfer").getLong("offset"));
        // The base64 data is not part of the put text; the digest stands in its place.
        assertEquals("/files/op\nput\n" + ID + "\n0\n" + hash, lastCommand());
        call(web, "deviceRequest", files("POST", new JSONObject().put("op", "finish").put("id", ID).put("sha256", hash)));
        assertArrayEquals(DATA, relay.pc.received(ID));

        String offered = relay.pc.offer(device, "report.pdf", new byte[] {7, 7, 7});
        JSONObject list = call(web, "deviceRequest", files("GET", null));
        assertEquals(FileProof.MAX_CHUNK, list.getInt("chunk_size"));
        // The finished upload is listed first and the PC's offer second.
        assertEquals("complete", list.getJSONArray("transfers").getJSONObject(0).getString("state"));
        assertEquals("to_phone", list.getJSONArray("transfers").getJSONObject(1).getString("direction"));
        JSONObject read = call(web, "deviceRequest", files("POST", new JSONObject().put("op", "read").put("id", offered).put("offset", 0)));
        assertArrayEquals(new byte[] {7, 7, 7}, Base64.decode(read.getString("data"), Base64.NO_WRAP));
        assertEquals("/files/op\nread\n" + offered + "\n0", lastCommand());
        // The listing was the request just before the read, so it sits second from the end.
        assertEquals("GET /v1/pc/files", relay.requests.get(relay.requests.size() - 2));
    }

    @Test(timeout = 60_000)
    public void aBodyThatBreaksFileProofIsNotSent() throws Exception {
        int requests = relay.requests.size();
        // Each body breaks one rule: a digest of other bytes, a name climbing out with ../, an
        // offset given as text, an extra force field, an unknown op, and an id that is not hex.
        JSONObject[] broken = {
            new JSONObject().put("op", "put").put("id", ID).put("offset", 0).put("digest", sha256(new byte[1]))
                .put("data", Base64.encodeToString(DATA, Base64.NO_WRAP)),
            new JSONObject().put("op", "create").put("id", ID).put("name", "../notes.txt").put("size", 1).put("sha256", sha256(DATA)),
            new JSONObject().put("op", "read").put("id", ID).put("offset", "0"),
            new JSONObject().put("op", "cancel").put("id", ID).put("force", true),
            new JSONObject().put("op", "delete").put("id", ID),
            new JSONObject().put("op", "cancel").put("id", "notes")};
        for (JSONObject body : broken) {
            assertEquals(body.toString(), "transport", refused(web, "deviceRequest", files("POST", body)).getString("code"));
        }
        assertEquals(requests, relay.requests.size());
        // A well-formed operation on a transfer the PC does not hold is signed, sent and refused by the PC.
        assertEquals("404", refused(web, "deviceRequest", files("POST", new JSONObject().put("op", "cancel").put("id", ID))).getString("code"));
        // The cancel text holds only the op and the id.
        assertEquals("/files/op\ncancel\n" + ID, lastCommand());
    }
}
