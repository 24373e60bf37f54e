/*
 * Builds the text and image that describe the current track for sharing. The constructor captures
 * the player's latest track info and the current media item once, and every getter reads those
 * captured values, so a creater reflects the track as it was when the creater was built.
 * getMessageCreater is the entry point: it builds the concrete subclass and sets the brand.
 * Callers then ask for getTweetsMessage and getTweetsImageUri, which hand off to the subclass's
 * createMessage and createImageUri. Subclasses compose their output from the protected getters
 * here, which turn missing data into empty strings or null.
 */
package com.obmelio.ru.musicplayer.share.creater;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.obmelio.AudioTrackInfo;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemProperty;
import com.obmelio.MusicPlayer;
import com.obmelio.configuration.Configuration;
import com.obmelio.ru.musicplayer.share.creater.dap.DAPMessageCreater;
import com.obmelio.ru.musicplayer.util.PlayerCommon;

import java.io.File;

import unnamed.nolog;

public abstract class AbsMessageCreater {

    private static final String	TAG					= AbsMessageCreater.class.getSimpleName();

    /**
     * Captured at construction and null when no item is current; every getter checks for that
     * before reading it.
     */
    private final MediaItem mCurItem;
    /**
     * May be null; the format, bit depth and sampling rate getters then return an empty string.
     */
    private final AudioTrackInfo   mAudioTrackInfo;
    private final Context				mContext;

    /**
     * Column 1, "_data", is the one that getAlbumArtPath reads.
     */
    private static final String[]	ALBUM_ART_PROJECTION    = new String[] {
                                                                "album_id",
                                                                "_data" };
    protected static final String   OMITTED_STRING          = "...";
    private static final String HI_RES_HASH_TAG = " #highresaudio";

    /**
     * Stays null unless getMessageCreater matched a known brand value.
     */
    private String mBrand;

    /**
     * Both arguments are required; reading the player and current item here fixes the data that
     * later messages use.
     */
    protected AbsMessageCreater(final Context context, final MusicPlayer player) {
        if (context == null || player == null) {
            throw new IllegalArgumentException("Context and  MusicPlayer objects is null.");
        }

        mAudioTrackInfo = player.getLatestAudioTrackInfo();
        mCurItem = PlayerCommon.getCurrentItem();
        mContext = context;
    }


    /**
     * Prefers the stored file path and falls back to the media-provider content URI when the path
     * is null or empty; returns null when neither is set.
     */
    private String getAlbumArtFilePath(MediaItem item) {
        String artworkPath = item.getString(MediaItemProperty.AlbumArtFilePath);
        if (artworkPath == null || artworkPath.isEmpty()) {
            artworkPath = item.getString(MediaItemProperty.MediaProviderAlbumArtContentUri);
        }
        return artworkPath;
    }

    /**
     * Gets album art path.
     *
     * @param albumArtUri
     *            Album art URI.
     * @return Album art path or an empty string.
     */
    private String getAlbumArtPath(final String albumArtUri) {
        Uri albumArtPathUri = Uri.parse(albumArtUri);

        String albumArtPath = "";
        // Queries with the two-column projection; only the first row is read, and its "_data"
        // column becomes the result, otherwise the empty string stays.
        Cursor cursor = mContext.getContentResolver().query(
                albumArtPathUri,
                ALBUM_ART_PROJECTION,
                null,
                null,
                null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    albumArtPath = cursor.getString(1);
                } catch (Exception ex) {
                    // A failed column read is printed and the empty result is kept.
                    ex.printStackTrace();
                }
            }
        } finally {
            // Closing in finally releases the cursor even when reading throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return albumArtPath;
    }

    /**
     * Always builds a DAPMessageCreater. Brand 1 sets "obmelio" and brand 0 sets "pioneer"; any
     * other value leaves the brand unset.
     */
    public static AbsMessageCreater getMessageCreater(Context context, MusicPlayer player) {
        // setBrand is private, so this factory is the only place a brand is assigned.
        AbsMessageCreater creater = new DAPMessageCreater(context, player);
        int brand = Configuration.getProductBrand();
        if (brand == 1) {
            creater.setBrand("obmelio");
        } else if (brand == 0) {
            creater.setBrand("pioneer");
        }
        return creater;
    }

    private void setBrand(String brand) {
        mBrand = brand;
    }

    /**
     * Creates Uri to send to twitter.
     *
     * @return Send to twitter URI.
     */
    public Uri getTweetsImageUri() {
        return createImageUri();
    }

    abstract protected Uri createImageUri();

    /**
     * Gets the string to send to twitter.
     *
     * @param maxMessageLength
     *            Maximum length of messages.
     * @return A string to send to twitter.
     */
    public String getTweetsMessage(final int maxMessageLength) {
        return createMessage(maxMessageLength);
    }

    abstract protected String createMessage(final int maxMessageLength);

    /**
     * Gets the artwork location to share.
     *
     * @return Artwork URI string, or an empty string if there is no artwork.
     */
    protected final String getArtWorkPath() {
        // Tries three sources in order: embedded image bytes, then a stored path or content URI,
        // then nothing.
        if(mCurItem != null) {
            // Artwork
            final byte[] artwork = mCurItem.getImageData(MediaItemProperty.AlbumArtImageData);
            if (artwork.length > 0) {
                // Embedded bytes are written to a new temp file first, because FileProvider can
                // only build a URI for a file.
                final String tempFilePath = AlbumArtCreater.createTempFile(mContext,
                        artwork);
                nolog.log();
                // Share the file through a content URI of the file provider
                Uri shareFileUri = FileProvider.getUriForFile(mContext, "com.obmelio.ru.musicplayer.fileprovider",
                        new File(tempFilePath));
                return shareFileUri.toString();
            } else {
                String artworkPath = getAlbumArtFilePath(mCurItem);
                if (artworkPath == null) {
                    return "";
                }
                // Media-store album art URIs are already content URIs, so they are returned
                // unchanged instead of being wrapped.
                if(artworkPath.startsWith("content://media/external/audio/albumart/")) {
                    return artworkPath;
                }
                // Any other non-empty value is treated as a local file path and exposed through
                // the file provider.
                if (!artworkPath.isEmpty()) {
                    nolog.log();
                    // Share the file through a content URI of the file provider
                    Uri shareFileUri = FileProvider.getUriForFile(mContext, "com.obmelio.ru.musicplayer.fileprovider",
                            new File(artworkPath));
                    return shareFileUri.toString();
                }
            }
        }

        return "";
    }

    /**
     * Gets artist name.
     *
     * @return Artist name.
     */
    protected final String getArtistName() {
        String artistName = null;
        if(mCurItem != null) {
            artistName = mCurItem.getString(MediaItemProperty.Artist);
        }
        // An empty artist is reported as null, so callers need only a null check; a missing item
        // also gives null.
        return (artistName != null && (artistName.length() == 0)) ? null
                : artistName;
    }

    protected final String getBitDepth(){
        if (mAudioTrackInfo != null) {
            return PlayerCommon.getBitDepth(mAudioTrackInfo);
        } else {
            return "";
        }
    }

    protected final Context getContext() {
        return mContext;
    }

    /**
     * Gets device hash tag.
     *
     * @return Device hash tag.
     */
    protected final String getDeviceHashTag() {
        final int productType = Configuration.getProductType();
        if (productType == 1) {
            // Hyphens become underscores, so a model "AB-100" yields "#AB_100".
            return "#" + Build.MODEL.replace('-', '_');
        } else {
            return "#" + "hfplayer";
        }

    }

    protected final String getHiresHashTag(){
        if (mCurItem == null) {
            return "";
        } else {
            return "";
        }
    }

    protected final String getOriginalSamplingRate(){
        if (mAudioTrackInfo != null) {
            return PlayerCommon.getOriginalSamplingRateString(mAudioTrackInfo);
        } else {
            return "";
        }
    }

    /**
     * Without track info the result is empty. With track info it always ends in a space, so an
     * output format code of 0 yields " ", and a formatted name yields that name plus a space,
     * ready to sit before the title.
     */
    protected final String getOutputFormat(){
        String outputFormat = "";
        if (mAudioTrackInfo == null) {
			return outputFormat;
        }

        if (mAudioTrackInfo.getOutputFormat() != 0) {
            outputFormat = PlayerCommon.getOutputFormatString(mAudioTrackInfo);
        }
        if (outputFormat == null) {
            outputFormat = "";
        }
        if (outputFormat != null) {
            outputFormat += " ";
        }
        return outputFormat;
    }

    /**
     * Gets music title.
     *
     * @return Music title.
     */
    protected final String getTitle() {
        String title = null;
        if(mCurItem != null) {
            title = mCurItem.getString(MediaItemProperty.ContentTitle);
        }
        // A missing item or title gives an empty string, never null.
        return title == null ? "" : title;
    }

    /**
     * Is artist name null or empty?
     *
     * @return true = artist name is null or empty, false = artist name is set.
     */
    protected final boolean isArtistNameNull() {
        String artistName = null;
        if(mCurItem != null) {
            artistName = mCurItem.getString(MediaItemProperty.Artist);
        }
        // Also true when there is no current item.
        return artistName == null ? true : artistName.isEmpty();
    }

    protected final String getBrandHashTag() {
        // With no brand set, string concatenation gives "#null".
        return "#" + mBrand;
    }
}
