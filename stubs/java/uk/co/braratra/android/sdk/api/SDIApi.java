// Stand-in for the music-store SDK's entry point (uk.co.braratra SDK, not served by any registry).
package uk.co.braratra.android.sdk.api;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.net.HttpURLConnection;

import uk.co.braratra.android.sdk.api.request.download.SDIDownloadRequest;
import uk.co.braratra.android.sdk.api.request.locker.SDILockerRequest;
import uk.co.braratra.android.sdk.api.request.login.SDILoginUserRequest;
import uk.co.braratra.android.sdk.core.SDICore;
import uk.co.braratra.android.sdk.util.SDIServerUtil;

/**
 * The store API as the app calls it: sign-in, locker and download, each signed with the app's
 * OAuth consumer. The calls block; run them off the main thread.
 */
public class SDIApi {

    private final RequestQueue mRequestQueue;
    private final SDIServerUtil.OauthConsumer mOauthConsumer;

    public SDIApi(Context context, RequestQueue requestQueue, SDIServerUtil.OauthConsumer oauthConsumer) {
        mRequestQueue = requestQueue;
        mOauthConsumer = oauthConsumer;
        SDICore.setApplicationName(context.getPackageName());
    }

    public Login login() {
        return new Login();
    }

    public Locker locker() {
        return new Locker();
    }

    public Download download() {
        return new Download();
    }

    public class Login {
        public SDILoginUserRequest.Result execute(String emailAddress, String password, String shopId) throws Exception {
            return SDILoginUserRequest.execute(mRequestQueue, emailAddress, password, mOauthConsumer.getConsumerAuth(), shopId);
        }
    }

    public class Locker {
        public SDILockerRequest.Result getLocker(String token, String secret, String sortOrder, String page, String shopId) throws Exception {
            return SDILockerRequest.execute(mRequestQueue, token, secret, sortOrder, page, mOauthConsumer.getConsumerAuth(), shopId);
        }

        public SDILockerRequest.Result getRemainingCount(String token, String secret, String shopId, String releaseId, String trackId) throws Exception {
            return SDILockerRequest.getRemainingCount(mRequestQueue, token, secret, mOauthConsumer.getConsumerAuth(), shopId, releaseId, trackId);
        }
    }

    public class Download {
        /**
         * Opens the signed download of one track; rangeEnd "0" asks for the whole file.
         */
        public HttpURLConnection execute(String token, String secret, String shopId, String releaseId, String trackId,
                                         String formatId, String rangeStart, String rangeEnd) throws Exception {
            return SDIDownloadRequest.execute(token, secret, shopId, mOauthConsumer.getConsumerAuth(), releaseId, trackId,
                    formatId, rangeStart, rangeEnd);
        }
    }
}
