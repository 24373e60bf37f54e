/*
 * Builds an OAuth 1.0 signed request to a fixed download endpoint and opens an HttpURLConnection
 * to it: either a GET for the track file with an optional byte range, or a HEAD for its headers
 * only. Both methods follow the same steps. They take the timestamp from the server, assemble the
 * query parameters in alphabetical order, sign the GET or HEAD base string with the consumer and
 * user secrets, then append the signature and connect. The returned connection is already
 * connected and is left to the caller to read and disconnect.
 */
package uk.co.braratra.android.sdk.api.request.download;

import android.util.Pair;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import uk.co.braratra.android.sdk.util.SDIOauthHelper;
import uk.co.braratra.android.sdk.util.SDIServerUtil;
import uk.co.braratra.android.sdk.util.external.MD1HashCalculator;

public class SDIDownloadRequest {

    /**
     * rangeEnd must not be null; the value "0" means no byte range is sent, so the whole file is
     * requested.
     */
    public static HttpURLConnection execute(String userOauthToken, String userOauthSecret, String shopId,
                                            Pair<String, String> consumerAuth,
                                            String releaseId, String trackId, String formatId, String rangeStart, String rangeEnd) throws Exception {

        // The timestamp comes from the server through getServerTime rather than from the device
        // clock, so the signed timestamp does not depend on the phone's time.
        final String timestamp = SDIOauthHelper.getServerTime(SDIServerUtil.getHttpClient(), consumerAuth, shopId);
        final String endpoint = "https://media.geo.7digital.com/media/user/downloadtrack";

        // Parameters are appended sorted by name, as the OAuth 1.0 base string requires; a new
        // parameter must go in its sorted place or the signature will not match on the server.
        StringBuilder builder = new StringBuilder();
        builder.append("formatid=");
        builder.append(formatId);
        builder.append("&");
        builder.append("oauth_consumer_key=");
        builder.append(consumerAuth.first);
        builder.append("&");
        builder.append("oauth_nonce=");
        builder.append(SDIOauthHelper.getNonce());
        builder.append("&");
        builder.append("oauth_signature_method=HMAC-SHA1");
        builder.append("&");
        builder.append("oauth_timestamp=");
        builder.append(timestamp);
        builder.append("&");
        builder.append("oauth_token=");
        builder.append(userOauthToken);
        builder.append("&");
        builder.append("oauth_version=1.0");
        builder.append("&");
        builder.append("releaseid=");
        builder.append(releaseId);
        builder.append("&");
        builder.append("shopid=");
        builder.append(shopId);
        builder.append("&");
        builder.append("trackid=");
        builder.append(trackId);
        builder.append("&");
        builder.append("usagetypes=download");
        String paramsString = builder.toString();

        // The base string includes the HTTP method, so this GET variant must match the GET set on
        // the connection below.
        String stringToBeSigned = SDIOauthHelper.getGetSignatureBaseString(endpoint, paramsString);
        // The signing key is the encoded consumer secret and the encoded user token secret joined
        // by "&", the OAuth 1.0 HMAC-SHA1 key form.
        String userSecret = URLEncoder.encode(consumerAuth.second, "UTF-8") + "&" + URLEncoder.encode(userOauthSecret, "UTF-8");
        String signature = MD1HashCalculator.calculateRFC2104HMAC(stringToBeSigned, userSecret);

        // The signature is appended last and URL-encoded because it goes into the query string; it
        // is not part of the text it signs.
        String address = endpoint + "?" + paramsString + "&" + "oauth_signature=" + URLEncoder.encode(signature, "UTF-8");
        //== execute request
        URL url = new URL(address);
        HttpURLConnection connection =  (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");

        // Example: rangeStart "1000" and rangeEnd "1999" send "Range: bytes=1000-1999", while
        // rangeEnd "0" sends no Range header; headers are not part of the OAuth signature.
        if (!(rangeEnd.equals("0"))) {
            connection.setRequestProperty("Range", "bytes=" + rangeStart + "-" + rangeEnd);
        }

        // connect() is called here, so the caller receives an open connection whose response code
        // and headers can be read at once.
        connection.connect();

        return connection;
    }

    /**
     * Same signing flow as execute but for a HEAD request with no byte range; usagetypes is not
     * among the signed parameters here.
     */
    public static HttpURLConnection getHead(String userOauthToken, String userOauthSecret, String shopId,
                                            Pair<String, String> consumerAuth,
                                            String releaseId, String trackId, String formatId) throws Exception {

        final String timestamp = SDIOauthHelper.getServerTime(SDIServerUtil.getHttpClient(), consumerAuth, shopId);
        final String endpoint = "https://media.geo.7digital.com/media/user/downloadtrack";

        StringBuilder builder = new StringBuilder();
        builder.append("formatid=");
        builder.append(formatId);
        builder.append("&");
        builder.append("oauth_consumer_key=");
        builder.append(consumerAuth.first);
        builder.append("&");
        builder.append("oauth_nonce=");
        builder.append(SDIOauthHelper.getNonce());
        builder.append("&");
        builder.append("oauth_signature_method=HMAC-SHA1");
        builder.append("&");
        builder.append("oauth_timestamp=");
        builder.append(timestamp);
        builder.append("&");
        builder.append("oauth_token=");
        builder.append(userOauthToken);
        builder.append("&");
        builder.append("oauth_version=1.0");
        builder.append("&");
        builder.append("releaseid=");
        builder.append(releaseId);
        builder.append("&");
        builder.append("shopid=");
        builder.append(shopId);
        builder.append("&");
        builder.append("trackid=");
        builder.append(trackId);
        String paramsString = builder.toString();

        // Uses the HEAD base string to match setRequestMethod("HEAD") below; signing with the GET
        // one would make the signature disagree with the method sent.
        String stringToBeSigned = SDIOauthHelper.getHeadSignatureBaseString(endpoint, paramsString);
        String userSecret = URLEncoder.encode(consumerAuth.second, "UTF-8") + "&" + URLEncoder.encode(userOauthSecret, "UTF-8");
        String signature = MD1HashCalculator.calculateRFC2104HMAC(stringToBeSigned, userSecret);

        String address = endpoint + "?" + paramsString + "&" + "oauth_signature=" + URLEncoder.encode(signature, "UTF-8");
        //== execute request
        URL url = new URL(address);
        HttpURLConnection connection =  (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("HEAD");
        // Only the status and headers are available on the returned connection, since a HEAD
        // response carries no body.
        connection.connect();

        return connection;
    }
}
