// Stand-in for the music-store SDK's server helpers (uk.co.braratra SDK, not served by any registry).
package uk.co.braratra.android.sdk.util;

import android.util.Pair;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The OAuth consumer of the app and the plain HTTP client the SDK uses outside Volley.
 */
public class SDIServerUtil {

    private static final HttpClient mHttpClient = new HttpClient();

    public static HttpClient getHttpClient() {
        return mHttpClient;
    }

    /**
     * The app's OAuth consumer: key first, secret second.
     */
    public static class OauthConsumer {
        private final Pair<String, String> mConsumerAuth;

        public OauthConsumer(Pair<String, String> consumerAuth) {
            mConsumerAuth = consumerAuth;
        }

        public Pair<String, String> getConsumerAuth() {
            return mConsumerAuth;
        }
    }

    /**
     * Opens connections with the SDK's timeouts.
     */
    public static class HttpClient {
        private static final int TIMEOUT_MS = 30000;

        public HttpURLConnection open(String address) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            return connection;
        }
    }
}
