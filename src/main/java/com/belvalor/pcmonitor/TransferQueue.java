/*
 * Keeps a single SQLite journal of file-transfer jobs. Each job is stored as a JSON body keyed by
 * device and id, along with a generation counter. The generation supports optimistic concurrency:
 * save writes only when the stored generation equals the expected one, and callers that change
 * state increase it. Static helpers check inputs, sort states into terminal, pending and
 * exportable, and reduce a job to a fixed set of public fields. An in-memory set stops a local
 * copy from being deleted while it is being exported; every beginExport must be paired with
 * endExport.
 */
package com.belvalor.pcmonitor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class TransferQueue extends SQLiteOpenHelper {
    /**
     * 192 KiB, which is 196608 bytes.
     */
    static final int CHUNK = 192 * 1024;
    /**
     * 128 GiB, which is 137438953472 bytes.
     */
    static final long MAX_SIZE = 128L * 1024 * 1024 * 1024;
    private static TransferQueue instance;
    private final Context app;
    /**
     * Keys take the form "pc:id" for exports currently in progress; the set is held in memory
     * only, so it is empty after a restart.
     */
    private final Set<String> exports = new HashSet<>();

    private TransferQueue(Context context) {
        // The schema is at version 1, and onUpgrade throws, so any database with a different
        // version fails to open instead of being migrated.
        super(context, "file-transfer-v2.sqlite", null, 1);
        app = context;
    }

    static synchronized TransferQueue get(Context context) {
        // The application context is kept, not the caller's, because the singleton outlives any
        // activity.
        if (instance == null) instance = new TransferQueue(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE transfer(device TEXT NOT NULL," +
                "id TEXT NOT NULL,generation INTEGER NOT NULL,body TEXT NOT NULL," +
                "PRIMARY KEY(device,id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        throw new IllegalStateException("Unknown journal version");
    }

    static void validateId(String id) {
        if (!PcIdentity.validPc(id)) {
            throw new IllegalArgumentException("Неверный идентификатор передачи");
        }
    }

    static void validate(String name, long size, String hash) {
        // Rejects empty names, names longer than 255 characters, "." and "..", control characters
        // and either slash, sizes outside 0 to MAX_SIZE, and hashes that are not 64 lowercase hex
        // digits.
        if (name.isEmpty() || name.length() > 255 || name.equals(".") || name.equals("..") ||
                name.matches("(?s).*[\\p{Cntrl}/\\\\].*") || size < 0 || size > MAX_SIZE ||
                !hash.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Некорректные параметры файла");
        }
    }

    static boolean terminal(String state) {
        return state.equals("complete") || state.equals("failed") ||
                state.equals("canceled") || state.equals("expired");
    }

    static boolean pending(JSONObject job) {
        // A job with any intent is pending. Without an intent, a non-terminal job is pending
        // unless it is paused locally; for example, "paused" with remotePaused true still counts
        // as pending.
        return !job.optString("intent").isEmpty() || (!terminal(job.optString("state")) &&
                (!job.optString("state").equals("paused") || job.optBoolean("remotePaused")));
    }

    static boolean canExport(JSONObject job) {
        // Only a verified download to the phone, with its copy not removed or being removed and no
        // cancel requested, can be exported.
        if (job == null || job.optBoolean("copyRemoved") || job.optBoolean("removingCopy") ||
                !job.optBoolean("verified") ||
                !"to_phone".equals(job.optString("direction")) ||
                "cancel".equals(job.optString("intent"))) return false;
        String state = job.optString("state");
        // A completed job qualifies, and so does any job that is neither terminal nor canceling.
        return "complete".equals(state) || (!terminal(state) && !"canceling".equals(state));
    }

    synchronized void markSaved(String pc, String id) throws Exception {
        JSONObject job = find(pc, id);
        if (!canExport(job)) return;
        // The job is saved against its unchanged generation, so if a concurrent change has already
        // moved the generation, the flag is dropped without error.
        save(job.put("saved", true), job.getLong("generation"));
    }

    synchronized void beginExport(String pc, String id) throws Exception {
        if (!canExport(find(pc, id))) {
            throw new IOException("Проверенная копия недоступна");
        }
        // add returns false when the key is already present, which stops two exports of the same
        // job at once.
        if (!exports.add(pc + ":" + id)) {
            throw new IOException("Сохранение уже выполняется");
        }
    }

    synchronized void endExport(String pc, String id) {
        exports.remove(pc + ":" + id);
    }

    /**
     * Removal has two phases: first removingCopy is recorded under a new generation, then the file
     * is deleted and copyRemoved is set. If the process stops between the two, removingCopy stays
     * set, and the check below lets a retry finish even though verified may be false.
     */
    synchronized void removeCopy(String pc, String id) throws Exception {
        JSONObject job = find(pc, id);
        if (job == null || job.optBoolean("copyRemoved")) return;
        if (exports.contains(pc + ":" + id)) {
            throw new IOException("Дождитесь окончания сохранения файла");
        }
        if (!"to_phone".equals(job.optString("direction")) ||
                !"complete".equals(job.optString("state")) ||
                (!job.optBoolean("verified") && !job.optBoolean("removingCopy"))) {
            throw new IOException("Копия ещё не готова к удалению");
        }
        long generation = job.getLong("generation");
        // On a retry, removingCopy is already set, so the generation is not increased again.
        if (!job.optBoolean("removingCopy")) {
            job.put("removingCopy", true).put("generation", generation + 1);
            if (!save(job, generation)) {
                throw new IOException("Состояние передачи изменилось");
            }
        }
        File copy = payload(job);
        if (copy.exists() && !copy.delete()) {
            throw new IOException("Не удалось удалить локальную копию");
        }
        job.remove("removingCopy");
        job.put("copyRemoved", true).put("verified", false);
        // The job is saved against the generation written in the first phase, so a change made by
        // anyone else in between makes this step fail.
        if (!save(job, job.getLong("generation"))) {
            throw new IOException("Не удалось обновить состояние передачи");
        }
    }

    synchronized List<JSONObject> rows(String pc) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        // A null pc lists jobs for all devices. Rows are ordered by rowid, which follows insertion
        // order.
        try (Cursor cursor = getReadableDatabase().query("transfer", new String[]{"body"},
                pc == null ? null : "device=?", pc == null ? null : new String[]{pc},
                null, null, "rowid")) {
            while (cursor.moveToNext()) rows.add(new JSONObject(cursor.getString(0)));
        }
        return rows;
    }

    synchronized JSONObject find(String pc, String id) throws Exception {
        try (Cursor cursor = getReadableDatabase().query("transfer", new String[]{"body"},
                "device=? AND id=?", new String[]{pc, id}, null, null, null)) {
            return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null;
        }
    }

    private ContentValues value(JSONObject job) throws Exception {
        ContentValues values = new ContentValues();
        values.put("device", job.getString("device"));
        values.put("id", job.getString("id"));
        values.put("generation", job.getLong("generation"));
        values.put("body", job.toString());
        return values;
    }

    static JSONObject job(String pc, String id, String name, long size, String hash,
            String direction, boolean local) throws Exception {
        validateId(pc);
        validateId(id);
        return new JSONObject().put("device", pc).put("id", id)
                .put("name", name).put("size", size).put("sha256", hash)
                .put("direction", direction).put("spooled", local).put("state", "queued")
                .put("generation", 1).put("created_at", System.currentTimeMillis() / 1000)
                .put("offset", 0);
    }

    synchronized void insert(JSONObject job) throws Exception {
        // If a row with the same device and id already exists, it is kept unchanged and the new
        // job is dropped without any error.
        getWritableDatabase().insertWithOnConflict("transfer", null, value(job),
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    // Writes only if the stored generation still equals the expected one.
    synchronized boolean save(JSONObject job, long expected) throws Exception {
        // Carries over a saved flag already stored in the database, so a writer holding an older
        // copy does not clear it.
        if (canExport(job) && !job.optBoolean("saved")) {
            JSONObject current = find(job.getString("device"), job.getString("id"));
            if (current != null && current.optBoolean("saved")) job.put("saved", true);
        }
        return getWritableDatabase().update("transfer", value(job),
                "device=? AND id=? AND generation=?", new String[]{job.getString("device"),
                        job.getString("id"), Long.toString(expected)}) == 1;
    }

    synchronized void action(String pc, String id, String action) throws Exception {
        JSONObject job = find(pc, id);
        // Terminal jobs ignore new actions. The result of save is not checked, so losing a race
        // leaves the row unchanged with no error.
        if (job == null || terminal(job.getString("state"))) return;
        long expected = job.getLong("generation");
        // Clears retry and error state. For example, "cancel" maps to canceling, "pause" to
        // paused, and any other action to queued.
        job.put("generation", expected + 1).put("error", "").put("retryAt", 0)
                .put("attempts", 0).put("remotePaused", false)
                .put("intent", action)
                .put("state", action.equals("cancel") ? "canceling" :
                        action.equals("pause") ? "paused" : "queued");
        save(job, expected);
    }

    synchronized boolean current(JSONObject expected) throws Exception {
        JSONObject job = find(expected.getString("device"), expected.getString("id"));
        // True only while no one has saved a newer generation since the caller read the job.
        return job != null && job.getLong("generation") == expected.getLong("generation");
    }

    File payload(JSONObject job) throws Exception {
        String pc = job.getString("device"), id = job.getString("id");
        validateId(pc);
        validateId(id);
        File directory = new File(app.getNoBackupFilesDir(), "transfers");
        // The isDirectory check covers the case where mkdirs fails because another thread created
        // the directory first.
        if (!directory.exists() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Недоступно хранилище телефона");
        }
        // Both ids are checked by validateId before being used in the file name.
        return new File(directory, pc + "-" + id);
    }

    synchronized void releaseUri(String uri) throws Exception {
        if (uri.isEmpty()) return;
        // The permission is kept while any row on any device still refers to the URI.
        for (JSONObject job : rows(null)) {
            if (uri.equals(job.optString("uri"))) return;
        }
        try {
            app.getContentResolver().releasePersistableUriPermission(Uri.parse(uri),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
        }
    }

    synchronized void forget(String pc) throws Exception {
        // The rows are read before the delete so their files and URIs can still be cleaned up
        // afterwards, and by then the deleted rows no longer hold the URI.
        List<JSONObject> jobs = rows(pc);
        getWritableDatabase().delete("transfer", "device=?", new String[]{pc});
        for (JSONObject job : jobs) {
            payload(job).delete();
            releaseUri(job.optString("uri"));
        }
    }

    static JSONObject publicRow(JSONObject source) throws Exception {
        JSONObject out = new JSONObject();
        String[] keys = {"id", "device", "direction", "name", "size", "sha256", "offset",
                "state", "created_at", "expires_at", "error", "spooled", "saved",
                "copyRemoved", "rate", "eta"};
        for (String key : keys) if (source.has(key)) out.put(key, source.get(key));
        out.put("accepted", true).put("local", true).put("nativeJob", true)
                .put("canSave", canExport(source))
                .put("canDiscard", "complete".equals(source.optString("state")) &&
                        (canExport(source) || source.optBoolean("removingCopy")))
                .put("pending", !source.optString("intent").isEmpty() && !"pause".equals(source.optString("intent")));
        return out;
    }
}
