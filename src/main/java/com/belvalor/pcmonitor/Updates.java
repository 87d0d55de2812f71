/*
 * Checks a signed update feed for a newer build of the running app and installs it. The
 * constructor picks the feed channel from the package-name suffix and loads the public key bytes
 * from assets. check asks the feed for the newest release above the installed version code, using
 * manifest to fetch JSON. install reuses or downloads the APK, with retries and a second-mirror
 * fallback, verifies its size, SHA-256, package and signers, and then hands it to the system
 * installer on the UI thread. Downloads are cached under cacheDir/updates with version-and-digest
 * names, so a file already matching a release is not fetched again.
 */
package com.belvalor.pcmonitor;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

final class Updates {
    interface Progress { void set(String phase, long done, long total, int attempts); }

    private final UpdateFeed feed;
    private final byte[] keyBytes;

    /**
     * The channel comes from whatever follows the base package name: an empty suffix means
     * "release", "qa" maps to "debug", and any other suffix is used as is, so
     * "com.belvalor.pcmonitor.pilot" gives "pilot".
     */
    Updates(Context c, String config) throws Exception {
        // Each edition's package name ends in its channel (.home, .pilot; .qa is the debug build's).
        String edition = c.getPackageName().replaceFirst("^com\\.belvalor\\.pcmonitor\\.?", "");
        feed = UpdateFeed.forInstall(edition.isEmpty() ? "release" : "qa".equals(edition) ? "debug" : edition,
            c.getPackageName(), config);
        // Only the PEM armor lines are stripped; the Base64 body between them is decoded into the
        // raw key bytes that every manifest check uses.
        String pem = new String(Http.read(c.getAssets().open("release-public.pem"), 8192), StandardCharsets.US_ASCII)
            .replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "");
        keyBytes = Base64.decode(pem, Base64.DEFAULT);
    }

    boolean manualOnly() { return feed.manualOnly; }

    /**
     * A non-200 answer becomes Http.Status carrying the code, so callers can tell HTTP refusals
     * apart from network failures.
     */
    private static JSONObject manifest(String origin, String source) throws Exception {
        HttpURLConnection c = Http.open(new URL(origin + source), null);
        try {
            c.setConnectTimeout(3500); c.setReadTimeout(6000);
            c.setRequestProperty("Accept", "application/json");
            int status = c.getResponseCode();
            if (status != 200) throw new Http.Status(status, "Сервер обновлений вернул HTTP " + status);
            return new JSONObject(new String(Http.read(c.getInputStream(), 32 * 1024), StandardCharsets.UTF_8));
        } finally { c.disconnect(); }
    }

    UpdateFeed.Release check(Context c) throws Exception {
        return feed.latest(installedCode(c), keyBytes, Updates::manifest);
    }

    private static long installedCode(Context c) throws Exception {
        PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        return versionCode(p);
    }

    /**
     * API 28 and later report the long version code; older releases only have the int field.
     */
    private static long versionCode(PackageInfo p) {
        return Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode;
    }

    /**
     * Returns "ready", "permission" or "installer", the result of the UI-thread launch step.
     * Refuses any release whose code is not above the installed one.
     */
    String install(final Activity a, UpdateFeed.Release r, Progress progress) throws Exception {
        long installed = installedCode(a);
        if (r.code <= installed) throw new IOException("Уже установлена эта или более новая версия");
        File parent = new File(a.getCacheDir(), "updates");
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Невозможно создать кэш обновлений");
        // Both the version code and the digest are in the name, so a different build never reuses
        // another build's cached file.
        File apk = new File(parent, r.code + "-" + r.digest + ".apk");
        // An existing file is trusted only after matches re-hashes it. Otherwise the download goes
        // into a temp .part file that is renamed on success; the finally delete then finds
        // nothing, and on failure it removes the partial file.
        if (!matches(apk, r)) {
            File part = File.createTempFile("vm-update-", ".part", parent);
            try {
                fetch(r, part, progress);
                if (!part.renameTo(apk)) throw new IOException("Не удалось сохранить APK");
            } finally { part.delete(); }
        }
        progress.set("verify", r.size, r.size, 1);
        // A file failing package or signer checks is deleted so the next attempt downloads it
        // again rather than reusing it.
        try { verifyPackage(a, apk, r); } catch (Exception e) { apk.delete(); throw e; }
        // Clean up leftover downloads older than three days.
        File[] old = parent.listFiles(path -> path.isFile()
            && !path.equals(apk)
            && path.lastModified() < System.currentTimeMillis() - 3L * 24L * 60L * 60L * 1000L
            && (path.getName().matches("[0-9]+-[a-f0-9]{64}\\.apk")
                || path.getName().matches("vm-update-[0-9]+\\.part")));
        // Only files other than the current APK, older than 259,200,000 ms, and named like cached
        // APKs or temp parts are removed.
        if (old != null) for (File before : old) before.delete();
        // If the activity is finishing, destroyed or not resumed, nothing is launched and "ready"
        // is returned, leaving the verified APK cached for a later call.
        FutureTask<String> launch = new FutureTask<>(() -> {
            if (a.isFinishing() || a.isDestroyed() || (a instanceof LifecycleOwner && !((LifecycleOwner) a)
                .getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))) return "ready";
            // The installed version is read again because it can change between the download and
            // this launch.
            if (r.code <= installedCode(a)) throw new IOException("Уже установлена эта или более новая версия");
            // From API 26 the app needs the unknown-sources permission; without it the settings
            // screen is opened and the caller learns "permission".
            if (Build.VERSION.SDK_INT >= 26 && !a.getPackageManager().canRequestPackageInstalls()) {
                a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + a.getPackageName())));
                return "permission";
            }
            Uri uri = FileProvider.getUriForFile(a, a.getPackageName() + ".updates", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The URI is also set as ClipData so the read grant travels with the intent.
            intent.setClipData(ClipData.newRawUri("APK", uri));
            a.startActivity(intent);
            return "installer";
        });
        a.runOnUiThread(launch);
        // runOnUiThread runs the task at once when already on the UI thread; from any other thread
        // get blocks until it has run, and a thrown exception surfaces as ExecutionException.
        return launch.get();
    }

    /**
     * Makes up to three attempts. Only attempt 2, and only with exactly two origins, switches to
     * the other mirror, after reading its manifest and requiring the same artifact. Attempts 1 and
     * 3 use the selected release, errors from the first two are swallowed, and the third's error
     * is rethrown.
     */
    private void fetch(UpdateFeed.Release selected, File destination, Progress progress) throws Exception {
        for (int attempt = 1; ; attempt += 1) {
            try {
                UpdateFeed.Release target = selected;
                // The second attempt goes to the other mirror, if there is one.
                if (attempt == 2 && feed.origins.length == 2) {
                    String peer = feed.origins[0].equals(selected.origin) ? feed.origins[1] : feed.origins[0];
                    target = feed.read(peer, keyBytes, Updates::manifest);
                    if (!selected.sameArtifact(target)) throw new IOException("На резервном сервере опубликована другая сборка");
                }
                progress.set("download", 0, target.size, attempt);
                download(target, destination, attempt, progress);
                return;
            } catch (Exception e) {
                if (attempt >= 3) throw e;
            }
        }
    }

    /**
     * Checking the size first avoids hashing a file that cannot match.
     */
    private static boolean matches(File file, UpdateFeed.Release release) throws Exception {
        if (!file.isFile() || file.length() != release.size) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] chunk = new byte[64 * 1024];
            for (int read; (read = in.read(chunk)) != -1;) digest.update(chunk, 0, read);
        }
        return Http.hex(digest.digest()).equals(release.digest);
    }

    /**
     * Hashes while writing, so the digest check needs no second read of the file.
     */
    private static void download(UpdateFeed.Release r, File destination, int attempt, Progress progress) throws Exception {
        HttpURLConnection c = Http.open(new URL(r.url), null);
        try {
            if (c.getResponseCode() != 200) throw new IOException("Сервер загрузки недоступен");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long copied = 0;
            int reported = 0;
            try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(destination)) {
                byte[] chunk = new byte[64 * 1024];
                for (int read; (read = in.read(chunk)) != -1;) {
                    copied += read;
                    // Stops as soon as the body exceeds the published size, so an oversized
                    // response never fills the cache; this also throws before the percent division
                    // when size is zero.
                    if (copied > r.size) throw new IOException("Размер APK превышает опубликованный");
                    digest.update(chunk, 0, read); out.write(chunk, 0, read);
                    int percent = (int) (copied * 100 / r.size);
                    // Progress is reported only when the whole percent changes. With size
                    // 2,000,000, the first 65,536-byte chunk gives 65,536 × 100 / 2,000,000 = 3.
                    if (percent != reported) { reported = percent; progress.set("download", copied, r.size, attempt); }
                }
            }
            // A short body or a wrong hash fails here, after the stream has closed.
            if (copied != r.size || !Http.hex(digest.digest()).equals(r.digest))
                throw new IOException("Размер или SHA-256 загруженного APK не совпадает с подписанным манифестом");
        } finally { c.disconnect(); }
    }

    /**
     * The archive must carry this app's package name, exactly the release code, a code above the
     * installed one, and the release's version name. Its signer set must also equal the installed
     * app's.
     */
    static void verifyPackage(Context c, File apk, UpdateFeed.Release r) throws Exception {
        PackageManager pm = c.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo installed = pm.getPackageInfo(c.getPackageName(), flags);
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (archive == null || !c.getPackageName().equals(archive.packageName) || versionCode(archive) != r.code
            || versionCode(archive) <= versionCode(installed) || !r.version.equals(archive.versionName))
            throw new IOException("Пакет или версия APK не соответствует одобренному обновлению");
        Set<String> current = signers(installed), next = signers(archive);
        // An empty installed set is rejected, so missing signing information can never count as a
        // match.
        if (current.isEmpty() || !current.equals(next)) throw new IOException("Сертификат APK отличается от сертификата установленного приложения");
    }

    /**
     * Each certificate becomes the hex SHA-256 of its bytes. From API 28 the APK contents signers
     * are used, earlier the plain signatures; missing data yields an empty set.
     */
    private static Set<String> signers(PackageInfo p) throws Exception {
        Signature[] source = Build.VERSION.SDK_INT >= 28
            ? (p.signingInfo == null ? null : p.signingInfo.getApkContentsSigners()) : p.signatures;
        Set<String> out = new HashSet<>();
        if (source != null) for (Signature sign : source)
            out.add(Http.hex(MessageDigest.getInstance("SHA-256").digest(sign.toByteArray())));
        return out;
    }
}
