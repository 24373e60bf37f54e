/*
 * Settings screen for the music player, built as a PreferenceFragment over the default shared
 * preferences. onCreate inflates one of two preference XML files, removes entries by locale, SDK
 * level, build type and ad-consent state, and attaches click and change listeners to the remaining
 * entries. onResume registers the media-route callback and the shared-preference listener,
 * refreshes every summary from SettingManager and re-applies the unlock gating; onPause removes
 * both registrations. Preference writes arrive in onSharedPreferenceChanged, which pushes the
 * value to the shared MusicPlayer and refreshes that entry. Gated entries send clicks to the
 * purchase screen, and library syncs run through HDLibrary behind a progress dialog.
 */
package com.obmelio.ru.musicplayer.preference;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaRouter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.ConsentInformation;
import com.obmelio.AlbumartFinder;
import com.obmelio.AsyncOperation;
import com.obmelio.DestinationId;
import com.obmelio.DownloaderService;
import com.obmelio.HDLibrary;
import com.obmelio.IHDLibraryExecuteCallback;
import com.obmelio.MusicPlayer;
import com.obmelio.NormalizerSettings;
import com.obmelio.UnlockerService;
import com.obmelio.jp.library.onkdownloader.DownloadManager;
import com.obmelio.ru.musicplayer.BuildConfig;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.ads.consent.AppConsentInformation;
import com.obmelio.ru.musicplayer.analytics.AbsAppAnalytics;
import com.obmelio.ru.musicplayer.analytics.AnalyticsDataResetFragment;
import com.obmelio.ru.musicplayer.app.IApplicationUiUtilityGetter;
import com.obmelio.ru.musicplayer.app.MediaRouterDialogFragment;
import com.obmelio.ru.musicplayer.app.MusicPlayerApplication;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.app.SkinManager;
import com.obmelio.ru.musicplayer.app.VerticalButtonAlertDialogFragment;
import com.obmelio.ru.musicplayer.downloader.AccountInfoUtility;
import com.obmelio.ru.musicplayer.downloader.CacheAlbumArtManager;
import com.obmelio.ru.musicplayer.downloader.ChangeDownloadMusicStorageFragment;
import com.obmelio.ru.musicplayer.downloader.ChangeDownloadMusicStorageFragment.OnDismissChangeSaveFolderListener;
import com.obmelio.ru.musicplayer.downloader.config.SaveDirUtility;
import com.obmelio.ru.musicplayer.lastfm.ScrobblerManager;
import com.obmelio.ru.musicplayer.unlock.PurchaseActivity;
import com.obmelio.ru.musicplayer.util.ApplicationUiUtility;
import com.obmelio.ru.musicplayer.util.Commons;
import com.obmelio.ru.musicplayer.util.StorageUtility;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

public class SettingFragment extends PreferenceFragment
        implements OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Single tag shared by every dialog fragment this screen shows: the media route, sync choice,
     * reset, delete-temp-file and analytics reset dialogs.
     */
    private static final String                 DIALOG_FRAGMENT_TAG = "dialog";
    /**
     * Literal key for the ads entry. Unlike the other keys it is not a string resource, so
     * findPreference and the click dispatch both compare against this constant.
     */
    private static final String                 PREF_KEY_ADS = "com.obmelio.ru.musicplayer.pref.key.ads";

    private final        String                 TAG = "SettingFragment";



    /**
     * Read once when the class loads. loadPreference compares it with 1, and only on the
     * default-setting path, to decide whether the lyrics entry stays.
     */
    private static final int                    DESTINATION_ID = DestinationId.getDestinationId();


    /**
     * Runs the player's device search off the main thread and returns the Boolean from
     * searchDevices as the task result. The optional first argument turns the volume-control check
     * on or off; a null or empty argument array means true.
     */
    private final static class UsbDeviceSearch extends AsyncTask<Boolean, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... isVolumeCheck) {
            boolean isVolumeControlCheck = true;

            // Guards against execute() being called with no arguments, which would otherwise index
            // an empty array.
            if (null != isVolumeCheck && 0 < isVolumeCheck.length) {
                isVolumeControlCheck = isVolumeCheck[0];
            }

            MusicPlayer player = MusicPlayer.getSharedPlayer();
            return player.searchDevices(isVolumeControlCheck);
        }
    }

    /**
     * Destination types returned by getDestinationType. Only the two DAP values make
     * loadPreference inflate the default XML without first checking the device model.
     */
    private static final int                    PREF_TYPE_OBMELIO_HFP         = 0;
    private static final int                    PREF_TYPE_OBMELIO_DAP         = 1;
    private static final int                    PREF_TYPE_PIONEER_DAP       = 2;
    /**
     * Request code passed with the document-tree picker intent.
     */
    private static final int                    DIRECTORY_CHOOSE_REQ_CODE   = 42;

    /**
     * Default shared preferences, assigned in onResume. The DoP output branch of
     * onSharedPreferenceChanged reads from this field, so that branch depends on onResume having
     * run.
     */
    private SharedPreferences                   preferences;
    /**
     * Non-null only while the route callback is registered, from onResume to onPause.
     * refreshSummaryAll reads the selected route from it.
     */
    private MediaRouter                         mMediaRouter                = null;
    /**
     * Fetched in onCreate, but only when an activity is attached. The Wi-Fi-only check in
     * onSharedPreferenceChanged queries it.
     */
    private ConnectivityManager                 mConnectivityManager        = null;
    /**
     * Callback of the most recent sync started by execSynchronize. It is kept so onDestroy can
     * close that sync's progress dialog.
     */
    private SynchronizeContentsAsyncCallback    mSyncContentsCallback       = null;

    /**
     * Taken from the download service when the fragment instance is constructed. Every save-folder
     * change goes through it and is skipped when it is null.
     */
    private final DownloadManager               mDlManager = DownloaderService.getService().getDownloadManager();

    /**
     * Dismiss handler used below Lollipop: the folder path picked in the storage dialog is stored
     * directly as the preferred save directory.
     */
    private final OnDismissChangeSaveFolderListener mOnDismissDialogListener = new OnDismissChangeSaveFolderListener() {

        @Override
        public void onDismiss(String dirPath) {
            if (null != mDlManager) {
                SaveDirUtility.changePrefSaveDir(mDlManager, dirPath);
            }
        }
    };
    /**
     * Dismiss handler used on Lollipop and later: it ignores the path argument and opens the
     * system document-tree picker. The chosen tree URI comes back in onActivityResult.
     */
    @SuppressLint("InlinedApi")
    private final OnDismissChangeSaveFolderListener   mShowDocumentProvider = new OnDismissChangeSaveFolderListener() {

        @Override
        public void onDismiss(String dirPath) {
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, DIRECTORY_CHOOSE_REQ_CODE);
        }
    };

    /**
     * Handles the document-tree result. On RESULT_OK with a non-null URI, the URI string is stored
     * as the preferred save directory and then applied to the download manager through
     * onChangedSaveDir. Cancelled results change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (Activity.RESULT_OK == resultCode) {
            final Uri uri = resultData.getData();

            if (null != mDlManager && null != uri) {
                SaveDirUtility.changePrefSaveDir(mDlManager, uri.toString());
                onChangedSaveDir(uri.toString());
            }
        }
    }

    /**
     * One pruning instruction for loadPreference: a category key plus a target. A target of 0
     * removes the whole category from the root; any other value is the key of a single entry to
     * remove from that category.
     */
    private static class FilteredPrefId {
        int mCategoryId;
        int mTargetId;

        FilteredPrefId(int categoryId, int targetId) {
            mCategoryId = categoryId;
            mTargetId = targetId;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The preference tree must be inflated before initPreference runs, because every lookup
        // there goes through findPreference on that tree.
        super.onCreate(savedInstanceState);
        final Context context = getActivity();
        loadPreference(context);

        if (null != context) {
            mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        initPreference();

        // After the activity is recreated, the storage dialog can still exist under this tag while
        // its dismiss listeners point at the old fragment instance. Re-registering routes its
        // result to this instance.
        Fragment fragment = getFragmentManager().findFragmentByTag("ChangeDownloadMusicStorageFragment");

        if (fragment instanceof ChangeDownloadMusicStorageFragment) {
            setOnDismissListener((ChangeDownloadMusicStorageFragment)fragment);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a progress dialog that is still visible so it does not stay attached to a
        // destroyed activity. The sync operation itself is not cancelled here.
        if (null != mSyncContentsCallback) {
            mSyncContentsCallback.dismissProgressDialog();
            mSyncContentsCallback = null;
        }
    }

    /**
     * Returns the host activity's UI helper when the host implements the getter interface,
     * otherwise null. onResume uses it only to set the action bar title.
     */
    private ApplicationUiUtility getApplicationUiUtility() {
        final Activity activity = getActivity();

        if (activity instanceof IApplicationUiUtilityGetter) {
            return ((IApplicationUiUtilityGetter)activity).getApplicationUiUtility();
        }

        return null;
    }

    /**
     * Resolves the key string from the resource id and looks the entry up in the tree. It returns
     * null when the entry is absent, for example after loadPreference removed it.
     */
    @Nullable
    private Preference getPreference(int key) {
        return findPreference(getString(key));
    }

    /**
     * Sets up the unlock gating first, then makes this fragment the click listener of each action
     * entry that survived pruning. It also installs change listeners for normalizer mode and USB
     * buffer time, and fills in the version and build summaries. Absent entries are skipped one by
     * one, so pruning in loadPreference never fails this setup.
     */
    private void initPreference() {
        initUnlockPreference();

        Preference prefHeadPhoneAmp = getPreference(R.string.key_setting_etc_headphone_amp);

        if (null != prefHeadPhoneAmp) {
            prefHeadPhoneAmp.setOnPreferenceClickListener(this);
        }



        Preference prefAudioRoute = getPreference(R.string.key_setting_audio_route);

        if (null != prefAudioRoute) {
            prefAudioRoute.setOnPreferenceClickListener(this);
        }


        Preference prefSyncro = getPreference(R.string.key_setting_syncro_manual);

        if (null != prefSyncro) {
            prefSyncro.setOnPreferenceClickListener(this);
        }

        Preference prefReset = getPreference(R.string.key_setting_etc_reset);

        if (null != prefReset) {
            prefReset.setOnPreferenceClickListener(this);
        }

        Preference prefUsbDevice = getPreference(R.string.key_setting_search_usb_device);

        if (null != prefUsbDevice) {
            prefUsbDevice.setOnPreferenceClickListener(this);
        }

        Preference prefDownloadSignOut = getPreference(R.string.key_setting_download_signout);

        if (null != prefDownloadSignOut) {
            prefDownloadSignOut.setOnPreferenceClickListener(this);
        }

        Preference prefDownloadChangeSaveFolder
                = getPreference(R.string.key_setting_download_change_download_folder);

        if (null != prefDownloadChangeSaveFolder) {
            prefDownloadChangeSaveFolder.setOnPreferenceClickListener(this);
        }

        Preference prefInformation = getPreference(R.string.key_setting_etc_information);

        if (null != prefInformation) {
            prefInformation.setOnPreferenceClickListener(this);
        }

        Preference prefPrivacyPolicy = getPreference(R.string.key_setting_etc_privacy_policy);

        if (null != prefPrivacyPolicy) {
            prefPrivacyPolicy.setOnPreferenceClickListener(this);
        }

        Preference prefFaq = getPreference(R.string.key_setting_etc_faq);

        if (null != prefFaq) {
            prefFaq.setOnPreferenceClickListener(this);
        }

        Preference prefDeleteTempFile = getPreference(R.string.key_setting_download_delete_temp_file);

        if (null != prefDeleteTempFile) {
            prefDeleteTempFile.setOnPreferenceClickListener(this);
        }

        Preference prefLastFm = getPreference(R.string.key_setting_etc_scrobble);

        if (null != prefLastFm) {
            prefLastFm.setOnPreferenceClickListener(this);
        }

        Preference prefOmdSignOut = getPreference(R.string.key_setting_obmelio_music_downloader_sign_out);

        if (prefOmdSignOut != null) {
            prefOmdSignOut.setOnPreferenceClickListener(this);
        }

        Preference prefBackupRestore = getPreference(R.string.key_setting_syncro_backup_restore);

        if (prefBackupRestore != null) {
            prefBackupRestore.setOnPreferenceClickListener(this);
        }

        // Looked up by the literal key. It is null when loadPreference or initUnlockPreference has
        // already removed the ads entry.
        Preference prefAds = findPreference(PREF_KEY_ADS);

        if (prefAds != null) {
            prefAds.setOnPreferenceClickListener(this);
        }

        Preference prefNormalizerMode = getPreference(R.string.key_setting_play_normalizer_mode);

        if (null != prefNormalizerMode) {
            // Applies a new normalizer mode to the player before the value is stored. The value is
            // parsed as an int: "3" gives an active normalizer in mode 3, while a non-numeric
            // value leaves mode at -1 and switches the normalizer off. A value that is not a
            // String returns false, so the change is rejected and not persisted.
            prefNormalizerMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (BuildConfig.DEBUG) {
                        Log.v(TAG, "key_setting_play_normalizer_mode, " +
                                "onPreferenceChange(newValue=" + newValue + ")");
                    }
                    if (!(newValue instanceof  String)) {
                        return false;
                    }

                    String s = (String)newValue;
                    // -1 means "no numeric mode". It survives only when parsing fails, which
                    // selects the inactive branch below.
                    int mode = -1;

                    try {
                        mode = Integer.parseInt(s);
                    } catch (NumberFormatException ignore) {}

                    MusicPlayer player = MusicPlayer.getSharedPlayer();

                    if (null != player) {
                        if (-1 == mode) {
                            player.setDspSettings(new NormalizerSettings.Builder()
                                    .setActive(false)
                                    .build());
                        } else {
                            player.setDspSettings(new NormalizerSettings.Builder()
                                    .setActive(true)
                                    .setMode(mode)
                                    .build());
                        }
                    }

                    // The summary is built from the new value here because the stored entry still
                    // holds the old value until this listener returns true.
                    refreshNormalizer(s);
                    return true;
                }
            });
        }

        Preference prefBufferTime = getPreference(R.string.key_setting_usb_buffer_time);

        if (null != prefBufferTime) {
            // Sends the new buffer time to the player as int option 18. An unparsable string falls
            // back to 80. Any String value returns true, so the raw value is persisted even when
            // parsing failed.
            prefBufferTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (BuildConfig.DEBUG) {
                        Log.v(TAG, "key_setting_usb_buffer_time, " +
                                "onPreferenceChange(newValue=" + newValue + ")");
                    }
                    if (!(newValue instanceof  String)) {
                        return false;
                    }

                    String s = (String)newValue;
                    int mode = 80;

                    try {
                        mode = Integer.parseInt(s);
                    } catch (NumberFormatException ignore) {}

                    MusicPlayer player = MusicPlayer.getSharedPlayer();

                    if (null != player) {
                        player.setIntOption(18, mode);
                    }

                    return true;
                }
            });
        }

        // Version and build summaries are filled once here; onResume does not refresh them.
        setApplicationVersion();
        setBuildNumber();
    }


    /**
     * Sets the layout, click listener and enabled state of each unlock-gated playback entry from
     * three flags: unlocked, device connected, and a DoP-capable USB device. Each gated entry ends
     * up either with the unlocked layout and no click listener, or with the locked layout and this
     * fragment as click listener, which sends the click to the purchase screen. It runs in
     * onCreate and again in onResume, so a purchase made in between shows on return.
     */
    private void initUnlockPreference() {
        final boolean isUnlock              = UnlockerService.isUnlocked();
        // The shared player is null-checked before asking whether its device is connected; a null
        // player counts as not connected.
        final boolean isObmelioDeviceConnected = null != MusicPlayer.getSharedPlayer() && MusicPlayer.getSharedPlayer().isObmelioDeviceConnected();


        final boolean pioneerDACDevice = Commons.isUsbDeviceSupportedDop();
        final boolean isASIOSupport = MusicPlayer.getSharedPlayer().getUsbAsioSupported();

        // DoP-related options need a DoP-capable USB device and either the unlock or
        // isObmelioDeviceConnected.
        final boolean enableDoP = pioneerDACDevice && ( isUnlock || isObmelioDeviceConnected );

        // The purchase entry can exist under either of two keys. The regular key takes precedence,
        // and the menu key is used only when the regular one is missing.
        Preference prefPurchaseUnlocker = getPreference(R.string.key_setting_purchase_unlocker);

        if (null != prefPurchaseUnlocker) {
            prefPurchaseUnlocker.setOnPreferenceClickListener(this);

            if (isUnlock) {
                prefPurchaseUnlocker.setTitle(R.string.ONKStringPurchasedAlreadyButtonTitle);
            } else {
                prefPurchaseUnlocker.setTitle(R.string.ONKStringShowPurchaseButtonTitle);
            }
        } else {
            Preference pref = getPreference(R.string.key_setting_purchase_unlocker_menu);
            if (null != pref) {
                pref.setOnPreferenceClickListener(this);

                if (isUnlock) {
                    pref.setTitle(R.string.ONKStringPurchasedAlreadyButtonTitle);
                } else {
                    pref.setTitle(R.string.ONKStringShowPurchaseButtonTitle);
                }
            }
        }


        Preference prefDsdMode = getPreference(R.string.key_setting_play_dsd);

        // DSD output is fully open only when DoP is allowed and real-time conversion is off, that
        // is when the DSM mode is 0.
        if (null != prefDsdMode) {
            final SettingManager settingManager = getSettingManager();
            final boolean dsdRealtimeConvert    = settingManager.getDsmMode() != 0;
            final boolean enabled               = enableDoP && !dsdRealtimeConvert;


            if (enabled) {
                prefDsdMode.setLayoutResource(R.layout.preference_unlock);
                prefDsdMode.setOnPreferenceClickListener(null);
                prefDsdMode.setEnabled(true);
            } else {
                // In every other case the entry stays enabled. Unlock or a connected device gives
                // normal access; otherwise the locked layout and click listener send the user to
                // purchase.
                if (isUnlock || isObmelioDeviceConnected) {
                    prefDsdMode.setLayoutResource(R.layout.preference_unlock);
                    prefDsdMode.setOnPreferenceClickListener(null);
                    prefDsdMode.setEnabled(true);
                } else {
                    prefDsdMode.setLayoutResource(R.layout.preference_unlock_disable);
                    prefDsdMode.setOnPreferenceClickListener(this);
                    prefDsdMode.setEnabled(true);
                }


                // The summary explains the fallback. If DoP is allowed but conversion is on, it
                // shows DoP unless the device supports ASIO. Without DoP it shows PCM; for
                // example, with no DoP-capable device attached the summary reads as the PCM mode.
                if (enableDoP) {
                    if (!isASIOSupport) {
                        prefDsdMode.setSummary(R.string.ONKDsdOutputModeDoP);
                    }
                } else {
                    prefDsdMode.setSummary(R.string.ONKDsdOutputModePCM);
                }
            }

        }

        Preference prefSampling = getPreference(R.string.key_setting_play_sampling);

        if (null != prefSampling) {
            // Upsampling needs only unlock or a connected device, and does not depend on DoP
            // support.
            final boolean enabled = isUnlock || isObmelioDeviceConnected;
            if (enabled) {
                prefSampling.setLayoutResource(R.layout.preference_unlock);
                prefSampling.setOnPreferenceClickListener(null);
                prefSampling.setEnabled(true);
            } else {
                prefSampling.setLayoutResource(R.layout.preference_unlock_disable);
                prefSampling.setOnPreferenceClickListener(this);
                prefSampling.setEnabled(true);
            }
        }

        Preference prefMaxSamplingRate = getPreference(R.string.key_slide_menu_upsampling_change_max_sample_rate);

        if (null != prefMaxSamplingRate) {
            final boolean enabled = isUnlock || isObmelioDeviceConnected;
            if (enabled) {
                prefMaxSamplingRate.setLayoutResource(R.layout.preference_unlock);
                prefMaxSamplingRate.setOnPreferenceClickListener(null);
                prefMaxSamplingRate.setEnabled(true);
            } else {
                prefMaxSamplingRate.setLayoutResource(R.layout.preference_unlock_disable);
                prefMaxSamplingRate.setOnPreferenceClickListener(this);
                prefMaxSamplingRate.setEnabled(true);
            }
        }

        Preference prefDopPause = getPreference(R.string.key_setting_play_dop_pause);

        // DoP pause follows a three-state pattern. With DoP allowed it is enabled. When unlocked
        // without DoP it gets the unlocked layout but is disabled, so it shows greyed out. When
        // locked it stays enabled with the locked layout, so the click still reaches
        // onPreferenceClick and opens the purchase screen.
        if (null != prefDopPause) {
            if (enableDoP) {
                prefDopPause.setLayoutResource(R.layout.preference_unlock);
                prefDopPause.setOnPreferenceClickListener(null);
                prefDopPause.setEnabled(true);
            } else {
                if (isUnlock || isObmelioDeviceConnected) {
                    prefDopPause.setLayoutResource(R.layout.preference_unlock);
                    prefDopPause.setOnPreferenceClickListener(null);
                    prefDopPause.setEnabled(false);
                } else {
                    prefDopPause.setLayoutResource(R.layout.preference_unlock_disable);
                    prefDopPause.setOnPreferenceClickListener(this);
                    prefDopPause.setEnabled(true);
                }
            }
        }

        Preference prefDsdDoPOutput = getPreference(R.string.key_setting_play_dsd_dop_output);

        // Same three-state pattern as DoP pause: enabled with DoP, greyed out when unlocked
        // without DoP, and enabled but locked otherwise.
        if (null != prefDsdDoPOutput) {
            if (enableDoP) {
                prefDsdDoPOutput.setLayoutResource(R.layout.preference_unlock);
                prefDsdDoPOutput.setOnPreferenceClickListener(null);
                prefDsdDoPOutput.setEnabled(true);
            } else {
                if (isUnlock || isObmelioDeviceConnected) {
                    prefDsdDoPOutput.setLayoutResource(R.layout.preference_unlock);
                    prefDsdDoPOutput.setOnPreferenceClickListener(null);
                    prefDsdDoPOutput.setEnabled(false);
                } else {
                    prefDsdDoPOutput.setLayoutResource(R.layout.preference_unlock_disable);
                    prefDsdDoPOutput.setOnPreferenceClickListener(this);
                    prefDsdDoPOutput.setEnabled(true);
                }
            }
        }

        Preference prefDsdRealTimeConv = getPreference(R.string.key_setting_play_dsd_realtime_convert);

        if (null != prefDsdRealTimeConv) {
            if (enableDoP) {
                prefDsdRealTimeConv.setLayoutResource(R.layout.preference_unlock);
                prefDsdRealTimeConv.setOnPreferenceClickListener(null);
                prefDsdRealTimeConv.setEnabled(true);
            } else {
                // The "conversion disabled" summary is set only when DoP is not allowed; with DoP
                // allowed, the summary comes from refreshDsdRealTimeConvert.
                prefDsdRealTimeConv.setSummary(R.string.ONKRealtimeDSDConvDisable);

                if (isUnlock || isObmelioDeviceConnected) {
                    prefDsdRealTimeConv.setLayoutResource(R.layout.preference_unlock);
                    prefDsdRealTimeConv.setOnPreferenceClickListener(null);
                    prefDsdRealTimeConv.setEnabled(false);
                } else {
                    prefDsdRealTimeConv.setLayoutResource(R.layout.preference_unlock_disable);
                    prefDsdRealTimeConv.setOnPreferenceClickListener(this);
                    prefDsdRealTimeConv.setEnabled(true);
                }
            }
        }


        Preference direct_freq = getPreference(R.string.key_setting_play_dsd_direct_freq);

        if (null != direct_freq) {
            final SettingManager settingManager = SettingManager.getSharedManager();

            // The direct frequency limit is meaningful only when the DSD output setting is 2 and
            // the DSM mode is 0. Traces: with DoP, output 2 and mode 0, it stays enabled. With DoP
            // and output 1, it becomes false and shows the auto summary. Without DoP, it first
            // becomes true, then is forced false when unlocked; when locked it stays true, so the
            // click reaches the purchase route.
            boolean enabled =
                    settingManager.getDsdOutput() == 2 &&
                            settingManager.getDsmMode() == 0;

            // Whenever the limit does not apply, the auto summary is shown, and enabled is reset
            // to the inverse of DoP availability so the branches below can finish the decision.
            if (!enableDoP || !enabled) {
                direct_freq.setSummary(R.string.ONKStringDsdDirectLimitAuto);
                enabled = !enableDoP;
            }

            if (enableDoP) {
                if (null != direct_freq) {
                    direct_freq.setLayoutResource(R.layout.preference_unlock);
                }
                direct_freq.setOnPreferenceClickListener(null);
            } else {
                if (isUnlock || isObmelioDeviceConnected) {
                    if (null != direct_freq) {
                        direct_freq.setLayoutResource(R.layout.preference_unlock);
                    }
                    direct_freq.setOnPreferenceClickListener(null);
                    enabled = false;
                } else {
                    direct_freq.setLayoutResource(R.layout.preference_unlock_disable);
                    direct_freq.setOnPreferenceClickListener(this);
                }
            }
            direct_freq.setEnabled(enabled);
        }




        // Replay gain uses a literal key. The click listener is set in both branches because
        // onPreferenceClick re-checks the unlock state and opens either the purchase screen or the
        // replay gain screen.
        Preference prefReplayGain = findPreference("key_setting_play_replay_gain_pref");

        if (null != prefReplayGain) {
            if (isUnlock || isObmelioDeviceConnected) {
                prefReplayGain.setLayoutResource(R.layout.preference_unlock);
                prefReplayGain.setOnPreferenceClickListener(this);
                prefReplayGain.setEnabled(true);
            } else {
                prefReplayGain.setLayoutResource(R.layout.preference_unlock_disable);
                prefReplayGain.setOnPreferenceClickListener(this);
                prefReplayGain.setEnabled(true);
            }
        }

        // Besides the layout, setDialogEnabled controls whether the list dialog of the normalizer
        // entry opens. When locked, the dialog is blocked and the click listener sends the user to
        // purchase instead.
        SettingListPreference2 prefNormalizerMode
                = (SettingListPreference2) getPreference(R.string.key_setting_play_normalizer_mode);
        if (null != prefNormalizerMode) {
            if (isUnlock || isObmelioDeviceConnected) {
                prefNormalizerMode.setLayoutResource(R.layout.preference_unlock);
                prefNormalizerMode.setOnPreferenceClickListener(null);
                prefNormalizerMode.setEnabled(true);
                prefNormalizerMode.setDialogEnabled(true);
            } else {
                prefNormalizerMode.setLayoutResource(R.layout.preference_unlock_disable);
                prefNormalizerMode.setOnPreferenceClickListener(this);
                prefNormalizerMode.setEnabled(true);
                prefNormalizerMode.setDialogEnabled(false);
            }
        }

        Preference prefAds = findPreference(PREF_KEY_ADS);

        // The ads entry is removed once the app is unlocked or a device is connected. On later
        // calls findPreference returns null, so the null check keeps the removal from repeating.
        if (prefAds != null) {
            if (isUnlock || isObmelioDeviceConnected) {
                PreferenceGroup categoryEtc
                        = (PreferenceGroup) findPreference(getString(R.string.key_setting_etc_category));
                categoryEtc.removePreference(prefAds);
            }
        }
    }

    private SettingManager getSettingManager() {
        return SettingManager.getSharedManager();
    }

    @Override
    public void onPause() {
        // Reverses the onResume registrations so that neither route changes nor preference writes
        // reach this fragment while it is paused.
        super.onPause();

        unregisterMediaRouterCallback();

        this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        // Dispatches on the clicked entry's key through a chain of comparisons against resource
        // strings. Every return in this method is false, so clicks are never reported as consumed.
        if (getString(R.string.key_setting_syncro_manual).equals(preference.getKey())) {



            showSelectSynchronizeDialog();

        } else if ( getString(R.string.key_setting_purchase_unlocker).equals(preference.getKey())  ||
                    getString(R.string.key_setting_purchase_unlocker_menu).equals(preference.getKey()) ) {
            // The purchase screen is started only while the fragment is attached to an activity;
            // with no activity the click is ignored.
            Activity activity = getActivity();
            if (null == activity) {
                return false;
            }

            Intent intent = new Intent();
            intent.setClass(activity, PurchaseActivity.class);
            startActivity(intent);

        } else if (getString(R.string.key_setting_etc_reset).equals(preference.getKey())) {
            showResetPreferenceDiaolog();

        } else if (getString(R.string.key_setting_etc_headphone_amp).equals(preference.getKey())) {
            Activity activity = getActivity();
            if (null == activity) {
                return false;
            }
            // Opens a browser on the URL held in the string resource.
            Commons.startBrowserActivity(activity, R.string.ONKStringUrlAboutObmelioDAC);

        } else if (getString(R.string.key_setting_audio_route).equals(preference.getKey())) {
            MediaRouterDialogFragment.newInstance().show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
        } else if (getString(R.string.key_setting_search_usb_device).equals(preference.getKey())) {
            // Each click starts a new search task, with the volume-control check switched on.
            UsbDeviceSearch task = new UsbDeviceSearch();
            task.execute(true);
        } else if (getString(R.string.key_setting_download_signout).equals(preference.getKey())) {
            AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());

            final String title      = getString(R.string.ONKTitleSignOut);
            final String message    = getString(R.string.ONKMessageConfirmSignOut);
            final String positive   = getString(android.R.string.ok);
            final String negative   = getString(android.R.string.cancel);

            ad.setTitle(title);
            ad.setMessage(message);

            ad.setPositiveButton(positive, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // On confirmation, the positive handler removes the stored account preferences
                    // and cached account info, then clears the album art cache and the download
                    // service's response cache.
                    AccountInfoUtility accountUtil = AccountInfoUtility.getAccountInfoUtil(getActivity());
                    accountUtil.removePreferences();
                    accountUtil.clearCachedAccountInfo();

                    CacheAlbumArtManager.clearCache();

                    try {
                        // The host is cast to SettingsActivity inside the try block, so a host of
                        // another type or a failing service call only prints a stack trace and
                        // does not end the sign-out.
                        SettingsActivity activity = (SettingsActivity) SettingFragment.this.getActivity();
                        if (null != activity) {
                            DownloaderService service = activity.getService();
                            if (null != service) {
                                service.clearResponseCache();
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });

            ad.setNegativeButton(negative, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Nothing
                }
            });

            ad.setCancelable(true);
            AlertDialog alertDialog = ad.create();
            alertDialog.show();
            // The message view is looked up after show(), because the dialog builds its content
            // only then; the message is then left-aligned.
            TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
            textView.setGravity(Gravity.LEFT);

        } else if (getString(R.string.key_setting_download_change_download_folder).equals(preference.getKey())) {
            // A new storage dialog is created on each click. Its dismiss listener, chosen by SDK
            // level in setOnDismissListener, is attached before showing so the selection is never
            // lost.
            final ChangeDownloadMusicStorageFragment dialog = new ChangeDownloadMusicStorageFragment();
            final FragmentManager fragmentmanager = getFragmentManager();

            setOnDismissListener(dialog);

            if (false == dialog.isAdded()) {
                dialog.show(fragmentmanager, "ChangeDownloadMusicStorageFragment");
            }
        } else if (getString(R.string.key_setting_download_delete_temp_file).equals(preference.getKey())) {
            showDeleteTempFilePreferenceDiaolog();
        } else if (getString(R.string.key_setting_etc_scrobble).equals(preference.getKey())) {
            final FragmentManager fragmentmanager = getActivity().getFragmentManager();

            // Sub-screens replace the shared content container and are pushed on the back stack,
            // so Back returns to this settings list.
            fragmentmanager.beginTransaction()
                    .replace(R.id.content_fragment, new SettingScrobblerFragment())
                    .addToBackStack("")
                    .commit();
        } else if (getString(R.string.key_setting_etc_information).equals(preference.getKey())) {
            final FragmentManager fragmentmanager = getActivity().getFragmentManager();

            fragmentmanager.beginTransaction()
                    .replace(R.id.content_fragment, new InformationFragment())
                    .addToBackStack("")
                    .commit();
        } else if (getString(R.string.key_setting_etc_privacy_policy).equals(preference.getKey())) {
            String url = getString(R.string.ONKPrivacyPolicyLinkUrl);

            // Opens the privacy policy URL in any app that handles ACTION_VIEW. If none is
            // installed, a short toast is shown instead of crashing.
            if (null != url && !url.isEmpty()) {
                Uri url2 = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, url2);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Activity activity = getActivity();
                    if (null != activity) {
                        Toast.makeText(activity, R.string.ONKMessageCannotStartApplication,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (getString(R.string.key_setting_etc_faq).equals(preference.getKey())) {
            final FragmentManager fragmentmanager = getActivity().getFragmentManager();

            fragmentmanager.beginTransaction()
                    .replace(R.id.content_fragment, new FaqListFragment())
                    .addToBackStack("")
                    .commit();
        } else if (getString(R.string.key_setting_obmelio_music_downloader_sign_out).equals(preference.getKey())) {
            AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());

            final String title      = getString(R.string.ONKTitleSignOut);
            final String message    = getString(R.string.ONKMessageConfirmSignOut);
            final String positive   = getString(android.R.string.ok);
            final String negative   = getString(android.R.string.cancel);

            ad.setTitle(title);
            ad.setMessage(message);

            ad.setPositiveButton(positive, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // This sign-out clears only the second account's stored preferences and cached
                    // info. Unlike the first sign-out, it leaves the album art and response caches
                    // alone.
                    AccountInfoUtility accountUtil = AccountInfoUtility.getAccountInfoUtil(getActivity());
                    accountUtil.removeOMDPreferences();
                    accountUtil.clearCachedOMDAccountInfo();
                }
            });

            ad.setNegativeButton(negative, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Nothing
                }
            });

            ad.setCancelable(true);
            AlertDialog alertDialog = ad.create();
            alertDialog.show();
            TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
            textView.setGravity(Gravity.LEFT);

        } else if (getString(R.string.key_setting_syncro_backup_restore).equals(preference.getKey())) {
            final FragmentManager fragmentmanager = getActivity().getFragmentManager();

            fragmentmanager.beginTransaction()
                    .replace(R.id.content_fragment, new BackupRestoreFragment())
                    .addToBackStack("")
                    .commit();
        } else if (PREF_KEY_ADS.equals(preference.getKey())) {
            // The ads screen is created by class name with the entry's extras as arguments, and
            // this fragment is set as its target before it replaces the content container.
            Bundle args =  preference.getExtras();
            Fragment f = Fragment.instantiate(getActivity(),
                    "com.obmelio.ru.musicplayer.ads.preference.AdsPreferenceFragment",
                    args);
            f.setArguments(args);
            f.setTargetFragment(this, 0);
            final FragmentManager fragmentmanager = getActivity().getFragmentManager();
            fragmentmanager.beginTransaction()
                    .replace(R.id.content_fragment, f)
                    .addToBackStack("")
                    .commit();
        } else if (    getString(R.string.key_setting_play_dsd).equals(preference.getKey()) ||
                getString(R.string.key_setting_play_dsd_dop_output).equals(preference.getKey()) ||
                getString(R.string.key_setting_play_sampling).equals(preference.getKey()) ||
                getString(R.string.key_slide_menu_upsampling_change_max_sample_rate).equals(preference.getKey()) ||
                getString(R.string.key_setting_play_dop_pause).equals(preference.getKey()) ||
                getString(R.string.key_setting_play_dsd_realtime_convert).equals(preference.getKey()) ||
                getString(R.string.key_setting_play_dsd_direct_freq).equals(preference.getKey()) ) {
            // These gated entries have this fragment as click listener only in their locked state,
            // so a click here always means "go to purchase".
            Activity activity = getActivity();
            if (null == activity) {
                return false;
            }

            Intent intent = new Intent();
            intent.setClass(activity, PurchaseActivity.class);
            startActivity(intent);
        } else if ("key_setting_play_replay_gain_pref".equals(preference.getKey())) {
            // The unlock state is read again at click time rather than taken from when the layout
            // was set, so a purchase made since then opens the replay gain screen directly.
            boolean isUnlock                = UnlockerService.isUnlocked();
            boolean isObmelioDeviceConnected  = MusicPlayer.getSharedPlayer().isObmelioDeviceConnected();

            if (!isUnlock && !isObmelioDeviceConnected) {
                moveToPurchaseActivity();
            } else {
                final FragmentManager fragmentmanager = getActivity().getFragmentManager();
                fragmentmanager.beginTransaction()
                        .replace(R.id.content_fragment, new ReplayGainFragment())
                        .addToBackStack("")
                        .commit();
            }
        } else if (getString(R.string.key_setting_play_normalizer_mode).equals(preference.getKey())) {
            // The normalizer entry reaches this branch only in its locked state, because its click
            // listener is null when it is unlocked.
            moveToPurchaseActivity();
        } else {
            if (BuildConfig.DEBUG) {
                Log.v(TAG, "onPreferenceClick(): unknown preference key(" + preference.getKey() + ").");
            }
        }
        return false;
    }

    /**
     * Starts the purchase screen; does nothing when the fragment is not attached to an activity.
     */
    private void moveToPurchaseActivity() {
        Activity activity = getActivity();
        if (null == activity) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(activity, PurchaseActivity.class);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        final ApplicationUiUtility applicationUiUtility = getApplicationUiUtility();

        if (null != applicationUiUtility) {
            applicationUiUtility.setActionBarTitle(getString(R.string.ONKTitleSetting));
        }

        // The router callback must be registered before refreshSummaryAll, because the route
        // summary reads the selected route from mMediaRouter.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        registerMediaRouterCallback();
        refreshSummaryAll();
        // The listener is registered only after the refresh. The refresh helpers write values
        // through setChecked and setValueIndex, and those writes should not come back through
        // onSharedPreferenceChanged.
        this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Re-applies the gating, so an unlock bought on the purchase screen or a device connected
        // meanwhile takes effect when the user returns.
        initUnlockPreference();

        refreshWallpaperArtWork();


    }

    /**
     * Applies a stored change to the shared player where one is needed, then re-syncs that entry's
     * display from SettingManager. Keys are compared in a fixed sequence, and unknown keys fall
     * through without any action.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (BuildConfig.DEBUG) {
            Log.v(TAG, "onSharedPreferenceChanged key = " + key);
        }

        if (key.equals(getString(R.string.key_setting_syncro_auto))) {
            refreshAutoSync();

        } else if (key.equals(getString(R.string.key_setting_music_directory_path))) {
            musicDirectoryDidChanged();

        } else if (key.equals(getString(R.string.key_setting_play_crossfade))) {
            // Crossfade on sets a crossfade time of 6000 on the player; off sets 0.
            boolean on = sharedPreferences.getBoolean(key, false);
            MusicPlayer player = MusicPlayer.getSharedPlayer();
            player.setCrossfadeTime(on ? 6000 : 0);
            refreshCrossFade();

        } else if (key.equals(getString(R.string.key_setting_play_normalizer_enable))) {
            // A missing value counts as active, so the normalizer is switched on by default.
            boolean isActive = sharedPreferences.getBoolean(key, true);
            MusicPlayer player = MusicPlayer.getSharedPlayer();
            player.setDspSettings(new NormalizerSettings.Builder().setActive(isActive).build());

        } else if (key.equals(getString(R.string.key_setting_play_normalizer_mode))) {
            // handled by the preference change listener set in initPreference()
        } else if (key.equals(getString(R.string.key_setting_play_resume))) {
            boolean isResume = sharedPreferences.getBoolean(key, true);
            MusicPlayer player = MusicPlayer.getSharedPlayer();
            player.setResumeEnabled(isResume);
            refreshResume();

        } else if (key.equals(getString(R.string.key_setting_screen_off))) {
            // The stored boolean is passed unchanged to setScreenOnWhilePlaying, and the checkbox
            // is then re-synced from the always-screen-on setting.
            boolean turnOff = sharedPreferences.getBoolean(key, false);
            MusicPlayer player = MusicPlayer.getSharedPlayer();
            player.setScreenOnWhilePlaying(turnOff);
            refreshAlwaysScreenOn();

        } else if (key.equals(getString(R.string.key_setting_play_sampling))) {
            refreshUpsampling();

        } else if (key.equals(getString(R.string.key_slide_menu_upsampling_change_max_sample_rate))) {
            refreshUpsamplingSampleRate();

        } else if (key.equals(getString(R.string.key_setting_play_dsd))) {
            // Changing the DSD output also re-evaluates the direct frequency limit, which applies
            // only when the output setting is 2.
            refreshDsdOutputMode();
            refreshDsdDirectFreqLimit();

        } else if (key.equals(getString(R.string.key_setting_play_scrobble))) {
            // Scrobbling is toggled with the application context and the current playback state;
            // the change is skipped while the fragment is detached or no player exists.
            boolean isEnabled = sharedPreferences.getBoolean(key, false);
            Activity activity = getActivity();
            if (null == activity) {
                return;
            }
            MusicPlayer player = MusicPlayer.getSharedPlayer();
            if (null == player) {
                return;
            }
            ScrobblerManager.getSharedScrabbler().setEnabled(activity.getApplicationContext(), player.getPlaybackState(), isEnabled);
        } else if (key.equals(getString(R.string.key_setting_eq_quality))) {
            refreshEqualizerQuality();

        } else if (key.equals(getString(R.string.key_setting_eq_landscape))) {
            refreshLandscapeEqualizer();

        } else if (key.equals(getString(R.string.key_setting_download_auto_login))) {
            refreshMusicDownloadAutoLogin();
        } else if (key.equals(getString(R.string.key_setting_download_change_download_folder))) {
            // The new folder is first applied to the download manager and then shown in the
            // summary.
            onChangedSaveDir(SettingManager.getSharedManager().getDownloadSaveFolder());
            refreshMusicDownloadChangeFolder();
        } else if (key.equals(getString(R.string.key_setting_download_free_space))) {
            refreshMusicDownloadSetFreeSpace();
        } else if (key.equals(getString(R.string.key_setting_download_only_wifi))) {
            refreshMusicDownloadOnlyOverWifi();

            // Acts only when Wi-Fi-only is switched on. The Wi-Fi state defaults to UNKNOWN when
            // no info is available, and any state other than CONNECTED, such as DISCONNECTED,
            // calls pause(0). If tasks remain after that, an error dialog is shown.
            if (getSettingManager().getDownloadOnlyOverWifi()) {
                NetworkInfo.State mobile = NetworkInfo.State.UNKNOWN;
                NetworkInfo info = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (null != info) {
                    mobile  = info.getState();
                }

                if (NetworkInfo.State.CONNECTED != mobile) {
                    final DownloaderService service = ((SettingsActivity) getActivity()).getService();
                    if (null != service) {
                        service.getDownloadManager().pause(0);
                        int nums = service.getDownloadManager().getNumberOfTask(0);

                        if (0 < nums) {
                            AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());

                            final String title = getString(R.string.ONKTitleDownloadError);
                            final String message
                                    = getString(R.string.ONKMessageDownloadOverWifiOnlyError);
                            final String positive = getString(android.R.string.ok);

                            ad.setTitle(title);
                            ad.setMessage(message);

                            ad.setPositiveButton(positive, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            });

                            AlertDialog alertDialog = ad.create();
                            alertDialog.show();
                        }
                    }
                }
            }
        } else if (key.equals(getString(R.string.key_setting_etc_headphone_identifer))) {
            refreshHeadphoneType();

        } else if (key.equals(getString(R.string.key_setting_shared_image))) {
            refreshSharedImage();
        } else if (key.equals(getString(R.string.key_setting_obmelio_usb_driver))) {
            // Enabling the USB driver first shows a warning, and the driver is switched on only
            // when the user presses OK. Disabling switches it off at once. The checkbox refresh
            // below runs immediately, before the warning is answered.
            if (getSettingManager().getObmelioUsbDriver()) {
                showObmelioUsbDriverWarningDialog();
            } else {
                changedObmelioUsbDriver(false);
            }

            refreshObmelioUsaDriver();
        } else if (key.equals(getString(R.string.key_setting_play_dop_pause))) {
            refreshDoPPause();
        } else if (key.equals(getString(R.string.key_setting_play_dsd_dop_output))) {
            // Read from the preferences field, which onResume assigns.
            boolean enable = preferences.getBoolean(key, false);
            changedDsdDopOutput(enable);
            refreshDsdDopOutput();
        } else if (key.equals(getString(R.string.key_setting_play_dsd_realtime_convert))) {
            refreshDsdRealTimeConvert();
        } else if (key.equals(getString(R.string.key_setting_usb_buffer_time))) {
            // NOP
        } else if (key.equals(getString(R.string.key_setting_enabled_usb_volume_control_in_bg))) {
            // The background USB volume setting is sent to the player, then the list summary is
            // refreshed.
            final boolean isEnabledChangeUsbVolumeInBg = getSettingManager().isEnabledChangeVolumeInBg();
            if (null != MusicPlayer.getSharedPlayer()) {
                MusicPlayer.getSharedPlayer().setChangeUsbVolumeInBgEnabled(isEnabledChangeUsbVolumeInBg);
            }
            refreshUsaVolumeControlEnable();
        } else if (key.equals(getString(R.string.key_setting_is_set_wallpaper))) {
            refreshWallpaperArtWork();
        } else if (key.equals(getString(R.string.key_setting_play_dsd_direct_freq))) {
            refreshDsdDirectFreqLimit();
        } else if (key.equals(getString(R.string.key_setting_is_welmerex_lyrics))) {
            refreshWelmeRexLyrics();
        } else if (key.equals(getString(R.string.key_setting_etc_analytics_enabled))) {
            // Passing true makes a switch to disabled analytics open the data reset dialog.
            refreshAnalyticsEnabled(true);
        } else if (key.equals(getString(R.string.key_setting_obmelio_music_downloader_auto_login))) {
            refreshODDAutoLogin();
        } else if (key.equals(getString(R.string.key_setting_obmelio_music_only_wifi))) {
            refreshODDOnlyWifi();
        }


    }

    /**
     * Forwards the new driver state to the player's USB host mode switch; nothing happens when no
     * player exists.
     */
    private void changedObmelioUsbDriver(boolean isEnabled) {
        if (BuildConfig.DEBUG) {
            Log.v(TAG, "changedObmelioUsbDriver(" + isEnabled + ")");
        }

        MusicPlayer player = MusicPlayer.getSharedPlayer();
        if (null != player) {
            player.UsbHostModeSwitch(isEnabled);
        }
    }

    /**
     * Forwards the DoP output flag to the player as 48 kHz DoP support; nothing happens when no
     * player exists.
     */
    private void changedDsdDopOutput(boolean isEnabled) {
        if (BuildConfig.DEBUG) {
            Log.v(TAG, "changedDsdDopOutput(" + isEnabled + ")");
        }

        MusicPlayer player = MusicPlayer.getSharedPlayer();
        if (null != player) {
            player.supportFor48kHzDoP(isEnabled);
        }

    }

    /**
     * Offers the sync choices. The positive button asks for confirmation and then runs a full
     * sync, the neutral button runs an incremental sync right away, and the negative button does
     * nothing. Retaining the dialog fragment keeps it across configuration changes.
     */
    private void showSelectSynchronizeDialog() {
        VerticalButtonAlertDialogFragment f = VerticalButtonAlertDialogFragment.newInstance(
                R.string.ONKStringSyncNow, R.string.ONKTitleSyncronizeContents, 0);
        f.setRetainInstance(true);

        f.setPositiveButton(R.string.ONKSyncDialogFormatDBButtonTitle, SkinManager.getColorFF9900(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showConfirmExecSynchronize();
                    }
                });
        f.setNeutralButton(R.string.ONKSyncDialogUpdateDBButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                execSynchronize(false);
            }
        });
        f.setNegativeButton(R.string.ONKDialogCancelButtonTitle, null);
        f.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
    }

    /**
     * Re-syncs the auto-sync checkbox from SettingManager; the other checkbox refreshers below
     * follow the same pattern for their own keys.
     */
    private void refreshAutoSync() {
        CheckBoxPreference pref = (CheckBoxPreference) getPreference(R.string.key_setting_syncro_auto);

        if (null != pref) {
            final SettingManager settingManager = getSettingManager();

            pref.setChecked(settingManager.getSyncroAuto());
        }
    }

    /**
     * A changed music directory set always triggers a full sync.
     */
    private void musicDirectoryDidChanged() {
        execSynchronize(true);
    }

    /**
     * Starts an asynchronous library sync over the configured music directories and shows a
     * progress dialog while it runs. isFull selects a full rather than an incremental sync.
     * Nothing starts when no directories are configured or no activity is attached.
     */
    private void execSynchronize(boolean isFull) {
        if (BuildConfig.DEBUG) {
            Log.v(TAG, "execSynchronize(" + isFull + ")");
        }
        Set<String> dirs = SettingManager.getSharedManager().getMusicDirectoryPath();

        if (null == dirs) {
            return;
        }

        Activity activity = getActivity();
        if (null == activity) {
            return;
        }

        SynchronizeContentsAsyncCallback cb = new SynchronizeContentsAsyncCallback(activity);
        // The stored directory set is converted to the actual sync target paths before it is
        // handed to the library.
        String[] aDirs = StorageUtility.getSyncTargetPath(getActivity(), dirs);
        AsyncOperation op = HDLibrary.getSharedLibrary().synchronizeContentsAsync(aDirs, isFull, 1, cb);
        // The dialog and the operation are attached after the call returns. The completion is
        // posted through a Handler onto the calling thread, so it cannot run between these
        // statements.
        cb.showProgressDialog();
        cb.setAsyncOperation(op);

        // Stored so onDestroy can close the dialog of this sync.
        mSyncContentsCallback = cb;
    }

    /**
     * Confirmation shown before a full sync, with a warning icon. Only the positive button runs
     * execSynchronize(true).
     */
    private void showConfirmExecSynchronize() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final String title      = getString(R.string.ONKDialogConfirmSyncTitle);
        final String message    = getString(R.string.ONKDialogConfirmSyncMessage);
        final String positive   = getString(R.string.ONKDialogConfirmSyncOKButtonTitle);
        final String negative   = getString(R.string.ONKDialogConfirmSyncCancelButtonTitle);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                execSynchronize(true);
            }
        });
        builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setCancelable(true);
        builder.create().show();
    }

    private void refreshCrossFade() {
        CheckBoxPreference pref = (CheckBoxPreference) getPreference(R.string.key_setting_play_crossfade);

        if (null != pref) {
            final SettingManager settingManager = getSettingManager();

            pref.setChecked(settingManager.getCrossfade());
        }
    }

    private void refreshLandscapeEqualizer() {
        CheckBoxPreference pref = (CheckBoxPreference) getPreference(R.string.key_setting_eq_landscape);

        if (null != pref) {
            final SettingManager settingManager = getSettingManager();

            pref.setChecked(settingManager.getEqualizerLandScape());
        }
    }

    private void refreshMusicDownloadAutoLogin() {
        CheckBoxPreference pref = (CheckBoxPreference) getPreference(R.string.key_setting_download_auto_login);

        if (null != pref) {
            final SettingManager settingManager = getSettingManager();

            pref.setChecked(settingManager.getDownloadAutoLogin());
        }
    }

    private void refreshMusicDownloadOnlyOverWifi() {
        CheckBoxPreference pref = (CheckBoxPreference) getPreference(R.string.key_setting_download_only_wifi);

        if (null != pref) {
            final SettingManager settingManager = getSettingManager();

            pref.setChecked(settingManager.getDownloadOnlyOverWifi());
        }
    }

    private void refreshWelmeRexLyrics() {
        CheckBoxPreference pref = (CheckBoxPreference) getPreference(R.string.key_setting_is_welmerex_lyrics);

        if (null != pref) {
            final SettingManager settingManager = getSettingManager();

            pref.setChecked(settingManager.getIsWelmeRexLyrics());
        }
    }

    private void refreshODDAutoLogin() {
        CheckBoxPreference pref = (CheckBoxPreference) getPreference(R.string.key_setting_obmelio_music_downloader_auto_login);

        if (null != pref) {
            final SettingManager settingManager = getSettingManager();

            pref.setChecked(settingManager.getOMDDownloadAutoLogin());
        }
    }

    private void refreshODDOnlyWifi() {
        CheckBoxPreference pref = (CheckBoxPreference) getPreference(R.string.key_setting_obmelio_music_only_wifi);

        if (null != pref) {
            final SettingManager settingManager = getSettingManager();

            pref.setChecked(settingManager.getOMDDownloadOnlyOverWifi());
        }
    }

    private void refreshAlwaysScreenOn() {
        CheckBoxPreference pref = (CheckBoxPreference) getPreference(R.string.key_setting_screen_off);

        if (null != pref) {
            final SettingManager settingManager = getSettingManager();

            pref.setChecked(settingManager.getAlwaysScreenOn());
        }
    }

    /**
     * Syncs the checkbox and the analytics event collection flag with the stored setting. It shows
     * the data reset dialog only when isShowDialog is true and analytics is now disabled.
     */
    private void refreshAnalyticsEnabled(boolean isShowDialog) {
        CheckBoxPreference pref = (CheckBoxPreference) getPreference(R.string.key_setting_etc_analytics_enabled);

        if (null != pref) {
            final SettingManager settingManager = getSettingManager();
            final boolean isAnalyticsEnabled = settingManager.getIsAnalyticsEnabled();

            pref.setChecked(isAnalyticsEnabled);
            if (getActivity() != null) {
                AbsAppAnalytics.analyticsInstance(getActivity()).setLogEventCollectionEnabled(isAnalyticsEnabled);
            }
        }

        // The setting is read again outside the null check, so the dialog decision still works
        // when the checkbox entry was removed.
        final boolean isAnalyticsEnabled    = getSettingManager().getIsAnalyticsEnabled();
        final boolean showDialog            = isShowDialog && !isAnalyticsEnabled;

        if (showDialog) {
            AnalyticsDataResetFragment dialog = new AnalyticsDataResetFragment();
            dialog.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
        }
    }

    /**
     * Uses the route's display name as the audio route summary.
     */
    private void refreshAudioOutputRoute(final MediaRouter.RouteInfo routeInfo) {
        final CharSequence name = routeInfo.getName();

        Preference prefOut = getPreference(R.string.key_setting_audio_route);

        if (null != prefOut) {
            prefOut.setSummary(name);
        }
    }

    /**
     * Re-syncs every entry with SettingManager. It must run after registerMediaRouterCallback
     * because it reads mMediaRouter. refreshDsdRealTimeConvert also re-runs the DSD output and
     * direct frequency refreshes.
     */
    private void refreshSummaryAll() {
        refreshAutoSync();
        refreshCrossFade();
        refreshNormalizer();
        refreshResume();
        refreshAudioOutputRoute(mMediaRouter.getSelectedRoute(
                MediaRouter.ROUTE_TYPE_LIVE_AUDIO | MediaRouter.ROUTE_TYPE_USER));
        refreshLandscapeEqualizer();
        refreshSharedImage();
        refreshHeadphoneType();
        refreshObmelioUsaDriver();
        refreshDsdOutputMode();
        refreshUpsampling();
        refreshUpsamplingSampleRate();
        refreshAlwaysScreenOn();
        refreshUsaVolumeControlEnable();
        refreshWelmeRexLyrics();
        refreshAnalyticsEnabled(false);
        refreshDoPPause();
        refreshDsdDopOutput();
        refreshDsdRealTimeConvert();
        refreshMusicDownloadAutoLogin();
        refreshMusicDownloadChangeFolder();
        refreshMusicDownloadSetFreeSpace();
        refreshMusicDownloadOnlyOverWifi();
        refreshODDAutoLogin();
        refreshODDOnlyWifi();
    }

    /**
     * Selects the stored upsampling index in the list and copies the chosen entry's label into the
     * summary.
     */
    private void refreshUpsampling() {
        ListPreference pref = (ListPreference) getPreference(R.string.key_setting_play_sampling);

        if (null != pref) {
            final int index = getSettingManager().getUpSamplingIndex();

            pref.setValueIndex(index);
            pref.setSummary(pref.getEntry());
        }
    }

    private void refreshUpsamplingSampleRate() {
        ListPreference pref = (ListPreference) getPreference(R.string.key_slide_menu_upsampling_change_max_sample_rate);

        if (null != pref) {
            final int index = getSettingManager().getUpSamplingMaxRateIndex();

            pref.setValueIndex(index);
            pref.setSummary(pref.getEntry());
        }
    }

    /**
     * Bridges the library's completion callback to the UI. It owns the progress dialog and the
     * running operation; the dialog's buttons can cancel the sync or send it to the background.
     */
    private class SynchronizeContentsAsyncCallback implements IHDLibraryExecuteCallback {
        private final String TAG = SynchronizeContentsAsyncCallback.class.getSimpleName();
        private Context mContext                    = null;
        private CustomProgressDialog mDialog        = null;
        /**
         * Created with no arguments, so it is bound to the looper of the constructing thread, the
         * one execSynchronize runs on; completion work is posted there.
         */
        private Handler mHandler                    = new Handler();
        private AsyncOperation mAsyncOperation      = null;

        public SynchronizeContentsAsyncCallback(final Context context) {
            // The application context is kept because it outlives the activity that owns the
            // dialog.
            mContext = context.getApplicationContext();
            mDialog = new CustomProgressDialog(context);

            CharSequence strCancel = context.getString(R.string.ONKDialogCancelButtonTitle);
            CharSequence strBackground = context.getString(R.string.ONKDialogSyncBgButtonTitle);

            mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, strCancel, mDialogOnClickListener);
            mDialog.setButton(DialogInterface.BUTTON_NEUTRAL, strBackground, mDialogOnClickListener);
        }

        /**
         * Runs on the Handler thread once the sync ends. It starts the album art lookup,
         * broadcasts the synchronized event locally with TYPE 1, and closes the dialog. Afterwards
         * the dialog and the operation are dropped, so later show or dismiss calls do nothing.
         */
        private void SynchronizeContentsDidFinished() {
            if (null == mDialog) {
                if (BuildConfig.DEBUG) {
                    Log.v(TAG, "SynchronizeContentsDidFinished(): mDialog is null." );
                }
                return;
            }

            // The dialog's context is used for the follow-up work; a null context skips it, but
            // the dialog is still dismissed.
            Context context = mDialog.getContext();

            if (null != context) {
                AlbumartFinder.loadAsync(context);

                // メタデータの同期が終わったことをブロードキャストする
                Intent intent = new Intent(MusicPlayerApplication.LOCAL_BROADCAST_FILTER_SYNCRONIZED);
                intent.putExtra("TYPE", 1);
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
                manager.sendBroadcast(intent);
            }

            dismissProgressDialog();
            mDialog         = null;
            mAsyncOperation = null;
        }

        private void showSynchronizeFinishToast() {
            if (BuildConfig.DEBUG) {
                Log.v(TAG, "showSynchronizeFinishToast()");
            }

            if (null == mContext) {
                return;
            }

            Toast.makeText(mContext, mContext.getString(R.string.ONKNotificationCompleteSyncronizeInBackGround),
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void callback(final boolean isSuccess, final int changes) {
            if (BuildConfig.DEBUG) {
                Log.v(TAG, "callback(isSuccess = " + isSuccess + ", changes = " + changes + ")");
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    SynchronizeContentsDidFinished();
                }
            });
        }

        final DialogInterface.OnClickListener mDialogOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Neutral ("background") only closes the dialog and lets the sync continue.
                // Negative cancels the operation, but only while it is in the Doing state.
                // Positive has no action.
                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        dismissProgressDialog();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        if ( null != mAsyncOperation && mAsyncOperation.getState() == AsyncOperation.Doing ) {
                            mAsyncOperation.cancel();
                        }

                        break;

                    default:
                        break;
                }
            }
        };

        void setAsyncOperation(AsyncOperation asyncOperation){
            this.mAsyncOperation = asyncOperation;
        }
        public void showProgressDialog() {
            if (null == mDialog) {
                return;
            }

            mDialog.show();
        }

        /**
         * Returns early when the dialog has been dropped after completion; otherwise cancel and
         * dismiss run only if the dialog is still showing.
         */
        public void dismissProgressDialog() {
            if (null == mDialog) {
                return;
            }

            if (mDialog.isShowing()) {
                mDialog.cancel();
                mDialog.dismiss();
            }
        }
    }

    /**
     * Spinner-style progress dialog that cannot be cancelled with Back or an outside touch, so it
     * closes only through its buttons or from code.
     */
    class CustomProgressDialog extends ProgressDialog {

        public CustomProgressDialog(Context context) {
            super(context);
            this.setTitle(R.string.ONKSynchronizeContentsTitle);
            this.setMessage(context.getString(R.string.ONKSynchronizeContentsMessage));
            this.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.setCancelable(false);
        }
    }

    /**
     * mMediaRouter is set only when the system router service exists, and only together with a
     * successful addCallback.
     */
    private void registerMediaRouterCallback() {
        final MediaRouter router = (MediaRouter) getActivity().getSystemService(Context.MEDIA_ROUTER_SERVICE);
        if (null != router) {
            router.addCallback(MediaRouter.ROUTE_TYPE_LIVE_AUDIO | MediaRouter.ROUTE_TYPE_USER, mMediaRouterCallback);

            mMediaRouter = router;
        }
    }

    private void unregisterMediaRouterCallback() {
        if (null != mMediaRouter) {
            mMediaRouter.removeCallback(mMediaRouterCallback);
            mMediaRouter = null;
        }
    }

    /**
     * Moves each route change onto the Handler thread before updating the audio route summary.
     */
    private final MediaRouter.SimpleCallback mMediaRouterCallback = new MediaRouter.SimpleCallback() {
        private final Handler mHandler = new Handler();

        @Override
        public void onRouteSelected(MediaRouter router, int type, final MediaRouter.RouteInfo info) {
            if (BuildConfig.DEBUG) {
                Log.v(TAG, "onRouteSelected(" + info + ")");
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshAudioOutputRoute(info);
                }
            });
        }
    };

    /**
     * Removes the padding from the list and from its parent container, so the entries run edge to
     * edge.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if ("hfplayer".equals("hfplayer")) {
            ListView listView = (ListView) view.findViewById(android.R.id.list);
            if (null != listView) {
                ((ViewGroup) listView.getParent()).setPadding(0, 0, 0, 0);
                listView.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Inflates the preference XML and then removes the entries that do not apply.
     * getDestinationType returns the HFP type here, so isLoadDefaultSetting is false and the model
     * check chooses between the two XML files. Removal instructions are collected first and
     * applied in one pass at the end.
     */
    private void loadPreference(final @Nullable Context context) {
        final int DESTINATION_TYPE = getDestinationType();
        boolean isLoadDefaultSetting =  DESTINATION_TYPE == PREF_TYPE_OBMELIO_DAP ||
                                        DESTINATION_TYPE == PREF_TYPE_PIONEER_DAP;
        if (isLoadDefaultSetting) {
            addPreferencesFromResource(R.xml.preference_setting);
        } else {
            if (Commons.isFujitsuModel()) {
                addPreferencesFromResource(R.xml.setting_arrows);
            } else {
                addPreferencesFromResource(R.xml.preference_setting);
            }
        }

        PreferenceScreen root = this.getPreferenceScreen();
        if (null == root) {
            return;
        }

        ArrayList<FilteredPrefId> removeCategoryes = new ArrayList<>();
        final Locale defaultLocale = Locale.getDefault();
        // The locale must equal ja_JP or plain ja. For example, ja_JP keeps the download account
        // category and drops the other account category, while en_US drops the download account
        // category, the privacy policy entry and the lyrics entry.
        final boolean isJAPAN = Locale.JAPAN.equals(defaultLocale) || Locale.JAPANESE.equals(defaultLocale);

        if (isJAPAN) {
            removeCategoryes.add(new FilteredPrefId(
                    R.string.key_setting_obmelio_music_acount_category, 0));
        } else {
            removeCategoryes.add(new FilteredPrefId(
                    R.string.key_setting_download_acount_category, 0));
        }




        // On the default-setting path the lyrics entry depends on DESTINATION_ID; on the other
        // path it depends on the Japanese locale.
        if (isLoadDefaultSetting) {
            if (DESTINATION_ID != 1) {
                removeCategoryes.add(new FilteredPrefId(R.string.key_setting_etc_category, R.string.key_setting_is_welmerex_lyrics));
            }
        } else {
            if (!isJAPAN) {
                removeCategoryes.add(new FilteredPrefId(R.string.key_setting_etc_category, R.string.key_setting_is_welmerex_lyrics));
            }
        }

        if (!isJAPAN) {
            removeCategoryes.add(new FilteredPrefId(R.string.key_setting_etc_category, R.string.key_setting_etc_privacy_policy));
        }



        // Pioneer版対応
        if (DESTINATION_TYPE == PREF_TYPE_PIONEER_DAP) {
            // For destination type 2, the headphone identifier and the download Wi-Fi-only entries
            // are also dropped.
            removeCategoryes.add(new FilteredPrefId(R.string.key_setting_etc_category, R.string.key_setting_etc_headphone_identifer));
            removeCategoryes.add(new FilteredPrefId(R.string.key_setting_download_acount_category, R.string.key_setting_download_only_wifi));
        }


        boolean isAndroidOreo   = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        boolean isFujitsuModel  = Commons.isFujitsuModel();

        // From Android O onward the audio route entry is removed, except on the model that uses
        // the alternate XML.
        if (isAndroidOreo && !isFujitsuModel) {
            removeCategoryes.add(new FilteredPrefId(
                    R.string.key_setting_play_category, R.string.key_setting_audio_route));
        }

        if (!isLoadDefaultSetting && context != null) {
            // arrows version or GDPR Request is out of EEA
            if (isFujitsuModel || !ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()
                    || !AppConsentInformation.getInstance(context).getDidSucceedConsentInfoUpdate()) {
                PreferenceGroup categoryEtc
                        = (PreferenceGroup) findPreference(getString(R.string.key_setting_etc_category));
                categoryEtc.removePreference(findPreference(PREF_KEY_ADS));
            }
        }


        // Categories missing from the inflated XML are skipped. A target key is looked up anywhere
        // in the tree but removed only from its category, so a target that lives elsewhere stays
        // in place.
        for (FilteredPrefId fId : removeCategoryes) {
            Preference category = findPreference(getString(fId.mCategoryId));

            if (null != category) {
                if (0 == fId.mTargetId) { // カテゴリ自体を削除
                    root.removePreference(category);
                } else if (category instanceof PreferenceGroup) {
                    final PreferenceGroup categoryGroup = (PreferenceGroup) category;
                    Preference target = findPreference(getString(fId.mTargetId));
                    if (target != null) {
                        categoryGroup.removePreference(target);
                    }
                }
            }
        }


    }

    /**
     * Maps the fixed flavor string to a PREF_TYPE_ constant; "hfplayer" yields
     * PREF_TYPE_OBMELIO_HFP.
     */
    private int getDestinationType() {
        switch ("hfplayer") {
            case "hfplayer":
                return PREF_TYPE_OBMELIO_HFP;
            case "obmelio":
                return PREF_TYPE_OBMELIO_DAP;
            case "pioneer":
                return PREF_TYPE_PIONEER_DAP;
            default:
                return PREF_TYPE_OBMELIO_HFP;
        }
    }

    /**
     * Shows the label of the list entry whose value equals prefDspMode. If the value matches no
     * entry, position stays 0 and the first label is shown; for values "0","1","2" and "2", the
     * label at index 2 is used.
     */
    private void refreshNormalizer(String prefDspMode) {
        SettingListPreference2 pref = (SettingListPreference2) getPreference(R.string.key_setting_play_normalizer_mode);

        if (null != pref) {
            CharSequence[] entryValues = pref.getEntryValues();
            int position = 0;
            for (int i = 0; i < entryValues.length; i++) {
                if (entryValues[i].equals(prefDspMode)) {
                    position = i;
                }
            }
            CharSequence entry = pref.getEntries()[position];
            if (BuildConfig.DEBUG) {
                Log.v(TAG, "refreshNormalizer is called, value=" + entry);
            }
            pref.setSummary(entry);
        }
    }

    /**
     * Shows the label of the currently stored normalizer entry. It is used by refreshSummaryAll,
     * where no new value is pending.
     */
    private void refreshNormalizer() {
        SettingListPreference2 pref = (SettingListPreference2) getPreference(R.string.key_setting_play_normalizer_mode);

        if (null != pref) {
            CharSequence entry = pref.getEntry();
            if (BuildConfig.DEBUG) {
                Log.v(TAG, "refreshNormalizer is called, value=" + entry);
            }

            pref.setSummary(entry);
        }
    }

    private void refreshResume() {
        CheckBoxPreference pref = (CheckBoxPreference) getPreference(R.string.key_setting_play_resume);

        if (null != pref) {
            final SettingManager settingManager = getSettingManager();

            pref.setChecked(settingManager.getResume());
        }
    }

    /**
     * Selects the stored equalizer quality index and shows its label as the summary.
     */
    private void refreshEqualizerQuality() {
        ListPreference pref = (ListPreference) getPreference(R.string.key_setting_eq_quality);

        if (null != pref) {
            final SettingManager settingManager = getSettingManager();

            pref.setValueIndex(settingManager.getEqualizerQuality());
            pref.setSummary(pref.getEntry());
        }
    }

    private void refreshHeadphoneType() {
    }

    /**
     * Below Lollipop the stored path is shown as it is. On Lollipop and later the summary is
     * cleared first. The external storage root path is shown literally; anything else is parsed as
     * a document-tree URI, and its display name is shown. A failure leaves the summary empty and
     * prints a stack trace.
     */
    private void refreshMusicDownloadChangeFolder() {

        Preference pref = getPreference(R.string.key_setting_download_change_download_folder);

        if (pref != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                pref.setSummary(getSettingManager().getDownloadSaveFolder());
            } else {
                pref.setSummary("");
                String saveFolder = getSettingManager().getDownloadSaveFolder();
                try {
                    final String internalPath = Environment.getExternalStorageDirectory().getPath();
                    if (saveFolder.equals(internalPath)) {
                        pref.setSummary(saveFolder);
                    } else {
                        Activity activity = getActivity();
                        if (activity != null) {
                            DocumentFile documentFile = DocumentFile.fromTreeUri(activity, Uri.parse(saveFolder));
                            if (documentFile != null) {
                                pref.setSummary(documentFile.getName());
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * The summary is the stored free-space value followed by the unit text from resources.
     */
    private void refreshMusicDownloadSetFreeSpace() {
        DialogPreference pref = (DialogPreference) getPreference(R.string.key_setting_download_free_space);

        if (null != pref) {
            final SettingManager settingManager = getSettingManager();

            pref.setSummary(settingManager.getDownloadFreeSpace() + getString(R.string.ONKStringFreeSpaceGb));
        }
    }

    private void refreshSharedImage() {
        ListPreference pref = (ListPreference) getPreference(R.string.key_setting_shared_image);
        if (null != pref) {
            final int index = getSettingManager().getSharedImageType();

            pref.setValueIndex(index);
            pref.setSummary(pref.getEntry());
        }
    }

    private void refreshDoPPause() {
        ListPreference pref = (ListPreference) getPreference(R.string.key_setting_play_dop_pause);
        if (null != pref) {
            final int index = getSettingManager().getDoPPause();

            pref.setValueIndex(index);
            pref.setSummary(pref.getEntry());
        }
    }

    private void refreshObmelioUsaDriver() {
        CheckBoxPreference pref = (CheckBoxPreference) getPreference(R.string.key_setting_obmelio_usb_driver);
        if (null != pref) {
            final SettingManager settingManager = getSettingManager();

            pref.setChecked(settingManager.getObmelioUsbDriver());
        }
    }

    /**
     * When real-time conversion is on and the device has no ASIO support, only the DoP summary is
     * shown. Otherwise the list selection follows the setting, with one correction: if the player
     * reports output mode 0 while conversion is on, the setting is rewritten to 1 and DoP is
     * shown. The entry always ends enabled.
     */
    private void refreshDsdOutputMode() {
        ListPreference pref = (ListPreference) getPreference(R.string.key_setting_play_dsd);
        if (null != pref) {
            final SettingManager settingManager = getSettingManager();
            final boolean dsdRealtimeConvert    = settingManager.getDsmMode() != 0;
            final boolean isASIOSupport = MusicPlayer.getSharedPlayer().getUsbAsioSupported();

            if (dsdRealtimeConvert && !isASIOSupport) {
                pref.setSummary(R.string.ONKDsdOutputModeDoP);
            } else {
                pref.setLayoutResource(R.layout.preference_unlock);
                final int dsdMode   = MusicPlayer.getSharedPlayer().getDSDOutputMode();
                if (dsdMode == 0  && dsdRealtimeConvert) {
                    pref.setSummary(R.string.ONKDsdOutputModeDoP);
                    settingManager.setDsdOutput(1);
                    pref.setValueIndex(settingManager.getDsdOutput());
                } else {
                    pref.setValueIndex(settingManager.getDsdOutput());
                    pref.setSummary(pref.getEntry());
                }
            }
            pref.setEnabled(true);
        }
    }

    private void refreshDsdDopOutput() {
        CheckBoxPreference pref = (CheckBoxPreference) getPreference(R.string.key_setting_play_dsd_dop_output);

        if (null != pref) {
            final SettingManager settingManager = getSettingManager();

            pref.setChecked(settingManager.getDsdDoPOutput());
        }
    }

    /**
     * Shows the stored DSM mode, then refreshes the DSD output and direct frequency entries,
     * because both depend on that mode.
     */
    private void refreshDsdRealTimeConvert() {
        ListPreference pref = (ListPreference) getPreference(R.string.key_setting_play_dsd_realtime_convert);

        if (null != pref) {
            final int index = getSettingManager().getDsmMode();

            pref.setValueIndex(index);
            pref.setSummary(pref.getEntry());

            refreshDsdOutputMode();
            refreshDsdDirectFreqLimit();
        }
    }

    /**
     * The stored limit is shown only when the output setting is 2 and the DSM mode is 0; otherwise
     * the entry is disabled and reads auto. For example, with output 2 but DSM mode 1, it is
     * disabled and shows the auto summary.
     */
    private void refreshDsdDirectFreqLimit() {
        ListPreference pref = (ListPreference) getPreference(R.string.key_setting_play_dsd_direct_freq);

        if (null != pref) {
            final SettingManager settingManager = SettingManager.getSharedManager();
            boolean enabled = settingManager.getDsdOutput() == 2
                                && settingManager.getDsmMode() == 0;

            if (enabled) {
                pref.setValueIndex(settingManager.getDsdDirectFreq());
                pref.setSummary(pref.getEntry());
                pref.setLayoutResource(R.layout.preference_unlock);
            } else {
                pref.setSummary(R.string.ONKStringDsdDirectLimitAuto);
            }

            pref.setEnabled(enabled);
        }
    }

    /**
     * Selects the stored background USB volume option index and shows its label as the summary.
     */
    private void refreshUsaVolumeControlEnable() {
        ListPreference pref = (ListPreference) getPreference(R.string.key_setting_enabled_usb_volume_control_in_bg);

        if (null != pref) {
            final int index = getSettingManager().getChangeUsbVolumeInBgEnabled();

            pref.setValueIndex(index);
            pref.setSummary(pref.getEntry());
        }
    }

    /**
     * Syncs the wallpaper checkbox with the stored setting. It is called from onResume and
     * whenever that key changes.
     */
    private void refreshWallpaperArtWork() {
        CheckBoxPreference prefIsSetWallpaper = (CheckBoxPreference)
                getPreference(R.string.key_setting_is_set_wallpaper);
        if (null != prefIsSetWallpaper) {
            prefIsSetWallpaper.setChecked(getSettingManager().isSetWallpaper());
        }
    }

    /**
     * Chooses the dismiss handler by SDK level: below Lollipop the picked path is stored directly;
     * on Lollipop and later the document-tree picker is opened. A null fragment is ignored.
     */
    private void setOnDismissListener(ChangeDownloadMusicStorageFragment fragment) {
        if (null == fragment) {
            return;
        }

        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
            fragment.registerOnDismissListener(mOnDismissDialogListener);
        } else {
            fragment.registerOnDismissListener(mShowDocumentProvider);
        }
    }

    /**
     * Shows the package's versionName as the version summary. The finally block sets the summary
     * even when the lookup fails, in which case it reads "unKnown".
     */
    private void setApplicationVersion() {
        String appVersion = "unKnown";
        try {
            Context context = getActivity();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // 自分自身のパッケージ情報が取得できないということはあり得ない
            e.printStackTrace();
        } finally {
            Preference pref = getPreference(R.string.key_setting_etc_version);

            if (null != pref) {
                pref.setSummary(appVersion);
            }
        }
    }

    /**
     * Copies the build number string resource into the build summary.
     */
    private void setBuildNumber() {
        String buildNumber = getActivity().getResources().getString(R.string.Application_Build_Number);

        Preference pref = getPreference(R.string.key_setting_etc_build);

        if (null != pref) {
            pref.setSummary(buildNumber);
        }
    }

    /**
     * Applies the new save directory to the download manager through SaveDirUtility; skipped when
     * no manager was available at construction.
     */
    private void onChangedSaveDir(String dirPath) {
        if (null != mDlManager) {
            SaveDirUtility.changeDLSaveDir(getActivity(), mDlManager, dirPath);
        }
    }

    /**
     * Asks before restoring the default settings. On confirmation the defaults are restored, then
     * updateFragment rebuilds the screen so every entry reflects the reset values.
     */
    private void showResetPreferenceDiaolog() {
        VerticalButtonAlertDialogFragment f = VerticalButtonAlertDialogFragment.newInstance(
                R.string.ONKTitleResetNow, R.string.ONKResetDialogTitle, 0);
        f.setRetainInstance(true);
        f.setPositiveButton(R.string.ONKResetDialogDoneButtonTitle,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SettingManager.getSharedManager().restoreDefaultSetting();
                        updateFragment();
                    }
                });
        f.setNegativeButton(R.string.ONKDialogCancelButtonTitle, null);

        f.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
    }

    /**
     * Replaces this instance with a fresh SettingFragment in the content container, which
     * re-inflates, re-prunes and re-syncs the whole tree.
     */
    void updateFragment() {
        FragmentManager fm = getFragmentManager();

        fm.beginTransaction()
                .remove(this)
                .add(R.id.content_fragment, new SettingFragment())
                .commit();
    }

    /**
     * On confirmation, cancel(0) is called on the download manager before the temporary files are
     * deleted. A result dialog then reports success or failure. Nothing happens when the download
     * service is not bound.
     */
    private void showDeleteTempFilePreferenceDiaolog() {
        VerticalButtonAlertDialogFragment f = VerticalButtonAlertDialogFragment.newInstance(
                R.string.ONKTitleDeleteTempFile, R.string.ONKDeleteTempFileDialogTitleDownloading, 0);
        f.setRetainInstance(true);
        f.setPositiveButton(R.string.ONKStringDelete,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final DownloaderService service = ((SettingsActivity) getActivity()).getService();

                        if (null != service) {
                            service.getDownloadManager().cancel(0);
                            boolean b = service.getDownloadManager().deleteTemporalyFile();

                            AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                            ad.setTitle(getString(R.string.ONKTitleDeleteTemporalyFileResult));
                            if (b) {
                                ad.setMessage(getString(R.string.ONKMessageDeleteTempralyFileCompleted));
                            } else {
                                ad.setMessage(getString(R.string.ONKMessageDeleteTempralyFileError));
                            }
                            ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                            AlertDialog alertDialog = ad.create();
                            alertDialog.show();
                        }
                    }
                });
        f.setNegativeButton(R.string.ONKDialogCancelButtonTitle, null);

        f.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
    }

    /**
     * The warning is shown when the USB driver is being enabled. OK switches the driver on;
     * Cancel, Back or an outside touch instead writes false back to the setting, so the stored
     * value matches a driver that was never switched on.
     */
    private void showObmelioUsbDriverWarningDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.ONKStringObmelioUsbHostAudioDriver)
                .setMessage(R.string.ONKStringObmelioUsbHFDriverCaution)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changedObmelioUsbDriver(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getSettingManager().setObmelioUsbDriver(false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        getSettingManager().setObmelioUsbDriver(false);
                    }
                })
                .create()
                .show();
    }
}
