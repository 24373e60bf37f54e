// Stand-in for the music-store SDK's Volley helper (uk.co.braratra SDK, not served by any registry).
package uk.co.braratra.android.sdk.util;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Runs Volley string requests and waits for them. Must not be called on the thread Volley
 * delivers to (the main thread).
 */
public class VolleyUtil {

    /**
     * What to request: queue, method, address and headers.
     */
    public static class CacheEntryRequestParams {
        private final RequestQueue mRequestQueue;
        private final int mMethod;
        private final String mUrl;
        private final Map<String, String> mHeaders = new HashMap<String, String>();

        public CacheEntryRequestParams(RequestQueue requestQueue, int method, String url) {
            mRequestQueue = requestQueue;
            mMethod = method;
            mUrl = url;
        }

        public void addHeader(String name, String value) {
            mHeaders.put(name, value);
        }
    }

    /**
     * The body of a successful response (null on failure) and the HTTP status (0 when no
     * response came back).
     */
    public static class CacheEntryResponse {
        private final Object mResponse;
        private final int mStatusCode;

        CacheEntryResponse(Object response, int statusCode) {
            mResponse = response;
            mStatusCode = statusCode;
        }

        public Object getResponse() {
            return mResponse;
        }

        public int getStatusCode() {
            return mStatusCode;
        }

        @Override
        public String toString() {
            return "status " + mStatusCode + ", response " + mResponse;
        }
    }

    /**
     * Sends the request and blocks until Volley answers. An HTTP error gives a response with its
     * status and no body.
     */
    public static CacheEntryResponse executeStringRequest(final CacheEntryRequestParams params) throws InterruptedException {
        final RequestFuture<String> future = RequestFuture.newFuture();
        final int[] statusCode = new int[1];
        StringRequest request = new StringRequest(params.mMethod, params.mUrl, future, future) {
            @Override
            public Map<String, String> getHeaders() {
                return params.mHeaders;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                statusCode[0] = response.statusCode;
                String body;
                try {
                    // JSON is UTF-8 unless the server names another charset.
                    body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    body = new String(response.data);
                }
                return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        future.setRequest(request);
        params.mRequestQueue.add(request);
        try {
            return new CacheEntryResponse(future.get(), statusCode[0]);
        } catch (ExecutionException e) {
            int code = 0;
            if (e.getCause() instanceof VolleyError) {
                NetworkResponse networkResponse = ((VolleyError) e.getCause()).networkResponse;
                if (networkResponse != null) {
                    code = networkResponse.statusCode;
                }
            }
            return new CacheEntryResponse(null, code);
        }
    }
}
