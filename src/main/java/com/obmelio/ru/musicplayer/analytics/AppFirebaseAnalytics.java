/*
 * Reports player usage to Firebase Analytics as named events and user properties, behind the
 * AbsAppAnalytics interface. Each public method gathers values (track metadata, sampling rates,
 * format codes, tab indexes, item counts), turns codes into short fixed strings or bucketed
 * ranges, cuts free text to 100 characters, and passes a Bundle to the private logEvent or
 * setUserProperty. Those two gates re-read consent through isCollectionEnabled on every call, so
 * nothing reaches Firebase while the user has not agreed. The FirebaseAnalytics instance and the
 * Context are fixed at construction, and the package-private constructor limits creation to this
 * package.
 */
package com.obmelio.ru.musicplayer.analytics;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obmelio.AudioTrackInfo;
import com.obmelio.DownloaderService;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemProperty;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.util.AnaliticsUtility;

import unnamed.nolog;

public class AppFirebaseAnalytics extends AbsAppAnalytics {

    private static final String TAG = "AppFirebaseAnalytics";
    private static final boolean DEBUG = false;

    // Maximum string length for Firebase parameter value.
    private static final int PARAM_STRING_LENGTH_UPPER_LIMIT = 100;

    /**
     * Obtained once in the constructor and used for every event, user property and collection
     * switch.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Only read by the AnaliticsUtility consent branch of isCollectionEnabled.
     */
    private Context mContext;

    /*package*/ AppFirebaseAnalytics(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mContext = context;
    }

    @Override
    public void setLogEventCollectionEnabled(boolean enable) {
    }

    @Override
    public boolean isCollectionEnabled() {

        // The two literals are equal, so consent is read from the SettingManager analytics flag.
        // The AnaliticsUtility branch, which would also push the result into Firebase's collection
        // switch, is not taken.
        boolean agreedToAnalytics = false;
        if ("hfplayer".equals("hfplayer")) {
            agreedToAnalytics = SettingManager.getSharedManager().getIsAnalyticsEnabled();
        } else {
            agreedToAnalytics = AnaliticsUtility.isEnabled(mContext);
            setCollectionEnabled(agreedToAnalytics);
        }

        return agreedToAnalytics;
    }

    /**
     * Sets whether analytics collection is enabled for this app on this device.
     */
    private void setCollectionEnabled(boolean enable) {

        debugLog("setCollectionEnabled() enabled[" + enable + "]");
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(enable);
    }

    /**
     * Sets a user property, only when the user has consented to analytics collection.
     * @param key
     * @param value
     */
    private void setUserProperty(@NonNull @Size(min = 1, max = 24) String key,
                                 @NonNull @Size(max = 36) String value) {
        // Consent is re-read on every call rather than cached, so a settings change applies to the
        // next property.
        if (!isCollectionEnabled()) {
            debugLog("Not user consent is not obtained.");
            return ;
        }

        mFirebaseAnalytics.setUserProperty(key, value);
    }

    /**
     * Logs an event, only when the user has consented to analytics collection.
     * @param key
     * @param params
     */
    private void logEvent(@NonNull @Size(min = 1, max = 40) String key, @Nullable Bundle params) {

        if (!isCollectionEnabled()) {
            debugLog("Not user consent is not obtained.");
            return;
        }

        // params may be null, in which case the event is sent with no parameters.
        mFirebaseAnalytics.logEvent(key, params);

        debugLog("logEvent key[" + key + "]");
        if (params != null) {
            debugLog("  params[" + params.toString() + "]");
        }
    }

    private void debugLog(String msg) {
    }

    @Nullable
    @Size(max = PARAM_STRING_LENGTH_UPPER_LIMIT)
    private String checkStringLimit(String src) {
        // Values over 100 characters keep their first 100. Null and shorter values pass through
        // unchanged, so a null title is still put into the Bundle as null.
        if (src != null && src.length() > PARAM_STRING_LENGTH_UPPER_LIMIT) {
            return src.substring(0, PARAM_STRING_LENGTH_UPPER_LIMIT);
        }

        return src;
    }

    /**
     * Uses the same 0–9 tab names as the static helper, but any other index throws
     * IllegalArgumentException, so every caller must pass a valid tab id.
     */
    @NonNull
    private String getTabIdString(int tabId) {

        String ret = null;
        switch (tabId) {
            case 0:
                ret = "Playlists";
                break;
            case 1:
                ret = "Artists";
                break;
            case 2:
                ret = "Songs";
                break;
            case 3:
                ret = "Albums";
                break;
            case 4:
                ret = "Genres";
                break;
            case 5:
                ret = "Compilations";
                break;
            case 6:
                ret = "Composers";
                break;
            case 7:
                ret = "Format";
                break;
            case 8:
                ret = "Folder";
                break;
            case 9:
                ret = "AlbumArtists";
                break;
            default:
                throw new IllegalArgumentException("Invalid tab id(=" + tabId + ")");
        }

        return ret;
    }


    // Maps a displayed format code to its name.
    @NonNull
    @Size(max = 7)
    private String getInputFormatValue(int inputFormat) {

        String ret = null;
        switch (inputFormat) {
            case AudioTrackInfo.DisplayedFormatTypeFlac:
                ret = "FLAC";
                break;
            case AudioTrackInfo.DisplayedFormatTypeAlac:
                ret = "ALAC";
                break;
            case AudioTrackInfo.DisplayedFormatTypeWav:
                ret = "WAV";
                break;
            case AudioTrackInfo.DisplayedFormatTypeMp3:
                ret = "MP3";
                break;
            case AudioTrackInfo.DisplayedFormatTypeAac:
                ret = "AAC";
                break;
            case AudioTrackInfo.DisplayedFormatTypeOgg:
                ret = "OGG";
                break;
            case AudioTrackInfo.DisplayedFormatTypeDff:
                ret = "DFF";
                break;
            case AudioTrackInfo.DisplayedFormatTypeDsd:
                ret = "DSD";
                break;
            case AudioTrackInfo.DisplayedFormatTypeDsf:
                ret = "DSF";
                break;
            case AudioTrackInfo.DisplayedFormatTypeMqa:
                ret = "MQA";
                break;
            case AudioTrackInfo.DisplayedFormatTypeAiff:
                ret = "AIFF";
                break;
            case AudioTrackInfo.DisplayedFormatTypeMqaStudio:
                ret = "MQA_S";
                break;
            // Codes not listed report "UNKNOWN". At seven characters it is the longest value here
            // and sets the @Size bound.
            default:
                ret = "UNKNOWN";
                break;
        }

        return ret;
    }


    /**
     * @param outputFormat
     * @return
     */
    @NonNull
    @Size(max = 3)
    private String getOutputFormatValue(int outputFormat) {
        String ret = null;
        switch (outputFormat) {
            // Only 1 and 2 are named; 0, negatives and any other code are reported as PCM.
            case 1:
                ret = "DOP";
                break;
            case 2:
                ret = "DSD";
                break;
            default:
                ret = "PCM";
                break;
        }

        return ret;
    }



    @Override
    public void changeLogEventCollectionEnabled() {

        // Pushes the consent currently read by isCollectionEnabled into Firebase's collection
        // switch, so Firebase-level collection matches the setting.
        if (isCollectionEnabled()) {
            setCollectionEnabled(true);
        } else {
            setCollectionEnabled(false);
        }
    }

    @Override
    public void logPurchasedItemEvent(boolean isPurchased) {

        Bundle params = new Bundle();
        // The purchase flag is sent as an int: 1 for purchased, 0 otherwise.
        int unlockedIntVal = 0;
        if (isPurchased) {
            unlockedIntVal = 1;
        }
        params.putInt("unlocked", unlockedIntVal);
        logEvent("purchased_item", params);
    }

    @Override
    public void logDspSettingEvent(@NonNull DSPSetting dspSetting) {

        // The DSPSetting decides which parameters the event carries.
        logEvent("dsp_setting", dspSetting.toBundle());
    }

    @Override
    public void logNowPlayingEvent(@NonNull MediaItem mediaItem, @NonNull AudioTrackInfo audioTrackInfo) {

        String title = mediaItem.getString(MediaItemProperty.ContentTitle);
        String artist = mediaItem.getString(MediaItemProperty.Artist);
        String album = mediaItem.getString(MediaItemProperty.Album);

        // input_fs comes from the original sampling rate and output_fs from getSamplingRate, so
        // when the two differ both values appear in one event.
        int inputFs = audioTrackInfo.getOriginalSamplingRate();
        int outputFs = audioTrackInfo.getSamplingRate();
        int inputFormat = audioTrackInfo.getDisplayedFormat();
        int outputFormat = audioTrackInfo.getOutputFormat();

        Bundle params = new Bundle();
        params.putString("title", checkStringLimit(title));
        params.putString("artist", checkStringLimit(artist));
        params.putString("album", checkStringLimit(album));
        params.putInt("input_fs", inputFs);
        params.putInt("output_fs", outputFs);
        // Format codes are sent as short names rather than raw ints. Unmatched input codes become
        // UNKNOWN and unmatched output codes become PCM.
        params.putString("input_format", getInputFormatValue(inputFormat));
        params.putString("output_format", getOutputFormatValue(outputFormat));

        logEvent("now_playing", params);
    }

    @Override
    protected void logEventPlayerUiModeImpl(int uiMode) {
        // -1 skips logging. uiMode 2 becomes "1", and any other value, for example 1, becomes "0".
        if (uiMode == -1) {
            return;
        }

        int ui_mode = 0;
        if (uiMode == 2) {
            ui_mode = 1;
        }

        Bundle params = new Bundle();
        params.putString("uimode", checkStringLimit(Integer.toString(ui_mode)));

        logEvent("playback_ui_mode", params);
    }

    @Override
    public void logEventTranslationToPlayer(int tabId) {

        if (tabId == -1) {
            return;
        }

        // -1 has already returned, so any other id outside 0–9 reaches getTabIdString and throws.
        String tab_id = getTabIdString(tabId);

        Bundle params = new Bundle();
        params.putString("tabid", checkStringLimit(tab_id));

        logEvent("playback_from", params);
    }


    @Override
    public void logEventContentsDownloadFinish(com.obmelio.jp.library.onkdownloader.TrackData trackData) {

        String title = null;
        String album = null;
        String artist = null;

        DownloaderService downloader = DownloaderService.getService();

        // Metadata is looked up through the running downloader service; if none is available, the
        // event is dropped silently.
        if (downloader == null) {
            nolog.isLoggingEnabled();
            // ignore
            return ;
        } else {
            title = downloader.getTitle(trackData);
            album = downloader.getAlbumTitle(trackData);
            artist = downloader.getArtistName(trackData);
        }

        Bundle params = new Bundle();
        params.putString("title", checkStringLimit(title));
        params.putString("album", checkStringLimit(album));
        params.putString("artist", checkStringLimit(artist));

        logEvent("download_content", params);
    }

    @Override
    public void logEventConnectUsbDevice(String iproduct) {

        Bundle params = new Bundle();
        params.putString("iproduct", checkStringLimit(iproduct));

        logEvent("usb_audio_info", params);
    }

    @Override
    public void logEventTotalContentsCount(int tabId, int count) {

        // Only negative counts return early. The tab id is not pre-checked, so an id such as -1
        // with a count of 0 throws from getTabIdString.
        if (count < 0) {
            return;
        }

        String tab_id = getTabIdString(tabId);
        Bundle params = new Bundle();
        params.putString("tabid", checkStringLimit(tab_id));
        params.putInt("count", count);

        logEvent("contents_count", params);
    }

    /**
     * @param tabId
     * @param count
     */
    @Override
    public void logContentsCount2Event(int tabId, int count) {

        // Sends the count as a bucket label rather than an exact number, so 1500 items are logged
        // as "1000-2000". Negative counts are not filtered and fall into "0-100".
        String tab_id = getTabIdString(tabId);
        tab_id = checkStringLimit(tab_id);

        String range = getContentsRangeValue(count);
        range = checkStringLimit(range);

        // Sized for the two entries put below.
        Bundle params = new Bundle(2);
        params.putString("tabid", tab_id);
        params.putString("count", range);

        logEvent("contents_count2", params);
    }

    @Override
    public void setContentsCountUserProperty(int count) {
        // The property stores the bucket label, at most 11 characters ("16000-32000"), which is
        // within the 36-character @Size limit on values.
        setUserProperty("contents_count", getContentsRangeValue(count));
    }

    @Override
    public void setPurchasedStateUserProperty(boolean isPurchased) {
        // Purchase state is stored as the word "unlocked" or "locked".
        setUserProperty("purchased_state", (isPurchased? "unlocked" : "locked"));
    }

    /**
     * Each bucket includes its lower bound and excludes its upper one: 99 gives "0-100", 100 gives
     * "100-250", 250 gives "250-500", and 32000 or more gives "32000-". Negative counts fall into
     * the first bucket.
     */
    @NonNull
    private String getContentsRangeValue(int count) {

        String range = null;
        if (count < 100) {
            range = "0-100";
        } else if (count < 250) {
            range = "100-250";
        } else if (count < 500) {
            range = "250-500";
        } else if (count < 1000) {
            range = "500-1000";
        } else if (count < 2000) {
            range = "1000-2000";
        } else if (count < 4000) {
            range = "2000-4000";
        } else if (count < 8000) {
            range = "4000-8000";
        } else if (count < 16000) {
            range = "8000-16000";
        } else if (count < 32000) {
            range = "16000-32000";
        } else {
            range = "32000-";
        }

        return range;
    }

}
