/*
 * Receives a file from the web layer in Base64 chunks and writes it to a cache file. Once the
 * declared length and SHA-256 match, it asks the user through the system document picker where to
 * save the file and copies it there. The call order is begin, then append repeatedly in offset
 * order, then finish, which leads to destinationChosen; abort may cancel at any point. All work
 * runs as tasks on one single-thread executor, so the shared active export is only read or changed
 * from that thread. Only one export exists at a time, and every later call must carry the id that
 * begin returned.
 */
package com.belvalor.pcmonitor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "TransferExport")
public class TransferExport extends Plugin {
    /**
     * State of the single export in progress: the declared name, size and hash, the open cache
     * file, the running digest and how many bytes have been written so far.
     */
    private static final class Export {
        String id;
        File file;
        FileOutputStream stream;
        MessageDigest digest;
        String name;
        String hash;
        long size;
        long offset;
        /**
         * Set once finish has passed verification and the picker is open, so any further append or
         * finish is rejected.
         */
        boolean choosing;
    }

    /**
     * A single thread runs tasks in submission order, which keeps begin, append, finish and the
     * callback from interleaving while they touch active.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Null when no export is running; set only by begin and cleared only by discard.
     */
    private Export active;

    private File folder() {
        return new File(getContext().getCacheDir(), "verified-exports");
    }

    @Override
    public void load() {
        // Deletes partial files left from an earlier run, because any export in progress is lost
        // when the plugin is recreated.
        File[] files = folder().listFiles();
        if (files != null) {
            for (File file : files) {
                // Only names shaped like a 36-character UUID with a .part suffix are removed,
                // which matches the names begin creates.
                if (file.getName().matches("[0-9a-f-]{36}\\.part") && file.isFile()) file.delete();
            }
        }
    }

    /**
     * Rejects calls whose id is not the running export's, including calls that arrive after it has
     * already been discarded.
     */
    private Export target(PluginCall call) throws IOException {
        if (active == null || !active.id.equals(call.getString("id"))) {
            throw new IOException("Сохранение файла уже завершено");
        }
        return active;
    }

    /**
     * Closes the stream if it is still open, deletes the cache file and frees the slot; it does
     * nothing when no export is active.
     */
    private void discard() {
        if (active == null) return;
        if (active.stream != null) {
            try { active.stream.close(); } catch (IOException ignored) { }
        }
        active.file.delete();
        active = null;
    }

    @PluginMethod
    public void begin(PluginCall call) {
        io.execute(() -> {
            if (active != null) {
                call.reject("Сначала завершите сохранение другого файла");
                return;
            }
            try {
                Export export = new Export();
                export.name = call.getString("name", "");
                // A missing size becomes -1, so the size check below rejects it.
                export.size = call.getData().optLong("size", -1);
                export.hash = call.getString("sha256", "");
                // The name must not be empty and must not contain control characters or either
                // slash, and the hash must be 64 lowercase hex digits.
                if (export.name.isEmpty() || export.name.matches("(?s).*[\\p{Cntrl}/\\\\].*") ||
                        export.size < 0 || !export.hash.matches("[0-9a-f]{64}")) {
                    throw new IOException("Некорректные сведения о файле");
                }
                File directory = folder();
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Не удалось открыть кэш приложения");
                }
                export.digest = MessageDigest.getInstance("SHA-256");
                export.id = UUID.randomUUID().toString();
                export.file = new File(directory, export.id + ".part");
                export.stream = new FileOutputStream(export.file);
                // The export is published only after the file has been opened, so a failure above
                // never leaves a half-built active export.
                active = export;
                JSObject result = new JSObject();
                result.put("id", export.id);
                call.resolve(result);
            } catch (Exception exception) {
                // Nothing has been assigned to active at this point, so discard returns at once
                // because active is still null.
                discard();
                call.reject(exception.getMessage());
            }
        });
    }

    @PluginMethod
    public void append(PluginCall call) {
        io.execute(() -> {
            try {
                Export export = target(call);
                String value = call.getString("data", "");
                // Chunks must arrive exactly in order: after 1000 bytes have been accepted, only a
                // call with offset 1000 is accepted. 262144 Base64 characters decode to at most
                // 196608 bytes.
                if (export.choosing || export.offset != call.getData().optLong("offset", -1) ||
                        value.length() > 262144) throw new IOException("Неверная позиция файла");
                byte[] bytes = Base64.decode(value, Base64.NO_WRAP);
                // Empty chunks and chunks that would go past the declared size are refused. For
                // example, with size 1000 and offset 900, a 200-byte chunk fails.
                if (bytes.length == 0 || export.offset + bytes.length > export.size) {
                    throw new IOException("Неверный размер фрагмента");
                }
                try { export.stream.write(bytes); }
                catch (IOException partial) { export.stream.getChannel().truncate(export.offset); throw partial; }
                export.digest.update(bytes);
                // The offset advances only after the write and the hash update have both
                // succeeded, and a failed write is cut back to the offset, so a failed chunk can be
                // sent again at the same offset.
                export.offset += bytes.length;
                call.resolve();
            } catch (Exception exception) {
                call.reject(exception.getMessage());
            }
        });
    }

    @PluginMethod
    public void finish(PluginCall call) {
        io.execute(() -> {
            try {
                Export export = target(call);
                // digest() resets the hasher, so a failed finish cannot be retried with a correct
                // result. The export stays active until abort clears it.
                if (export.choosing || export.offset != export.size ||
                        !Http.hex(export.digest.digest()).equals(export.hash)) {
                    throw new IOException("SHA-256 копии не совпал");
                }
                export.stream.close();
                export.stream = null;
                // The stream is closed before the picker opens, so the later copy reads a complete
                // file.
                export.choosing = true;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/octet-stream")
                        .putExtra(Intent.EXTRA_TITLE, export.name);
                // The picker has to be launched from the UI thread. The verified file stays on
                // disk until destinationChosen or abort runs.
                getActivity().runOnUiThread(() -> {
                    try {
                        startActivityForResult(call, intent, "destinationChosen");
                    } catch (Exception exception) {
                        // The discard is queued back onto the io thread so that active is not
                        // changed from the UI thread.
                        io.execute(this::discard);
                        call.reject("Системный выбор файла недоступен");
                    }
                });
            } catch (Exception exception) {
                call.reject(exception.getMessage());
            }
        });
    }

    @ActivityCallback
    private void destinationChosen(PluginCall call, ActivityResult result) {
        // There is no saved call to answer, so nothing is scheduled, and the export stays active
        // until abort or destroy.
        if (call == null) return;
        io.execute(() -> {
            try {
                Export export = target(call);
                Uri destination = result.getData() == null ? null : result.getData().getData();
                if (result.getResultCode() != Activity.RESULT_OK || destination == null) {
                    call.reject("Сохранение отменено", "canceled");
                    return;
                }
                try (FileInputStream input = new FileInputStream(export.file);
                     OutputStream output = getContext().getContentResolver()
                             .openOutputStream(destination, "wt")) {
                    if (output == null) throw new IOException("Не удалось открыть выбранный файл");
                    byte[] buffer = new byte[65536];
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                }
                call.resolve();
            } catch (Exception exception) {
                call.reject(exception.getMessage());
            } finally {
                // The export is discarded on success, cancel and error alike, so each finish ends
                // the session; a newer export begun after an abort is not this call's to discard.
                if (active != null && active.id.equals(call.getString("id"))) discard();
            }
        });
    }

    @PluginMethod
    public void abort(PluginCall call) {
        io.execute(() -> {
            // A stale or unknown id still resolves, which lets abort be called more than once
            // without error.
            if (active != null && active.id.equals(call.getString("id"))) discard();
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // The discard is queued before shutdown, so it still runs after any tasks already waiting
        // in the queue.
        io.execute(this::discard);
        io.shutdown();
    }
}
