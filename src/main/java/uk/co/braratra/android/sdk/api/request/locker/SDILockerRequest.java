/*
 * Fetches a page of the user's locker, meaning the purchased releases and their tracks, through a
 * signed OAuth 1.0 GET sent on a Volley request queue, and turns the JSON reply into an SDILocker.
 * Both public methods share the same steps: a server timestamp, alphabetically ordered and
 * URL-encoded query parameters, an HMAC signature, a string request whose reply is awaited,
 * Jackson parsing into the private mapping classes below, then CreateLockerData to copy the mapped
 * fields into the SDILocker model. They differ only in their query parameters. A Result holds
 * SUCCESS with a locker or FAILURE_UNKNOWN with null, while a missing response and any signing,
 * network or parsing error are thrown instead.
 */
package uk.co.braratra.android.sdk.api.request.locker;

import android.util.Pair;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import uk.co.braratra.android.sdk.api.object.SDIArtist;
import uk.co.braratra.android.sdk.api.object.SDILocker;
import uk.co.braratra.android.sdk.api.object.SDIRelease;
import uk.co.braratra.android.sdk.api.request.abs.SDIAbsJsonRequest;
import uk.co.braratra.android.sdk.core.SDIConstants;
import uk.co.braratra.android.sdk.core.SDICore;
import uk.co.braratra.android.sdk.util.SDIOauthHelper;
import uk.co.braratra.android.sdk.util.SDIServerUtil;
import uk.co.braratra.android.sdk.util.VolleyUtil;
import uk.co.braratra.android.sdk.util.external.MD1HashCalculator;

public class SDILockerRequest extends SDIAbsJsonRequest<SDILockerRequest.Result> {

    /**
     * Top-level shape of the reply; only status and locker are read, and a reply counts as a
     * success only when status is exactly "ok" and locker is present.
     */
    private static final class JsonResponse {
        @JsonProperty("version")
        private String mVersion;
        @JsonProperty("status")
        private String mStatus;
        @JsonProperty("locker")
        private LockerItem mLocker;
    }

    private static final class LockerItem {
        @JsonProperty("lockerReleases")
        private LockerReleases mLockerReleases;
    }

    /**
     * Paging values are copied into the SDILocker unchanged; lockerRelease must be present, since
     * CreateLockerData calls size() on it without a null check.
     */
    private static final class LockerReleases {
        @JsonProperty("page")
        private int mPage;
        @JsonProperty("pageSize")
        private int mPageSize;
        @JsonProperty("totalItems")
        private int mTotalItems;
        @JsonProperty("lockerRelease")
        private List<LockerRelease> mLockerRelease;
    }

    /**
     * One purchased release; available is copied to its release entry only when the release passes
     * the artist, label and licensor check, and lockerTracks must be present for the track loop.
     */
    private static final class LockerRelease {
        @JsonProperty("release")
        private JsonRelease mRelease;
        @JsonProperty("available")
        private boolean mAvailable;
        @JsonProperty("lockerTracks")
        private LockerTracks mLockerTracks;
    }

    private static final class LockerTracks {
        @JsonProperty("lockerTrack")
        private List<LockerTrack> mLockerTrack;
    }

    /**
     * One purchased track with its purchase data; remainingDownloads, together with the format,
     * decides in CreateLockerData whether the track is added.
     */
    private static final class LockerTrack {
        @JsonProperty("track")
        private JsonTrack mTrack;
        @JsonProperty("purchaseId")
        private int mPurchaseId;
        @JsonProperty("remainingDownloads")
        private int mRemainingDownloads;
        @JsonProperty("completeAlbumPurchase")
        private boolean mCompleteAlbumPurchase;
        @JsonProperty("purchaseDate")
        private Date mPurchaseDate;

        /**
         * May be missing or empty, in which case CreateLockerData adds the track with placeholder
         * download values.
         */
        @JsonProperty("downloadUrls")
        private DownloadUrls mDownloadUrls;

        int getPurchaseId() {
            return mPurchaseId;
        }

        int getRemainingDownloads() {
            return mRemainingDownloads;
        }

        boolean getCompleteAlbumPurchase() {
            return mCompleteAlbumPurchase;
        }

        Date getPurchaseDate() {
            return mPurchaseDate;
        }
    }

    private static final class DownloadUrls {
        @JsonProperty("downloadUrl")
        private List<DownloadUrl> mDownloadUrl;
    }

    /**
     * Only the first download URL of a track is used.
     */
    private static final class DownloadUrl {
        @JsonProperty("url")
        private String mUrl;
        @JsonProperty("format")
        private Format mFormat;

        public String getUrl() {
            return mUrl;
        }
    }

    /**
     * id is passed to SDILocker.isMusicFile and is stored, together with bitRate and drmFree, in
     * the track entry.
     */
    private static final class Format {
        @JsonProperty("id")
        private int mId;
        @JsonProperty("fileFormat")
        private String mFileFormat;
        @JsonProperty("bitRate")
        private int mBitRate;
        @JsonProperty("drmFree")
        private boolean mDrmFree;

        public int getId() { return mId; }

        String getFileFormat() {
            return mFileFormat;
        }

        int getBitRate() {
            return mBitRate;
        }

        boolean getDrmFree() {
            return mDrmFree;
        }
    }

    /**
     * Only SUCCESS and FAILURE_UNKNOWN are returned by this class; the other values are not set
     * anywhere in it.
     */
    public enum ResultCode {
        SUCCESS, FAILURE_INVALID_CREDENTIALS,FAILURE_NETWORK, FAILURE_UNKNOWN, FAILURE_CONSUMER_UNAUTHORISED
    }

    /**
     * mSDILocker is null whenever the code is not SUCCESS, so callers check the code before
     * reading the locker.
     */
    public static class Result {
        SDILocker mSDILocker;
        private final ResultCode mResultCode;
        private Result(ResultCode resultCode, SDILocker locker) {
            mResultCode = resultCode;
            mSDILocker = locker;
        }

        public ResultCode getResultCode() {
            return mResultCode;
        }

        public SDILocker getSDILocker() {
            return mSDILocker;
        }
    }


    /**
     * Waits for the response, since the parsed result is returned directly; sortOrder and
     * pageNumber are sent as the sort and page query values.
     */
    public static Result execute(RequestQueue requestQueue, String userOauthToken, String userOauthSecret,
                                 String sortOrder, String pageNumber, Pair<String, String> consumerAuth,
                                 String shopId
    ) throws Exception {
        // The timestamp comes from the server rather than from the device clock, so the signature
        // does not depend on the phone's time.
        final String timestamp = SDIOauthHelper.getServerTime(SDIServerUtil.getHttpClient(), consumerAuth, shopId);
        String endpoint = SDIConstants.ENDPOINT_LOCKER;

        // Names are appended in sorted order (imagesize, oauth_*, page, shopid, sort, usagetypes)
        // as the OAuth 1.0 base string requires; each value is URL-encoded before signing, so the
        // signed text and the sent query are the same string.
        StringBuilder builder = new StringBuilder();
        builder.append("imagesize=100");
        builder.append("&");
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
        builder.append("oauth_token=");
        builder.append(URLEncoder.encode(userOauthToken, "UTF-8"));
        builder.append("&");
        builder.append("page=");
        builder.append(URLEncoder.encode(pageNumber, "UTF-8"));
        builder.append("&");
        builder.append("shopid=");
        builder.append(URLEncoder.encode(shopId, "UTF-8"));
        builder.append("&");
        builder.append("sort=");
        builder.append(URLEncoder.encode(sortOrder, "UTF-8"));
        builder.append("&");
        builder.append("usagetypes=download");

        String paramsString = builder.toString();

        // The base string is built for GET, matching Request.Method.GET used below.
        String stringToBeSigned = SDIOauthHelper.getGetSignatureBaseString(endpoint, paramsString);
        // Key is the encoded consumer secret, "&", then the encoded user token secret.
        String userSecret = URLEncoder.encode(consumerAuth.second, "UTF-8") + "&" + URLEncoder.encode(userOauthSecret, "UTF-8");
        String signature = MD1HashCalculator.calculateRFC2104HMAC(stringToBeSigned, userSecret);

        // The signature follows the signed parameters and is URL-encoded for the query string.
        String address  = endpoint + "?" + paramsString + "&" + "oauth_signature=" + URLEncoder.encode(signature, "UTF-8");

        final VolleyUtil.CacheEntryRequestParams params = new VolleyUtil.CacheEntryRequestParams(requestQueue, Request.Method.GET, address);
        params.addHeader("Accept", "application/json");
        addUserAgent(params);
        final VolleyUtil.CacheEntryResponse cacheEntryResponse = VolleyUtil.executeStringRequest(params);
        // A missing response or body throws IllegalStateException rather than returning a failure
        // Result.
        if (null == cacheEntryResponse || null == cacheEntryResponse.getResponse()) {
            throw new IllegalStateException("response invalid: " + cacheEntryResponse);
        }
        final ObjectMapper mapper = SDICore.getMapper();
        final String serializedResponse = (String) cacheEntryResponse.getResponse();

        final JsonResponse parsedResponse = mapper.readValue(serializedResponse, JsonResponse.class);
        // Any other status, or a reply without a locker, maps to FAILURE_UNKNOWN.
        if (null != parsedResponse && "ok".equals(parsedResponse.mStatus) && null != parsedResponse.mLocker) {
            SDILocker locker_data = CreateLockerData(parsedResponse);
            return new Result(ResultCode.SUCCESS, locker_data);
        }

        return new Result(ResultCode.FAILURE_UNKNOWN, null);
    }

    /**
     * Same flow as execute, but puts releaseId and trackId in the query instead of imagesize, page
     * and sort; the result is a full SDILocker whose track entries carry the remaining download
     * count.
     */
    public static Result getRemainingCount(RequestQueue requestQueue, String userOauthToken, String userOauthSecret,
                                           Pair<String, String> consumerAuth,
                                            String shopId, String releaseId, String trackId) throws Exception {

        final String timestamp = SDIOauthHelper.getServerTime(SDIServerUtil.getHttpClient(), consumerAuth, shopId);
        final String endpoint = SDIConstants.ENDPOINT_LOCKER;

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
        builder.append("oauth_token=");
        builder.append(URLEncoder.encode(userOauthToken, "UTF-8"));
        builder.append("&");
        builder.append("releaseId=");
        builder.append(URLEncoder.encode(releaseId, "UTF-8"));
        builder.append("&");
        builder.append("shopid=");
        builder.append(URLEncoder.encode(shopId, "UTF-8"));
        builder.append("&");
        builder.append("trackId=");
        builder.append(URLEncoder.encode(trackId, "UTF-8"));
        builder.append("&");
        builder.append("usagetypes=download");

        String paramsString = builder.toString();

        String stringToBeSigned = SDIOauthHelper.getGetSignatureBaseString(endpoint, paramsString);
        String userSecret = URLEncoder.encode(consumerAuth.second, "UTF-8") + "&" + URLEncoder.encode(userOauthSecret, "UTF-8");
        String signature = MD1HashCalculator.calculateRFC2104HMAC(stringToBeSigned, userSecret);

        String address  = endpoint + "?" + paramsString + "&" + "oauth_signature=" + URLEncoder.encode(signature, "UTF-8");

        final VolleyUtil.CacheEntryRequestParams params = new VolleyUtil.CacheEntryRequestParams(requestQueue, Request.Method.GET, address);
        params.addHeader("Accept", "application/json");
        addUserAgent(params);
        final VolleyUtil.CacheEntryResponse cacheEntryResponse = VolleyUtil.executeStringRequest(params);
        if (null == cacheEntryResponse || null == cacheEntryResponse.getResponse()) {
            throw new IllegalStateException("response invalid: " + cacheEntryResponse);
        }
        final ObjectMapper mapper = SDICore.getMapper();
        final String serializedResponse = (String) cacheEntryResponse.getResponse();

        final JsonResponse parsedResponse = mapper.readValue(serializedResponse, JsonResponse.class);
        if (null != parsedResponse && "ok".equals(parsedResponse.mStatus) && null != parsedResponse.mLocker) {
            SDILocker locker_data = CreateLockerData(parsedResponse);
            return new Result(ResultCode.SUCCESS, locker_data);
        }

        return new Result(ResultCode.FAILURE_UNKNOWN, null);
    }



    /**
     * Copies the parsed reply into a new SDILocker: page details first, then one release entry per
     * locker release, each holding the tracks that pass the download check. It expects
     * mLockerReleases, its list and each release's track list to be present; a missing one raises
     * NullPointerException.
     */
    private static SDILocker CreateLockerData (JsonResponse jsonResponse)
    {
        SDILocker mlockerdata = new SDILocker();
        mlockerdata.setPageDetails(jsonResponse.mLocker.mLockerReleases.mPage, jsonResponse.mLocker.mLockerReleases.mPageSize, jsonResponse.mLocker.mLockerReleases.mTotalItems);
        List<LockerRelease> mlockerReleaseData = jsonResponse.mLocker.mLockerReleases.mLockerRelease;

        for (int i = 0; i < mlockerReleaseData.size(); i++ )
        {
            // The entry is added before the null checks, so a release missing its artist, label or
            // licensor still leaves an empty entry with no details, tracks or availability set.
            SDILocker.lockerReleaseData data = mlockerdata.AddReleaseDataList();
            SDIArtist artist = mlockerReleaseData.get(i).mRelease.getArtist();
            SDIRelease.SDILabel label = mlockerReleaseData.get(i).mRelease.getLabel();
            SDIRelease.SDILicensor licensor = mlockerReleaseData.get(i).mRelease.getLicensor();
            if (artist == null || label == null || licensor == null)
                continue;

            data.getmRelease().setReleaseDetails(mlockerReleaseData.get(i).mRelease.getExternalId(),
                    mlockerReleaseData.get(i).mRelease.getTitle(),
                    mlockerReleaseData.get(i).mRelease.getType(),
                    mlockerReleaseData.get(i).mRelease.getBarcode(),
                    artist.getExternalId(),
                    artist.getName(),
                    artist.getAppearsAs(),
                    artist.getUrl(),
                    artist.getSlug(),
                    mlockerReleaseData.get(i).mRelease.getUrl(),
                    mlockerReleaseData.get(i).mRelease.getSlug(),
                    mlockerReleaseData.get(i).mRelease.getImage(),
                    mlockerReleaseData.get(i).mRelease.getReleaseDate(),
                    label.getId(),
                    label.getName(),
                    licensor.getmId(),
                    licensor.getName()
            );
            // Track entries are added in the order they appear in the reply.
            List<LockerTrack> mspecificLockerReleaseData = mlockerReleaseData.get(i).mLockerTracks.mLockerTrack;

            for (int j = 0; j < mspecificLockerReleaseData.size(); j++) {
                LockerTrack thisTrack = mspecificLockerReleaseData.get(j);
                SDIArtist artistinfoForTrack = thisTrack.mTrack.getArtist();

                // Only the first download URL is taken; a missing or empty list leaves
                // downloadDetails null.
                DownloadUrl downloadDetails = null;
                if (null != thisTrack.mDownloadUrls &&
                        null != thisTrack.mDownloadUrls.mDownloadUrl &&
                        thisTrack.mDownloadUrls.mDownloadUrl.size() > 0) {
                    downloadDetails = thisTrack.mDownloadUrls.mDownloadUrl.get(0);

                }
                // Without a download URL the track is still added, with an empty URL, format id
                // -1, bit rate 0 and drmFree true as placeholders.
                if (downloadDetails == null)
                data.addTrackList().setTrackDetails(
                        thisTrack.mTrack.getExternalId(),
                        thisTrack.mTrack.getTitle(),
                        artistinfoForTrack.getExternalId(),
                        artistinfoForTrack.getName(),
                        artistinfoForTrack.getAppearsAs(),
                        artistinfoForTrack.getUrl(),
                        artistinfoForTrack.getSlug(),
                        thisTrack.mTrack.getTrackNumber(),
                        thisTrack.mTrack.getDuration(),
                        thisTrack.mTrack.getIsrc(),
                        thisTrack.mTrack.getUrl(),
                        thisTrack.mTrack.getDisc(),
                        thisTrack.mTrack.getNumber(),
                        thisTrack.getRemainingDownloads(),
                        thisTrack.getPurchaseId(),
                        thisTrack.getPurchaseDate(),
                        thisTrack.getCompleteAlbumPurchase(),
                        "",
                        -1L,
                        0L,
                        true
                );
                else if (thisTrack.getRemainingDownloads() <= 0 || SDILocker.isMusicFile((downloadDetails.mFormat.getId())))
                {
                    // Reached when remainingDownloads is 0 or less, or when isMusicFile returns
                    // true for the format id. Example: a track with 3 remaining downloads whose
                    // format id makes isMusicFile return false is not added at all, while the same
                    // track with 0 remaining is added with its URL.
                    data.addTrackList().setTrackDetails(
                            thisTrack.mTrack.getExternalId(),
                            thisTrack.mTrack.getTitle(),
                            artistinfoForTrack.getExternalId(),
                            artistinfoForTrack.getName(),
                            artistinfoForTrack.getAppearsAs(),
                            artistinfoForTrack.getUrl(),
                            artistinfoForTrack.getSlug(),
                            thisTrack.mTrack.getTrackNumber(),
                            thisTrack.mTrack.getDuration(),
                            thisTrack.mTrack.getIsrc(),
                            thisTrack.mTrack.getUrl(),
                            thisTrack.mTrack.getDisc(),
                            thisTrack.mTrack.getNumber(),
                            thisTrack.getRemainingDownloads(),
                            thisTrack.getPurchaseId(),
                            thisTrack.getPurchaseDate(),
                            thisTrack.getCompleteAlbumPurchase(),
                            downloadDetails.getUrl(),
                            downloadDetails.mFormat.getId(),
                            downloadDetails.mFormat.getBitRate(),
                            downloadDetails.mFormat.getDrmFree());
                }
                }
            // Only releases that passed the artist, label and licensor check reach this line.
            data.setAvailable(mlockerReleaseData.get(i).mAvailable);
        }
        // Returns the model even when no release passed the checks.
        return mlockerdata;
    }
}
