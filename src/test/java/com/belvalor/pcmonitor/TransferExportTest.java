/*
 * Drives the web layer's TransferExport calls (begin, append, finish, abort) against MainActivity
 * under Robolectric. A file declared by name, size and lowercase SHA-256 is built from in-order
 * Base64 chunks into a ".part" file in the cache and verified on finish. Only then is it written
 * to a document chosen in the system create-document picker. A content provider registered as
 * test.documents maps a URI's last segment to a file in the app's files directory, so the written
 * bytes can be read back. The finish and picked helpers poll the main looper, since opening the
 * picker and receiving its answer both happen asynchronously.
 */
package com.belvalor.pcmonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TransferExportTest {
    /**
     * 24 bytes, split at 12 into "first chunk|" and "second chunk" so the tests can send two
     * chunks.
     */
    private static final byte[] FILE = "first chunk|second chunk".getBytes(StandardCharsets.UTF_8);
    private MainActivity activity;
    private WebLayer web;

    /** The documents app that the picker hands a content URI from: its documents are files. */
    public static final class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Only the last path segment is used, so ".../document/report.txt" opens files/report.txt;
         * the mode is passed through, so "wt" truncates.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getLastPathSegment()),
                ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * The export uses only openFile; the other operations return nothing.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void start() throws Exception {
        activity = WebLayer.launch().get();
        web = new WebLayer(activity.getBridge());
        // The authority must match the content URIs passed to picked.
        Robolectric.setupContentProvider(Documents.class, "test.documents");
    }

    private static String sha256(byte[] bytes) throws Exception {
        return Http.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private String begin(String name, long size, String hash) throws Exception {
        JSONObject answer = web.call("TransferExport", "begin",
            new JSONObject().put("name", name).put("size", size).put("sha256", hash).toString());
        // The whole answer is the failure message, so a rejection shows its text.
        assertTrue(answer.toString(), answer.has("resolve"));
        return answer.getJSONObject("resolve").getString("id");
    }

    /**
     * Sends bytes [from, to) at the stated offset; for example (id, 12, FILE, 12, 24) sends the
     * second 12 bytes at offset 12.
     */
    private JSONObject append(String id, long offset, byte[] bytes, int from, int to) throws Exception {
        return web.call("TransferExport", "append", new JSONObject().put("id", id).put("offset", offset)
            .put("data", Base64.encodeToString(java.util.Arrays.copyOfRange(bytes, from, to), Base64.NO_WRAP)).toString());
    }

    private static String rejection(JSONObject answer) throws Exception {
        return answer.getJSONObject("reject").getString("message");
    }

    /** Sends finish and waits, running the main looper, until it opens the system picker. */
    private ShadowActivity.IntentForResult finish(String id) throws Exception {
        // send does not wait for an answer: on success, finish answers only after the picker
        // returns, and picked collects that answer.
        web.send("TransferExport", "finish", "{\"id\":\"" + id + "\"}");
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            if (picker != null) return picker;
            Thread.sleep(10);
        }
        // null means no picker was opened within 10 s.
        return null;
    }

    /** The answer to the last finish, once the picker has answered (a document's URI, or "cancel") as the start's result does. */
    private JSONObject picked(ShadowActivity.IntentForResult picker, String chosen) throws Exception {
        // Delivers the chosen URI, or "cancel", as the picker's activity result.
        Packages.result(activity, picker.intent, chosen);
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            for (JSONObject answer : web.answers) {
                // Removing the answer keeps a later picked call from matching it again.
                if ("TransferExport.finish".equals(answer.optString("call")) && web.answers.remove(answer)) return answer;
            }
            Thread.sleep(10);
        }
        return null;
    }

    private File part(String id) {
        // Where an unfinished export's bytes sit until success, cancel or abort deletes them.
        return new File(activity.getCacheDir(), "verified-exports/" + id + ".part");
    }

    @Test(timeout = 60_000)
    public void exportWritesTheVerifiedFileToThePickedDocument() throws Exception {
        String id = begin("report.txt", FILE.length, sha256(FILE));
        assertTrue(append(id, 0, FILE, 0, 12).has("resolve"));
        assertTrue(append(id, 12, FILE, 12, FILE.length).has("resolve"));
        ShadowActivity.IntentForResult picker = finish(id);
        assertNotNull(picker);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("report.txt", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        // An older, longer document under the chosen name is replaced ("wt").
        File document = new File(activity.getFilesDir(), "report.txt");
        // 100 zero bytes are longer than the 24 written, so without truncation trailing zeros
        // would remain and the comparison would fail.
        Files.write(document.toPath(), new byte[100]);
        JSONObject done = picked(picker, "content://test.documents/document/report.txt");
        assertTrue(done.toString(), done.has("resolve"));
        assertArrayEquals(FILE, Files.readAllBytes(document.toPath()));
        assertFalse(part(id).exists());
    }

    @Test(timeout = 60_000)
    public void chunksMustArriveInOrderWithinTheDeclaredSize() throws Exception {
        // A name with "/", a missing size and an uppercase hash are each refused before an export
        // starts.
        assertEquals("Некорректные сведения о файле", rejection(web.call("TransferExport", "begin",
            "{\"name\":\"a/b\",\"size\":1,\"sha256\":\"" + sha256(FILE) + "\"}")));
        assertEquals("Некорректные сведения о файле", rejection(web.call("TransferExport", "begin",
            "{\"name\":\"a\",\"sha256\":\"" + sha256(FILE) + "\"}")));
        assertEquals("Некорректные сведения о файле", rejection(web.call("TransferExport", "begin",
            "{\"name\":\"a\",\"size\":1,\"sha256\":\"" + sha256(FILE).toUpperCase() + "\"}")));
        String id = begin("report.txt", FILE.length, sha256(FILE));
        // Only one export may be open at a time.
        assertEquals("Сначала завершите сохранение другого файла", rejection(web.call("TransferExport", "begin",
            "{\"name\":\"other.txt\",\"size\":1,\"sha256\":\"" + sha256(FILE) + "\"}")));
        // The offset must equal the bytes received so far: 12 before any data is wrong, and so is
        // 0 after the first chunk.
        assertEquals("Неверная позиция файла", rejection(append(id, 12, FILE, 12, FILE.length)));
        assertTrue(append(id, 0, FILE, 0, 12).has("resolve"));
        assertEquals("Неверная позиция файла", rejection(append(id, 0, FILE, 0, 12)));
        byte[] longer = (new String(FILE, StandardCharsets.UTF_8) + "!").getBytes(StandardCharsets.UTF_8);
        // 13 bytes at offset 12 would reach 25, past the declared 24.
        assertEquals("Неверный размер фрагмента", rejection(append(id, 12, longer, 12, longer.length)));
        // Finish before the last byte is refused and the export goes on from where it stood.
        assertEquals("SHA-256 копии не совпал", rejection(web.call("TransferExport", "finish", "{\"id\":\"" + id + "\"}")));
        assertTrue(append(id, 12, FILE, 12, FILE.length).has("resolve"));
        assertEquals("Сохранение файла уже завершено",
            rejection(web.call("TransferExport", "append", "{\"id\":\"other\",\"offset\":24,\"data\":\"AA==\"}")));
        assertNotNull(finish(id));
    }

    @Test(timeout = 60_000)
    public void aWrongHashACancelledPickerAndAbortEndTheExport() throws Exception {
        // The hash of one zero byte cannot match FILE, so finish fails, yet the part file stays
        // until abort.
        String id = begin("report.txt", FILE.length, sha256(new byte[1]));
        assertTrue(append(id, 0, FILE, 0, FILE.length).has("resolve"));
        assertEquals("SHA-256 копии не совпал", rejection(web.call("TransferExport", "finish", "{\"id\":\"" + id + "\"}")));
        assertTrue(part(id).exists());
        assertTrue(web.call("TransferExport", "abort", "{\"id\":\"" + id + "\"}").has("resolve"));
        assertFalse(part(id).exists());
        // A repeated abort still resolves, and later appends to that id are refused.
        assertTrue(web.call("TransferExport", "abort", "{\"id\":\"" + id + "\"}").has("resolve"));
        assertEquals("Сохранение файла уже завершено", rejection(append(id, 0, FILE, 0, 1)));

        String next = begin("report.txt", FILE.length, sha256(FILE));
        assertTrue(append(next, 0, FILE, 0, FILE.length).has("resolve"));
        JSONObject cancelled = picked(finish(next), "cancel");
        // A cancelled picker rejects with code "canceled", deletes the part file and opens no
        // second picker.
        assertEquals("canceled", cancelled.getJSONObject("reject").getString("code"));
        assertFalse(part(next).exists());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // A picker that answers after its export was aborted leaves the export begun since alone.
        String aborted = begin("report.txt", FILE.length, sha256(FILE));
        assertTrue(append(aborted, 0, FILE, 0, FILE.length).has("resolve"));
        ShadowActivity.IntentForResult late = finish(aborted);
        assertTrue(web.call("TransferExport", "abort", "{\"id\":\"" + aborted + "\"}").has("resolve"));
        String newer = begin("again.txt", FILE.length, sha256(FILE));
        // The late answer is refused as finished and does not touch the newer export, whose part
        // file and appends still work.
        assertEquals("Сохранение файла уже завершено", rejection(picked(late, "cancel")));
        assertTrue(part(newer).exists());
        assertTrue(append(newer, 0, FILE, 0, FILE.length).has("resolve"));
    }
}
