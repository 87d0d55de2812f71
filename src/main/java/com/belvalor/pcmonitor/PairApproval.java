package com.belvalor.pcmonitor;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.JSONObject;

final class PairApproval {
    /**
     * Returns normally only when every check passes. A missing field, bad Base64 or any other
     * error becomes Mismatch.
     */
    static void approval(String fingerprint, String accountId, String deviceId, String requestId, byte[] publicKey,
            String deviceName, JSONObject value, boolean includeLifetime, long lifetime) throws PcIdentity.Mismatch {
        try {
            if (!PcIdentity.validPin(fingerprint) || value == null || !requestId.matches("[a-zA-Z0-9_-]{1,100}")) {
                throw new PcIdentity.Mismatch();
            }
            byte[] der = Base64.decode(value.getString("certificate"), Base64.DEFAULT);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The certificate bytes must hash to the pin before they are parsed or trusted.
            if (!fingerprint.equals(Http.hex(digest.digest(der)))) {
                throw new PcIdentity.Mismatch();
            }
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
            certificate.checkValidity();
            // Six newline-joined lines. The key and device name appear as SHA-256 hex, and
            // digest() resets between uses.
            String message = TextUtils.join("\n", new String[] { "vm-pair-approved-v2", accountId, deviceId,
                    requestId, Http.hex(digest.digest(publicKey)), Http.hex(digest.digest(deviceName.getBytes(StandardCharsets.UTF_8))) });
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(certificate.getPublicKey());
            verifier.update(message.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.decode(value.getString("signature"), Base64.DEFAULT))) {
                throw new PcIdentity.Mismatch();
            }
            if (includeLifetime) {
                // initVerify resets the verifier. The lifetime signature covers the same message
                // plus "\naccess\n" and the number.
                verifier.initVerify(certificate.getPublicKey());
                verifier.update((message + "\naccess\n" + lifetime).getBytes(StandardCharsets.UTF_8));
                if (!verifier.verify(Base64.decode(value.getString("lifetime"), Base64.DEFAULT))) {
                    throw new PcIdentity.Mismatch();
                }
            }
        } catch (Exception error) {
            throw new PcIdentity.Mismatch();
        }
    }
}
