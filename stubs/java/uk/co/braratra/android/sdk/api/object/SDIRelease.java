// Stand-in for the music-store SDK's release object (uk.co.braratra SDK, not served by any registry).
package uk.co.braratra.android.sdk.api.object;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * A release (album or single) as the store API returns it.
 */
public class SDIRelease {

    @JsonProperty("id")
    private String mExternalId;

    @JsonProperty("title")
    private String mTitle;

    @JsonProperty("type")
    private String mType;

    @JsonProperty("barcode")
    private String mBarcode;

    @JsonProperty("artist")
    private SDIArtist mArtist;

    @JsonProperty("url")
    private String mUrl;

    @JsonProperty("slug")
    private String mSlug;

    @JsonProperty("image")
    private String mImage;

    @JsonProperty("releaseDate")
    private Date mReleaseDate;

    @JsonProperty("label")
    private SDILabel mLabel;

    @JsonProperty("licensor")
    private SDILicensor mLicensor;

    public String getExternalId() {
        return mExternalId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        return mType;
    }

    public String getBarcode() {
        return mBarcode;
    }

    public SDIArtist getArtist() {
        return mArtist;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getSlug() {
        return mSlug;
    }

    /** Address of the cover art. */
    public String getImage() {
        return mImage;
    }

    public Date getReleaseDate() {
        return mReleaseDate;
    }

    public SDILabel getLabel() {
        return mLabel;
    }

    public SDILicensor getLicensor() {
        return mLicensor;
    }

    /**
     * The record label of a release.
     */
    public static class SDILabel {
        @JsonProperty("id")
        private long mId;

        @JsonProperty("name")
        private String mName;

        public long getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * The licensor of a release.
     */
    public static class SDILicensor {
        @JsonProperty("id")
        private long mId;

        @JsonProperty("name")
        private String mName;

        public long getmId() {
            return mId;
        }

        public String getName() {
            return mName;
        }
    }
}
