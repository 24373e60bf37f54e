// Stand-in for the music-store SDK's artist object (uk.co.braratra SDK, not served by any registry).
package uk.co.braratra.android.sdk.api.object;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An artist as the store API returns it.
 */
public class SDIArtist {

    @JsonProperty("id")
    private String mExternalId;

    @JsonProperty("name")
    private String mName;

    @JsonProperty("appearsAs")
    private String mAppearsAs;

    @JsonProperty("slug")
    private String mSlug;

    @JsonProperty("url")
    private String mUrl;

    public String getExternalId() {
        return mExternalId;
    }

    public String getName() {
        return mName;
    }

    public String getAppearsAs() {
        return mAppearsAs;
    }

    public String getSlug() {
        return mSlug;
    }

    public String getUrl() {
        return mUrl;
    }
}
