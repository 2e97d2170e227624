/*
 * Decrypts Base64 text with AES in ECB mode without padding, using the key string's
 * default-charset bytes, and returns the plaintext trimmed.
 */
package org.lansaza.lib.utils;

import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class to decrypt AES encoded messages
 */
public class AESHelper {

    private AESHelper() {
    }

    public static String decrypt(String message, String key) throws GeneralSecurityException {
        byte[] decoded = Base64.decode(message.getBytes(), Base64.DEFAULT);
        // AES accepts only 16-, 24- or 32-byte keys; any other length makes init throw.
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        // With NoPadding, the decoded length must be a multiple of 16 bytes. The trim then strips
        // any trailing fill characters up to space.
        byte[] original = cipher.doFinal(decoded);
        return new String(original).trim();
    }
}
