// Stand-in for the music-store SDK's HMAC helper (uk.co.braratra SDK, not served by any registry).
package uk.co.braratra.android.sdk.util.external;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * RFC 2104 HMAC with SHA-1, as OAuth 1.0 HMAC-SHA1 signing needs it.
 */
public class MD1HashCalculator {

    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

    /**
     * Signs data with key (both UTF-8) and returns the digest in Base64, without line breaks.
     */
    public static String calculateRFC2104HMAC(String data, String key) throws GeneralSecurityException {
        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_SHA1_ALGORITHM);
        Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(rawHmac, Base64.NO_WRAP);
    }
}
