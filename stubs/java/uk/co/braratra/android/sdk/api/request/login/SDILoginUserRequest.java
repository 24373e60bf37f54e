// Stand-in for the music-store SDK's sign-in request (uk.co.braratra SDK, not served by any registry).
package uk.co.braratra.android.sdk.api.request.login;

import android.util.Pair;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import uk.co.braratra.android.sdk.api.request.abs.SDIAbsJsonRequest;
import uk.co.braratra.android.sdk.core.SDIConstants;
import uk.co.braratra.android.sdk.core.SDICore;
import uk.co.braratra.android.sdk.util.SDIOauthHelper;
import uk.co.braratra.android.sdk.util.SDIServerUtil;
import uk.co.braratra.android.sdk.util.VolleyUtil;
import uk.co.braratra.android.sdk.util.external.MD1HashCalculator;

/**
 * Signs a user in with e-mail address and password and gets the user's OAuth access token. The
 * call is signed with the consumer only (empty token secret).
 */
public class SDILoginUserRequest extends SDIAbsJsonRequest<SDILoginUserRequest.Result> {

    private static final class JsonResponse {
        @JsonProperty("status")
        private String mStatus;
        @JsonProperty("accessToken")
        private AccessToken mAccessToken;
    }

    /**
     * SUCCESS: status "ok" with a token. FAILURE_CONSUMER_UNAUTHORISED: HTTP 401 (consumer or
     * signature refused). FAILURE_INVALID_CREDENTIALS: HTTP 403 (wrong e-mail address or
     * password). FAILURE_NETWORK: no HTTP answer. Anything else: FAILURE_UNKNOWN.
     */
    public enum ResultCode {
        SUCCESS, FAILURE_INVALID_CREDENTIALS, FAILURE_NETWORK, FAILURE_UNKNOWN, FAILURE_CONSUMER_UNAUTHORISED
    }

    /**
     * The user's access token and its secret.
     */
    public static class AccessToken {
        @JsonProperty("token")
        private String mToken;
        @JsonProperty("secret")
        private String mSecret;

        public String getToken() {
            return mToken;
        }

        public String getSecret() {
            return mSecret;
        }
    }

    /**
     * The access token is null unless the code is SUCCESS.
     */
    public static class Result {
        private final ResultCode mResultCode;
        private final AccessToken mAuthorisedAccessToken;

        private Result(ResultCode resultCode, AccessToken accessToken) {
            mResultCode = resultCode;
            mAuthorisedAccessToken = accessToken;
        }

        public ResultCode getResultCode() {
            return mResultCode;
        }

        public AccessToken getAuthorisedAccessToken() {
            return mAuthorisedAccessToken;
        }
    }

    public static Result execute(RequestQueue requestQueue, String emailAddress, String password,
                                 Pair<String, String> consumerAuth, String shopId) throws Exception {
        final String timestamp = SDIOauthHelper.getServerTime(SDIServerUtil.getHttpClient(), consumerAuth, shopId);
        final String endpoint = SDIConstants.ENDPOINT_ACCESS_TOKEN;

        // Sorted by name, as the base string needs.
        StringBuilder builder = new StringBuilder();
        builder.append("oauth_consumer_key=");
        builder.append(URLEncoder.encode(consumerAuth.first, "UTF-8"));
        builder.append("&");
        builder.append("oauth_nonce=");
        builder.append(SDIOauthHelper.getNonce());
        builder.append("&");
        builder.append("oauth_signature_method=HMAC-SHA1");
        builder.append("&");
        builder.append("oauth_timestamp=");
        builder.append(timestamp);
        builder.append("&");
        builder.append("oauth_version=1.0");
        builder.append("&");
        builder.append("password=");
        builder.append(URLEncoder.encode(password, "UTF-8"));
        builder.append("&");
        builder.append("shopid=");
        builder.append(URLEncoder.encode(shopId, "UTF-8"));
        builder.append("&");
        builder.append("username=");
        builder.append(URLEncoder.encode(emailAddress, "UTF-8"));
        String paramsString = builder.toString();

        String stringToBeSigned = SDIOauthHelper.getGetSignatureBaseString(endpoint, paramsString);
        String consumerSecret = URLEncoder.encode(consumerAuth.second, "UTF-8") + "&";
        String signature = MD1HashCalculator.calculateRFC2104HMAC(stringToBeSigned, consumerSecret);
        String address = endpoint + "?" + paramsString + "&" + "oauth_signature=" + URLEncoder.encode(signature, "UTF-8");

        final VolleyUtil.CacheEntryRequestParams params = new VolleyUtil.CacheEntryRequestParams(requestQueue, Request.Method.GET, address);
        params.addHeader("Accept", "application/json");
        addUserAgent(params);
        final VolleyUtil.CacheEntryResponse cacheEntryResponse = VolleyUtil.executeStringRequest(params);

        if (cacheEntryResponse.getResponse() == null) {
            switch (cacheEntryResponse.getStatusCode()) {
                case 0:
                    return new Result(ResultCode.FAILURE_NETWORK, null);
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    return new Result(ResultCode.FAILURE_CONSUMER_UNAUTHORISED, null);
                case HttpURLConnection.HTTP_FORBIDDEN:
                    return new Result(ResultCode.FAILURE_INVALID_CREDENTIALS, null);
                default:
                    return new Result(ResultCode.FAILURE_UNKNOWN, null);
            }
        }

        final JsonResponse parsedResponse = SDICore.getMapper().readValue((String) cacheEntryResponse.getResponse(), JsonResponse.class);
        if (null != parsedResponse && "ok".equals(parsedResponse.mStatus) && null != parsedResponse.mAccessToken) {
            return new Result(ResultCode.SUCCESS, parsedResponse.mAccessToken);
        }
        return new Result(ResultCode.FAILURE_UNKNOWN, null);
    }
}
