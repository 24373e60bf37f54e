/*
 * Holds the fixed strings that the classes in this package pass to Firebase Analytics as event
 * names, parameter keys, user property names and parameter values, so every caller uses the same
 * spelling. The constants have package access only. DSPSetting.toBundle takes its Bundle keys from
 * the PARAM_NAME_DSP group. Several constants share one string, so two different names can produce
 * the same key.
 */
package com.obmelio.ru.musicplayer.analytics;

/**
 * This class defines the fixed values used for each event.
 */
public class AnalyticsConst {

    // Event: Conversion of MusicPlayer screen UI mode
    static final String EVENT_PLAYBACK_UI_MODE = "playback_ui_mode";

    // Event: Switching LibraryView Tab Contents
    static final String EVENT_PLAYBACK_FROM = "playback_from";

    // Event: Total Contents
    static final String EVENT_CONTENTS_COUNT = "contents_count";
    static final String EVENT_NAME_CONTENTS_COUNT_2 = "contents_count2";

    // Event: Download Contents
    static final String EVENT_DOWNLOAD_CONTENT = "download_content";

    // Event: USB Audio Device Connection
    static final String EVENT_USB_AUDIO_INFO = "usb_audio_info";

    // Event: when you purchase the item
    static final String EVENT_NAME_PURCHASED_ITEM = "purchased_item";

    // Event: Current DSP settings
    static final String EVENT_NAME_DSP_SETTING = "dsp_setting";

    // User Properties: Number of contents
    static final String USER_PROPERTY_NAME_CONTENTS_COUNT = "contents_count";
    // User Properties: Purchased state
    static final String USER_PROPERTY_NAME_PURCHASED_STATE = "purchased_state";

    // Parameters
    static final String PARAM_ALBUM = "album";          // Album name
    static final String PARAM_ARTIST = "artist";        // Artist name
    /**
     * Same string as PARAM_NAME_CONTENTS_RANGE, so a Bundle given values under both names keeps
     * only the value put last.
     */
    static final String PARAM_COUNT = "count";
    static final String PARAM_TITLE = "title";          // Title name
    static final String PARAM_PRODUCT = "iproduct";

    // Playback mode for event parameters
    static final String PARAM_UIMODE = "uimode";

    // Tab mode for event parameters
    static final String PARAM_TABID = "tabid";

    // Playback information
    static final String EVENT_PLAYBACK_CONTENT = "playback_content";
    /**
     * Spelled the same as PARAM_ARTIST, and the album and title keys below match PARAM_ALBUM and
     * PARAM_TITLE, so either name writes the same Bundle key.
     */
    static final String PARAM_NAME_PLAYBACK_ARTIST = "artist"; // Artist

    static final String PARAM_NAME_PLAYBACK_ALBUM = "album"; // Album
    static final String PARAM_NAME_PLAYBACK_TITLE = "title"; // Title
    static final String PARAM_NAME_PLAYBACK_INPUT_FORMAT = "input_format";
    static final String PARAM_NAME_PLAYBACK_INPUT_FS = "input_fs";
    static final String PARAM_NAME_PLAYBACK_OUTPUT_FORMAT = "output_format";
    static final String PARAM_NAME_PLAYBACK_OUTPUT_FS = "output_fs";
    /**
     * DSPSetting.toBundle stores an int under this key: 1 when EQ is on and 0 when it is off.
     */
    static final String PARAM_NAME_DSP_EQ = "eq";                   // Equalizer
    static final String PARAM_NAME_DSP_UPSAMPLING = "upsampling_mode";
    static final String PARAM_NAME_DSP_UPSAMPLING_UPPER_LIMIT = "upsampling_upper_limit";
    /**
     * Unlike the other DSP keys, this one carries a string, so a headphone ID of 3 is sent as "3".
     */
    static final String PARAM_NAME_DSP_HEADPHONE_ID = "headphone_id";
    static final String PARAM_NAME_DSP_DSD_CONVERT = "dsd_conv";
    /**
     * Carries the normalizer mode when NormalizerSettings.getActive() returns true, and -1 when it
     * returns false or null.
     */
    static final String PARAM_NAME_DSP_NORMALIZER = "normalizer";
    static final String PARAM_NAME_PURCHASE_UNLOCKED = "unlocked";

    // Now Playing
    static final String EVENT_NAME_NOW_PLAYING = "now_playing";
    // Total Contents
    static final String PARAM_NAME_CONTENTS_RANGE = "count";

    // Value of Tab to Parameter
    static final String PARAM_VALUE_TAB_ALBUM = "Albums";
    static final String PARAM_VALUE_TAB_ARTIST = "Artists";
    static final String PARAM_VALUE_TAB_SONG = "Songs";
    static final String PARAM_VALUE_TAB_COMPILATION = "Compilations";
    static final String PARAM_VALUE_TAB_GENRE = "Genres";
    static final String PARAM_VALUE_TAB_COMPOSER = "Composers";
    static final String PARAM_VALUE_TAB_FOLDER = "Folder";
    static final String PARAM_VALUE_TAB_FORMAT = "Format";
    static final String PARAM_VALUE_TAB_PLAYLIST = "Playlists";
    static final String PARAM_VALUE_TAB_ALBUM_ARTIST = "AlbumArtists";

    // Input format
    static final String PARAM_VALUE_INPUT_FORMAT_AAC = "AAC";
    static final String PARAM_VALUE_INPUT_FORMAT_AIFF = "AIFF";
    static final String PARAM_VALUE_INPUT_FORMAT_ALAC = "ALAC";
    static final String PARAM_VALUE_INPUT_FORMAT_DFF = "DFF";
    static final String PARAM_VALUE_INPUT_FORMAT_DSD = "DSD";
    static final String PARAM_VALUE_INPUT_FORMAT_DSF = "DSF";
    static final String PARAM_VALUE_INPUT_FORMAT_FLAC = "FLAC";
    static final String PARAM_VALUE_INPUT_FORMAT_MP3 = "MP3";
    static final String PARAM_VALUE_INPUT_FORMAT_MQA = "MQA";
    static final String PARAM_VALUE_INPUT_FORMAT_MQA_S = "MQA_S";
    static final String PARAM_VALUE_INPUT_FORMAT_OGG = "OGG";
    static final String PARAM_VALUE_INPUT_FORMAT_UNKNOWN = "UNKNOWN";
    static final String PARAM_VALUE_INPUT_FORMAT_WAV = "WAV";

    // Output format
    static final String PARAM_VALUE_OUTPUT_FORMAT_PCM = "PCM";
    static final String PARAM_VALUE_OUTPUT_FORMAT_DSD = "DSD";
    static final String PARAM_VALUE_OUTPUT_FORMAT_DOP = "DOP";

    // Value of Total Content
    static final String PARAM_VALUE_COUNT_RANGE_0_100 = "0-100";
    /**
     * Neighbouring ranges share their end points, so 100 appears in both "0-100" and "100-250".
     * The label text alone does not say which bucket a count of exactly 100 belongs to.
     */
    static final String PARAM_VALUE_COUNT_RANGE_100_250 = "100-250";
    static final String PARAM_VALUE_COUNT_RANGE_250_500 = "250-500";
    static final String PARAM_VALUE_COUNT_RANGE_500_1000 = "500-1000";
    static final String PARAM_VALUE_COUNT_RANGE_1000_2000 = "1000-2000";
    static final String PARAM_VALUE_COUNT_RANGE_2000_4000 = "2000-4000";
    static final String PARAM_VALUE_COUNT_RANGE_4000_8000 = "4000-8000";
    static final String PARAM_VALUE_COUNT_RANGE_8000_16000 = "8000-16000";
    static final String PARAM_VALUE_COUNT_RANGE_16000_32000 = "16000-32000";
    /**
     * This last bucket has no upper bound and covers every count from 32000 up.
     */
    static final String PARAM_VALUE_COUNT_RANGE_32000_ = "32000-";

    // Value of Purchased State
    static final String USER_PROPERTY_VALUE_LOCKED = "locked";
    /**
     * Same text as PARAM_NAME_PURCHASE_UNLOCKED, but that constant is a parameter key while this
     * one is a user property value.
     */
    static final String USER_PROPERTY_VALUE_UNLOCKED = "unlocked";
}
