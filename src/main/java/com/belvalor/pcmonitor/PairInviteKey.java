/*
 * Checks that a URL-safe, unpadded base64 string encodes an uncompressed point on the secp256r1
 * curve. validPublicKey reports the result as a boolean and discards the decoded key.
 */
package com.belvalor.pcmonitor;

import android.util.Base64;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

final class PairInviteKey {
    private static final int BASE64_FLAGS = Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE;

    private static ECPublicKey readPublicKey(String text) throws GeneralSecurityException {
        // 87 base64 characters hold 522 bits, which is 65 whole bytes plus two spare bits.
        if (text == null || !text.matches("[A-Za-z0-9_-]{87}")) throw new GeneralSecurityException("Invalid EC key");
        byte[] key = Base64.decode(text, BASE64_FLAGS);
        // A leading byte of 4 marks an uncompressed point. Requiring the re-encoding to match the
        // text rejects strings whose spare final bits are non-zero.
        if (key.length != 65 || key[0] != 4 || !text.equals(Base64.encodeToString(key, BASE64_FLAGS))) {
            throw new GeneralSecurityException("Invalid EC point");
        }
        // Bytes 1 to 32 are x and bytes 33 to 64 are y, both read as unsigned big-endian numbers.
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(key, 1, 33));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(key, 33, 65));
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
        BigInteger p = ((ECFieldFp) spec.getCurve().getField()).getP();
        // The point must lie on the curve: y^2 = x^3 + ax + b (mod p)
        BigInteger right = x.multiply(x).add(spec.getCurve().getA()).multiply(x).add(spec.getCurve().getB()).mod(p);
        // Both coordinates must also be below the field prime p, so they are reduced field
        // elements.
        if (x.compareTo(p) >= 0 || y.compareTo(p) >= 0 || !y.multiply(y).mod(p).equals(right)) {
            throw new GeneralSecurityException("Invalid EC point");
        }
        return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), spec));
    }

    static boolean validPublicKey(String text) {
        try {
            readPublicKey(text);
            return true;
        } catch (GeneralSecurityException | IllegalArgumentException ignored) {
            return false;
        }
    }
}
