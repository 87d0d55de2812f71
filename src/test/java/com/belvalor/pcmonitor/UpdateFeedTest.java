/*
 * Checks UpdateFeed's handling of signed update manifests without any network. Each test signs a
 * JSON payload with a generated RSA key, wraps it as a base64 payload plus a signature, and hands
 * it to UpdateFeed.read or UpdateFeed.latest through a lambda that plays the feed's fetch. The
 * release key pair is shared by every test, and its public half is the key UpdateFeed verifies
 * against. The other pair only yields well-formed signatures from the wrong key. Refusals are
 * matched by their exact exception message, so the user-facing texts are part of what is asserted.
 */
package com.belvalor.pcmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The feed's rules: the manifest's signature, its download URL, the release's identity and order, the mirrors. */
public class UpdateFeedTest {
    /**
     * The URL each valid payload carries by default: HTTPS on the primary feed's host, under
     * /downloads/, ending in .apk. Tests vary it to probe each URL rule.
     */
    private static final String URL = "https://feed-one.example/downloads/PCMonitor-2.2.0.apk";
    /**
     * Built once per class. The release pair signs manifests that should pass and supplies the
     * public key given to UpdateFeed; the other pair signs manifests whose signatures must fail.
     */
    private static KeyPair release, other;
    private final UpdateFeed feed;

    /**
     * JUnit creates a new instance for each test, so each test gets its own UpdateFeed for the
     * release channel of this package at MonitorLink's origin.
     */
    public UpdateFeedTest() throws Exception {
        feed = UpdateFeed.forInstall("release", "com.belvalor.pcmonitor", MonitorLink.ORIGIN);
    }

    /**
     * Generating the 2048-bit pairs once here, for the SHA256withRSA signatures made in signed,
     * keeps key generation out of every test's 30-second timeout.
     */
    @BeforeClass
    public static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        release = generator.generateKeyPair();
        other = generator.generateKeyPair();
    }

    @Test(timeout = 30_000)
    public void theSignatureCoversThePayloadAsSent() throws Exception {
        // A valid manifest read from the primary comes back with versionCode 17 and a digest that
        // is the payload's sha256 lowercased: "AB" repeated 32 times becomes "ab" repeated 32
        // times, the 64 hex digits of a SHA-256 hash.
        UpdateFeed.Release read = read(UpdateFeed.PRIMARY, signed(payload(URL), release.getPrivate()));
        assertEquals(17, read.code);
        assertEquals("ab".repeat(32), read.digest);
        // The same bytes signed by the wrong key are refused with the invalid-signature message.
        refused(signed(payload(URL), other.getPrivate()), "Подпись обновления недействительна");
        // The release signature is kept, but the payload is swapped for a re-encoded one whose
        // size is 1. The signature no longer covers the bytes sent, so the same refusal is
        // expected.
        JSONObject altered = signed(payload(URL), release.getPrivate());
        altered.put("payload", Base64.getEncoder().encodeToString(payload(URL).put("size", 1).toString().getBytes(StandardCharsets.UTF_8)));
        refused(altered, "Подпись обновления недействительна");
    }

    @Test(timeout = 30_000)
    public void theApkMustBeUnderDownloadsOnTheQueriedOrigin() throws Exception {
        // Host case and an explicit default port 443 don't change the origin, so this URL is still
        // accepted.
        assertEquals(17, read(UpdateFeed.PRIMARY, signed(payload("https://FEED-ONE.example:443/downloads/PCMonitor-2.2.0.apk"),
            release.getPrivate())).code);
        // Each URL here is refused with the malformed-manifest message: plain http, another host,
        // port 8443, a user-info part, a query, a fragment, a directory other than downloads, a
        // file name starting with a dot, and a .zip instead of an .apk.
        for (String url : new String[] {"http://feed-one.example/downloads/PCMonitor-2.2.0.apk",
            "https://feed-two.example/downloads/PCMonitor-2.2.0.apk", "https://feed-one.example:8443/downloads/PCMonitor-2.2.0.apk",
            "https://user@feed-one.example/downloads/PCMonitor-2.2.0.apk", URL + "?build=17", URL + "#top",
            "https://feed-one.example/files/PCMonitor-2.2.0.apk", "https://feed-one.example/downloads/.PCMonitor-2.2.0.apk",
            "https://feed-one.example/downloads/PCMonitor-2.2.0.zip"}) {
            refused(signed(payload(url), release.getPrivate()), "Некорректный манифест обновления");
        }
    }

    @Test(timeout = 30_000)
    public void aReleaseIsNamedExactlyAndCountsOnlyWhenNewer() throws Exception {
        Map<String, JSONObject> feeds = new HashMap<>();
        // Both feeds publish versionCode 17. The mirror's copy points at its own host, because the
        // URL must sit on the origin that was queried.
        feeds.put(UpdateFeed.PRIMARY, signed(payload(URL), release.getPrivate()));
        feeds.put(UpdateFeed.FALLBACK, signed(payload(URL.replace("one", "two")), release.getPrivate()));
        // An installed versionCode of 16 gets the release. An installed 17 gets null, because an
        // equal versionCode is not newer.
        assertEquals(17, latest(16, feeds).code);
        assertNull(latest(17, feeds));

        // Field types are strict: a fractional versionCode and a size sent as a string each name
        // the bad field in the message. A two-part version string is refused as a malformed
        // manifest.
        refused(signed(payload(URL).put("versionCode", 17.5), release.getPrivate()), "Некорректное поле манифеста: versionCode");
        refused(signed(payload(URL).put("size", "2502"), release.getPrivate()), "Некорректное поле манифеста: size");
        refused(signed(payload(URL).put("version", "2.2"), release.getPrivate()), "Некорректный манифест обновления");
        // A packageName belonging to another edition has a refusal message of its own.
        refused(signed(payload(URL).put("packageName", "com.belvalor.pcmonitor.home"), release.getPrivate()),
            "Обновление предназначено для другой редакции");
        // With packageName removed, the manifest is still accepted at version 2.2.0. The same
        // manifest at 2.2.1 is refused for lacking this edition's identifier; put changes unnamed
        // in place.
        JSONObject unnamed = payload(URL);
        unnamed.remove("packageName");
        assertEquals(17, read(UpdateFeed.PRIMARY, signed(unnamed, release.getPrivate())).code);
        refused(signed(unnamed.put("version", "2.2.1"), release.getPrivate()), "В манифесте отсутствует идентификатор этой редакции");
    }

    @Test(timeout = 30_000)
    public void theMirrorAnswersWhenThePrimaryCannot() throws Exception {
        // Only the mirror answers. The primary's absence from the map makes its fetch throw, so
        // the release reports FALLBACK as its origin.
        JSONObject newer = signed(payload(URL.replace("one", "two")), release.getPrivate());
        Map<String, JSONObject> feeds = new HashMap<>();
        feeds.put(UpdateFeed.FALLBACK, newer);
        assertEquals(UpdateFeed.FALLBACK, latest(16, feeds).origin);
        // A primary that answers with nothing newer (16 against an installed 16) does not hide the
        // mirror's 17.
        feeds.put(UpdateFeed.PRIMARY, signed(payload(URL).put("versionCode", 16), release.getPrivate()));
        assertEquals("a primary with nothing newer", UpdateFeed.FALLBACK, latest(16, feeds).origin);
        // When the primary answers with nothing newer and the mirror fails, the result is null
        // rather than an exception, because one feed did answer.
        feeds.remove(UpdateFeed.FALLBACK);
        assertNull("one feed answered", latest(16, feeds));
        // With both fetches failing, latest throws an IOException whose message is FALLBACK, the
        // origin the helper put into the mirror's failure.
        feeds.clear();
        try {
            latest(16, feeds);
            fail("no feed answered");
        } catch (IOException last) {
            assertEquals(UpdateFeed.FALLBACK, last.getMessage());
        }
    }

    /**
     * A valid payload for release 2.2.0 (versionCode 17, size 2502) for this package. Callers put
     * or remove one field at a time to break a single rule.
     */
    private static JSONObject payload(String url) throws Exception {
        return new JSONObject().put("version", "2.2.0").put("versionCode", 17).put("packageName", "com.belvalor.pcmonitor")
            .put("url", url).put("size", 2502).put("sha256", "AB".repeat(32));
    }

    /**
     * Signs exactly the UTF-8 bytes that it base64-encodes into payload. Any change made to the
     * payload string after signing therefore breaks the signature.
     */
    private static JSONObject signed(JSONObject payload, PrivateKey key) throws Exception {
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(bytes);
        return new JSONObject().put("payload", Base64.getEncoder().encodeToString(bytes))
            .put("signature", Base64.getEncoder().encodeToString(signature.sign()));
    }

    /**
     * Passes the release public key in its encoded X.509 form, plus a fetcher that asserts the
     * request is for /v1/updates/android on the given origin before it returns the manifest.
     */
    private UpdateFeed.Release read(String origin, JSONObject manifest) throws Exception {
        return feed.read(origin, release.getPublic().getEncoded(), (queried, path) -> {
            assertEquals(origin + "/v1/updates/android", queried + path);
            return manifest;
        });
    }

    /** Feeds that are absent from the map fail with their origin as the message. */
    private UpdateFeed.Release latest(long installed, Map<String, JSONObject> feeds) throws Exception {
        return feed.latest(installed, release.getPublic().getEncoded(), (origin, path) -> {
            if (!feeds.containsKey(origin)) throw new IOException(origin);
            return feeds.get(origin);
        });
    }

    /**
     * fail throws an AssertionError, which the catch of Exception lets through, so an accepted
     * manifest still fails the test. A refusal passes only with the exact expected message.
     */
    private void refused(JSONObject manifest, String message) {
        try {
            read(UpdateFeed.PRIMARY, manifest);
            fail("accepted " + manifest);
        } catch (Exception refusal) {
            assertEquals(message, refusal.getMessage());
        }
    }
}
