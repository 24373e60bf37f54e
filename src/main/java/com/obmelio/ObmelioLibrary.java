/*
 * Sets up the native player library once per process and records how the app was launched.
 * initialize is the entry point: it loads the native libraries, works out the launch state from a
 * stored version code, detects the device model, picks the resource package, and calls
 * jniInitialize. It then starts only the subsystems whose bits are set in the target mask. A lock
 * and an atomic flag make repeated or concurrent calls return at once after the first success.
 * getContext and getDeviceInfo return null until initialize has stored them.
 */
package com.obmelio;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.obmelio.configuration.Configuration;
import com.obmelio.reborn.DeviceInfo;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.nolog;

public class ObmelioLibrary {
    
    private static final String TAG = "ObmelioLibrary";
    
    /**
     * Set only as the last step of a successful initialize, so a call that throws leaves it false
     * and the next call runs the whole sequence again.
     */
    private static AtomicBoolean mIsInitialized = new AtomicBoolean(false);
    private static DeviceInfo mDeviceInfo;
    private static Context mContext;
    private static final Object mMutex = new Object();
    private static final String VERSION_CODE_KEY = "versionCode";
    /**
     * Default resource package; selectPackageName replaces it with the app's own package when the
     * app defines the required resource.
     */
    private static String mResourcePackageName = "com.obmelio.ru.musicplayer";

    /**
     * Values returned by getLaunchState: 0 when the stored version code equals the current one, 1
     * when none is stored, 2 when it differs.
     */
    public static final int kAppLaunchStateNormal = 0;
    public static final int kAppLaunchStateFirst = 1;
    public static final int kAppLaunchStateAfterUpdate = 2;

    /**
     * Bit flags for the target mask of initialize; they can be OR-ed, e.g. kInitializeDataBase |
     * kInitializeMusicPlayer = 3 starts only the database and the player.
     */
    public static final int kInitializeDataBase  = 1 << 0;
    public static final int kInitializeMusicPlayer = 1 << 1;
    public static final int kInitializeUnlocker = 1 << 2;
    public static final int kInitializeDownloader = 1 << 3;
    /**
     * 255 sets all four defined bits plus the unused higher bits of the low byte.
     */
    public static final int kInitializeAll  = 255;

    public static class InitializationListener {

        /**
         * 音楽プレイヤーの初期化が完了したことを示す通知を受け取ります。
         */
        @SuppressWarnings({"EmptyMethod", "unused"})
        public void didMusicPlayerInitialized() {
            // do nothing.
        }
    }

    private static void checkAudioFeature(@NonNull Context context) {
        PackageManager pm = context.getPackageManager();
        boolean lowLatencyAudio = pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
        String lowLatencyMessage = "FEATURE_AUDIO_LOW_LATENCY=" + lowLatencyAudio;
        nolog.log();

        int fs = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM);
        int minBuf = AudioTrack.getMinBufferSize(fs,
                AudioFormat.CHANNEL_OUT_MONO | AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        String fsMessage = "FEATURE_AUDIO Native Fs=" + fs;
        nolog.log();
        String minBufMessage = "FEATURE_AUDIO minBuf=" + minBuf;
        nolog.log();
    }

    /**
     * REBORNのModelConfig、またはAndroid標準のBuild.REBORN_MODDELでDAPかを判断する。
     */
    private static boolean checkRebornModel() {
        // DeviceInfoクラスにて機種判断
        mDeviceInfo = DeviceInfo.getInstance();
        // DeviceInfo may be absent; in that case detection falls back to the reflective Build
        // field check below.
        if (mDeviceInfo != null) {
            // DAP上ではModelConfigを設定する
            mDeviceInfo.applyToSystem();
            if (mDeviceInfo.isModelConfigSupported()) {
                nolog.log();
                return true;
            }
        }
        try {
            // REBORN_MODEL is not part of the standard Build class, so it is read by reflection; a
            // missing field or a non-String value lands in the catch and the method returns false.
            String model = (String)Build.class.getDeclaredField("REBORN_MODEL").get(null);
            if ("Obmelio".equals(model)) {
                DeviceCapability.addCapability(3);
            } else if ("Pioneer".equals(model)) {
                if ("XDP-300R".equals(Build.MODEL)) {
                    DeviceCapability.addCapability(3);
                } else {
                    DeviceCapability.addCapability(2);
                }
            }
            String modelMessage = "REBORN_MODEL=" + model;
            nolog.log();
            // Any readable String value of the field, including an unrecognised model name or
            // null, counts as supported; only the two named models add a capability.
            return true;
        } catch (NoSuchFieldException |
                IllegalAccessException |
                IllegalArgumentException |
                ClassCastException e) {
            // nop
        }
        nolog.log();
        return false;
    }

    private static void selectPackageName(@NonNull Context context) {
        Resources r = context.getResources();
        if (r == null) {
            return;
        }

        String packageName = context.getPackageName();
        if (packageName == null) {
            return;
        }

        // getIdentifier returns 0 when no array named VendorID exists in the app's package, so the
        // default package is kept in that case.
        if (r.getIdentifier("VendorID", "array", packageName) > 0) {
            mResourcePackageName = packageName;
        }
    }

    private static native void jniInitialize(String databaseBaseDirPath,
                                             int productType,
                                             AudioManager audioManager,
                                             Context context);

    @Nullable
    public static Context getContext() {
        return mContext;
    }

    @Nullable
    public static DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    /**
     * ライブラリ初期化時の起動状態を取得します。
     *
     * 本状態からでは、端末の再起動前と後を判断することはできません。
     * 
     * @see #kAppLaunchStateNormal
     * @see #kAppLaunchStateFirst
     * @see #kAppLaunchStateAfterUpdate
     */
    private static int getLaunchState(@NonNull Context context) {
        // Stores its value in a preferences file named after TAG, so the stored version code lives
        // apart from the app's own preferences.
        SharedPreferences pref = context.getSharedPreferences(TAG,
                Context.MODE_MULTI_PROCESS);


        int beforeVersionCode = pref.getInt(VERSION_CODE_KEY, 0);
        int currentVersionCode = 3;

        SharedPreferences.Editor editor = pref.edit();
        if (editor != null) {
            // The current code is written before comparing, so only the first call after an
            // install or update reports a non-normal state; e.g. stored 2, current 3 writes 3 and
            // returns kAppLaunchStateAfterUpdate.
            editor.putInt(VERSION_CODE_KEY, currentVersionCode);
            editor.apply();
        }
        String versionMessage = "ObmelioLibrary's versionCode=" + beforeVersionCode;
        nolog.log();

        // 前バージョンのバージョンコードがゼロの場合は初回起動
        if (beforeVersionCode == 0) {
            return kAppLaunchStateFirst;
        }

        if (beforeVersionCode == currentVersionCode) {
            return kAppLaunchStateNormal;
        } else {
            return kAppLaunchStateAfterUpdate;
        }
    }

    public static int getModelCode() {
        DeviceInfo info = DeviceInfo.getInstance();
        // Returns 0 when no DeviceInfo instance is available.
        return info == null ? 0 : info.getModelCode();
    }

    @Nullable
    static String getResourcePackageName() {
        return mResourcePackageName;
    }

    public static void initialize(@NonNull Context context)
            throws SecurityException, UnsatisfiedLinkError, NullPointerException {
        initialize(context, kInitializeAll, null);
    }

    public static void initialize(@NonNull Context context, int target, @Nullable InitializationListener listener)
        throws SecurityException, UnsatisfiedLinkError, NullPointerException {
        // The flag is checked inside the lock, so two threads racing here run the body only once;
        // the second waits and then returns.
        synchronized (mMutex) {
            if (mIsInitialized.get()) {
                return;
            }

            Context c = context.getApplicationContext();
            nolog.log();

            // Each library must be loaded before jniInitialize is called; a missing library throws
            // UnsatisfiedLinkError out of initialize.
            System.loadLibrary("onkusb1.0");
            System.loadLibrary("onksqlite");
            System.loadLibrary("avutil_obmelio");
            System.loadLibrary("avcodec_obmelio");
            System.loadLibrary("avformat_obmelio");
            System.loadLibrary("ObmelioLibrary");

            int appLaunchState = getLaunchState(c);
            String launchStateMessage = "AppLaunchState=" + appLaunchState;
            nolog.log();

            // The product type is read before the model check; the pair decides the
            // SecurityException at the end.
            boolean isDAP = 1 == Configuration.getProductType();
            boolean isSupportedModelConf = checkRebornModel();
            selectPackageName(c);

            String filesDirPath = c.getFilesDir().getPath();
            jniInitialize(filesDirPath, Configuration.getProductType(),
                    (AudioManager)c.getSystemService(Context.AUDIO_SERVICE), c);

            // The context is stored only after jniInitialize has returned, so getContext stays
            // null if the native setup throws.
            mContext = c.getApplicationContext();

            if ((target & kInitializeDataBase) != 0) {
                // 通常起動以外では"tagparser_cache.dat"を削除する
                if (appLaunchState != kAppLaunchStateNormal) {
                    try {
                        nolog.log();
                        File themeFile = new File(filesDirPath, "tagparser_cache.dat");
                        if (!themeFile.delete()) {
                            String deleteMessage = "couldn't delete " + themeFile.getAbsolutePath();
                            nolog.log();
                        }
                    } catch (Exception e) {
                        // nop.
                    }
                }
                HDLibrary.globalInitialize(c, true);
            }

            if ((target & kInitializeMusicPlayer) != 0) {
                MusicPlayer.globalInitialize(c);
                // The listener runs on the calling thread, after the player is set up and before
                // the last queue is restored.
                if (listener != null) {
                    listener.didMusicPlayerInitialized();
                }
                // The last queue is restored only when external storage can be read; without the
                // permission the player starts empty.
                if (ContextCompat.checkSelfPermission(c,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    MusicPlayer player = MusicPlayer.getSharedPlayer();
                    player.loadLastQueue();
                }
            }

            if ((target & kInitializeUnlocker) != 0) {
                UnlockerService.globalInitialize(c, isDAP);
            }

            if ((target & kInitializeDownloader) != 0) {
                DownloaderService.globalInitialize(c);
                DownloaderServiceOMD.globalInitialize();
            }

            // The check comes after every subsystem has started, so those subsystems are already
            // running when this exception is thrown and the flag stays false.
            if (isDAP && !isSupportedModelConf) {
                throw new SecurityException("this application work only on DAP");
            }

            mIsInitialized.set(true);
        }
    }

    public static void initialize(@NonNull Context context, @Nullable InitializationListener listener)
            throws SecurityException, UnsatisfiedLinkError, NullPointerException {
        initialize(context, kInitializeAll, listener);
    }

    public static boolean isInitialize() {
        return mIsInitialized.get();
    }
}
