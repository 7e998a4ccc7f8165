/*
 * Stand-in for com.secure.crypto's SecurePrefs: AES keys kept under an alias. Each generated
 * 256-bit key is stored Base64-encoded in the app's SharedPreferences under its alias. Keys here
 * carry no password: the password arguments must be null.
 */
package com.secure.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SecurePrefs {

    private static final String PREFS_NAME = "com.secure.crypto.keys";

    private final SharedPreferences prefs;

    public SecurePrefs(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean containsAlias(String alias) {
        return prefs.contains(alias);
    }

    /** Generates a new AES key, stores it under the alias (replacing any older one) and returns it. */
    public SecretKey generateKey(String alias, char[] password) {
        checkNoPassword(password);
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey key = generator.generateKey();
            prefs.edit().putString(alias, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).apply();
            return key;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("AES is not available", e);
        }
    }

    /** Returns the key stored under the alias, or null if there is none. */
    public SecretKey getKey(String alias, char[] password) {
        checkNoPassword(password);
        String encoded = prefs.getString(alias, null);
        if (encoded == null) {
            return null;
        }
        return new SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), "AES");
    }

    private static void checkNoPassword(char[] password) {
        if (password != null) {
            throw new IllegalArgumentException("Password-protected keys are not supported");
        }
    }
}
