// Stand-in for the music-store SDK's OAuth 1.0 helper (uk.co.braratra SDK, not served by any registry).
package uk.co.braratra.android.sdk.util;

import android.util.Pair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Locale;

import uk.co.braratra.android.sdk.core.SDIConstants;

/**
 * Pieces of OAuth 1.0 signing: nonce, timestamp and signature base string.
 */
public class SDIOauthHelper {

    private static final SecureRandom mRandom = new SecureRandom();

    /**
     * A random 32-digit hex string, safe to put in a query without encoding.
     */
    public static String getNonce() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * Base string of a signed GET: "GET&" + encoded endpoint + "&" + encoded parameter string.
     * The parameters must already be sorted by name.
     */
    public static String getGetSignatureBaseString(String endpoint, String params) throws UnsupportedEncodingException {
        return getSignatureBaseString("GET", endpoint, params);
    }

    /**
     * Base string of a signed HEAD, built as for GET.
     */
    public static String getHeadSignatureBaseString(String endpoint, String params) throws UnsupportedEncodingException {
        return getSignatureBaseString("HEAD", endpoint, params);
    }

    /**
     * The server's time in seconds since the epoch, taken from the Date header of the status
     * endpoint, so that the timestamp does not depend on the device clock.
     */
    public static String getServerTime(SDIServerUtil.HttpClient client, Pair<String, String> consumerAuth, String shopId) throws IOException {
        String address = SDIConstants.ENDPOINT_STATUS
                + "?oauth_consumer_key=" + URLEncoder.encode(consumerAuth.first, "UTF-8")
                + "&shopid=" + URLEncoder.encode(shopId, "UTF-8");
        HttpURLConnection connection = client.open(address);
        try {
            connection.setRequestProperty("Accept", "application/json");
            connection.getResponseCode();
            long date = connection.getDate();
            if (date == 0) {
                throw new IOException("no server time");
            }
            return String.valueOf(date / 1000);
        } finally {
            connection.disconnect();
        }
    }

    private static String getSignatureBaseString(String method, String endpoint, String params) throws UnsupportedEncodingException {
        return method + "&" + percentEncode(endpoint) + "&" + percentEncode(params);
    }

    /**
     * RFC 3986 encoding, as OAuth 1.0 asks: space as %20, "*" encoded, "~" kept.
     */
    static String percentEncode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
