package com.belvalor.pcmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TransferRulesTest {
    private static final String PC = "0123456789abcdef0123456789abcdef", ID = "fedcba9876543210fedcba9876543210";
    private static final String HASH = "ab".repeat(32);

    /** TransferQueue is a process-wide singleton; each test's application gets its own journal. */
    @Before @After
    public void freshJournal() throws Exception {
        TransferQueue queue = ReflectionHelpers.getStaticField(TransferQueue.class, "instance");
        if (queue != null) queue.close();
        ReflectionHelpers.setStaticField(TransferQueue.class, "instance", null);
    }

    private static String outcome(String body) {
        try {
            return "signed: " + FileProof.command(new JSONObject(body));
        } catch (IllegalArgumentException | org.json.JSONException expected) {
            return null;
        } catch (Exception other) {
            return other.toString();
        }
    }

    private static void refuses(String... bodies) {
        for (String body : bodies) assertNull(body, outcome(body));
    }

    private static String op(String fields) {
        return "{\"id\":\"" + ID + "\"," + fields + "}";
    }

    @Test(timeout = 60_000)
    public void fileProofSignsEachOperationWithExactlyItsFields() throws Exception {
        byte[] data = {1, 2, 3};
        String digest = Http.hex(MessageDigest.getInstance("SHA-256").digest(data));
        String chunk = Base64.encodeToString(data, Base64.NO_WRAP);
        String[][] signed = {
            {op("\"op\":\"create\",\"name\":\"a b.txt\",\"size\":3,\"sha256\":\"" + HASH + "\""), "create\n" + ID + "\na b.txt\n3\n" + HASH},
            {op("\"op\":\"put\",\"offset\":0,\"digest\":\"" + digest + "\",\"data\":\"" + chunk + "\""), "put\n" + ID + "\n0\n" + digest},
            {op("\"op\":\"read\",\"offset\":196608"), "read\n" + ID + "\n196608"},
            {op("\"op\":\"ack\",\"offset\":3,\"digest\":\"" + digest + "\""), "ack\n" + ID + "\n3\n" + digest},
            {op("\"op\":\"finish\",\"sha256\":\"" + HASH + "\""), "finish\n" + ID + "\n" + HASH},
            {op("\"op\":\"cancel\""), "cancel\n" + ID}, {op("\"op\":\"pause\""), "pause\n" + ID}, {op("\"op\":\"resume\""), "resume\n" + ID}};
        for (String[] pair : signed) assertEquals(pair[1], FileProof.command(new JSONObject(pair[0])));
        // One field more or one less than the operation's own set is refused.
        refuses(op("\"op\":\"cancel\",\"offset\":0"), op("\"op\":\"read\",\"offset\":0,\"digest\":\"" + digest + "\""),
            op("\"op\":\"read\""), op("\"op\":\"finish\",\"sha256\":\"" + HASH + "\",\"size\":3"),
            op("\"op\":\"put\",\"offset\":0,\"data\":\"" + chunk + "\""), op("\"op\":\"delete\""), op("\"name\":\"x\""),
            "{\"op\":\"cancel\"}", "{\"op\":\"cancel\",\"id\":\"" + ID.toUpperCase() + "\"}", "{\"op\":\"cancel\",\"id\":\"../" + ID + "\"}");
    }

    @Test(timeout = 60_000)
    public void fileProofRefusesBadNumbersNamesHashesAndChunks() throws Exception {
        byte[] full = new byte[FileProof.MAX_CHUNK + 1];
        String fullDigest = Http.hex(MessageDigest.getInstance("SHA-256").digest(full));
        String one = Base64.encodeToString(new byte[1], Base64.NO_WRAP);
        String oneDigest = Http.hex(MessageDigest.getInstance("SHA-256").digest(new byte[1]));
        refuses(op("\"op\":\"read\",\"offset\":\"0\""), op("\"op\":\"read\",\"offset\":1.5"), op("\"op\":\"read\",\"offset\":-1"),
            op("\"op\":\"ack\",\"offset\":1,\"digest\":\"" + HASH.toUpperCase() + "\""),
            op("\"op\":\"finish\",\"sha256\":\"" + HASH.substring(1) + "\""),
            op("\"op\":\"put\",\"offset\":0,\"digest\":\"" + HASH + "\",\"data\":\"" + one + "\""),
            op("\"op\":\"put\",\"offset\":0,\"digest\":\"" + Http.hex(MessageDigest.getInstance("SHA-256").digest(new byte[0])) + "\",\"data\":\"\""),
            op("\"op\":\"put\",\"offset\":0,\"digest\":\"" + fullDigest + "\",\"data\":\"" + Base64.encodeToString(full, Base64.NO_WRAP) + "\""));
        assertEquals("put\n" + ID + "\n7\n" + oneDigest,
            FileProof.command(new JSONObject(op("\"op\":\"put\",\"offset\":7,\"digest\":\"" + oneDigest + "\",\"data\":\"" + one + "\""))));
        // create goes through TransferQueue.validate: names, sizes from 0 to 128 GiB, lowercase hashes.
        String create = "\"op\":\"create\",\"sha256\":\"" + HASH + "\",";
        for (String name : new String[] {"", ".", "..", "a/b", "a\\\\b", "a\\nb", "a\\u0000", "x".repeat(256)}) {
            refuses(op(create + "\"name\":\"" + name + "\",\"size\":1"));
        }
        refuses(op(create + "\"name\":\"a\",\"size\":" + (TransferQueue.MAX_SIZE + 1)), op(create + "\"name\":\"a\",\"size\":-1"),
            op("\"op\":\"create\",\"sha256\":\"" + HASH.toUpperCase() + "\",\"name\":\"a\",\"size\":1"));
        for (String fields : new String[] {"\"name\":\"" + "x".repeat(255) + "\",\"size\":0", "\"name\":\"...\",\"size\":" + TransferQueue.MAX_SIZE}) {
            assertTrue(FileProof.command(new JSONObject(op(create + fields))).startsWith("create\n"));
        }
    }

    private static JSONObject job(String state, String intent, boolean verified) throws Exception {
        return TransferQueue.job(PC, ID, "a", 1, HASH, "to_phone", false).put("state", state)
            .put("intent", intent).put("verified", verified);
    }

    @Test(timeout = 60_000)
    public void statesDecideWhatIsPendingAndExportable() throws Exception {
        for (String state : new String[] {"complete", "failed", "canceled", "expired"}) {
            assertTrue(TransferQueue.terminal(state));
            assertFalse(TransferQueue.pending(job(state, "", false)));
            assertTrue(TransferQueue.pending(job(state, "resume", false)));
        }
        for (String state : new String[] {"queued", "active", "waiting", "canceling", "verifying"}) {
            assertFalse(TransferQueue.terminal(state));
            assertTrue(TransferQueue.pending(job(state, "", false)));
        }
        assertFalse(TransferQueue.pending(job("paused", "", false)));
        assertTrue(TransferQueue.pending(job("paused", "", false).put("remotePaused", true)));

        assertTrue(TransferQueue.canExport(job("complete", "", true)));
        assertTrue(TransferQueue.canExport(job("active", "", true)));
        assertFalse(TransferQueue.canExport(job("complete", "", false)));
        assertFalse(TransferQueue.canExport(job("canceling", "", true)));
        assertFalse(TransferQueue.canExport(job("failed", "", true)));
        assertFalse(TransferQueue.canExport(job("active", "cancel", true)));
        assertFalse(TransferQueue.canExport(job("complete", "", true).put("copyRemoved", true)));
        assertFalse(TransferQueue.canExport(job("complete", "", true).put("direction", "to_pc")));

        JSONObject row = TransferQueue.publicRow(job("complete", "", true).put("uri", "content://x").put("token", "t"));
        assertFalse(row.has("uri") || row.has("token") || row.has("verified") || row.has("generation"));
        assertTrue(row.getBoolean("canSave") && row.getBoolean("canDiscard") && !row.getBoolean("pending"));
        row = TransferQueue.publicRow(job("complete", "", false).put("removingCopy", true));
        assertTrue(!row.getBoolean("canSave") && row.getBoolean("canDiscard"));
        assertFalse(TransferQueue.publicRow(job("active", "pause", false)).getBoolean("pending"));
        assertTrue(TransferQueue.publicRow(job("active", "cancel", false)).getBoolean("pending"));
    }

    @Test(timeout = 60_000)
    public void journalWritesOnlyOverTheExpectedGeneration() throws Exception {
        TransferQueue queue = TransferQueue.get(RuntimeEnvironment.getApplication());
        JSONObject row = job("active", "", true);
        queue.insert(row);
        queue.insert(job("failed", "", false));
        assertEquals("active", queue.find(PC, ID).getString("state"));
        assertTrue(queue.current(row));
        queue.markSaved(PC, ID);
        // A writer holding the copy from before markSaved does not clear the saved flag.
        assertTrue(queue.save(new JSONObject(row.toString()).put("offset", 1), 1));
        assertTrue(queue.find(PC, ID).getBoolean("saved"));
        assertTrue(queue.current(row));
        // Once the generation has moved on, a writer holding the older one loses.
        assertTrue(queue.save(queue.find(PC, ID).put("generation", 2), 1));
        assertFalse(queue.current(row));
        assertFalse(queue.save(new JSONObject(row.toString()).put("offset", 2), 1));
        assertEquals(1, queue.find(PC, ID).getLong("offset"));

        queue.action(PC, ID, "pause");
        JSONObject stored = queue.find(PC, ID);
        assertEquals("paused", stored.getString("state"));
        assertEquals(3, stored.getLong("generation"));
        queue.action(PC, ID, "cancel");
        assertEquals("canceling", queue.find(PC, ID).getString("state"));
        assertTrue(queue.save(queue.find(PC, ID).put("state", "canceled"), 4));
        queue.action(PC, ID, "resume");
        assertEquals("canceled", queue.find(PC, ID).getString("state"));
        try {
            TransferQueue.job(PC, "not-an-id", "a", 1, HASH, "to_pc", false);
            fail();
        } catch (IllegalArgumentException expected) { }
    }

    @Test(timeout = 60_000)
    public void aCopyBeingExportedCannotBeRemovedTwiceOrExportedTwice() throws Exception {
        TransferQueue queue = TransferQueue.get(RuntimeEnvironment.getApplication());
        JSONObject row = job("complete", "", true);
        queue.insert(row);
        File copy = queue.payload(row);
        assertTrue(copy.createNewFile());
        queue.beginExport(PC, ID);
        assertEquals("Сохранение уже выполняется", failure(() -> queue.beginExport(PC, ID)));
        assertEquals("Дождитесь окончания сохранения файла", failure(() -> queue.removeCopy(PC, ID)));
        queue.endExport(PC, ID);
        queue.removeCopy(PC, ID);
        assertFalse(copy.exists());
        JSONObject stored = queue.find(PC, ID);
        assertTrue(stored.getBoolean("copyRemoved") && !stored.getBoolean("verified") && !stored.has("removingCopy"));
        assertEquals("Проверенная копия недоступна", failure(() -> queue.beginExport(PC, ID)));
        queue.removeCopy(PC, ID);

        JSONObject active = TransferQueue.job(PC, HASH.substring(0, 32), "b", 1, HASH, "to_phone", false);
        queue.insert(active);
        assertEquals("Копия ещё не готова к удалению", failure(() -> queue.removeCopy(PC, HASH.substring(0, 32))));
    }

    private interface Step { void run() throws Exception; }

    private static String failure(Step step) {
        try {
            step.run();
            return null;
        } catch (Exception expected) {
            return expected.getMessage();
        }
    }

    @Test(timeout = 60_000)
    public void forgetKeepsOtherDevicesAndASourceThatAnotherRowStillNames() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        TransferQueue queue = TransferQueue.get(app);
        String other = HASH.substring(0, 32), shared = "content://documents/shared", own = "content://documents/own";
        resolver.takePersistableUriPermission(Uri.parse(shared), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        resolver.takePersistableUriPermission(Uri.parse(own), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String[][] rows = {{PC, ID, shared}, {PC, other, own}, {other, ID, shared}};
        File[] copies = new File[rows.length];
        for (int index = 0; index < rows.length; index++) {
            JSONObject row = TransferQueue.job(rows[index][0], rows[index][1], "a", 1, HASH, "to_pc", false).put("uri", rows[index][2]);
            queue.insert(row);
            assertTrue((copies[index] = queue.payload(row)).createNewFile());
        }
        queue.forget(PC);
        assertTrue(queue.rows(PC).isEmpty());
        assertFalse(copies[0].exists() || copies[1].exists());
        assertEquals(1, queue.rows(other).size());
        assertTrue(copies[2].exists());
        assertEquals(1, resolver.getPersistedUriPermissions().size());
        assertEquals(shared, resolver.getPersistedUriPermissions().get(0).getUri().toString());
    }
}
