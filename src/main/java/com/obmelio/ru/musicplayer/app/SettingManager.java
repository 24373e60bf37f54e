/*
 * Reads and writes the music player's user settings in the app's default SharedPreferences, and
 * pushes them into the shared MusicPlayer and the scrobbler. One instance is created through
 * initialize or getSharedManager(Context) and kept in a static field, so every caller shares the
 * same application context and preferences. Each public accessor resolves its key from a string
 * resource and goes through a small set of typed get/set helpers. Many integer choices are stored
 * as strings and mapped through resource arrays into indices, display text or engine values.
 * registerMusicPlayerSetting copies the stored values into the player, and restoreDefaultSetting
 * writes defaults first and then re-sends them.
 */
package com.obmelio.ru.musicplayer.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obmelio.MusicPlayer;
import com.obmelio.NormalizerSettings;
import com.obmelio.ReplayGainSettings;
import com.obmelio.jp.library.onkdownloader.DownloadManager;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.analytics.AbsAppAnalytics;
import com.obmelio.ru.musicplayer.equalizer.EQSetting;
import com.obmelio.ru.musicplayer.lastfm.ScrobblerManager;
import com.obmelio.ru.musicplayer.preference.HeadphoneListPreference;
import com.obmelio.ru.musicplayer.util.Commons;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import unnamed.nolog;

/**
 * Process-wide settings facade; the constructor is private, so instances come only from
 * initialize, and the public getters and setters act on the default shared preferences file.
 */
public class SettingManager {
    /**
     * Singleton slot; it stays null until initialize runs, and is never cleared afterwards.
     */
    @Nullable
    private static SettingManager m_class = null;
    /**
     * Upsampling engine value used by getUpSampling when the stored index falls outside
     * list_play_sampling_value; restoreDefaultSetting also passes it to setUpSampling.
     */
    public static int UP_SAMPLING_DEFAULT_VALUE = 0x0;
	public static final boolean CROSS_FADE_DEFAULT_VALUE = false;
    public static final boolean EQUALIZER_MODE_DEFAULT_VALUE = false;
    public static final boolean SHUFFLE_MODE_DEFAULT_VALUE = true;
	public static final boolean RESUME_DEFAULT_VALUE = true;
	public static final int DONT_PAUSE_DEVICE_WHILE_DOP = 0;
	public static final int HEADPHONE_IMAGE_INDEX = 0;
	public static final int ALBUM_ART_IMAGE_INDEX = 1;
	/**
	 * Default stored index for the upsampling preference, used when the key is absent and by
	 * getUpSamplingIndex when the stored index is too large.
	 */
	public static int UP_SAMPLING_DEFAULT_VALUE_INDEX = 0;
	public static final boolean DSD_DOP_OUTPUT_DEFAULT_VALUE = false;
	public static final boolean AUTO_SYNCHRONIZED_CONTENTS_DEFAULT_VALUE = false;
    public static final boolean ALWAYS_SCREEN_ON_DEFAULT_VALUE = false;
    public static final boolean EQUALIZER_LANDSCAPE_MODE_DEFAULT_VALUE = false;
    /**
     * Overwritten by the static block below before any instance exists, so this initial literal is
     * never what getHeadphoneIdentifer falls back to.
     */
    public static String NOT_SELECTED_HEADPHONE_VALUE = "25";
    public static String SELECTED_HEADPHONE_INIT_VALUE = String.valueOf(-1);

    // Headphone identifier used when no headphone has been selected
    static {
        // Both sides of this comparison are the same literal, so this branch is always taken and
        // only the Commons model check decides between 0 and -1.
        if ("hfplayer".equals("hfplayer")) {
            if (Commons.isFujitsuModel()) {
                NOT_SELECTED_HEADPHONE_VALUE = String.valueOf(0);
            } else {
                NOT_SELECTED_HEADPHONE_VALUE = String.valueOf(-1);
            }
        } else if ("hfplayer".equals("obmelio")) {
            NOT_SELECTED_HEADPHONE_VALUE = String.valueOf(-1);
        } else if ("hfplayer".equals("pioneer")) {
            NOT_SELECTED_HEADPHONE_VALUE = String.valueOf(0);
        } else {
            NOT_SELECTED_HEADPHONE_VALUE = String.valueOf(0);
        }
    }

    /**
     * Application context taken in the constructor; every preference, resource and
     * content-resolver call below goes through it.
     */
    private final Context m_context;
    public static final String FREE_SPACE = "1.0";
	private static final String SNS_ADPICTURE_ES_HF300_FC300_FILENAME = "sns_adpicture_es_hf300_fc300.png";
	private static final String SNS_ADPICTURE_IE_HF300_FC300_FILENAME = "sns_adpicture_ie_hf300_fc300.png";
	private static final String SNS_ADPICTURE_HFPLAYER_FILENAME = "sns_adpicture_hfplayer.png";
	public static final boolean DOWNLOAD_ONLY_OVER_WIFI = true;
    public static final int UP_SAMPLING_MAX_DEFAULT_FS = 192000;
	public static final String UP_SAMPLING_MAX_FS_DEFAULT_VALUE = "1";
	public static final boolean IS_PLAYER_GUIDE_DISPLAYED = true;
	public static final boolean IS_DSP_ON_OFF = false;
    public static final boolean IS_SHOW_JACKET_PICTURE = true;
    public static final boolean IS_SHOW_JACKET_PICTURE_V2 = false;
	public static final String CLUB_SOUND_BOOST_DEFAULT_VALUE = "0";
	public static final boolean CLUB_SOUND_BOOST_ECO_MODE_DEFAULT_VALUE = false;
	public static final boolean IS_SET_WALLPAPER = false;

	public static final float POST_GAIN_CORRECTION_DEFAULT_DB = 0.0f;
	public static final String POST_GAIN_CORRECTION_DEFAULT_VALUE = "0";
    
    public static final boolean IS_ANALYTICS_ENABLED_DEFAULT_VALUE = false;
    
    public static final boolean IS_WELMEREX_LYRICS_DEFAULT_VALUE = true;
    
    public static final boolean AUTO_LOGIN = false;
    
    /**
     * Evaluated once at class load, so a storage path that changes later is not reflected in the
     * default directory set.
     */
    private static final String EXTERNAL_STORAGE_DIRECTORY_MUSIC = Environment.getExternalStorageDirectory().getPath();
    /**
     * A TreeSet, so the defaults stay sorted and duplicates collapse; getMusicDirectoryPath copies
     * it before adding to it.
     */
    public static final Set<String> MUSIC_DIRECTORY_DEFAULT_VALUE
        = new TreeSet<String>(
            Arrays.asList(
                EXTERNAL_STORAGE_DIRECTORY_MUSIC,
                "/storage/sdcard1",
                "/storage/sdcard2"
                ));

    /**
     * String form of 1; restoreDefaultSetting parses it back to an int, while
     * getChangeUsbVolumeInBgEnabled falls back to "0" when the key is absent.
     */
    public static final String CHANGE_USB_VOLUME_ENABLED_IN_BG_DEFAULT_VALUE = String.valueOf(1);

    public static final int USB_AUDIO_BUFFER_TIME_DEFAULT_VALUE = 80;
    
	public static final String DOWNLOAD_SAVE_FOLDER = Environment.getExternalStorageDirectory().getPath();

    /**
     * Optional collaborator injected through setDownloadManager; only getMusicDirectoryPath reads
     * it, and a null value just skips the extra download directory.
     */
    @Nullable
    private DownloadManager mDownloadManager = null;
    
    /**
     * Maps the stored club-sound-boost index to the engine value through list_club_sound_boost_id.
     * For example, a stored "1" returns values[1], and a stored "9" with a 4-entry array returns
     * 0. A non-numeric stored string throws NumberFormatException from parseInt.
     */
    private int getBassEmphasisBassMode() {
        int bassEmphasisBassMode = Integer.parseInt(getString(R.string.key_preference_bass_emphasis_bass_mode, "0"));
        int[] values = m_context.getResources().getIntArray(R.array.list_club_sound_boost_id);
        if (bassEmphasisBassMode >= values.length) {
            return 0;
        } else {
            return values[bassEmphasisBassMode];
        }
    }

    /**
     * Typed read with a fallback: if the key holds a value of another type, the ClassCastException
     * is swallowed and defaultValue is returned. The same pattern is used by getFloat, getInt and
     * getString.
     */
    private boolean getBoolean(int keyResource, boolean defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_context);
        boolean ret;
        try {
            ret = pref.getBoolean(m_context.getString(keyResource), defaultValue);
        } catch (ClassCastException e) {
            ret = defaultValue;
        }
        return ret;
    }
    
    @Nullable
    private DownloadManager getDownloadManager() {
        return mDownloadManager;
    }

    /**
     * Chooses the cache file name for a share image resource. The two specific drawables get their
     * own names, and any other id, including the default one, shares the generic name. This keeps
     * each resource in its own cached file.
     */
    private static String getFileNameForPostedImageRes(int postedImageRes) {
		String ret;
		switch (postedImageRes) {
			case R.drawable.sns_adpicture_es_hf300_fc300:
				ret = SNS_ADPICTURE_ES_HF300_FC300_FILENAME;
				break;
			case R.drawable.sns_adpicture_ie_hf300_fc300:
				ret = SNS_ADPICTURE_IE_HF300_FC300_FILENAME;
				break;
			default:
				ret = SNS_ADPICTURE_HFPLAYER_FILENAME;
				break;
		}
		return ret;
	}

    /**
     * The float counterpart of getBoolean; a key stored with another type yields defaultValue.
     */
    private float getFloat(int keyResource, float defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_context);
        float ret;
        try {
            ret = pref.getFloat(m_context.getString(keyResource), defaultValue);
        } catch (ClassCastException e) {
            ret = defaultValue;
        }
        return ret;
    }

    /**
     * The int counterpart of getBoolean; it is used for the repeat mode, the version code and the
     * featured EQ revision, which are stored as real ints rather than strings.
     */
    private int getInt(int keyResource, int defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_context);
        int ret;
        try {
            ret = pref.getInt(m_context.getString(keyResource), defaultValue);
        } catch (ClassCastException e) {
            ret = defaultValue;
        }
        return ret;
    }

    /**
     * Turns the stored gain-correction index into decibels through
     * strings_gain_correction_pref_values. For example, a stored "2" parses values[2] as a float.
     * An index past the array end, or an entry that is not a float, leaves the result at 0.0 dB.
     */
    private float getPostGainCorrection() {
        int value = Integer.parseInt(getString(R.string.key_setting_gain_correction, "0"));
        String values[] = m_context.getResources().getStringArray(R.array.strings_gain_correction_pref_values);
        float ret = POST_GAIN_CORRECTION_DEFAULT_DB;
        if (value < values.length) {
            try {
                ret = Float.parseFloat(values[value]);
            } catch (NumberFormatException e) {
            }
        }
        return ret;
    }

    /**
     * Returns a file Uri for the share image copied into the external cache, or null when there is
     * no external cache directory, the drawable is not a bitmap, or the save fails. Once the file
     * exists it is reused as-is, so a later change to the drawable only shows up after the cached
     * file is removed.
     */
    private Uri getPostedImageUri(int postedImageRes, String fileName) {
        File externalCacheDir = m_context.getExternalCacheDir();
        if (externalCacheDir == null) {
            return null;
        }
        String path = externalCacheDir.getPath() + File.separator + fileName;
        File file = new File(path);
        if (!file.exists()) {
            nolog.isLoggingEnabled();
            if (!externalCacheDir.exists()) {
                externalCacheDir.mkdir();
            }
            // A .nomedia marker keeps the media scanner from indexing the cached share images as
            // user pictures. A failure to create it is only printed, and the image is still
            // written.
            File noMedia = new File(externalCacheDir, ".nomedia");
            if (!noMedia.exists()) {
                try {
                    noMedia.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Bitmap image = null;
            // The Throwable catch also covers a ClassCastException when the drawable is not a
            // BitmapDrawable, so that case ends with a null return below.
            try {
                Drawable d = m_context.getResources().getDrawable(postedImageRes);
                if (d != null) {
                    image = ((BitmapDrawable) d).getBitmap();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (image == null) return null;
            if (!Commons.bitmapSaveToFile(image, file)) {
                return null;
            }
        }
        Uri postedImage = Uri.fromFile(file);
        return postedImage;
    }

    private boolean getScrobblerSettings() {
        return getBoolean(R.string.key_setting_play_scrobble, false);
    }

    /**
     * Returns the instance without creating it, so this is null until initialize or
     * getSharedManager(Context) has run.
     */
    @Nullable
    public static SettingManager getSharedManager() {
        return m_class;
    }

    /**
     * Creates the instance on first use; later calls ignore the context passed in and return the
     * existing instance.
     */
    public static SettingManager getSharedManager(@NonNull Context context) {
        initialize(context);
        return m_class;
    }

    private String getString(int keyResource, String defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_context);
        String ret;
        try {
            ret = pref.getString(m_context.getString(keyResource), defaultValue);
        } catch (ClassCastException e) {
            ret = defaultValue;
        }
        return ret;
    }

    /**
     * Takes a raw key string, not a resource id. It copies the stored set into a list, whose order
     * follows the set's iteration order, and falls back to a copy of defValues on a type mismatch.
     */
    private List<String> getStringArray(String key, Set<String> defValues) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_context);
        List<String> stringArray;
        try {
            Set<String> stringSet = pref.getStringSet(key, defValues);
            stringArray = new ArrayList<String>(stringSet);
        } catch (ClassCastException e) {
            stringArray = new ArrayList<String>(defValues);
        }
        return stringArray;
    }

    /**
     * Unlike the other typed readers, this does not catch ClassCastException, so a key holding
     * another type reaches the caller. The returned set is the preferences' own instance, so
     * callers copy it before changing it.
     */
    private Set<String> getStringSet(int keyResource, Set<String> defValues) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_context);
        Set<String> ret;
        ret = pref.getStringSet(m_context.getString(keyResource), defValues);
        return ret;
    }

    /**
     * The USB buffer time is stored as a string. A non-numeric value leaves the default of 80.
     */
    private int getUsbAudioBufferTime() {
        int ret = USB_AUDIO_BUFFER_TIME_DEFAULT_VALUE;
        try {
            ret = Integer.parseInt(getString(R.string.key_setting_usb_buffer_time, String.valueOf(USB_AUDIO_BUFFER_TIME_DEFAULT_VALUE)));
        } catch (NumberFormatException e) {
        }
        return ret;
    }
    
    private SettingManager(@NonNull Context context) {
        // XXX: Activity を渡されたとき、ここで保持してしまうと leak する
        m_context = context.getApplicationContext();
        // Runs the one-time key migration right after construction, before any accessor can read
        // the jacket-picture setting.
        init(m_context);
    }

    /**
     * The context must be non-null; it is the application context passed in by the constructor.
     */
    private void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("");
        }
        
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        if (pref != null) {
            // 以前のバージョンで is_show_jacket_picture の設定値が存在している場合、別のキーに対して
            // 設定値を引き継ぐ
            final String KEY_IS_SHOW_JACKET_PICTURE = context.getResources().getString(R.string.key_setting_is_show_jacket_picture);
            // The v2 key holds the inverted meaning, so its presence marks the migration as done,
            // and later startups skip the branch below.
            final String KEY_IS_SHOW_JACKET_PICTURE_V2 = context.getResources().getString(R.string.key_setting_is_show_jacket_picture_v2);
            boolean existJacketPicture = pref.contains(KEY_IS_SHOW_JACKET_PICTURE);
            boolean existJacketPictureV2 = pref.contains(KEY_IS_SHOW_JACKET_PICTURE_V2);
            if (existJacketPicture && !existJacketPictureV2) {
                // 前のバージョンから更新されたとみなし、表示設定値を引き継ぐ。
                // 前のバージョンでは "選択しない" 場合に値が true、前のバージョンの次のバージョンでは "表示しない"場合に
                // 値が true であることから逆転させる。
                boolean isShowJacketPicture = pref.getBoolean(KEY_IS_SHOW_JACKET_PICTURE, /* v1's default */true);
                // Worked case: the old key stored false, so the v2 key is written as true. The
                // write uses apply, so the in-memory value updates at once.
                setIsShowJacketPicture(!isShowJacketPicture);
            }
        }
    }

    /**
     * Creates the instance only once, on the first call, with that call's context.
     */
    public static void initialize(@NonNull Context context) {
        if (m_class == null) {
            m_class = new SettingManager(context);
        }
    }

    private boolean isBassEmphasisEcoMode() {
        return getBoolean(R.string.key_preference_bass_emphasis_eco_mode, false);
    }

    /**
     * Drops the read and write grants that were persisted for the Uri. It returns false and prints
     * the exception when the platform rejects the Uri or the call fails.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean releasePersistableUriPermission(Uri uri) {
        try {
            m_context.getContentResolver().releasePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A mode of "-1" is what getNormalizerSettings reads back as an inactive normalizer.
     */
    private void resetNormalizerSettings() {
        setBoolean(R.string.key_setting_play_normalizer_enable, false);
        setString(R.string.key_setting_play_normalizer_mode, "-1");
    }

    private void resetScrobblerSettings() {
        setBoolean(R.string.key_setting_play_scrobble, false);
    }
    
    /**
     * Stores the default as a string, because getUsbAudioBufferTime parses a string value.
     */
    private void resetUsbAudioBufferTime() {
        setString(R.string.key_setting_usb_buffer_time, String.valueOf(USB_AUDIO_BUFFER_TIME_DEFAULT_VALUE));
    }
    
    private void setBassEmphasisBassMode(String value) {
        setString(R.string.key_preference_bass_emphasis_bass_mode, value);
    }

    private void setBassEmphasisEcoMode(boolean value) {
        setBoolean(R.string.key_preference_bass_emphasis_eco_mode, value);
    }

    /**
     * Writes with apply: the in-memory preferences change at once and the disk write runs in the
     * background. A getter called right after a setter therefore sees the new value, which
     * restoreDefaultSetting depends on. setFloat, setInt, setString and setStringSet below follow
     * the same pattern.
     */
    private void setBoolean(int keyResource, boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(m_context.getString(keyResource), value);
        editor.apply();
    }

    private void setFloat(int keyResource, float value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat(m_context.getString(keyResource), value);
        editor.apply();
    }

    private void setInt(int keyResource, int value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(m_context.getString(keyResource), value);
        editor.apply();
    }

    private void setPostGainCorrection(String valueString) {
        setString(R.string.key_setting_gain_correction, valueString);
    }

    private void setString(int keyResource, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(m_context.getString(keyResource), value);
        editor.apply();
    }

    /**
     * Turns the list into a HashSet before storing it, so duplicates and order are lost; for
     * example, [a, b, a] is stored as {a, b}. It is keyed by a raw string, matching
     * getStringArray.
     */
    private void setStringArray(String key, List<String> value) {
        Set<String> set = new HashSet<String>(value);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putStringSet(key, set);
        editor.apply();
    }

    private void setStringSet(int keyResource, Set<String> value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putStringSet(m_context.getString(keyResource), value).apply();
    }

	public boolean getAlwaysScreenOn() {
        return getBoolean(R.string.key_setting_screen_off, ALWAYS_SCREEN_ON_DEFAULT_VALUE);
    }

    /**
     * Stored as a string and parsed; isEnabledChangeVolumeInBg treats exactly 1 as enabled.
     */
    public int getChangeUsbVolumeInBgEnabled() {
        return Integer.parseInt(getString(R.string.key_setting_enabled_usb_volume_control_in_bg, "0"));
    }

	public boolean getCrossfade() {
        return getBoolean(R.string.key_setting_play_crossfade, CROSS_FADE_DEFAULT_VALUE);
    }

    /**
     * Stored index for DoP pause behaviour. registerMusicPlayerSetting asks the player not to
     * pause the device whenever this differs from DONT_PAUSE_DEVICE_WHILE_DOP (0).
     */
    public int getDoPPause() {
        return Integer.parseInt(getString(R.string.key_setting_play_dop_pause, String.valueOf(DONT_PAUSE_DEVICE_WHILE_DOP)));
    }

    /**
     * The stored index is used directly and must lie within list_dop_pause. The other *Text
     * getters below follow the same pattern with their own arrays.
     */
    public String getDoPPauseText() {
        int index = getDoPPause();
        String strings[] = m_context.getResources().getStringArray(R.array.list_dop_pause);
        return strings[index];
    }

    public boolean getDownloadAutoLogin() {
        return getBoolean(R.string.key_setting_download_auto_login, AUTO_LOGIN);
    }

	/**
	 * FREE_SPACE is already a String, so String.valueOf returns it unchanged and the default is
	 * "1.0".
	 */
	public String getDownloadFreeSpace() {
        return getString(R.string.key_setting_download_free_space, String.valueOf(FREE_SPACE));
    }

    public boolean getDownloadOnlyOverWifi() {
        return getBoolean(R.string.key_setting_download_only_wifi, DOWNLOAD_ONLY_OVER_WIFI);
    }

    /**
     * The default is evaluated on each call from the external storage path. restoreDefaultSetting
     * writes the class-load value of the same path.
     */
    public String getDownloadSaveFolder() {
        return getString(R.string.key_setting_download_change_download_folder, Environment.getExternalStorageDirectory().getPath());
    }
    
    public String getDownloadSaveFolder_OMD() {
        return getString(R.string.key_setting_obmelio_music_change_download_folder, Environment.getExternalStorageDirectory().getPath());
    }
    
    public int getDsdDirectFreq() {
        return Integer.parseInt(getString(R.string.key_setting_play_dsd_direct_freq, String.valueOf(0)));
    }

    public String getDsdDirectFreqText() {
        int index = getDsdDirectFreq();
        String strings[] = m_context.getResources().getStringArray(R.array.list_dsd_direct_freq);
        return strings[index];
    }

    public boolean getDsdDoPOutput() {
        return getBoolean(R.string.key_setting_play_dsd_dop_output, DSD_DOP_OUTPUT_DEFAULT_VALUE);
    }

    public int getDsdOutput() {
        return Integer.parseInt(getString(R.string.key_setting_play_dsd, String.valueOf(0)));
    }

    public String getDsdOutputText() {
        int index = getDsdOutput();
        String strings[] = m_context.getResources().getStringArray(R.array.list_play_dsd);
        return strings[index];
    }

    public int getDsmMode() {
        return Integer.parseInt(getString(R.string.key_setting_play_dsd_realtime_convert, String.valueOf(0)));
    }

    /**
     * When nothing is stored, the EQ id falls back to the flat preset's UUID from EQSetting.
     */
    public String getEqualizerEqID() {
        return getString(R.string.key_equalizer_eqid, EQSetting.getFlatSettingUUID());
    }

    public boolean getEqualizerLandScape() {
		return getBoolean(R.string.key_setting_eq_landscape, EQUALIZER_LANDSCAPE_MODE_DEFAULT_VALUE);
    }

    public int getEqualizerQuality() {
        return Integer.parseInt(getString(R.string.key_setting_eq_quality, String.valueOf(0)));
    }

    public String getEqualizerQualityText() {
        int index = getEqualizerQuality();
        String strings[] = m_context.getResources().getStringArray(R.array.list_eq_quality);
        return strings[index];
    }

    public int getFeaturedEQDownloadedRevision() {
        return getInt(R.string.key_featured_eq_download_revision, 0);
    }

    /**
     * Legacy headphone key, kept apart from the identifier key; its fallback is -1.
     */
    @Deprecated
    public int getHeadPhone() {
        return Integer.parseInt(getString(R.string.key_setting_etc_headphone, SELECTED_HEADPHONE_INIT_VALUE));
    }

    /**
     * Falls back to NOT_SELECTED_HEADPHONE_VALUE, which the static block sets to 0 or -1 depending
     * on the device model check.
     */
    public int getHeadphoneIdentifer() {
        return Integer.parseInt(getString(R.string.key_setting_etc_headphone_identifer, NOT_SELECTED_HEADPHONE_VALUE));
    }

    public boolean getIsAnalyticsEnabled() {
        return getBoolean(R.string.key_setting_etc_analytics_enabled, IS_ANALYTICS_ENABLED_DEFAULT_VALUE);
    }

	public boolean getIsWelmeRexLyrics() {
		return getBoolean(R.string.key_setting_is_welmerex_lyrics, IS_WELMEREX_LYRICS_DEFAULT_VALUE);
	}
    
    /**
     * Starts from a copy of the stored set, or a copy of the defaults, so adding to it never
     * changes the preferences' own instance. It then adds the download manager's save folder,
     * converted from its Uri string to a path. That folder is only added to the result and is not
     * persisted.
     */
    public Set<String> getMusicDirectoryPath() {
        Set<String> musicDirectories = new HashSet<String>(getStringSet(R.string.key_setting_music_directory_path, MUSIC_DIRECTORY_DEFAULT_VALUE));
        DownloadManager downloadManager = getDownloadManager();
        if (null != downloadManager) {
            String dirUriString = downloadManager.getSaveDirectoryUri();
            if (null != dirUriString) {
                String dirPath = Commons.getPath(m_context, Uri.parse(dirUriString));
                String message = "dirPath = " + dirPath;
                nolog.isLoggingEnabled();
                musicDirectories.add(dirPath);
            }
        }
        return musicDirectories;
    }

    /**
     * Any negative or non-numeric mode yields an inactive normalizer. For example, "-1" becomes
     * inactive, while "2" becomes active with mode 2.
     */
    public NormalizerSettings getNormalizerSettings() {
        String mode_str = getString(R.string.key_setting_play_normalizer_mode, "-1");
        int mode = -1;
        try {
            mode = Integer.parseInt(mode_str);
        } catch (NumberFormatException e) {
        }
        return mode < 0 ?
            new NormalizerSettings.Builder()
                .setActive(false).build() :
            new NormalizerSettings.Builder()
                .setActive(true)
                .setMode(mode).build();
    }

    public boolean getOMDDownloadAutoLogin() {
        return getBoolean(R.string.key_setting_obmelio_music_downloader_auto_login, AUTO_LOGIN);
    }

    public boolean getOMDDownloadOnlyOverWifi() {
        return getBoolean(R.string.key_setting_obmelio_music_only_wifi, DOWNLOAD_ONLY_OVER_WIFI);
    }
    
    public boolean getObmelioUsbDriver() {
        return getBoolean(R.string.key_setting_obmelio_usb_driver, false);
    }

    /**
     * Finds the share image for the selected headphone: the identifier is mapped to a list index,
     * which selects a drawable from PostedImages. An index past the array end gives null. The
     * TypedArray is recycled on that path, as the platform requires.
     */
    public Uri getPostedImage() {
		int identifier = getHeadphoneIdentifer();
		int index = HeadphoneListPreference.HeadphoneEntities.getInstance(m_context).getIndex(identifier);
		TypedArray typedArray = m_context.getResources().obtainTypedArray(R.array.PostedImages);
		Uri postedImage = null;
		if (null == typedArray) {
			return postedImage;
		}
		if (index < typedArray.length()) {
			// An entry that is not a resource falls back to the generic share drawable.
			int postedImageRes = typedArray.getResourceId(index, R.drawable.sns_adpicture_hfplayer);
			String postedImageFilename = getFileNameForPostedImageRes(postedImageRes);
			postedImage = getPostedImageUri(postedImageRes, postedImageFilename);
		}
		typedArray.recycle();
        return postedImage;
    }

    /**
     * Returns false, without reading preferences, when no context is held.
     */
    public boolean getPurchaseActivityDontShowNext() {
        Context context = m_context;
        if (null == context) {
            return false;
        }
        return getBoolean(R.string.key_purchase_activity_dont_show_next, false);
    }

    /**
     * Stored as an int, not a string, with a default of 2 when absent.
     */
    public int getRepeatMode() {
		return getInt(R.string.key_setting_repeat, 2);
    }

    /**
     * Builds replay-gain settings from four keys. The defaults, disabled, mode 0, 6.0 dB preamp
     * and 0.0 dB for tracks without replay-gain tags, match resetReplayGainSettings. A non-numeric
     * mode falls back to 0.
     */
    @NonNull
    public ReplayGainSettings getReplayGainSettings() {
        boolean enabled = getBoolean(R.string.key_setting_replay_gain_enable, false);
        int mode;
        try {
            mode = Integer.parseInt(getString(R.string.key_setting_replay_gain_mode, String.valueOf(0)));
        } catch (NumberFormatException e) {
            mode = 0;
        }
        float preampdb = getFloat(R.string.key_setting_replay_gain_preamp_db, 6.0f);
        float preampdbNoRg = getFloat(R.string.key_setting_replay_gain_preamp_db_norg, 0.0f);

        ReplayGainSettings settings = new ReplayGainSettings.Builder()
            .setEnable(enabled)
            .setMode(mode)
            .setPreAmpDb(preampdb)
            .setPreAmpDbNoRG(preampdbNoRg)
            .build();
        return settings;
    }

    public boolean getResume() {
        return getBoolean(R.string.key_setting_play_resume, RESUME_DEFAULT_VALUE);
    }

    /**
     * The default is the string resource for the album-art option, parsed as an int, so that
     * resource must hold a number.
     */
    public int getSharedImageType() {
        return Integer.parseInt(getString(R.string.key_setting_shared_image, m_context.getString(R.string.ONKIndexAlbumArtImage)));
    }
    
    public boolean getSyncroAuto() {
        return getBoolean(R.string.key_setting_syncro_auto, AUTO_SYNCHRONIZED_CONTENTS_DEFAULT_VALUE);
    }

    /**
     * Maps the stored index to an engine value through list_play_sampling_value. For example, a
     * stored "1" returns values[1], and an index at or past the array length returns
     * UP_SAMPLING_DEFAULT_VALUE (0).
     */
    public int getUpSampling() {
        int index = Integer.parseInt(getString(R.string.key_setting_play_sampling, String.valueOf(UP_SAMPLING_DEFAULT_VALUE_INDEX)));
        int sampling = 0;
        int values[] = m_context.getResources().getIntArray(R.array.list_play_sampling_value);
        if (index >= values.length) {
            sampling = UP_SAMPLING_DEFAULT_VALUE;
        } else {
    		sampling = values[index];
        }
        return sampling;
    }

    /**
     * Bounds the stored index against list_play_sampling, the array that getUpSamplingText also
     * reads, and falls back to the default index when it is too large.
     */
    public int getUpSamplingIndex() {
        int index = Integer.parseInt(getString(R.string.key_setting_play_sampling, String.valueOf(UP_SAMPLING_DEFAULT_VALUE_INDEX)));
        int[] array = m_context.getResources().getIntArray(R.array.list_play_sampling);
        if (index >= array.length) {
            index = UP_SAMPLING_DEFAULT_VALUE_INDEX;
        }

        return index;
    }

    /**
     * Converts the stored max-rate index into a sample rate. For example, the default index "1"
     * returns values[1], and an index at or past the array length returns 192000.
     */
    public int getUpSamplingMaxRate() {
        int index = getUpSamplingMaxRateIndex();
        int value = 0;
        int values[] = m_context.getResources().getIntArray(R.array.list_max_sampling_rate_value);
        if (index >= values.length) {
            value = 192000;
        } else {
            value = values[index];
        }
        return value;
    }

    /**
     * The index is parsed as stored, with no bound check; getUpSamplingMaxRate applies the bound.
     */
    public int getUpSamplingMaxRateIndex() {
        int index = Integer.parseInt(getString(R.string.key_slide_menu_upsampling_change_max_sample_rate, UP_SAMPLING_MAX_FS_DEFAULT_VALUE));
        return index;
    }

    /**
     * The stored index is used directly and must lie within list_play_sampling.
     */
    public String getUpSamplingText() {
        int index = Integer.parseInt(getString(R.string.key_setting_play_sampling, String.valueOf(UP_SAMPLING_DEFAULT_VALUE_INDEX)));
        String strings[] = m_context.getResources().getStringArray(R.array.list_play_sampling);
        return strings[index];
    }

    public int getVersionCode() {
        return getInt(R.string.key_application_version_code, 0);
    }

    /**
     * Falls back to false here, while IS_PLAYER_GUIDE_DISPLAYED is true.
     */
    public boolean isDisplayedPlayerGuide() {
        return getBoolean(R.string.key_setting_player_guide_display, false);
    }

    public boolean isDspOnOff() {
        return getBoolean(R.string.key_slide_menu_dsp_switch, IS_DSP_ON_OFF);
    }

    public boolean isEnabledChangeVolumeInBg() {
        return getChangeUsbVolumeInBgEnabled() == 1;
    }

    public boolean isEqualizer() {
		return getBoolean(R.string.key_setting_equaliser, EQUALIZER_MODE_DEFAULT_VALUE);
    }

    public boolean isSetWallpaper() {
        return getBoolean(R.string.key_setting_is_set_wallpaper, IS_SET_WALLPAPER);
    }

    public boolean isShowJacketPicture() {
        return getBoolean(R.string.key_setting_is_show_jacket_picture_v2, IS_SHOW_JACKET_PICTURE_V2);
    }

    public boolean isShuffle() {
        return getBoolean(R.string.key_setting_shuffle, SHUFFLE_MODE_DEFAULT_VALUE);
    }

    /**
     * Copies every stored playback setting into the shared player, and does nothing when no player
     * exists yet. Each getter reads preferences afresh, so this reflects all writes made before
     * the call.
     */
    public void registerMusicPlayerSetting() {
        MusicPlayer musicPlayer = MusicPlayer.getSharedPlayer();
        if (null != musicPlayer) {
            musicPlayer.setRepeatMode(getRepeatMode());
            musicPlayer.setShuffleMode(isShuffle());
            musicPlayer.setEqualizerMode(isEqualizer());
            musicPlayer.setDSDOutputMode(getDsdOutput());
            musicPlayer.setDSDDirectFreqLimit(getDsdDirectFreq());
            musicPlayer.setEqualizerQuality(getEqualizerQuality());
            musicPlayer.setUpsamplingMode(getUpSampling());
            // Crossfade is stored as a boolean and sent as a duration: 6000 ms when on, 0 when
            // off.
            musicPlayer.setCrossfadeTime(getCrossfade() ? 6000/* ms */ : 0);
            musicPlayer.setResumeEnabled(getResume());
            musicPlayer.UsbHostModeSwitch(getObmelioUsbDriver());
            // A stored index other than 0 asks the device not to pause during DoP output.
            musicPlayer.dontPauseDeviceWhileDoP(getDoPPause() != DONT_PAUSE_DEVICE_WHILE_DOP);
            musicPlayer.supportFor48kHzDoP(getDsdDoPOutput());
            musicPlayer.setDSMMode(getDsmMode());
            musicPlayer.setHeadphoneType(getHeadphoneIdentifer());
            musicPlayer.setChangeUsbVolumeInBgEnabled(isEnabledChangeVolumeInBg());
            musicPlayer.setScreenOnWhilePlaying(getAlwaysScreenOn());
            musicPlayer.setMaxUpsamplingSampleRate(getUpSamplingMaxRate());
            musicPlayer.setDspEnabled(isDspOnOff());
            musicPlayer.setBassEmphasisEcoMode(isBassEmphasisEcoMode());
            musicPlayer.setBassEmphasisBassMode(getBassEmphasisBassMode());
            musicPlayer.setPostGainOfDSD2PCM(getPostGainCorrection());
            musicPlayer.setReplayGainSettings(getReplayGainSettings());
            musicPlayer.setDspSettings(getNormalizerSettings());
            // option 18: USB audio buffer time
            musicPlayer.setIntOption(18, getUsbAudioBufferTime());
            // The scrobbler gets the current playback state together with the flag, so it can
            // react to a track that is already playing.
            ScrobblerManager.getSharedScrabbler().setEnabled(m_context,
                    musicPlayer.getPlaybackState(), getScrobblerSettings());
        }
    }

    /**
     * Sets the same four values that getReplayGainSettings uses as defaults.
     */
    public void resetReplayGainSettings() {
        setBoolean(R.string.key_setting_replay_gain_enable, false);
        setString(R.string.key_setting_replay_gain_mode, String.valueOf(0));
        setFloat(R.string.key_setting_replay_gain_preamp_db, 6.0f);
        setFloat(R.string.key_setting_replay_gain_preamp_db_norg, 0.0f);
    }

    /**
     * Writes the defaults first and then reads several of them back to push into the player. The
     * writes use apply, so those reads already see the new values. Auto-sync, the USB driver and
     * the DSP switch are reset to true here.
     */
    public void restoreDefaultSetting() {
        setSyncroAuto(true);
        setCrossfade(CROSS_FADE_DEFAULT_VALUE);
		setEqualizerLandScape(EQUALIZER_LANDSCAPE_MODE_DEFAULT_VALUE);
        setSharedImageType(ALBUM_ART_IMAGE_INDEX);
        setDownloadAutoLogin(AUTO_LOGIN);
        setDownloadSaveFolder(DOWNLOAD_SAVE_FOLDER);
        setDownloadFreeSpace(FREE_SPACE);
        setDownloadOnlyOverWifi(DOWNLOAD_ONLY_OVER_WIFI);
		HeadphoneListPreference.HeadphoneEntities headphoneEntities = HeadphoneListPreference.HeadphoneEntities.getInstance(m_context);
		int index = headphoneEntities.getDefaultHeadphoneIndex();
		// The default headphone is the identifier of the entity at its default index, not
		// NOT_SELECTED_HEADPHONE_VALUE.
		setHeadphoneIdentifer(headphoneEntities.getHeadphoneType(index));
        setObmelioUsbDriver(true);
        setUpSampling(UP_SAMPLING_DEFAULT_VALUE);
        setDsdOutput(0);
        setDoPPause(DONT_PAUSE_DEVICE_WHILE_DOP);
        setDsdDoPOutput(DSD_DOP_OUTPUT_DEFAULT_VALUE);
        setDsmMode(0);
        setAlwaysScreenOn(ALWAYS_SCREEN_ON_DEFAULT_VALUE);
        setChangeUsbVolumeInBgEnabled(Integer.parseInt(CHANGE_USB_VOLUME_ENABLED_IN_BG_DEFAULT_VALUE));
        setDsdDirectFreq(0);
        setIsDspOnOff(true);
        setIsShowJacketPicture(IS_SHOW_JACKET_PICTURE_V2);
        setUpSamplingMaxRate(UP_SAMPLING_MAX_FS_DEFAULT_VALUE);
        setBassEmphasisBassMode(CLUB_SOUND_BOOST_DEFAULT_VALUE);
        setBassEmphasisEcoMode(CLUB_SOUND_BOOST_ECO_MODE_DEFAULT_VALUE);
        setIsSetWallpaper(IS_SET_WALLPAPER);
        setPostGainCorrection(POST_GAIN_CORRECTION_DEFAULT_VALUE);
		setIsWelmeRexLyrics(IS_WELMEREX_LYRICS_DEFAULT_VALUE);
        setOMDDownloadAutoLogin(AUTO_LOGIN);
        setOMDDownloadOnlyOverWifi(DOWNLOAD_ONLY_OVER_WIFI);
        resetReplayGainSettings();
        resetNormalizerSettings();
        resetScrobblerSettings();
        resetUsbAudioBufferTime();
        
        // The player receives a subset of the reset values. Resume and the DoP pause flag are
        // passed as literals, and the rest are read back from the values just written.
        MusicPlayer musicPlayer = MusicPlayer.getSharedPlayer();
        if (null != musicPlayer) {
			musicPlayer.setHeadphoneType(headphoneEntities.getHeadphoneType(index));
            musicPlayer.setCrossfadeTime(getCrossfade() ? 6000/* ms */ : 0);
            musicPlayer.setResumeEnabled(true);
            musicPlayer.setUpsamplingMode(getUpSampling());
            musicPlayer.setDSDOutputMode(getDsdOutput());
            musicPlayer.dontPauseDeviceWhileDoP(false);
            musicPlayer.setDSMMode(getDsmMode());
            musicPlayer.setChangeUsbVolumeInBgEnabled(isEnabledChangeVolumeInBg());
            musicPlayer.setScreenOnWhilePlaying(getAlwaysScreenOn());
            musicPlayer.setDSDDirectFreqLimit(getDsdDirectFreq());
            musicPlayer.setDspEnabled(isDspOnOff());
            musicPlayer.setMaxUpsamplingSampleRate(getUpSamplingMaxRate());
            musicPlayer.setBassEmphasisEcoMode(isBassEmphasisEcoMode());
            musicPlayer.setBassEmphasisBassMode(getBassEmphasisBassMode());
            musicPlayer.setPostGainOfDSD2PCM(getPostGainCorrection());
            musicPlayer.setReplayGainSettings(getReplayGainSettings());
            musicPlayer.setDspSettings(getNormalizerSettings());
            // option 18: USB audio buffer time
            musicPlayer.setIntOption(18, getUsbAudioBufferTime());
            ScrobblerManager.getSharedScrabbler().setEnabled(m_context,
                    musicPlayer.getPlaybackState(), getScrobblerSettings());
        }
    }

    public void setAlwaysScreenOn(boolean value) {
        setBoolean(R.string.key_setting_screen_off, value);
    }
    /**
     * Stored as a string; isEnabledChangeVolumeInBg treats only 1 as enabled.
     */
    public void setChangeUsbVolumeInBgEnabled(int value) {
        setString(R.string.key_setting_enabled_usb_volume_control_in_bg, String.valueOf(value));
    }

    public void setCrossfade(boolean value) {
        setBoolean(R.string.key_setting_play_crossfade, value);
    }

    public void setDoPPause(int index) {
        setString(R.string.key_setting_play_dop_pause, String.valueOf(index));
    }
    public void setDownloadAutoLogin(boolean value) {
        setBoolean(R.string.key_setting_download_auto_login, value);
    }

    public void setDownloadFreeSpace(String valueString) {
        setString(R.string.key_setting_download_free_space, valueString);
    }

    /**
     * Injects the download manager, whose save folder getMusicDirectoryPath adds to the result;
     * passing null removes it from that result.
     */
    public final void setDownloadManager(DownloadManager downloadManager) {
        mDownloadManager = downloadManager;
    }

    public void setDownloadOnlyOverWifi(boolean value) {
        setBoolean(R.string.key_setting_download_only_wifi, value);
    }

    public void setDownloadSaveFolder(String valueString) {
        setString(R.string.key_setting_download_change_download_folder, valueString);
    }

    public void setDownloadSaveFolder_OMD(String valueString) {
        setString(R.string.key_setting_obmelio_music_change_download_folder, valueString);
    }

    public void setDsdDirectFreq(int index) {
        setString(R.string.key_setting_play_dsd_direct_freq, String.valueOf(index));
    }

    public void setDsdDoPOutput(boolean value) {
        setBoolean(R.string.key_setting_play_dsd_dop_output, value);
    }

    public void setDsdOutput(int index) {
        setString(R.string.key_setting_play_dsd, String.valueOf(index));
    }

    public void setDsmMode(int index) {
        setString(R.string.key_setting_play_dsd_realtime_convert, String.valueOf(index));
    }
	
    /**
     * Only the stored flag changes; the player sees it on the next registerMusicPlayerSetting
     * call.
     */
    public void setEqualizer(boolean value) {
        setBoolean(R.string.key_setting_equaliser, value);
    }

    public void setEqualizerEqID(String eqid) {
        setString(R.string.key_equalizer_eqid, eqid);
    }

    public void setEqualizerLandScape(boolean value) {
        setBoolean(R.string.key_setting_eq_landscape, value);
    }

    public void setEqualizerQuality(int value) {
        setString(R.string.key_setting_eq_quality, String.valueOf(value));
    }

    public void setFeaturedEQDownloadedRevision(int revision) {
        setInt(R.string.key_featured_eq_download_revision, revision);
    }

    @Deprecated
    public void setHeadPhone(int index) {
        setString(R.string.key_setting_etc_headphone, String.valueOf(index));
    }

    /**
     * Stored as a string and parsed back by getHeadphoneIdentifer.
     */
    public void setHeadphoneIdentifer(int value) {
        setString(R.string.key_setting_etc_headphone_identifer, String.valueOf(value));
    }

    public void setIsAnalyticsEnabled(boolean value) {
        // analytics stays disabled whatever value is passed
        setBoolean(R.string.key_setting_etc_analytics_enabled, false);
        final AbsAppAnalytics analytics = AbsAppAnalytics.analyticsInstance(m_context);
        analytics.setLogEventCollectionEnabled(false);
    }

    public void setIsDspOnOff(boolean value) {
        setBoolean(R.string.key_slide_menu_dsp_switch, value);
    }

    public void setIsPlayerGuideDisplayed(boolean value) {
        setBoolean(R.string.key_setting_player_guide_display, value);
    }

    public void setIsSetWallpaper(boolean value) {
        setBoolean(R.string.key_setting_is_set_wallpaper, value);
    }

	public void setIsShowJacketPicture(boolean value) {
        String message = "setIsShowJacketPicture(" + value + ")";
        nolog.isLoggingEnabled();
        setBoolean(R.string.key_setting_is_show_jacket_picture_v2, value);
    }

	public void setIsWelmeRexLyrics(boolean value) {
		setBoolean(R.string.key_setting_is_welmerex_lyrics, value);
	}

    /**
     * A null set is ignored, so the stored directories are left unchanged.
     */
    public void setMusicDirectoryPath(Set<String> musicDirectories) {
        if (null != musicDirectories) {
            setStringSet(R.string.key_setting_music_directory_path, musicDirectories);
        }
    }
    
    public void setOMDDownloadAutoLogin(boolean value) {
        setBoolean(R.string.key_setting_obmelio_music_downloader_auto_login, value);
    }

    public void setOMDDownloadOnlyOverWifi(boolean value) {
        setBoolean(R.string.key_setting_obmelio_music_only_wifi, value);
    }
    
    public void setObmelioUsbDriver(boolean value) {
        setBoolean(R.string.key_setting_obmelio_usb_driver, value);
    }

    /**
     * Skips the write when no context is held, matching the getter.
     */
    public void setPurchaseActivityDontShowNext(boolean value) {
        final Context context = m_context;
        if (null == context) {
            return;
        }
        setBoolean(R.string.key_purchase_activity_dont_show_next, value);
    }

    public void setRepeatMode(int value) {
        setInt(R.string.key_setting_repeat, value);
    }

    /**
     * Stored as a string, so getSharedImageType can parse it the same way as its string default.
     */
    public void setSharedImageType(int imgType) {
        setString(R.string.key_setting_shared_image, String.valueOf(imgType));
    }

    public void setShuffle(boolean value) {
        setBoolean(R.string.key_setting_shuffle, value);
    }

    public void setSyncroAuto(boolean value) {
        setBoolean(R.string.key_setting_syncro_auto, value);
    }

    /**
     * The value is stored under the key that getUpSampling, getUpSamplingIndex and
     * getUpSamplingText read back as an index into the sampling arrays.
     */
    public void setUpSampling(int sampling) {
        setString(R.string.key_setting_play_sampling, String.valueOf(sampling));
    }

    /**
     * Takes the index as a string, as getUpSamplingMaxRateIndex parses it.
     */
    public void setUpSamplingMaxRate(String valueString) {
        setString(R.string.key_slide_menu_upsampling_change_max_sample_rate, valueString);
    }

    /**
     * Stored as an int under its own key; getVersionCode reads it back with a fallback of 0.
     */
    public void setVersionCode(int value) 
    {
    	setInt(R.string.key_application_version_code, value);
    }
}
