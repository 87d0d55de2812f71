package com.belvalor.pcmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.shadows.ShadowActivity;

/**
 * The package manager's and the system dialogs' part: answers the app's runtime permission request
 * as the user does in the system's dialog, and reads an APK and the installed build's signer as a
 * device's package manager does, where Robolectric's can't (README). Used by the start and the tests.
 */
final class Packages {
    private Packages() {}

    /**
     * Answers activity's last permission request for permission, as the system's dialog does, and
     * returns it; null when no such request was made. POST_NOTIFICATIONS also turns the app's
     * notifications on or off, as it does from API 33.
     */
    static ShadowActivity.PermissionsRequest answer(Activity activity, String permission, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || !java.util.Arrays.asList(request.requestedPermissions).contains(permission)) return null;
        Application app = activity.getApplication();
        if (grant) shadowOf(app).grantPermissions(permission);
        else shadowOf(app).denyPermissions(permission);
        if (permission.equals(Manifest.permission.POST_NOTIFICATIONS)) {
            shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(grant);
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request;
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
