// Stand-in for the music-store SDK's core (uk.co.braratra SDK, not served by any registry).
package uk.co.braratra.android.sdk.core;

import android.os.Build;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Shared state of the SDK: the JSON mapper and the User-Agent sent with each request.
 */
public class SDICore {

    // Responses carry more fields than the SDK maps; those are skipped.
    private static final ObjectMapper mMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static String mUserAgent = "SDI-Android (Android " + Build.VERSION.RELEASE + ")";

    public static ObjectMapper getMapper() {
        return mMapper;
    }

    public static String getUserAgent() {
        return mUserAgent;
    }

    /**
     * Names the calling app in the User-Agent.
     */
    public static void setApplicationName(String applicationName) {
        mUserAgent = applicationName + " SDI-Android (Android " + Build.VERSION.RELEASE + ")";
    }
}
