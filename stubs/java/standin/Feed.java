/*
 * Stand-in for the update feeds that UpdateFeed names (PRIMARY https://feed-one.example, FALLBACK
 * https://feed-two.example). Each host is a plain mirror that serves files from its folder under
 * target/standin/feed/<host>/: the signed manifest at /v1/updates/android and the APK at
 * /downloads/<name>.apk, as the files are now. publish() is the release step that fills the
 * folders: it makes a tiny APK (just a binary manifest with the package, versionCode and
 * versionName, made by Debian's aapt), signs it as a JAR with the release certificate
 * (stubs/feed/release-cert.pem), copies it to each mirror and writes each one's manifest
 * {payload, signature}: the payload names the APK's URL on that host, its size and SHA-256, and is
 * signed (SHA256withRSA) with the private half of the project's update key,
 * stubs/feed/release-private.pem, whose public half ships as src/main/assets/release-public.pem.
 * That key signs no real release.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.json.JSONObject;

public final class Feed {
    public static final String[] HOSTS = {"feed-one.example", "feed-two.example"};
    static final String MANIFEST = "/v1/updates/android";
    private static final String PACKAGE = "com.belvalor.pcmonitor";
    private static final File KEYS = new File("stubs/feed");

    private final File root = new File("target/standin/feed");
    private final PrivateKey key;
    private final X509Certificate certificate;

    /** Serves both feed hosts, with release 2.2.0 (versionCode 17) published afresh on both. */
    public static Feed start(Hosts hosts) throws Exception {
        Feed feed = new Feed();
        feed.publish("2.2.0", 17, HOSTS);
        for (String host : HOSTS) hosts.serve(host, exchange -> feed.serve(host, exchange));
        return feed;
    }

    private Feed() throws Exception {
        String pem = new String(Files.readAllBytes(new File(KEYS, "release-private.pem").toPath()), StandardCharsets.US_ASCII)
            .replaceAll("-----[A-Z ]+-----", "");
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
        try (InputStream in = Files.newInputStream(new File(KEYS, "release-cert.pem").toPath())) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** The folder that host serves its files from. */
    public File dir(String host) {
        return new File(root, host);
    }

    /**
     * Publishes one build on each of hosts, as a release copies it to the mirrors: the same APK,
     * and a manifest that names it on that host. Returns the APK's name.
     */
    public String publish(String version, long versionCode, String... hosts) throws Exception {
        File work = new File(root, "work");
        work.mkdirs();
        File source = new File(work, "AndroidManifest.xml"), unsigned = new File(work, "unsigned.apk"), signed = new File(work, "signed.apk");
        Files.write(source.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
            + PACKAGE + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + version
            + "\">\n    <application />\n</manifest>\n").getBytes(StandardCharsets.UTF_8));
        File[] framework = new File("target/framework").listFiles((folder, name) -> name.endsWith(".jar"));
        if (framework == null || framework.length == 0) throw new IOException("target/framework holds no android-all jar");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", source.getPath(), "-I", framework[0].getPath(),
            "-F", unsigned.getPath()).redirectErrorStream(true).start();
        String said = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (aapt.waitFor() != 0) throw new IOException("aapt failed: " + said);
        JarSigner signer = new JarSigner.Builder(key, CertificateFactory.getInstance("X.509").generateCertPath(List.of(certificate)))
            .digestAlgorithm("SHA-256").signatureAlgorithm("SHA256withRSA").signerName("RELEASE").build();
        try (ZipFile in = new ZipFile(unsigned); OutputStream out = new FileOutputStream(signed)) {
            signer.sign(in, out);
        }
        byte[] bytes = Files.readAllBytes(signed.toPath());
        String name = "PCMonitor-" + version + ".apk";
        for (String host : hosts) {
            File downloads = new File(dir(host), "downloads");
            downloads.mkdirs();
            File[] old = downloads.listFiles();
            if (old != null) for (File file : old) file.delete();
            Files.write(new File(downloads, name).toPath(), bytes);
            byte[] payload = new JSONObject().put("version", version).put("versionCode", versionCode).put("packageName", PACKAGE)
                .put("url", "https://" + host + "/downloads/" + name).put("size", bytes.length)
                .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)))
                .toString().getBytes(StandardCharsets.UTF_8);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(payload);
            File manifest = new File(dir(host), MANIFEST);
            manifest.getParentFile().mkdirs();
            Files.write(manifest.toPath(), new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signature.sign())).toString().getBytes(StandardCharsets.UTF_8));
        }
        return name;
    }

    /** GET of the manifest or of an APK under /downloads/, from host's folder as it is now. */
    private void serve(String host, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(dir(host), path);
        if (!exchange.getRequestMethod().equals("GET")
            || !(path.equals(MANIFEST) || path.matches("/downloads/[A-Za-z0-9][A-Za-z0-9._-]*\\.apk")) || !file.isFile()) {
            Hosts.send(exchange, 404, "{\"detail\":\"Not found\"}");
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", path.equals(MANIFEST) ? "application/json"
            : "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
