package com.belvalor.pcmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.shadows.ShadowActivity;

/**
 * The package manager's and the system dialogs' part: answers the app's runtime permission request
 * as the user does in the system's dialog, and an activity started for a result as the system's
 * picker or camera app does, and reads an APK and the installed build's signer as a
 * device's package manager does, where Robolectric's can't (README). Used by the start and the tests.
 */
final class Packages {
    private Packages() {}

    /** The permission requests answered so far (the system shows each request's dialog once). */
    private static final Set<ShadowActivity.PermissionsRequest> ANSWERED = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Answers activity's pending permission request for permissions, as the system's dialog does:
     * through the activity's result for that request, as the permission screen returns it; returns
     * the request, or null when activity has no pending request for them all. The request's other
     * permissions keep their state. POST_NOTIFICATIONS also turns the app's notifications on or off,
     * as it does from API 33.
     */
    static ShadowActivity.PermissionsRequest answer(Activity activity, List<String> permissions, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || ANSWERED.contains(request)
                || !Arrays.asList(request.requestedPermissions).containsAll(permissions)) return null;
        ANSWERED.add(request);
        Application app = activity.getApplication();
        for (String permission : permissions) {
            if (grant) shadowOf(app).grantPermissions(permission);
            else shadowOf(app).denyPermissions(permission);
        }
        if (permissions.contains(Manifest.permission.POST_NOTIFICATIONS)) {
            shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(grant);
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        PackageManager pm = activity.getPackageManager();
        shadowOf(activity).receiveResult(pm.buildRequestPermissionsIntent(request.requestedPermissions), Activity.RESULT_OK,
            new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return request;
    }

    /**
     * Answers request, which activity started for a result, as the system's picker or camera app
     * does: "cancel" cancels it, another answer is the chosen document's URI; the camera's answer to
     * ACTION_IMAGE_CAPTURE without an output (a preview) is the picture that URI holds, as a bitmap.
     */
    static void result(Activity activity, Intent request, String answer) throws Exception {
        if (answer.equals("cancel")) {
            shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
            return;
        }
        Uri uri = Uri.parse(answer);
        Intent data = new Intent().setData(uri);
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction()) && !request.hasExtra(MediaStore.EXTRA_OUTPUT)) {
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                data = new Intent().putExtra("data", BitmapFactory.decodeStream(in));
            }
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
    }

    /**
     * Tells Robolectric's package manager what a device's reads and Robolectric can't (README): the
     * APK's manifest, parsed by the framework's own parser, and the signer of its JAR signature, as
     * the JDK verifies it, for the file that the app keeps the APK in once downloaded
     * (updates/<versionCode>-<SHA-256>.apk in its cache); the installed build carries the release
     * certificate.
     */
    static void reads(Application app, File apk) throws Exception {
        PackageManager pm = app.getPackageManager();
        File copy = File.createTempFile("archive", ".apk"); // the framework keeps what it read of a path
        Files.copy(apk.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        PackageInfo archive = pm.getPackageArchiveInfo(copy.getPath(), 0);
        copy.deleteOnExit();
        try (JarFile jar = new JarFile(apk, true)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            jar.getInputStream(entry).readAllBytes();
            archive.signingInfo = signedBy(entry.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0));
        }
        String sha256 = Http.hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath())));
        String kept = "updates/" + archive.getLongVersionCode() + "-" + sha256 + ".apk";
        shadowOf(pm).setPackageArchiveInfo(new File(app.getCacheDir(), kept).getAbsolutePath(), archive);
        try (InputStream in = Files.newInputStream(new File("stubs/feed/release-cert.pem").toPath())) {
            shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
                signedBy(CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
    }

    private static SigningInfo signedBy(Certificate certificate) throws Exception {
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {new Signature(certificate.getEncoded())});
        return signing;
    }
}
