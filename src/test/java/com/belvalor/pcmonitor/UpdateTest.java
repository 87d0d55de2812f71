/*
 * Drives the update flow end to end through the app's bridge, calling checkUpdate and
 * installUpdate on MonitorLink via WebLayer. A Feed serves signed manifests and APKs for two hosts
 * from directories that the tests rewrite to alter files or forge manifests. Answers are JSON
 * holding either resolve or reject. updateProgress events are drained from the bridge's answer
 * list to show which download and verify attempts ran. Each test gets a fresh feed, activity and
 * bridge, and installUpdate is expected to be refused for a versionCode that no earlier
 * checkUpdate offered.
 */
package com.belvalor.pcmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Feed;
import standin.Hosts;

/** checkUpdate and installUpdate through the Bridge, against the feed stand-in (stubs/java/standin/Feed.java). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Host names of the primary and the mirror. apk and forge use them to reach each host's files.
     */
    private static final String ONE = "feed-one.example", TWO = "feed-two.example";
    private Feed feed;
    private ActivityController<MainActivity> controller;
    private WebLayer web;
    private Application app;

    /**
     * Each test starts a new feed and launches MainActivity, wrapping its bridge so that calls and
     * events go through WebLayer.
     */
    @Before
    public void start() throws Exception {
        feed = Feed.start(Hosts.start());
        controller = WebLayer.launch();
        web = new WebLayer(controller.get().getBridge());
        app = RuntimeEnvironment.getApplication();
    }

    @Test(timeout = 120_000)
    public void checkUpdateOffersANewerReleaseAndNothingElse() throws Exception {
        // Before any newer build is published, checkUpdate offers 2.2.0 with versionCode 17 and
        // gives the primary APK's actual length as its size.
        JSONObject found = answer("checkUpdate", "{}").getJSONObject("resolve");
        assertEquals("2.2.0", found.getString("version"));
        assertEquals(17, found.getLong("versionCode"));
        assertEquals(apk(ONE).length(), found.getLong("size"));
        feed.publish("2.1.9", 16, Feed.HOSTS); // the installed build
        // Once the newest release equals the installed versionCode 16, the answer resolves to an
        // empty object rather than rejecting.
        assertEquals("{}", answer("checkUpdate", "{}").getJSONObject("resolve").toString());
    }

    @Test(timeout = 120_000)
    public void eachEditionAsksItsOwnChannel() throws Exception {
        // The home edition checks automatically, while the pilot edition is manual only. The
        // edition is read only from the package name that the wrapped context reports.
        assertFalse(new Updates(edition("com.belvalor.pcmonitor.home"), MonitorLink.ORIGIN).manualOnly());
        assertTrue(new Updates(edition("com.belvalor.pcmonitor.pilot"), MonitorLink.ORIGIN).manualOnly());
        // The QA build's channel is the debug one, at its local feed only.
        assertTrue(new Updates(edition("com.belvalor.pcmonitor.qa"), "http://127.0.0.1:18766").manualOnly());
    }

    @Test(timeout = 120_000)
    public void installUpdateDownloadsTheApkAndOpensTheInstaller() throws Exception {
        // Unlike the refusal test below, the package check is handed this APK through
        // Packages.reads, so verification can succeed.
        answer("checkUpdate", "{}");
        Packages.reads(app, apk(ONE));
        // Without permission to install unknown apps, the answer is state permission after one
        // download and one verify, both tagged with the caller's operation 3.
        assertEquals("permission", state(answer("installUpdate", "{\"versionCode\":17,\"operation\":3}")));
        assertEquals(List.of("download 1 3", "verify 1 3"), progress());
        // The app then opens the unknown-sources settings screen for its own package.
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.belvalor.pcmonitor", settings.getDataString());

        // Granting the permission and cycling the activity through pause and resume must make the
        // bridge emit installerAllowed within 5 seconds.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        assertNotNull(web.event("installerAllowed", 5_000));
        // The second call gives no operation, which is reported as 0. It skips the download and
        // only re-verifies the cached APK before opening the installer.
        assertEquals("installer", state(answer("installUpdate", "{\"versionCode\":17}")));
        assertEquals("the verified APK in the cache is used again", List.of("verify 1 0"), progress());
        Intent installer = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a content URI from the updates provider, named versionCode-sha256.apk
        // after the APK's real hash. The same URI is in the ClipData, and the flag grants the
        // installer read access.
        assertEquals("content://com.belvalor.pcmonitor.updates/updates/17-" + sha256(apk(ONE)) + ".apk", installer.getDataString());
        assertEquals(installer.getData(), installer.getClipData().getItemAt(0).getUri());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** Robolectric can't collect an APK's signers (README): left to it, the package check refuses the download. */
    @Test(timeout = 120_000)
    public void installUpdateIsRefusedWhereThePackageCannotBeRead() throws Exception {
        answer("checkUpdate", "{}");
        // Without Packages.reads, the check fails after one download and one verify, and the
        // updates cache directory is left empty.
        assertEquals("Пакет или версия APK не соответствует одобренному обновлению", refusal(answer("installUpdate", "{\"versionCode\":17}")));
        assertEquals(List.of("download 1 0", "verify 1 0"), progress());
        assertEquals("the refused APK is not kept", 0, new File(app.getCacheDir(), "updates").list().length);
    }

    @Test(timeout = 120_000)
    public void installUpdateRefusesWhatTheSignedManifestDoesNotName() throws Exception {
        // With no checkUpdate yet, installing 17 is refused with the check-again message.
        assertEquals("Проверьте доступную версию ещё раз", refusal(answer("installUpdate", "{\"versionCode\":17}")));
        answer("checkUpdate", "{}");
        // After checkUpdate offered 17, asking for 18 is refused the same way, and neither refusal
        // emitted any progress.
        assertEquals("Проверьте доступную версию ещё раз", refusal(answer("installUpdate", "{\"versionCode\":18}")));
        assertEquals(List.of(), progress());

        // The primary's APK is altered and the mirror publishes another build: attempt 2 is refused before it downloads.
        try (RandomAccessFile file = new RandomAccessFile(apk(ONE), "rw")) { file.seek(10); file.write(file.read() ^ 1); }
        // Only attempts 1 and 3 show a download step and no verify appears. The reported refusal
        // is the size/SHA-256 mismatch with the signed manifest.
        feed.publish("2.2.1", 18, TWO);
        assertEquals("Размер или SHA-256 загруженного APK не совпадает с подписанным манифестом",
            refusal(answer("installUpdate", "{\"versionCode\":17}")));
        assertEquals(List.of("download 1 0", "download 3 0"), progress());
        // One extra byte makes the primary file longer than its signed size, which has a refusal
        // message of its own.
        Files.write(apk(ONE).toPath(), new byte[] {0}, java.nio.file.StandardOpenOption.APPEND);
        assertEquals("Размер APK превышает опубликованный", refusal(answer("installUpdate", "{\"versionCode\":17}")));
    }

    @Test(timeout = 120_000)
    public void theMirrorStandsInForThePrimary() throws Exception {
        answer("checkUpdate", "{}");
        Packages.reads(app, apk(ONE));
        // Zeroing the primary APK at its original length keeps the size but breaks the hash.
        // Attempt 2 then downloads the mirror's copy, and only that copy is verified before the
        // permission step.
        Files.write(apk(ONE).toPath(), new byte[(int) apk(ONE).length()]);
        assertEquals("permission", state(answer("installUpdate", "{\"versionCode\":17}")));
        assertEquals(List.of("download 1 0", "download 2 0", "verify 1 0"), progress());

        // A primary manifest whose payload no longer matches its signature is passed over, and the
        // mirror's 17 is offered.
        forge(ONE);
        assertEquals("a primary with a bad signature is passed over", 17,
            answer("checkUpdate", "{}").getJSONObject("resolve").getLong("versionCode"));
        // With both manifests forged, checkUpdate rejects with the invalid-signature message
        // instead of resolving.
        forge(TWO);
        assertEquals("Подпись обновления недействительна", refusal(answer("checkUpdate", "{}")));
    }

    /** The app as another edition, whose package name ends in its channel. */
    private Context edition(String packageName) {
        // Only getPackageName is overridden; everything else comes from the application.
        return new ContextWrapper(app) { @Override public String getPackageName() { return packageName; } };
    }

    private JSONObject answer(String method, String options) throws Exception {
        // A missing answer fails the test with the method's name in the message.
        JSONObject answer = web.call("MonitorLink", method, options);
        assertNotNull(method + " answered", answer);
        return answer;
    }

    private static String state(JSONObject answer) throws Exception {
        // Prints the whole answer when the call rejected instead of resolving.
        assertTrue(answer.toString(), answer.has("resolve"));
        return answer.getJSONObject("resolve").getString("state");
    }

    private static String refusal(JSONObject answer) throws Exception {
        // Prints the whole answer when the call resolved instead of rejecting.
        assertTrue(answer.toString(), answer.has("reject"));
        return answer.getJSONObject("reject").getString("message");
    }

    /** "state attempt operation" of each updateProgress event so far, repeats of the same step dropped. */
    private List<String> progress() throws Exception {
        // Removes the events it reads, so a later call reports only the steps that came after.
        // Only consecutive duplicates are collapsed, so a step that reappears after a different
        // one is kept.
        List<String> steps = new ArrayList<>();
        for (JSONObject event : web.answers) {
            if (!"updateProgress".equals(event.optString("event"))) continue;
            web.answers.remove(event);
            JSONObject data = event.getJSONObject("data");
            String step = data.getString("state") + " " + data.getInt("attempt") + " " + data.getInt("operation");
            if (steps.isEmpty() || !steps.get(steps.size() - 1).equals(step)) steps.add(step);
        }
        return steps;
    }

    /**
     * Each host serves the APK from downloads/ under its own directory, so a test can alter one
     * host's copy without touching the other's.
     */
    private File apk(String host) {
        return new File(feed.dir(host), "downloads/PCMonitor-2.2.0.apk");
    }

    /** Re-signs nothing: the host's manifest says versionCode 99 under the signature of its own payload. */
    private void forge(String host) throws Exception {
        // Raises the payload's versionCode to 99 but keeps the original signature. The manifest
        // stays well formed, yet its signature no longer covers the payload bytes.
        File file = new File(feed.dir(host), "v1/updates/android");
        JSONObject manifest = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        String payload = new JSONObject(new String(Base64.getDecoder().decode(manifest.getString("payload")), StandardCharsets.UTF_8))
            .put("versionCode", 99).toString();
        manifest.put("payload", Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)));
        Files.write(file.toPath(), manifest.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(File file) throws Exception {
        // Hex SHA-256 of the file's bytes via Http.hex, in the same form as the name carried by
        // the installer's URI.
        return Http.hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
    }
}
