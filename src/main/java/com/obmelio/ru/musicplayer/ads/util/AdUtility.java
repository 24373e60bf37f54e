package com.obmelio.ru.musicplayer.ads.util;

import android.content.Context;
import android.provider.Settings;
import android.support.annotation.NonNull;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class is a utility class for ads.
 */
public final class AdUtility {

    /**
     * Get the device ID.
     *
     * @param context {@link Context}
     * @return MD5-hashed Android ID.
     */
    public static String getDeviceId(@NonNull Context context) {
        // Throws NullPointerException when ANDROID_ID is null or empty. The result is always 32
        // upper-case hex characters.
        return getMd5HashString(Settings.Secure.getString(context.getContentResolver(),
                                Settings.Secure.ANDROID_ID)).toUpperCase();
    }

    /**
     * Converts the character string to its MD5 hash.
     *
     * @param string Valid string
     * @return MD5 string
     */
    @NonNull
    private static String getMd5HashString(String string) {

        // An empty string is rejected as well as null, even though the message mentions only null.
        if (string == null || string.isEmpty()) {
            throw new NullPointerException("string is null.");
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(string.getBytes());

            // MD5 always yields 16 bytes, so the loop below emits 32 hex characters.
            byte messageDigest[] = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : messageDigest) {
                // Masking with 0xFF turns signed bytes positive, so -1 becomes "ff" rather than a
                // sign-extended value.
                String hex = Integer.toHexString(b & 0xFF);
                // Pads single digits, so byte 0x0A becomes "0a" and every byte takes exactly two
                // characters.
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked so callers need no checked-exception handling.
            throw new RuntimeException(e.getMessage());
        }
    }
}
