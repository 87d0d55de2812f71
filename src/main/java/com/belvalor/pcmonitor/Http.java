/*
 * Opens HTTP(S) connections and performs JSON requests. With a fingerprint, open() accepts only
 * private IPv4 hosts and pins the server's leaf certificate by SHA-256; without one, it opens a
 * plain connection with longer timeouts. json() sends an optional body with a bearer token and
 * reads a size-limited reply. Non-2xx codes become Status carrying the server's detail, and any
 * failure after a pin check fails becomes PcIdentity.Mismatch, through a flag that the trust
 * manager sets.
 */
package com.belvalor.pcmonitor;

import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

final class Http {
  /**
   * Holds the HTTP code; the message is the server's "detail" or "HTTP <code>".
   */
  static final class Status extends IOException {
    final int code;

    Status(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  /**
   * Accepts only dotted-decimal addresses in 10/8, 172.16/12 and 192.168/16; host names and
   * loopback return false. "010" parses to 10 but fails the string comparison, so leading zeros
   * are rejected.
   */
  static boolean localIp(String h) {
    if (!h.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return false;
    String[] p = h.split("\\.");
    int[] ip = new int[4];
    for (int i = 0; i < 4; i++) {
      ip[i] = Integer.parseInt(p[i]);
      if (ip[i] > 255 || !p[i].equals(String.valueOf(ip[i]))) return false;
    }
    return ip[0] == 10
        || ip[0] == 172 && ip[1] >= 16 && ip[1] <= 31
        || ip[0] == 192 && ip[1] == 168;
  }

  static String hex(byte[] data) {
    StringBuilder out = new StringBuilder(data.length * 2);
    // The & 0xff keeps signed bytes positive, so -1 becomes "ff"; the output is always lowercase.
    for (byte b : data) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return out.toString();
  }

  static byte[] jsonBody(JSONObject message) throws Exception {
    String wire = message.toString();
    // Undo the "\/" escaping added by org.json for put payloads.
    if ("put".equals(message.optString("op")) && message.has("data")) {
      StringBuilder escaped = new StringBuilder(wire.length());
      // Backslash pairs are consumed two characters at a time, so an escaped backslash followed by
      // '/' is not misread: "a\/b" becomes "a/b", while "\\" and "\"" stay unchanged.
      for (int i = 0; i < wire.length(); i++) {
        char c = wire.charAt(i);
        if (c == '\\' && i + 1 < wire.length()) {
          char next = wire.charAt(i + 1);
          if (next == '/') i++;
          else {
            escaped.append(c);
            i++;
          }
          escaped.append(next);
        } else escaped.append(c);
      }
      wire = escaped.toString();
    }
    return wire.getBytes(StandardCharsets.UTF_8);
  }

  static HttpURLConnection open(URL u, String fp) throws Exception {
    // This overload passes a throwaway flag, so a pin failure surfaces only as the handshake
    // exception.
    return open(u, fp, new AtomicBoolean(), null);
  }

  private static HttpURLConnection open(
      URL u, String fp, AtomicBoolean identity, Network net) throws Exception {
    // When a specific Network is given, only pinned https to a private address is allowed.
    if (net != null && (fp == null || !localIp(u.getHost()) || !"https".equals(u.getProtocol())))
      throw new IOException("Требуется защищённое локальное соединение");
    // Pinned and Network connections bypass any proxy and go straight to the LAN address; unpinned
    // ones use default proxy selection.
    HttpURLConnection c =
        (HttpURLConnection)
            (net != null
                ? net.openConnection(u, Proxy.NO_PROXY)
                : fp == null ? u.openConnection() : u.openConnection(Proxy.NO_PROXY));
    // A 3xx reply is not followed; it reaches json() as a Status error.
    c.setInstanceFollowRedirects(false);
    c.setUseCaches(false);
    // Local calls fail fast (1.2 s connect, 7 s read); json() may override both.
    c.setConnectTimeout(fp == null ? 6000 : 1200);
    c.setReadTimeout(fp == null ? 28000 : 7000);
    if (fp != null) {
      // The pin must be 64 lowercase hex characters, which is the same form hex() produces.
      if (!localIp(u.getHost()) || !fp.matches("[a-f0-9]{64}"))
        throw new IOException("Некорректный локальный адрес");
      // Trust only the PC certificate whose SHA-256 fingerprint matches the pin.
      TrustManager trust =
          new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type)
                throws CertificateException { throw new CertificateException(); }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type)
                throws CertificateException {
              try {
                // The pin covers the whole DER-encoded leaf certificate, so a reissued certificate
                // fails even with the same key. Any failure sets identity before rethrowing.
                chain[0].checkValidity();
                if (!fp.equals(hex(MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded()))))
                  throw new CertificateException("Сертификат ПК изменился");
              } catch (Exception e) {
                identity.set(true);
                throw new CertificateException(e);
              }
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
          };
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(null, new TrustManager[] {trust}, null);
      HttpsURLConnection secure = (HttpsURLConnection) c;
      secure.setSSLSocketFactory(ssl.getSocketFactory());
      // The certificate's names are never consulted; identity rests on the pin.
      secure.setHostnameVerifier((host, session) -> host.equals(u.getHost()));
    }
    return c;
  }

  /**
   * Always closes input. The limit is checked before each write: with limit 8192 and 8000 bytes
   * already read, a 500-byte chunk throws.
   */
  static byte[] read(java.io.InputStream input, int limit) throws IOException {
    try (java.io.InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[8192];
      int got;
      while ((got = in.read(chunk)) != -1) {
        if (out.size() + got > limit) throw new IOException("Слишком большой ответ");
        out.write(chunk, 0, got);
      }
      return out.toByteArray();
    }
  }

  static JSONObject json(URL u, String fp, String method, String token, JSONObject body)
      throws Exception {
    return json(u, fp, method, token, body, null);
  }

  static JSONObject json(URL u, String fp, String method, String token, JSONObject body, Network net)
      throws Exception {
    return json(u, fp, method, token, body, net, 0);
  }

  static JSONObject json(
      URL u, String fp, String method, String token, JSONObject body, Network net, int timeout)
      throws Exception {
    // A fresh flag per call, set only by this call's trust manager.
    AtomicBoolean identity = new AtomicBoolean();
    HttpURLConnection c = open(u, fp, identity, net);
    try {
      if (timeout > 0) {
        c.setConnectTimeout(timeout);
        c.setReadTimeout(timeout);
      }
      c.setRequestMethod(method);
      c.setRequestProperty("Accept", "application/json");
      if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
      if (body != null) {
        byte[] raw = jsonBody(body);
        c.setDoOutput(true);
        // The length is known in advance, so the body is sent with a fixed Content-Length rather
        // than chunked.
        c.setFixedLengthStreamingMode(raw.length);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
          out.write(raw);
        }
      }
      int code = c.getResponseCode();
      if (code < 200 || code >= 300) {
        String detail = "HTTP " + code;
        // A missing or non-JSON error body (getErrorStream can be null) is ignored, and "HTTP
        // <code>" is kept.
        try {
          detail =
              new JSONObject(new String(read(c.getErrorStream(), 8192), StandardCharsets.UTF_8))
                  .optString("detail", detail);
        } catch (Exception ignored) {
        }
        throw new Status(code, detail);
      }
      if (code == 204) return new JSONObject();
      // The reply is capped at 4 << 20 = 4,194,304 bytes.
      return new JSONObject(new String(read(c.getInputStream(), 4 << 20), StandardCharsets.UTF_8));
    } catch (Exception e) {
      // Lets callers tell a changed PC certificate apart from ordinary network errors.
      if (identity.get()) throw new PcIdentity.Mismatch();
      throw e;
    } finally {
      c.disconnect();
    }
  }
}
