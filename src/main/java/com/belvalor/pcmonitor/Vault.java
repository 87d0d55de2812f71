/*
 * Stores per-id secrets in private SharedPreferences, encrypted with an AES-GCM key kept in the
 * Android Keystore under a fixed alias, along with per-id block flags and a listing of paired
 * device records. save and get share key(), which creates the key on first use. Each stored value
 * is the Base64 IV and the Base64 ciphertext joined by a dot.
 */
package com.belvalor.pcmonitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class Vault {
    private static final String ALIAS = "pcmonitor.pair.v1";
    private final SharedPreferences preferences;

    Vault(Context context) {
        preferences = context.getSharedPreferences("device-secrets", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads reaching this on first use do not both generate a key under
     * the same alias.
     */
    private synchronized SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return generator.generateKey();
    }

    void save(String id, String secret) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied; the cipher chooses one, and getIV reads it back to be stored beside
        // the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String value = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "."
            + Base64.encodeToString(cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        if (!preferences.edit().putString(id, value).commit()) throw new IllegalStateException("Не удалось сохранить ключ");
    }

    String get(String id) throws Exception {
        String stored = preferences.getString(id, null);
        if (stored == null) throw new IllegalStateException("Ключ отсутствует. Привяжите телефон повторно");
        // The limit of 2 splits only at the first dot, between the IV and the ciphertext.
        String[] parts = stored.split("\\.", 2);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length must match encryption; doFinal throws if the ciphertext or tag
        // was altered or the key changed.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.DEFAULT)));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    /**
     * Ids of the saved "device:<id>" records.
     */
    java.util.Set<String> pairedDevices() {
        java.util.Set<String> ids = new java.util.HashSet<>();
        // substring(7) drops the "device:" prefix; "blocked:" flags and other keys are skipped.
        for (String key : preferences.getAll().keySet()) if (key.startsWith("device:")) ids.add(key.substring(7));
        return ids;
    }

    boolean blocked(String id) {
        return preferences.getBoolean("blocked:" + id, false);
    }

    void block(String id) {
        // commit writes synchronously, so the flag is already persisted when this returns.
        preferences.edit().putBoolean("blocked:" + id, true).commit();
    }

    void remove(String id) {
        preferences.edit().remove(id).apply();
    }
}
