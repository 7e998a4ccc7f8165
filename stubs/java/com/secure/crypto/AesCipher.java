/*
 * Stand-in for com.secure.crypto's AesCipher: encrypts and decrypts strings with an AES key.
 * The output is Base64 (no line breaks) of a random IV followed by the ciphertext of the UTF-8
 * text. Throws no checked exceptions: a bad key or bad input throws IllegalArgumentException or
 * IllegalStateException.
 */
package com.secure.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class AesCipher {

    private final CryptoSettings settings;

    public AesCipher(CryptoSettings settings) {
        this.settings = settings;
    }

    public String encrypt(String plainText, SecretKey key) {
        byte[] iv = new byte[settings.getIvLength()];
        new SecureRandom().nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(settings.getTransformation());
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    public String decrypt(String encryptedText, SecretKey key) {
        byte[] data = Base64.decode(encryptedText, Base64.NO_WRAP);
        int ivLength = settings.getIvLength();
        if (data.length <= ivLength) {
            throw new IllegalArgumentException("Not an encrypted text");
        }
        try {
            Cipher cipher = Cipher.getInstance(settings.getTransformation());
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOf(data, ivLength)));
            byte[] plain = cipher.doFinal(data, ivLength, data.length - ivLength);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Decryption failed", e);
        }
    }
}
