// Stand-in for the music-store SDK's constants (uk.co.braratra SDK, not served by any registry).
package uk.co.braratra.android.sdk.core;

/**
 * Endpoints of the store API.
 */
public class SDIConstants {

    private static final String API_BASE = "https://api.7digital.com/1.2/";

    /** The user's locker (purchased releases and tracks). */
    public static final String ENDPOINT_LOCKER = API_BASE + "user/locker";

    /** Access token for a user, from the e-mail address and password. */
    public static final String ENDPOINT_ACCESS_TOKEN = API_BASE + "oauth/accesstoken";

    /** API status; its Date header gives the server time for OAuth timestamps. */
    public static final String ENDPOINT_STATUS = API_BASE + "status";
}
