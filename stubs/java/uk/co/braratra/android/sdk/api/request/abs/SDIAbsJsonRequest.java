// Stand-in for the music-store SDK's JSON request base (uk.co.braratra SDK, not served by any registry).
package uk.co.braratra.android.sdk.api.request.abs;

import com.fasterxml.jackson.annotation.JsonProperty;

import uk.co.braratra.android.sdk.api.object.SDIArtist;
import uk.co.braratra.android.sdk.api.object.SDIRelease;
import uk.co.braratra.android.sdk.core.SDICore;
import uk.co.braratra.android.sdk.util.VolleyUtil;

/**
 * Base of the requests that answer JSON, with the JSON shapes they share.
 *
 * @param <T> the result type of the request
 */
public abstract class SDIAbsJsonRequest<T> {

    /**
     * Sends the SDK's User-Agent with the request.
     */
    protected static void addUserAgent(VolleyUtil.CacheEntryRequestParams params) {
        params.addHeader("User-Agent", SDICore.getUserAgent());
    }

    /**
     * A release inside a response.
     */
    protected static class JsonRelease extends SDIRelease {
    }

    /**
     * A track inside a response.
     */
    protected static class JsonTrack {
        @JsonProperty("id")
        private String mExternalId;
        @JsonProperty("title")
        private String mTitle;
        @JsonProperty("artist")
        private SDIArtist mArtist;
        @JsonProperty("trackNumber")
        private long mTrackNumber;
        @JsonProperty("duration")
        private long mDuration;
        @JsonProperty("isrc")
        private String mIsrc;
        @JsonProperty("url")
        private String mUrl;
        @JsonProperty("discNumber")
        private long mDisc;
        @JsonProperty("number")
        private long mNumber;

        public String getExternalId() {
            return mExternalId;
        }

        public String getTitle() {
            return mTitle;
        }

        public SDIArtist getArtist() {
            return mArtist;
        }

        public long getTrackNumber() {
            return mTrackNumber;
        }

        /** Length in seconds. */
        public long getDuration() {
            return mDuration;
        }

        public String getIsrc() {
            return mIsrc;
        }

        public String getUrl() {
            return mUrl;
        }

        public long getDisc() {
            return mDisc;
        }

        public long getNumber() {
            return mNumber;
        }
    }
}
