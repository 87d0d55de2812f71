/*
 * Runs one step of moving a single queued file record between the phone and the PC, and is meant
 * to be called again and again through step. An upload record without a sha256 is first copied
 * from its content URI into the local payload file and hashed. Later steps create the PC transfer
 * and push one block per call. A download step finds the PC transfer, either direct or spooled,
 * reads and checks one block, and writes it into the payload; at the end it rehashes the whole
 * file before sending finish. PC state is cached in remote and dropped when the record's
 * generation changes, and step turns failures into pause, failure or a timed retry.
 */
package com.belvalor.pcmonitor;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Выполняет один шаг передачи файла между телефоном и ПК. */
final class TransferWorker {

    /**
     * Callback to whoever runs the worker: check polls active() to abort, and sha passes the
     * record to progress() about every 500 ms.
     */
    interface Owner {

        boolean active();

        void progress(JSONObject transfer);
    }

    /**
     * One request carries at most 192 KiB, which is 196608 bytes; a spooled read may return up to
     * four times that, 786432 bytes.
     */
    private static final int BLOCK = TransferQueue.CHUNK;
    /**
     * Extra 8 MiB that room requires to stay free beyond the bytes a write needs.
     */
    private static final long SPACE_RESERVE = 8L * 1024 * 1024;

    private final Context app;
    private final TransferQueue queue;
    private final TransferWire wire;
    private final Owner owner;

    /** Последнее известное состояние передачи на ПК по ключу «устройство:id». */
    private final Map<String, JSONObject> remote = new HashMap<>();

    /** Поколение записи, для которого действителен кэш remote. */
    private final Map<String, Long> revisions = new HashMap<>();

    /**
     * Uses the TransferQueue instance returned by TransferQueue.get; block synchronizes on that
     * same object.
     */
    TransferWorker(Context context, Owner owner) {
        app = context.getApplicationContext();
        queue = TransferQueue.get(app);
        wire = new TransferWire(app);
        this.owner = owner;
    }

    static JSONObject command(String op) throws Exception {
        return new JSONObject().put("op", op);
    }

    /**
     * Aborts with InterruptedIOException when the owner is inactive, the thread is interrupted, or
     * the queue no longer reports this record as current.
     */
    private void check(JSONObject item) throws Exception {
        if (!owner.active() || Thread.currentThread().isInterrupted() || !queue.current(item)) {
            throw new InterruptedIOException();
        }
    }

    /**
     * Saves the record under its own generation; callers treat false as a refused save and stop or
     * throw.
     */
    private boolean commit(JSONObject item) throws Exception {
        return queue.save(item, item.getLong("generation"));
    }

    private static String key(JSONObject item) throws Exception {
        return item.getString("device") + ":" + item.getString("id");
    }

    /**
     * Needs usable space of at least needed plus 8 MiB in the parent directory; for example,
     * needed = 1 MiB requires 9 MiB or it fails with 507.
     */
    private static void room(File target, long needed) throws Http.Status {
        if (target.getParentFile().getUsableSpace() < needed + SPACE_RESERVE)
            throw new Http.Status(507, "Недостаточно свободного места на телефоне");
    }

    /**
     * Streams input through SHA-256, optionally copying each buffer to copy, and returns the hex
     * digest. Once the running total passes limit it fails with 422. Reads of zero bytes are
     * skipped.
     */
    private String sha(JSONObject item, InputStream input, OutputStream copy, long limit) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[128 * 1024]; long total = 0, update = 0;
        for (;;) {
            int count = input.read(buffer); if (count == -1) break; if (count == 0) continue; total += count;
            if (total > limit) throw new Http.Status(422, "Размер файла изменился или превышает предел");
            // update starts at 0, so the first non-empty read always runs check and reports
            // progress. When copying, space for one 128 KiB buffer is checked before the write.
            if (SystemClock.elapsedRealtime() >= update) {
                check(item); owner.progress(item); update = SystemClock.elapsedRealtime() + 500;
                if (copy != null) room(queue.payload(item), buffer.length);
            }
            if (copy != null) copy.write(buffer, 0, count); digest.update(buffer, 0, count);
        }
        return Http.hex(digest.digest());
    }

    /** Копирует исходный файл в локальную копию, считает её SHA-256 и отпускает разрешение на URI. */
    private void prepare(JSONObject item, File target) throws Exception {
        // Kept in a local variable because the field is removed from the record before the URI is
        // released.
        String uri = item.getString("uri");
        // The preparing state must be saved first; if the save is refused, nothing is copied.
        item.put("state", "preparing"); if (!commit(item)) return;
        // A negative size means the size is unknown and the space check is skipped; otherwise only
        // the missing part counts, e.g. declared 100 MiB with 40 MiB already in target needs 60
        // MiB plus the reserve.
        long declared = item.getLong("size"); if (declared >= 0) room(target, Math.max(0, declared - target.length()));
        try (InputStream input = app.getContentResolver().openInputStream(Uri.parse(uri));
             FileOutputStream output = new FileOutputStream(target)) {
            // openInputStream can return null, and that is reported as a request to pick the
            // source again.
            if (input == null) throw new Http.Status(422, "Выберите исходный файл ещё раз");
            // The copy is capped at 128 GiB.
            String digest = sha(item, input, output, 128L * 1024 * 1024 * 1024);
            // Synced before the length comparison and before the record is marked queued.
            output.getFD().sync();
            if (declared >= 0 && declared != target.length()) throw new Http.Status(422, "Размер исходного файла изменился");
            item.put("size", target.length()).put("sha256", digest).put("state", "queued"); item.remove("uri");
        }
        // The URI permission is released only after the record without uri is saved, so a refused
        // save keeps access.
        if (commit(item)) queue.releaseUri(uri);
    }

    /** Находит передачу на ПК: для отправки создаёт её, для приёма ищет прямую передачу или спул. */
    private JSONObject lookup(JSONObject item) throws Exception {
        // For an upload the PC transfer is always created from name, size and sha256.
        if ("to_pc".equals(item.getString("direction")))
            return wire.op(item, command("create").put("name", item.getString("name"))
                    .put("size", item.getLong("size")).put("sha256", item.getString("sha256"))).getJSONObject("transfer");
        // A record already marked spooled is looked up only in the spool.
        if (item.optBoolean("spooled")) return wire.find(item, true);

        // For a non-local candidate the spool is tried first. Spool errors other than a 401 or 403
        // status, and all IOExceptions, fall through to the direct search.
        boolean local = wire.localCandidate(item); if (!local) try {
            JSONObject spooled = adoptSpool(item); if (spooled != null) return spooled;
        } catch (com.belvalor.pcmonitor.Http.Status spoolFailure) { if (spoolFailure.code == 401 || spoolFailure.code == 403) throw spoolFailure; }
        catch (IOException ignored) {}
        // A failed direct search is kept in discovery for later, except a 401 status or
        // PcIdentity.Mismatch, which are thrown at once.
        JSONObject current = null; Exception discovery = null; try { current = wire.find(item, false); }
        catch (Exception discoveryFailure) { discovery = discoveryFailure; if (discovery instanceof com.belvalor.pcmonitor.Http.Status
                && ((com.belvalor.pcmonitor.Http.Status) discovery).code == 401
                || discovery instanceof PcIdentity.Mismatch) throw discovery; }
        // A found direct transfer that is not spooled wins over any spool.
        if (current != null && !current.optBoolean("spooled")) return current;
        // Для локального кандидата спул проверяется только после прямого поиска.
        if (local) try {
            // Here only a 404 from the spool is ignored.
            JSONObject spooledOwner = adoptSpool(item); if (spooledOwner != null) return spooledOwner;
        } catch (com.belvalor.pcmonitor.Http.Status failure) { if (failure.code != 404) throw failure; }
        // Nothing adopted: the saved direct-search error is thrown if there was one, otherwise
        // current is returned, which may be null or a spooled entry.
        if (discovery != null) throw discovery; return current;
    }

    /**
     * When a spool entry exists, the record is marked spooled, takes a positive expires_at, and is
     * saved; a refused save aborts with InterruptedIOException. Returns null when there is no
     * spool entry.
     */
    private JSONObject adoptSpool(JSONObject item) throws Exception {
        JSONObject spool = wire.find(item, true); if (spool != null) {
            item.put("spooled", true);
            if (spool.optLong("expires_at") > 0) item.put("expires_at", spool.getLong("expires_at"));
            if (!commit(item)) throw new InterruptedIOException();
        } return spool;
    }

    /**
     * Maps the PC state onto the record. If the user canceled, any terminal PC state becomes
     * canceled and verified is dropped. An expired state fails with 410, and a complete download
     * with no verified copy fails with 422.
     */
    private void settle(JSONObject item, JSONObject pcState) throws Exception {
        String state = pcState.getString("state");
        boolean userCanceled = "cancel".equals(item.optString("intent"));
        if (TransferQueue.terminal(state) && userCanceled) {
            item.remove("verified"); state = "canceled";
        } else if (item.optBoolean("verified") && "to_phone".equals(item.optString("direction")) && (state.equals("canceled") || state.equals("expired"))) state = "complete";
        if (state.equals("expired")) throw new Http.Status(410, "Срок хранения предложения истёк");
        // ПК завершил передачу, а проверенной копии на телефоне нет.
        if ("complete".equals(state) && "to_phone".equals(item.getString("direction")) && !item.optBoolean("verified"))
            throw new Http.Status(422, "Отправитель уже завершил передачу, проверенная копия на телефоне отсутствует");
        // Пауза, поставленная на ПК, а не пользователем телефона, перепроверяется через 15 секунд.
        boolean expiresLater = state.equals("paused") && !"pause".equals(item.optString("intent"));
        String error = expiresLater ? "Приостановлено на компьютере" : pcState.optString("error", "");
        // offset is set to the full size for complete and otherwise taken from pcState; any intent
        // is cleared.
        item.put("state", state).put("offset", state.equals("complete") ? item.getLong("size") : pcState.getLong("offset"))
            .put("intent", "").put("remotePaused", expiresLater).put("error", error)
            .put("retryAt", expiresLater ? System.currentTimeMillis() + 15_000L : 0L);
        // A PC-side pause is never cached, so the check after 15 seconds queries the PC again.
        if (expiresLater) remote.remove(key(item));
        if (commit(item) && TransferQueue.terminal(state)) {
            // After a saved terminal state the payload is kept only for a verified download.
            if (!item.optBoolean("verified") || "to_pc".equals(item.getString("direction"))) queue.payload(item).delete();
            remote.remove(key(item));
        }
    }

    /**
     * Applies a pause, cancel or resume intent. It goes to the PC when a transfer may already
     * exist there; otherwise the state is changed only locally.
     */
    private void control(JSONObject item, String intent, JSONObject current) throws Exception {
        // Если передача на ПК уже может существовать, намерение отправляется компьютеру.
        if (current != null || !item.optString("sha256").isEmpty() || item.optBoolean("spooled")) {
            JSONObject pcState;
            try {
                // A 404 or 410 answer to cancel is treated as canceled at the record's current
                // offset; any other failure propagates.
                pcState = wire.op(item, command(intent)).getJSONObject("transfer");
            } catch (Http.Status exception) {
                // Отмена уже отсутствующей на ПК передачи считается выполненной.
                if ((exception.code == 404 || exception.code == 410) && intent.equals("cancel"))
                    pcState = new JSONObject().put("state", "canceled").put("offset", item.getLong("offset"));
                else throw exception;
            }
            // The new PC state is cached unless it is terminal or settle marked it as paused on
            // the PC.
            settle(item, pcState); if (!TransferQueue.terminal(pcState.getString("state"))
                && !item.optBoolean("remotePaused")) remote.put(key(item),
                pcState); return;
        }
        // Передача ещё только подготавливается локально: намерение применяется без ПК.
        item.put("state", intent.equals("cancel") ? "canceled" : intent.equals("pause") ? "paused" : "queued")
            .put("intent", "");
        // Отмена удаляет локальную копию и отпускает разрешение на исходный URI.
        if (intent.equals("cancel")) {
            // The uri is read before removal so its permission can be released after the save.
            String obsolete = item.optString("uri"); item.remove("uri");
            if (commit(item)) { queue.payload(item).delete(); queue.releaseUri(obsolete); }
        } else commit(item); }

    /**
     * Moves one block. An upload needs the payload length to match size, reads size bytes at
     * offset, and sends them base64-encoded with their digest.
     */
    private JSONObject block(JSONObject item, File file, long offset, int size, boolean upload) throws Exception {
        if (upload) {
            byte[] chunk = new byte[size];
            if (file.length() != item.getLong("size")) throw new Http.Status(422, "Исходная копия файла отсутствует");
            try (RandomAccessFile reader = new RandomAccessFile(file, "r")) { reader.seek(offset); reader.readFully(chunk); }
            String digest = Http.hex(MessageDigest.getInstance("SHA-256").digest(chunk));
            return wire.op(item, command("put").put("offset", offset).put("digest", digest).put("data", Base64.encodeToString(chunk, Base64.NO_WRAP)));
        }
        // For a download, the reply must echo offset, be non-empty, fit maximum, and match its
        // digest. A direct read must be exactly size bytes. For a spooled read with size 1,000,000
        // at offset 900,000, maximum = min(786432, 100000) = 100000.
        JSONObject message = wire.op(item, command("read").put("offset", offset));
        byte[] chunk = Base64.decode(message.getString("data"), Base64.DEFAULT);
        String digest = Http.hex(MessageDigest.getInstance("SHA-256").digest(chunk));
        int maximum = item.optBoolean("spooled") ? (int) Math.min(4L * BLOCK, item.getLong("size") - offset) : size;
        if (message.getLong("offset") != offset || chunk.length <= 0 || chunk.length > maximum
            // Из спула фрагмент может быть любой длины до четырёх блоков, иначе длина должна совпасть точно.
            || (!item.optBoolean("spooled") && chunk.length != size) || !digest.equals(message.getString("digest")))
            throw new Http.Status(422, "Контрольная сумма фрагмента не совпала");

        // Запись выполняется под блокировкой очереди после проверки актуальности записи.
        int length = chunk.length;
        // Locking the queue and running check just before writing keeps the write from happening
        // after the record stopped being current.
        synchronized (queue) {
            check(item);
            if (item.optBoolean("verified")) {
                // Проверенная копия не перезаписывается: фрагмент только сверяется с ней.
                byte[] existing = new byte[length];
                try (RandomAccessFile verifier = new RandomAccessFile(file, "r")) { verifier.seek(offset); verifier.readFully(existing); }
                if (!MessageDigest.isEqual(chunk, existing)) throw new Http.Status(422, "Серверный фрагмент отличается от проверенного файла");
            } else try (RandomAccessFile writer = new RandomAccessFile(file, "rw")) {
                long current = writer.length();
                // Writing past the current end would leave a gap; a smaller offset rewrites data
                // already stored.
                if (current < offset) throw new Http.Status(422, "Отсутствует начальная часть файла");
                // Only the growth is space-checked: offset + length - current, or zero when
                // overwriting.
                room(file, Math.max(0, offset + length - current)); writer.seek(offset); writer.write(chunk); writer.getFD().sync();
            }
        }
        // Acknowledged with the end offset and the digest only after another check.
        check(item); return wire.op(item, command("ack").put("offset", offset + length).put("digest", digest));
    }

    /**
     * For an unverified download, a missing file for size 0 is created empty, the length must
     * equal size, and the state goes to verifying. The file is rehashed with limit size and must
     * match sha256 before verified is saved. Uploads and verified copies go straight to finish.
     */
    private JSONObject finish(JSONObject item, File file, boolean upload) throws Exception {
        if (!upload && !item.optBoolean("verified")) {
            if (item.getLong("size") == 0 && !file.exists()) try (FileOutputStream output = new FileOutputStream(file)) { output.getFD().sync(); }
            if (file.length() != item.getLong("size")) throw new Http.Status(422, "Копия файла неполна");
            item.put("state", "verifying"); if (!commit(item)) throw new InterruptedIOException();
            try (FileInputStream input = new FileInputStream(file)) {
                if (!sha(item, input, null, item.getLong("size")).equals(item.getString("sha256"))) throw new Http.Status(422, "SHA-256 полученного файла не совпал");
            } item.put("verified", true); if (!commit(item)) throw new InterruptedIOException();
        } return wire.op(item, command("finish").put("sha256", item.getString("sha256")));
    }

    private void transfer(JSONObject item) throws Exception {
        // wire.grant runs before anything else in every step.
        wire.grant(item.getString("device"));
        String transferKey = key(item); String intent = item.optString("intent");
        long revision = item.getLong("generation");
        // Map.put returns the previous generation; when it differs or is absent, the cached PC
        // state is dropped.
        if (!Long.valueOf(revision).equals(revisions.put(transferKey, revision))) remote.remove(transferKey);
        boolean upload = "to_pc".equals(item.getString("direction")); File file = queue.payload(item);
        // An upload still being prepared has no PC transfer, so control gets no PC state.
        if (!intent.isEmpty() && upload && item.optString("sha256").isEmpty()) { control(item, intent, null); return; }
        if (upload && item.optString("sha256").isEmpty()) { prepare(item, file); return; }
        JSONObject current = remote.get(transferKey);
        // Уже проверенная копия на телефоне: остаётся только подтвердить завершение на ПК.
        if (item.optBoolean("verified") && intent.isEmpty() && !upload) {
            // The verified payload must still exist at full size.
            if (!file.isFile() || file.length() != item.getLong("size")) throw new Http.Status(422, "Проверенная копия на телефоне недоступна");
            // When nothing is cached, the worker tries to adopt a spool; a 404, any 5xx status and
            // IOExceptions are ignored.
            if (current == null && !item.optBoolean("spooled")) try { current = adoptSpool(item); }
            catch (com.belvalor.pcmonitor.Http.Status failure) { if (failure.code != 404 && failure.code < 500) throw failure; }
            catch (IOException ignored) {}
            if (current == null && item.optBoolean("spooled")) current = wire.find(item, true);
            // Without a spool the worker just sends finish. A spooled copy instead continues
            // below, where block compares each chunk against the verified file.
            if (current == null || !item.optBoolean("spooled")) {
            JSONObject done = finish(item, file, false).getJSONObject("transfer"); settle(item, done); return; }
        }
        // Cancelling a spooled transfer with nothing cached goes straight to control, which sends
        // it to the PC.
        if (current == null && intent.equals("cancel") && item.optBoolean("spooled")) { control(item, intent, null); return; }
        if (current == null) current = lookup(item);
        // A terminal PC state only needs settling, even when an intent is pending.
        if (current != null && TransferQueue.terminal(current.getString("state"))) { settle(item, current); return; }
        if (!intent.isEmpty()) { control(item, intent, current); return; }
        if (current == null) throw new Http.Status(410, "Предложение удалено или истёк срок хранения");
        if (!"paused".equals(current.getString("state"))) {
            // from is the local offset before this step and feeds the rate estimate.
            long size = item.getLong("size"), remoteOffset = current.getLong("offset"), from = item.getLong("offset");
            if (remoteOffset < 0 || remoteOffset > size) throw new Http.Status(422, "Недопустимая позиция передачи");
            // If the local file is shorter than the PC offset, only a spooled download can resume,
            // and it resumes from the local length.
            if (!upload && file.length() < remoteOffset) {
                if (!item.optBoolean("spooled")) throw new Http.Status(422, "Для этого смещения нет локальных данных");
                // Из спула приём продолжается с конца уже принятых локально данных.
                remoteOffset = file.length();
            }
            long start = SystemClock.elapsedRealtime();
            // At the full size the step sends finish; otherwise it moves min(BLOCK, size - offset)
            // bytes.
            JSONObject pcState = (remoteOffset == size ? finish(item, file, upload)
                : block(item, file, remoteOffset, (int) Math.min(BLOCK, size - remoteOffset), upload)).getJSONObject("transfer");
            remote.put(transferKey, pcState);
            if (!TransferQueue.terminal(pcState.getString("state")) && !pcState.getString("state").equals("paused")) {
                // A download never counts past the bytes actually on disk.
                long sent = pcState.getLong("offset"); if (!upload) sent = Math.min(sent, file.length());
                // Bytes per second over at least 1 ms.
                double instantRate = (sent - from) * 1000.0 / Math.max(1, SystemClock.elapsedRealtime() - start);
                // Smoothed as 75 percent old and 25 percent new: previous 1000 and instant 2000
                // give 1250. A non-positive instant rate keeps the previous value.
                double previous = item.optDouble("rate", 0), rate = instantRate > 0 ? previous > 0 ? previous * .75 + instantRate * .25 : instantRate : previous;
                // eta is remaining bytes divided by bytes per second. A successful step resets
                // attempts and the error.
                item.put("offset", sent).put("state", "active").put("remotePaused", false).put("rate", rate)
                    .put("eta", rate > 0 ? (size - sent) / rate : 0).put("retryAt", remoteOffset == size
                    // После запроса завершения следующая проверка через 900 мс.
                    ? System.currentTimeMillis() + 900 : 0)
                    .put("attempts", 0).put("error", "");
                commit(item); return;
            }
            // A paused or terminal reply is handled by settle.
            settle(item, pcState); return;
        }
        settle(item, current);
    }

    /**
     * Runs transfer and turns any failure into a stored state. The cache entry is always dropped,
     * and nothing is saved if the worker is stopped or the record is stale.
     */
    void step(JSONObject item) throws Exception {
        try { transfer(item); }
        catch (Exception error) {
            String transferKey = key(item);
            remote.remove(transferKey);
            // Запись устарела или работа остановлена: ошибку не сохранять.
            if (!owner.active() || !queue.current(item)) return;
            int code = error instanceof Http.Status ? ((Http.Status) error).code : 0;
            // A null message, for example from InterruptedIOException, becomes the
            // connection-interrupted text.
            String text = error.getMessage() == null ? "Соединение прервано" : error.getMessage();
            int attempts = item.optInt("attempts") + 1;
            // A 403 pauses the transfer with a prompt to check PC permissions.
            if (code == 403) {
                item.put("state", "paused").put("intent", "")
                    .put("error", "Доступ к файлам ограничен. Проверьте разрешение на ПК и нажмите «Продолжить».");
            } else if (code == 507 || text.contains("ENOSPC")) {
                item.put("state", "paused").put("intent", "")
                    .put("error", "Недостаточно свободного места. Освободите место и нажмите «Продолжить».");
            } else if (error instanceof PcIdentity.Mismatch || code == 401 || code == 410
                || code == 422 || code == 400 || code == 404 && item.optBoolean("verified")
                || error instanceof SecurityException || error instanceof FileNotFoundException
                && item.has("uri")) {
                // A 404 or 410 for a record that TransferQueue.canExport accepts counts as
                // complete and keeps its payload.
                boolean exported = TransferQueue.canExport(item) && (code == 404 || code == 410);
                // Если копию можно экспортировать, передача считается завершённой, иначе — проваленной.
                item.put("state", exported ? "complete" : "failed").put("intent", "")
                    .put("error", exported ? "" : text);
                if (!exported) item.remove("verified");
                String obsolete = item.optString("uri"); item.remove("uri");
                // After the save, the payload is deleted unless exported, and the source URI is
                // released.
                if (commit(item)) { if (!exported) queue.payload(item).delete(); queue.releaseUri(obsolete); }
                return;
            } else {
                // Any other error retries after 2^attempts seconds, capped at 60: attempts 1 to 5
                // give 2, 4, 8, 16 and 32 seconds, and from 6 on 64 is cut to 60.
                long delay = Math.min(60, 1L << Math.min(6, attempts));
                item.put("attempts", attempts).put("state", "waiting").put("error", text)
                    .put("retryAt", System.currentTimeMillis() + delay * 1000);
            }
            commit(item);
        }
    }
}
