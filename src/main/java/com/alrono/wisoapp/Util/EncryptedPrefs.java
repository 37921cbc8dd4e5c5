/*
 * Reads string preferences that may be stored either encrypted or in plain form. The encrypted
 * entry under encryptkey takes precedence, and when it is absent the plain entry under key is
 * returned. Any failure or missing value yields the default.
 */
package com.alrono.wisoapp.Util;

import android.content.SharedPreferences;

public class EncryptedPrefs {
    // Placeholder key material
    public final static byte[] encryptionKey = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '0' };

    /**
     * Uses "" as the default, so callers always get a non-null result they can test with length().
     */
    public static String getEncryptedString(SharedPreferences prefs, String key, String encryptkey) {
        return getEncryptedString(prefs, key, encryptkey, "");
    }

    public static String getEncryptedString(SharedPreferences prefs, String key, String encryptkey, String defaultValue) {
        String result = defaultValue;
        try {
            String value = prefs.getString(encryptkey, null);
            if (value == null) {
                result = prefs.getString(key, null);
            } else {
                // DateKeyUtils derives the key bytes from encryptionKey before CryptoUtil decrypts
                // the stored value, and the derived bytes are passed to DateKeyUtils.decryptKey
                // after use.
                byte[] encryptBytes = DateKeyUtils.encryptKey(encryptionKey);
                result = CryptoUtil.decrypt(encryptBytes, value);
                DateKeyUtils.decryptKey(encryptBytes);
            }
        } catch (Exception ex) {
            // Any exception, including a failed decryption, falls back to the default instead of
            // propagating to the caller.
            result = defaultValue;
        }
        // A missing plain entry makes getString return null, which is replaced here by the
        // default.
        if (result == null)
            result = defaultValue;
        return result;
    }
}
