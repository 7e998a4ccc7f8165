/*
 * Stand-in for com.secure.crypto's CryptoSettings: which cipher AesCipher uses. DEFAULT is
 * AES/CBC/PKCS5Padding with a random 16-byte IV.
 */
package com.secure.crypto;

public final class CryptoSettings {

    public static final CryptoSettings DEFAULT = new CryptoSettings("AES/CBC/PKCS5Padding", 16);

    private final String transformation;
    private final int ivLength;

    private CryptoSettings(String transformation, int ivLength) {
        this.transformation = transformation;
        this.ivLength = ivLength;
    }

    public String getTransformation() {
        return transformation;
    }

    public int getIvLength() {
        return ivLength;
    }
}
