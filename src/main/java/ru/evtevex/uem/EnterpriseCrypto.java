/*
 * Seals enterprise state with AES-GCM. The byte form is the IV followed by the ciphertext and the
 * tag, and the string form is that array as unwrapped Base64, so the string and byte variants read
 * each other's output only after the Base64 step. The key is created under its alias on first use
 * and found again in the keystore afterwards, so data sealed earlier opens only while that alias
 * survives.
 */
package ru.evtevex.uem;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Seals enterprise state with AES-GCM under a non-exportable AndroidKeyStore key. The purpose is
 * bound as associated data, so a value sealed for one purpose never opens for another.
 */
final class EnterpriseCrypto {
    /**
     * open() assumes the IV that seal() put in front is 12 bytes.
     */
    private static final int IV_BYTES = 12;

    static String seal(Context context, String keyName, String purpose, String text) throws Exception {
        return Base64.encodeToString(seal(context, keyName, purpose, text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    static String open(Context context, String keyName, String purpose, String sealed) throws Exception {
        return new String(open(context, keyName, purpose, Base64.decode(sealed, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    /** Returns the IV followed by the ciphertext and its tag. */
    static byte[] seal(Context context, String keyName, String purpose, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is given, so the cipher generates a fresh random one. AndroidKeyStore keys require
        // randomized encryption by default.
        cipher.init(Cipher.ENCRYPT_MODE, key(keyName));
        cipher.updateAAD(purpose.getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        byte[] body = cipher.doFinal(data);
        return ByteBuffer.allocate(iv.length + body.length).put(iv).put(body).array();
    }

    /** Throws when the data was changed, cut, or sealed under another key or purpose. */
    static byte[] open(Context context, String keyName, String purpose, byte[] sealed) throws Exception {
        // 12 bytes of IV and 16 bytes of tag make 28, the length of a sealed empty input; anything
        // shorter cannot be valid.
        if (sealed.length < IV_BYTES + 16) throw new SecurityException("Повреждённые защищённые данные");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(keyName), new GCMParameterSpec(128, Arrays.copyOf(sealed, IV_BYTES)));
        cipher.updateAAD(purpose.getBytes(StandardCharsets.UTF_8));
        // doFinal checks the 128-bit tag over the ciphertext and the purpose, and throws
        // AEADBadTagException on any mismatch.
        return cipher.doFinal(sealed, IV_BYTES, sealed.length - IV_BYTES);
    }

    /**
     * Synchronized so two first uses cannot both generate a key for the same alias. load(null) is
     * required before the keystore can be queried.
     */
    private static synchronized SecretKey key(String keyName) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(keyName)) return (SecretKey) store.getKey(keyName, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is limited to GCM without padding and to encryption and decryption, the only way
        // seal and open use it.
        generator.init(new KeyGenParameterSpec.Builder(keyName,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    static String hex(byte[] input) { return KioskPolicy.hex(input); }

    private EnterpriseCrypto() {}
}
