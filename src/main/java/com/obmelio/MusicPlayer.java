/*
 * Wraps a native playback engine, addressed by the handle in mNativeContext, behind one shared
 * player. Most public methods forward to the jni methods at the bottom. Around that core it keeps
 * Android state in step with playback: audio focus gates play, toggle and skip; partial and screen
 * wake locks follow the playback state; MediaRouter callbacks close and restart the native device
 * when the output route changes; and a UsbHost object drives entry to and exit from USB audio
 * mode. Events pass through sendEvent, which adjusts locks, USB state and the DummyPlayer, then
 * posts the event id to a main-looper Handler whose CallbackSender hands it to each registered
 * IMusicPlayerCallback. globalInitialize must run before getSharedPlayer returns a player,
 * setupRemoteControl must supply the AudioManager before playback can get focus, and dispose
 * releases the router callbacks and the native handle.
 */
package com.obmelio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRouter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.nolog;

/**
 * {@code MusicPlayer} プレイヤーのインスタンスです。
 */
public class MusicPlayer {
    private static final String TAG = "MusicPlayer";

    /**
     * Labels passed to newWakeLock for the screen lock and the partial lock that the constructor
     * creates.
     */
    private final static String kWakeLockTag = "com.obmelio.MusicPlayer.mWakeLock";
    private final static String kPartialLockTag = "com.obmelio.MusicPlayer.mPartialLock";

    /**
     * Shared instance set by globalInitialize and returned by getSharedPlayer. It stays null until
     * the first globalInitialize call, and each later call replaces it with a newly constructed
     * player.
     */
    private static MusicPlayer mLib;

    //--------------------------------------------------------------------------------
    //  定数
    //--------------------------------------------------------------------------------

    /**
     * STATE_DID_CHANGE_NOTIFICATION は、再生状態が変更された場合に送信されます。
     */
    public final static int StateDidChangeNotification = 0;

    /**
     * TRACK_DID_CHANGE_NOTIFICATION は、現在再生中のトラックが変更された場合に送信されます。
     */
    public final static int TrackDidChangeNotification = 1;

    /**
     * PLAYLIST_WAS_END_NOTIFICATION は、全トラックの再生が終了した場合に送信されます。
     */
    public final static int PlaylistWasEndNotification = 2;

    /**
     * SHUFFLE_MODE_DID_CHANGE_NOTIFICATION は、シャッフルモードが変更された場合に送信されます。
     */
    public final static int ShuffleModeDidChangeNotification = 3;

    /**
     * REPEAT_MODE_DID_CHANGE_NOTIFICATION は、リピートモードが変更された場合に送信されます。
     */
    public final static int RepeatModeDidChangeNotification = 4;

    /**
     * ERROR_CAUSED_NOTIFICATION は、何らかのエラーが発生した場合に送信されます。
     */
    public final static int ErrorCausedNotification = 5;

    /**
     * USB_DEVICE_OPEN_ERROR_NOTIFICATION は、USB デバイスのオープンに失敗した場合に送信されます。
     */
    public final static int UsbDeviceOpenErrorNotification = 6;

    /**
     * USB_DEVICE_CLOSE_NOTIFICATION は、USB デバイスが閉じた場合に送信されます。
     */
    public final static int UsbDeviceCloseNotification = 7;

    /**
     * USB_DEVICE_OPEN_NOTIFICATION は、USB デバイスが開いた場合に送信されます。
     */
    public final static int UsbDeviceOpenNotification = 8;

    /**
     * INPUT_FORMAT_DID_CHANGE_NOTIFICATION は、入力フォーマットが変化した場合に送信されます。
     */
    public final static int InputFormatDidChangeNotification = 9;

    /**
     * AUTHORIZED_DEVICE_CONNECTED_NOTIFICATION は、認定済USBオーディオデバイスが接続された場合に送信されます。
     */
    public final static int AuthorizedDeviceConnectedNotification = 10;

    /** SEEKING_FORWARD_NOTIFICATION は、順方向へのシークが開始した場合、または終了した場合に送信されます。
     */
    public final static int SeekingForwardNotification = 11;

    /** SEEKING_BACKWARD_NOTIFICATION は、逆方向へのシークが開始した場合、または終了した場合に送信されます。
     */
    public final static int SeekingBackwardNotification = 12;

    /** QUEUE_CHANGED_NOTIFICATION は、キューが変更された場合に送信されます。
     */
    public final static int QueueChangedNotification = 13;

    /** DID_SEEK_NOTIFICATION は、シークが完了したことをアプリに通知します。
     */
    public final static int DidSeekNotification = 14;

    /**
     * 再生状態を識別する ID 番号です。
     */
    public final static int StateStopped = 0;
    /**
     * Playback state values as reported by getPlaybackState. playToggle compares the raw native
     * state with 0 and 2, which equal StateStopped and StatePaused, so it starts playback from
     * those two and pauses from StatePlaying or StateInterrupted.
     */
    public final static int StatePlaying = 1;
    public final static int StatePaused = 2;
    public final static int StateInterrupted = 3;

    /**
     * LAST_OP_SENDTER_TYPE_XXX は、最後に再生状態を変える要因となった発行源の種別を識別する ID 番号です。
     */
    public final static int LastOpSenderTypeApp    = 0;
    /**
     * Sender types kept in mLastOpSender. pause, stop and the no-argument skip and toggle methods
     * record LastOpSenderTypeApp, while the overloads that take a senderType record the value the
     * caller passes.
     */
    public final static int LastOpSenderTypeRemote = 1;

    /**
     * FILTER_OPTION_XXX は、ファイルを選択する際の条件を指定する OR 可能な ID 番号です。
     */
    public final static int OptionFilterOutDirectory = (1 << 0);

    /**
     * OPTION_KEY_XXX は、各オプションの項目を設定する際に使うキーです。
     *
     * @see #setIntOption(int, int)
     */
    public final static int OptionKeyUsbAudioBufferTime = 18;              // USB Audio 用のバッファ時間

    /**
     * REPEAT_XXX は、リピートモードを表す定数です。
     */
    public final static int RepeatNot = 0;
    /**
     * Repeat modes passed to the native engine unchanged by setRepeatMode.
     */
    public final static int RepeatOne = 1;
    /**
     * RepeatAll is 1 << 1, which is 2, so the three repeat modes take the values 0, 1 and 2.
     */
    public final static int RepeatAll = (1 << 1);

    /**
     * INDEX_XXX は、キュー内のインデックスを表す定数です。
     */
    public final static int UnspecifiedIndex = -1;

    /**
     * BASSEMPHASIS_XXX は、バスエンハンス設定を行う際の項目を ID で指定する値です。
     */
    public final static int BassEmphasisBassMode1 = 1;
    /**
     * Bass modes for setBassEmphasisBassMode, forwarded without checks; BassEmphasisOff is 0.
     */
    public final static int BassEmphasisBassMode2 = 2;
    public final static int BassEmphasisBassMode3 = 3;
    public final static int BassEmphasisOff = 0;

    /**
     * DSM_MODE_XXX は、DSM モードを設定する際の ID 指定値です。
     */
    public final static int DSMMode2p8MHz5thOrder = 1;
    /**
     * DSM modes for setDSMMode. DSMModeEnd is 5, one above the highest order mode
     * DSMMode5p6MHz7thOrder, and DSMModeDisable is 0.
     */
    public final static int DSMMode2p8MHz7thOrder = 2;
    public final static int DSMMode5p6MHz5thOrder = 3;
    public final static int DSMMode5p6MHz7thOrder = 4;
    public final static int DSMModeEnd            = 5;
    public final static int DSMModeDisable        = 0;


    /**
     * DSDDIRECTNOT_XXX は、DSD Direct 可否の制限周波数を設定する際の ID 指定値です。
     */
    public final static int DSDDirectNot    = 0;
    /**
     * Limits for setDSDDirectFreqLimit, forwarded to the native engine without checks.
     */
    public final static int DSDDirect28MHz  = 1;
    public final static int DSDDirect56MHz  = 2;
    public final static int DSDDirect112MHz = 3;


    /**
     * AUDIOROUTE_XXX は、各再生機器の接続先を指定する ID 指定値です。
     */
    public final static int AudioRouteOther                   =    0;
    /**
     * Route ids as produced by MediaRouteDetector.getCurrentRoute and carried into
     * updateAudioFeatures. onRouteChanged compares the new route with AudioRouteHeadphones to
     * decide whether playback resumes after the switch.
     */
    public final static int AudioRouteBuiltInSpeaker          =    1;
    public final static int AudioRouteBluetooth               =    2;
    public final static int AudioRouteHeadphones              =    3;
    /**
     * The balanced and Open Accessory routes use 256, 512 and 1024, each a single bit above the
     * small ids 0 to 3.
     */
    public final static int AudioRouteBalancedHeadphones      =  256;
    /** Android Open Accessory Protocol でアクセサリとして接続された場合 */
    public final static int AudioRouteAndroidOpenAccessory    =  512;
    /** Android Open Accessory Protocol でホストとして接続された場合 */
    public final static int AudioRouteAndroidOpenHost         = 1024;


    /**
     * DSDOUTPUTMODE_XXX は、DSDの再生時の動作方式を指定する ID 指定値です。
     */
    public final static int DSDOutputModePCM  = 0;
    /**
     * DSD output modes, written by setDSDOutputMode and read back by getDSDOutputMode through the
     * native engine.
     */
    public final static int DSDOutputModeDOP  = 1;
    public final static int DSDOutputModeASIO = 2;


    /**
     * UPSAMPLINGMODE_XXX は、アップサンプリングモードを指定するための ID 指定値です。
     */
    public final static int UpSamplingDisable = 0;
    /**
     * Upsampling modes for setUpsamplingMode, forwarded without checks; the upper rate used by
     * upsampling is set separately through setMaxUpsamplingSampleRate.
     */
    public final static int UpSamplingNormalMode = 1;
    public final static int UpSampling48kHzMode = 2;
    public final static int UpSamplingPreferIntegralMultiplication = 3;

    /** EQUALIZERQUALITY_XXX は、イコライザー設定の品質を設定する際の ID 指定値です。*/
    public final static int EqQuality64bits = 2;
    /**
     * EqQuality64bits and EqQuality32bits share the values 2 and 0 with EqQualityHigh and
     * EqQualityLow, so either set of names gives setEqualizerQuality the same number.
     */
    public final static int EqQuality32bits = 0;

    /**
     * EQ_QUALITY_XXX は、イコライザーの品質を設定する際の ID 指定値です。
     */
    public final static int EqQualityHigh = 2;
    public final static int EqQualityMid  = 1;
    public final static int EqQualityLow  = 0;


    /**
     * Context given at construction. It supplies system services, resources and the USB event
     * registration; dispose skips router cleanup while it is null.
     */
    private Context mContext;
    /**
     * Native player handle from jniNewContext, passed as the first argument to every instance jni
     * call. dispose sets it to 0 after jniDispose, so a second dispose, including the one from
     * finalize, makes no native call.
     */
    protected long mNativeContext;

    private boolean mIsActive = false;

    /**
     * Registered listeners. addCallback ignores null and duplicates, and every read or write of
     * the list holds mCallbackMutex.
     */
    private ArrayList<IMusicPlayerCallback> mCallbacks = new ArrayList<>();

    /**
     * Runs on the main looper and routes every sent message to CallbackSender, so callbacks arrive
     * on the main thread whichever thread called sendEvent.
     */
    private final Handler mHandler;
    /**
     * Also on the main looper; used only to schedule the delayed RootChanger for route switches.
     */
    private final Handler mRootHandler;
    /**
     * Track info built by onTrackChanged. setPlaylist, setPlaylistEx and setMediaItem clear it, so
     * getLatestAudioTrackInfo returns null until the next track change arrives.
     */
    private AtomicReference<AudioTrackInfo> mTrackInfo = new AtomicReference<>();

    /**
     * Guards mCallbacks. Because it is reentrant, a callback running inside CallbackSender on the
     * same thread can call addCallback or removeCallback without blocking itself.
     */
    private final ReentrantLock mCallbackMutex = new ReentrantLock();

    /**
     * Last focus value seen: -1 before any request, AUDIOFOCUS_GAIN after a granted request,
     * otherwise the value onAudioFocusChange last received. getAudioFocus skips a new request only
     * while it equals AUDIOFOCUS_GAIN.
     */
    private AtomicInteger mAudioFocus    = new AtomicInteger(-1);
    /**
     * Sender of the last pause, stop, skip or toggle request, read back by getLastOpSender.
     */
    private AtomicInteger mLastOpSender  = new AtomicInteger(LastOpSenderTypeApp);
    /**
     * The one listener passed to requestAudioFocus and abandonAudioFocus; its mLossByAlert flag
     * decides whether regained focus restarts playback.
     */
    final AudioFocusListener mChangeListener = new AudioFocusListener();

    /**
     * Set in the constructor when the router service exists; the USB callbacks,
     * changeUsbDeviceVolume and sendEvent dereference it.
     */
    private MediaRouter mMediaRouter;
    private ComponentName mComponentName;
    /**
     * Null until setupRemoteControl runs. While it is null getAudioFocus returns false, so play,
     * playToggle and the skip methods do nothing.
     */
    private AudioManager mAudioManager;

    /**
     * When true, acquireWakeLock holds the screen lock; written by setScreenOnWhilePlaying.
     */
    private AtomicBoolean mScreenOnWhilePlaying = new AtomicBoolean(false);
    /**
     * Both locks stay null when no PowerManager is available, and each lock helper checks for null
     * before using them.
     */
    private final PowerManager.WakeLock mWakeLock;
    private final PowerManager.WakeLock mPartialLock;
    /**
     * Started, played, paused and stopped alongside USB playback while background volume control
     * is enabled.
     */
    private final DummyPlayer mDummyPlayer;
    /**
     * Written by setChangeUsbVolumeInBgEnabled and read through getChangeUsbVolumeInBg whenever
     * the DummyPlayer might need to start or play.
     */
    private AtomicBoolean mEnabledChangeVolumeInBg = new AtomicBoolean(false);
    /**
     * Stream volume picked when the USB device opened, or -1 when none is pending. The next
     * onRouteChanged writes it back to STREAM_MUSIC once and resets it, instead of pushing the
     * route volume to the USB device.
     */
    private int             mInitUsbVolume = -1;
    private final UsbHost mUsbHost;

    /**
     * When false, the queue save and load methods return at once, and waitForLoadingQueue returns
     * false.
     */
    private boolean mIsResumeEnabled = true;

    /**
     * Name of the route last passed to onRouteSelected, used to ignore a repeated selection of the
     * same route.
     */
    private CharSequence mLastRouteName;
    /**
     * Playback state saved when a route is unselected. onRouteSelected and the USB open event
     * resume playback only if it is StatePlaying; starting at StatePaused means nothing resumes
     * before the first route change.
     */
    private int mLastState = StatePaused;

    //------------------------------------------------------------
    // Resume 再生
    //------------------------------------------------------------

    /**
     * キューの保存・復元を有効にするかを設定します。
     */
    public void setResumeEnabled(boolean enabled)
    {
        mIsResumeEnabled = enabled;
    }

    /**
     * 最後に保存したキューをロードします。
     */
    public void loadLastQueue()
    {
        if (mIsResumeEnabled == false) return;

        // The native engine performs the load; waitForLoadingQueue returns the native result of
        // waiting for it.
        jniLoadLastQueue(mNativeContext);
    }

    /**
     * 保存処理の終了を待ちます。
     */
    public void waitForSavingCurrentQueue()
    {

        if (mIsResumeEnabled == false) return;

        jniWaitForSavingCurrentQueue(mNativeContext);
    }

    /**
     * キューのロードの終了を待ちます。
     */
    public boolean waitForLoadingQueue()
    {
        if (mIsResumeEnabled == false) return false;

        return jniWaitForLoadingQueue(mNativeContext);
    }

    /**
     * 現在のキューをファイルに保存します。
     */
    public void saveCurrentQueue()
    {
        if (mIsResumeEnabled == false) return;

        // Saving also runs in the native engine; waitForSavingCurrentQueue waits for it to end.
        jniSaveCurrentQueue(mNativeContext);
    }

    //------------------------------------------------------------
    // ホストが行う USB モード切り替え要求
    //------------------------------------------------------------
    /**
     * USB モードの切り替え要求を発行します。
     *
     * @param icUsbMode true は USB モードにします。false なら USB モードを解除します
     */
    //------------------------------------------------------------
    public void UsbHostModeChangeRequest(boolean icUsbMode)
    {
        nolog.log();

        if (mUsbHost == null) return;

        UsbDevice device = null;
        int fd = 0;
        int vendor = 0;
        int product = 0;

        // Entering USB mode needs an open descriptor and the connected device. If the device is
        // null or the descriptor is -1, the method returns before the native call and nothing
        // changes.
        if (icUsbMode)
        {
            fd = mUsbHost.getFileDescriptor();
            device = mUsbHost.getConnectedDevice();
            if (device == null || fd == -1) return;
            vendor = device.getVendorId();
            product = device.getProductId();
        }
        else {
            // Leaving USB mode sets the host state to 1 before the native call, which then
            // receives a descriptor of 0 and vendor and product ids of 0.
            mUsbHost.setUsbState(1);
        }

        // The native engine receives the mode, the raw descriptor from UsbHost and the device's
        // vendor and product ids.
        jniUsbHostModeChangeRequest(mNativeContext, icUsbMode, fd, vendor, product);
    }


    //------------------------------------------------------------
    // USB オーディオホストモードの開始と終了
    //------------------------------------------------------------

    /**
     * USB オーディオの使用を切り替えます。
     * true の場合、USB デバイスが閉じていればデバイスを探します。
     * @param use_usb_audio USBオーディオを使用するときは true にしてください。
     */
    //------------------------------------------------------------
    public void UsbHostModeSwitch(boolean use_usb_audio)
    {
        // Turning USB on searches only when the USB state is 0, and pauses current playback when
        // the search reports a connected device.
        if (use_usb_audio)
        {
            if (mUsbHost.getUsbState() == 0)
            {
                nolog.log();
                boolean isConnected = mUsbHost.searchDevice(true);
                if (isConnected) {
                    pause();
                }
            }
        }
        else
        {
            nolog.log();

            // Turning USB off pauses first only when the state is 2, then closes the USB device
            // whatever the state.
            if (mUsbHost.getUsbState() == 2)
            {
                pause();
            }

            mUsbHost.closeUsbDevice();
        }
    }

    /**
     * 手動でUSBデバイスを検索する
     * 自動的にUSBが認識されない場合などに手動で切換を実行するときに使用してください。
     * @param use_usb_audio 使用するときは true にしてください。
     */
    //------------------------------------------------------------
    public boolean searchDevices(boolean use_usb_audio)
    {
        // Returns false when there is no host; otherwise the host's search result.
        if (mUsbHost != null) return mUsbHost.searchDevice(use_usb_audio);
        return false;
    }

    //------------------------------------------------------------
    // USB オーディオの周波数管理
    //------------------------------------------------------------
    /**
     * 接続デバイスがサポートしている周波数の総数を返します。
     *
     * @return 周波数の総数を返します。
     */
    public int		getUsbFreqNum()
    {
        // Returns 0 without a host. Valid indexes for getUsbFreqAtIndex run from 0 to this count
        // minus one; for example, a count of 3 allows 0, 1 and 2.
        if (mUsbHost != null) return mUsbHost.getUsbFreqNum();
        return 0;
    }

    /**
     * 接続デバイスがサポートしている周波数を整数型で返します。
     * @param index 周波数の総数内のインデックスを指定してください。 {@link #getUsbFreqNum()}で周波数の總数がわかります。
     * @return 周波数の値を返します。
     */
    public int getUsbFreqAtIndex(int index)
    {
        if (mUsbHost != null) return mUsbHost.getUsbFreqAtIndex(index);
        return 0;
    }

    /**
     * 接続デバイスのデバイス名をStringで返します。
     */
    //------------------------------------------------------------
    public
    @Nullable
    String getUsbDeviceName()
    {
        nolog.log();
        // The name comes from the native engine rather than from UsbHost and may be null.
        String name =  jniGetUsbProductName(mNativeContext);
        String log = "device name = " + name;
        nolog.log();
        return name;
    }

    /**
     * 接続デバイスがASIOに対応しているかを取得します。
     */
    public boolean getUsbAsioSupported()
    {
        if (mUsbHost != null) return mUsbHost.getUsbAsioSupported();
        return false;
    }

    /**
     * 接続デバイスが認定済みの接続可能デバイスかをテストします。
     */
    public boolean isObmelioDeviceConnected()
    {
        if (mUsbHost != null)
        {
                int type = mUsbHost.getUsbDeviceType();
                String log = "device type = " + type;
                nolog.log();
                // Only device types 1 and 3 count as authorized; any other type, or a missing
                // host, gives false.
                if (type == 1 || type == 3)
                {
                    return true;
                }
        }
        return false;
    }

    /**
     * 接続デバイスへの許可のリクエストがあったかを調べます。
     */
    public boolean isRequestedPermission()
    {
        if (mUsbHost != null)
        {
            return mUsbHost.isRequestedPermission();
        }
        return  false;
    }

    /**
     * USB デバイスをすべてクローズします。
     */
    public void closeUsbDevice()
    {
        // The dummy player stops in every case; the device and its connection close only when the
        // USB state is not 0.
        mDummyPlayer.stop();
        if (mUsbHost.getUsbState() != 0)
        {
            mUsbHost.closeUsbDevice();
            mUsbHost.closeUsbConnection();
        }
    }

    //-----------------------------------------------------------------
    // 接続状態を管理する
    //-----------------------------------------------------------------

    private final MediaRouter.SimpleCallback mMediaRouterCallback = new MediaRouter.SimpleCallback()
    {
        /**
         * 接続先が変更されます。
         * @param router
         * @param info
         *
         * @see MediaRouter.RouteInfo
         */
        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info)
        {
            nolog.log();
            // Maps the changed route to one of the AudioRoute ids.
            int route = MediaRouteDetector.getCurrentRoute(mContext, info);
            // Playback resumes after the switch only if it is playing now and the new route is
            // headphones. For example, playing while the route changes to the built-in speaker
            // gives false, so RootChanger restarts the device without calling play.
            boolean isCurrentPlaying = (getPlaybackState() == StatePlaying) && (route == AudioRouteHeadphones);

            // In USB state 2 the native device is left open and no route switch is scheduled;
            // otherwise it is closed now and reopened by RootChanger about 500 ms later.
            if (mUsbHost.getUsbState() != 2) {
                jniCloseDevice(mNativeContext);
                onNewRouteSelected(route, isCurrentPlaying);
            }

            // A USB search runs on every route change, whatever the USB state.
            mUsbHost.searchDevice(true);

            // A pending initial USB volume is written to STREAM_MUSIC once and cleared; without
            // one, the route's volume is forwarded to the USB device.
            if (mInitUsbVolume != -1) {
                nolog.log();

                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mInitUsbVolume, 0);
                mInitUsbVolume = -1;
            }
            else
            {
                changeUsbDeviceVolume(router, info);
            }

        }

        /**
         * 接続されました。
         * @param router
         * @param type
         * @param info
         *
         * @see MediaRouter.RouteInfo
         */
        @Override
        public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info)
        {
            String log = "onRouteSelected is called route =" + info.getName();
            nolog.log();

            boolean skip = false;
            // A repeated selection of the same route name returns early, but the name is stored
            // first so the next comparison uses it.
            if ((mLastRouteName != null) && mLastRouteName.equals(info.getName()))
            {
                skip = true;
            }

            mLastRouteName = info.getName();

            if (skip) return;

            int route = MediaRouteDetector.getCurrentRoute(mContext, info);
            // Uses the state saved by onRouteUnselected, not the current state, to decide whether
            // playback resumes on the new route.
            boolean isCurrentPlaying = (mLastState == StatePlaying);

            // Closes the native device now; RootChanger reopens it through jniRestartDevice after
            // the 500 ms delay.
            jniCloseDevice(mNativeContext);
            onNewRouteSelected(route, isCurrentPlaying);
        }

        /**
         * 接続が解除されました。
         * @param router
         * @param type
         * @param info
         */
        @Override
        public void onRouteUnselected(MediaRouter router, int type, MediaRouter.RouteInfo info)
        {
            nolog.log();

            // Saves the playback state before the next route is selected so onRouteSelected and
            // the USB open event can resume from it.
            mLastState = getPlaybackState();

        }

        /**
         * 接続先のVolumeが変更されました。
         * @param router
         * @param info
         * @see MediaRouter.RouteInfo
         */
        @Override
        public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo info)
        {
            nolog.log();
            changeUsbDeviceVolume(router, info);
        }
    };

    //---------------------------------------------------------------------------------------------
    /**
     * USBルーターのコールバック
     */
    //---------------------------------------------------------------------------------------------
    private final MediaRouter.SimpleCallback mUsbRouterCallback = new MediaRouter.SimpleCallback()
    {
        /**
         * 接続先が変更されます。
         * @param router
         * @param info
         *
         * @see MediaRouter.RouteInfo
         */
        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info)
        {
            String log = "onUsbRouteChanged is called name = " + info.getName();
            nolog.log();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info)
        {
            String log = "onUsbRouteRemove is called name = " + info.getName();
            nolog.log();

            // Removing the route while in USB state 2 pauses and leaves USB mode. The pending
            // initial volume is dropped in every case so a later onRouteChanged will not apply it.
            if (mUsbHost.getUsbState() == 2)
            {
                pause();
                UsbHostModeChangeRequest(false);
            }

            mInitUsbVolume = -1;
        }


        @Override
        public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info)
        {
            String log = "onUsbRouteSelected is called name = " + info.getName();
            nolog.log();

            // Selections are ignored while the USB state is 0.
            if (mUsbHost.getUsbState() == 0) return;

            // Usb Deviceのアクセス権限がないのでスピーカーに変更
            if (!mUsbHost.isPermissionDevice()) {

                // stop the music
                pause();

                // Without device permission, playback pauses, a permission request goes out, and
                // the live-audio route that MediaRouter reports as selected is selected again.
                mUsbHost.permissionRequest();

                // 自動的に Other が選択されるので、それがSpeaker に変更するリクエストを行う
                mMediaRouter.selectRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO));
            } else if (mUsbHost.getUsbState() != 2) {
                // With permission and not yet in state 2, the request enters USB mode with the
                // device's descriptor and ids.
                UsbHostModeChangeRequest(true);
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter router, int type, MediaRouter.RouteInfo info)
        {
            String log = "onUsbRouteUnselected is called name = " + info.getName();
            nolog.log();

            // Acts only in USB state 2: it saves the playback state, leaves USB mode, and in
            // between, if the device is detaching, pauses and forces the saved state to
            // StatePaused so the next selection does not resume.
            if (mUsbHost.getUsbState() == 2)
            {
                nolog.log();

                mLastState = getPlaybackState();

                if (mUsbHost.isUsbDeviceDetaching())
                {
                    pause();
                    mLastState = StatePaused;
                }

                log = "last state = " + mLastState;
                nolog.log();

                UsbHostModeChangeRequest(false);

            }
        }
    };

    //---------------------------------------------------------------------------------------------
    /**
     * 呼び出し元のUsbコールバック系
     * @param usb_host_listener
     */
    //---------------------------------------------------------------------------------------------
    public void registerUsbHostListener(UsbHost.UsbHostListener usb_host_listener)
    {
        // Listener registration is forwarded to the host and ignored when there is none.
        if (mUsbHost != null) mUsbHost.registerListener(usb_host_listener);
    }

    //---------------------------------------------------------------------------------------------
    public void unregisterUsbHostListener(UsbHost.UsbHostListener usb_host_listener)
    {
        if (mUsbHost != null) mUsbHost.unregisterListener(usb_host_listener);
    }

    //---------------------------------------------------------------------------------------------
    public
    @NonNull
    UsbHost getUsbHostAudioManager()
    {
        // Returns the host built in the constructor; the field is final, so it is the same object
        // for the player's lifetime.
        return mUsbHost;
    }

    //---------------------------------------------------------------------------------------------
    public int getUsbState()
    {
        // Returns 0 when there is no host.
        return (mUsbHost != null) ? mUsbHost.getUsbState() : 0;
    }


    //---------------------------------------------------------------------------------------------
    /**
     * USB ホストのイベント監視を開始します。
     */
    //---------------------------------------------------------------------------------------------
    protected void enableUsbHostAudio()
    {
        // Starts USB event observation only when a context exists; the constructor calls this once
        // after creating the host.
        if (mContext != null) mUsbHost.observeUsbHostEvent(mContext);

    }

    //---------------------------------------------------------------------------------------------
    /**
     * MediaRouter のコールバックを解除し、ネイティブコンテキストを破棄します。
     */
    //---------------------------------------------------------------------------------------------
    public void dispose()
    {
        if (mContext != null)
        {
            // Unregisters both route callbacks that the constructor added, so route events stop
            // reaching this player.
            MediaRouter router = (MediaRouter) mContext.getSystemService(Context.MEDIA_ROUTER_SERVICE);
            if (router != null)
            {
                router.removeCallback(mMediaRouterCallback);
                router.removeCallback(mUsbRouterCallback);
            }
        }
        // The zero check makes repeated dispose calls safe for the native side, since the handle
        // is cleared after the first jniDispose.
        if (mNativeContext != 0) {
            jniDispose(mNativeContext);
            mNativeContext = 0;
        }
    }



    /**
     * ヘッドフォンの種類を設定します。
     * @param type ヘッドフォンの種類
     */
    public void setHeadphoneType(int type)
    {
        // Forwards the headphone type to the native engine as given.
        jniSetHeadphoneType(mNativeContext, type);
    }

    /**
     * MusicPlayer のインスタンスを返します。
     *
     * @return MusicPlayer のインスタンスを返します。
     */
    public @Nullable static MusicPlayer getSharedPlayer() {
        // Returns null until globalInitialize has run.
        return mLib;
    }

    /**
     * 共有インスタンスを初期化します。
     * @param context
     */
    protected static void globalInitialize(Context context) {
        // jniSetAutioFeatures is static, so the audio features for the currently selected route
        // are sent before the player and its native handle exist.
        updateAudioFeatures(context);
        mLib = new MusicPlayer(context);

    }

    private MusicPlayer(Context context) {

        mContext = context;
        // The native handle exists before any callback is registered below, so a callback arriving
        // during construction already has a handle to pass.
        mNativeContext = jniNewContext();
        // Messages on mHandler go to CallbackSender; mRootHandler has no callback and only runs
        // posted Runnables.
        mHandler = new Handler(context.getMainLooper(), new CallbackSender());
        mRootHandler = new Handler(context.getMainLooper());

        MediaRouter router = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        if (router != null)
        {
            // Field initializers run before this constructor body, so both callback objects exist
            // here. Live-audio route events go to mMediaRouterCallback and user route events to
            // mUsbRouterCallback.
            router.addCallback(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, mMediaRouterCallback);
            router.addCallback(MediaRouter.ROUTE_TYPE_USER, mUsbRouterCallback);
            mMediaRouter = router;
        }

        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // Screen lock: keeps the screen bright, turns it on when acquired, and through
            // ON_AFTER_RELEASE lets it stay on briefly after release. It is acquired only while
            // screen-on-while-playing is set.
            this.mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, kWakeLockTag);
            // Partial lock that keeps the CPU running; playImpl and playToggle take it, and
            // sendEvent releases it when a state change reports anything but playing.
            this.mPartialLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, kPartialLockTag);
        } else {
            this.mWakeLock = null;
            this.mPartialLock = null;
        }

        this.mDummyPlayer = new DummyPlayer();
        this.mUsbHost = new UsbHost(mContext);
        // USB event observation starts once the host exists.
        enableUsbHostAudio();

    }

    /**
     * AudioManager を取得し、ヘッドセットのイベント監視を開始します。
     *
     * @param context
     */
    public void setupRemoteControl(Context context) {
        if (context == null) {
            return;
        }

        // The AudioManager is kept for focus requests and volume writes; sound effects are
        // unloaded once it is obtained.
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null)
            mAudioManager.unloadSoundEffects();

        observeHeadsetEvent(context);
    }

    private void observeHeadsetEvent(@NonNull Context context) {
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Becoming noisy pauses through jniPauseEx with 50 ms, except in USB state 2,
                // where the USB route callbacks handle pausing.
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                    if (mUsbHost.getUsbState() != 2) pauseImpl(LastOpSenderTypeApp, 50);
                } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {

                    if (!intent.hasExtra("state")) {
                        return;
                    }
                    // A headset plug intent with state 0 pauses; one without a state extra is
                    // ignored.
                    if (intent.getIntExtra("state", 0) == 0) {
                        pause();
                    }
                }
            }
        };

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The receiver is registered on the given context with this filter and is not kept in a
        // field.
        context.registerReceiver(broadcastReceiver, iFilter);
    }

    /**
     * content URI を読み取り専用で開き、ファイルディスクリプタを返します。失敗した場合は -1 を返します。
     *
     * @param uriString 開く URI の文字列です。
     */
    public static int openFileDescriptor(String uriString) {
        // Static, so it needs no player instance; it takes its context from ObmelioLibrary and
        // returns -1 when none is set.
        Context context = ObmelioLibrary.getContext();
        if (context == null) {
            nolog.log();
            return -1;
        }

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            nolog.log();
            return -1;
        }

        Uri uri = Uri.parse(uriString);
        try {
            // Opens the content in read-only mode.
            ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r");
            if (descriptor != null) {
                // detachFd hands the raw descriptor to the caller, who then owns it and must close
                // it; the ParcelFileDescriptor no longer closes it.
                return descriptor.detachFd();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            nolog.log();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // -1 covers a null descriptor, a missing file and a refused permission.
        return -1;
    }

    /**
     * Finalize を行います。
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            // Frees the native handle if the owner never called dispose; the zero check in dispose
            // makes a call after an explicit dispose harmless.
            dispose();
        } finally {
            super.finalize();
        }
    }

    /**
     * 再生中のキューが Editing Mode かどうかを返します。
     */


    public boolean isCurrentQueueEditing() {
        // Returns false when there is no current queue.
        MediaItemList list = jniGetCurrentQueue(mNativeContext);
        if (list == null) {
            return false;
        }

        return list.isEditing();
    }

    public long getNativeContext() {
        // Returns 0 after dispose.
        return mNativeContext;
    }

    /**
     * 現在の再生時間をミリ秒単位で返します。
     *
     * @return 再生時間をミリ秒単位で返します。
     */
    public int getCurrentPlaybackTime() {
        // Milliseconds as reported by the native engine.
        return jniGetCurrentPlaybackTime(mNativeContext);
    }

    /**
     * 再生を一時停止します。
     */

    public void pause() {
        // Records the app as sender, pauses natively and clears any pending resume from a
        // transient focus loss.
        pauseImpl(LastOpSenderTypeApp);
    }

    /**
     * 再生状態が変更された場合に送信されるデリゲートメソッドを登録します。
     *
     * @param cb 登録されるデリゲートメソッドです。
     */
    public void addCallback(IMusicPlayerCallback cb) {
        // null is ignored, and the contains check keeps one entry per callback, so each receives
        // every event once.
        if (cb == null) {
            return;
        }
        mCallbackMutex.lock();
        try {
            if (!mCallbacks.contains(cb)) {
                mCallbacks.add(cb);
            }
        } finally {
            mCallbackMutex.unlock();
        }
    }

    /**
     * 再生状態が変更された場合に送信されるデリゲートメソッドの登録を解除します。
     *
     * @param cb 登録解除されるデリゲートメソッドです。
     */
    public void removeCallback(IMusicPlayerCallback cb) {
        mCallbackMutex.lock();
        try {
            // Removing a callback that is not registered changes nothing.
            mCallbacks.remove(cb);
        } finally {
            mCallbackMutex.unlock();
        }
    }



    /**
     * キューを再シャッフルします。
     */
    protected void reshuffle() {
        // Reshuffling is done by the native engine on its current queue.
        jniReShuffle(mNativeContext);
    }

    /**
     * キューを設定します。
     *
     * @param list       キューの MediaItemList です。
     * @param startIndex 開始位置を指定します。
     * @see #setPlaylist(MediaItemList, int, int)
     */

    public void setPlaylist(@NonNull MediaItemList list, int startIndex) {
        // Clears the old track info so getLatestAudioTrackInfo does not report the previous
        // queue's totals.
        mTrackInfo.set(null);
        // Passes flags of 0; the three-argument overload passes its options as flags instead.
        jniSetPlaylist(mNativeContext, list.mNativeContext, startIndex, 0);
    }

    /**
     * キューを設定します。
     *
     * @param list       再生するアイテムの MediaItemList です。
     * @param startIndex 再生開始位置のインデックス値です。
     * @param options    セットするキューのオプションです。
     * @see #setPlaylist(MediaItemList, int)
     */

    public void setPlaylist(@NonNull MediaItemList list, int startIndex, int options)  {
        mTrackInfo.set(null);
        jniSetPlaylist(mNativeContext, list.mNativeContext, startIndex, options);
    }

    /**
     * キューを設定します。
     *
     * @param list       キューの新しい MediaItemList です。
     * @param startIndex 再生を開始するキューのインデックスを指定します。
     * @param options    キューのフラグを指定します。
     * @see #setPlaylist(MediaItemList, int, int)
     */

    public void setPlaylistEx(@NonNull MediaItemList list, int startIndex, int options) {
        mTrackInfo.set(null);
        // Passes an offset of 0 and the options as native flags.
        jniSetPlaylistEx(mNativeContext, list.mNativeContext, startIndex, 0, options);
    }

    /**
     * 単一のアイテムを設定します。
     *
     * @param item 設定する MediaItem です。
     */
    public void setMediaItem(MediaItem item) {
        mTrackInfo.set(null);
        // Clears track info before replacing the queue with a single item.
        jniSetMediaItem(mNativeContext, item.mNativeContext);
    }

    @Nullable
    public MediaItemList getCurrentQueue() {
        // May return null when the native engine has no queue.
        return jniGetCurrentQueue(mNativeContext);
    }

    /**
     * 再生を停止します。
     */

    public void stop() {
        // stop records the app as sender and, unlike play, needs no audio focus.
        mLastOpSender.set(LastOpSenderTypeApp);
        jniStop(mNativeContext);

    }

    private boolean getAudioFocus() {
        // Without an AudioManager focus cannot be requested, so callers that depend on focus do
        // nothing.
        if (mAudioManager == null) {
            return false;
        }
        // A cached gain skips the request; after any loss the listener stores the loss value, so
        // the next call asks again.
        if (mAudioFocus.get() == AudioManager.AUDIOFOCUS_GAIN) {
            return true;
        }
        // Request audio focus for playback
        int result = mAudioManager.requestAudioFocus(mChangeListener
                // Use the music stream.
                , AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        String log = "requestAudioFocus ret=" + result;
        nolog.log();

        // The native device is opened only after a granted request, and the gain is cached so
        // later calls return at once.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            jniOpenDevice(mNativeContext);
            mAudioFocus.set(AudioManager.AUDIOFOCUS_GAIN);
            return true;
        }
        // A refused or delayed request leaves the device and the cached focus value unchanged.
        return false;
    }

    private void pauseImpl(int senderType) {
        // Records the sender, pauses natively, and clears mLossByAlert so a later focus gain does
        // not resume playback the user paused.
        mLastOpSender.set(senderType);
        jniPause(mNativeContext);
        mChangeListener.cancelPlaybackWhenReaquiringAudioFocus();
    }

    private void pauseImpl(int senderType, int msec)
    {
        mLastOpSender.set(senderType);
        // Passes msec to jniPauseEx; the becoming-noisy receiver calls this with 50.
        jniPauseEx(mNativeContext, msec);
        mChangeListener.cancelPlaybackWhenReaquiringAudioFocus();
    }

    /**
     * 再生を開始します。
     */

    public void play() {
        nolog.log();
        // play proceeds only when focus is held or granted.
        if (getAudioFocus())
        {
            playImpl();
        }
    }

    /**
     * Partial Lock を取得したのちに再生を開始します。
     */
    private void playImpl()
    {
        // The partial lock is taken before jniPlay so the CPU stays awake once playback starts;
        // sendEvent releases it on the next state change that is not StatePlaying.
        acquirePartialLock();
        jniPlay(mNativeContext);
    }

    private void acquirePartialLock()
    {
        if (mPartialLock != null)
        {
           // Wake locks are reference counted by default, so two acquires would need two releases;
           // the isHeld check under the lock keeps at most one hold.
           synchronized (mPartialLock)
           {
               if (!mPartialLock.isHeld())
               {
                   nolog.log();
                   mPartialLock.acquire();
               }
           }
        }
    }

    private void releasePartialLock()
    {
        if (mPartialLock != null)
        {
            synchronized (mPartialLock)
            {
                // Releases only when held, so calling this while nothing is held does not throw.
                if (mPartialLock.isHeld())
                {
                    nolog.log();
                    mPartialLock.release();
                }
            }
        }
    }

    private void acquireWakeLock()
    {

        // The screen lock is taken only while screen-on-while-playing is set.
        if (mScreenOnWhilePlaying.get() && (mWakeLock != null))
        {
            synchronized (mWakeLock)
            {
                if (!mWakeLock.isHeld())
                {
                    nolog.log();
                    mWakeLock.acquire();
                }
            }
        }
    }

    private void releaseWakeLock()
    {
        // Releases whenever held, whatever mScreenOnWhilePlaying says.
        if (mWakeLock != null)
        {
            synchronized (mWakeLock)
            {
                if (mWakeLock.isHeld())
                {
                    nolog.log();
                    mWakeLock.release();
                }
            }
        }
    }

    /**
     * 停止中または一時停止中であれば再生を開始し、それ以外であれば一時停止します。
     */

    public void playToggle(int senderType) {
        // The sender is recorded before the focus check, so getLastOpSender reports it even when
        // focus is refused.
        mLastOpSender.set(senderType);
        if (getAudioFocus()) {
            // Raw native state 0 or 2 takes the partial lock and plays; state 1 or 3 pauses with
            // jniPause. Both paths need focus.
            int state = jniGetPlaybackState(mNativeContext);
            if (state == 0 || state == 2) { // Stopped or Paused
                acquirePartialLock();
                jniPlay(mNativeContext);
            } else {
                jniPause(mNativeContext);
            }
        }
    }

    /**
     * 停止中または一時停止中であれば再生を開始し、それ以外であれば一時停止します。
     */

    public void playToggle() {
        // Toggles on behalf of the app.
        playToggle(LastOpSenderTypeApp);
    }

    /**
     * 現在再生中のアイテムの再生時間をシークします。
     *
     * @param offset 前後どちらに何秒シークするのかを示し、前方シークを正、後方シークを負で表します。
     */

    public void seekRelative(float offset) {
        // Offset in seconds, positive forward and negative backward.
        jniSeekRelative(mNativeContext, offset);
    }

    /**
     * 順方向へのシークを開始します。
     *
     * @see #endSeeking()
     */

    public void beginSeekingForward() {
        // Continues until endSeeking, which also ends a backward seek.
        jniBeginSeekingForward(mNativeContext);

    }

    /**
     * 逆方向へのシークを開始します。
     */

    public void beginSeekingBackward() {
        jniBeginSeekingBackward(mNativeContext);

    }

    /**
     * シークを終了させます。
     */

    public void endSeeking() {
        jniEndSeeking(mNativeContext);
    }

    /**
     * 再生位置を設定します。
     *
     * @param position 再生位置です。
     */

    public void seek(float position) {
        // The position is passed to the native engine as given.
        jniSeek(mNativeContext, position);
    }

    /**
     * 次の曲を再生します。
     */

    public void skipToNext(int senderType) {
        // Records the sender, then skips only if focus is held or granted.
        mLastOpSender.set(senderType);
        if (getAudioFocus()) {
            jniSkip(mNativeContext);
        }
    }

    /**
     * 次の曲を再生します。
     */

    public void skipToNext() {
        skipToNext(LastOpSenderTypeApp);
    }

    /**
     * 前の曲へ戻ります。
     *
     * @param moveToPrevious ネイティブ側の戻り処理に渡すフラグです。
     */

    public void skipToPrevious(boolean moveToPrevious)
    {
        // Records the app as sender and passes the flag to jniSkipBack; the int overload passes
        // false.
        mLastOpSender.set(LastOpSenderTypeApp);
        if (getAudioFocus()) {
            jniSkipBack(mNativeContext, moveToPrevious);
        }
    }


    public void skipToPrevious(int senderType) {
        mLastOpSender.set(senderType);
        if (getAudioFocus()) {
            // Records the given sender and passes false as the jniSkipBack flag.
            jniSkipBack(mNativeContext, false);
        }
    }

    /**
     * 前の曲を再生します。
     */

    public void skipToPrevious() {
       skipToPrevious(LastOpSenderTypeApp);
    }

    /**
     * 再生するキュー内のインデックスを指定して、そのインデックスを再生します。
     *
     * @param index 再生するキュー内のインデックスを指定します。
     */

    public void skipTo(int index) {
        // Requests no focus and leaves mLastOpSender unchanged.
        jniSkipTo(mNativeContext, index);
    }


    /**
     * 現在のキューのリピートモードのセットを行います。
     *
     * @param mode 現在のキューのリピートモードを、REPEAT_XXX から選んで指定します。
     */

    public void setRepeatMode(int mode) {
        // Expects one of the Repeat constants; the value is forwarded without checks.
        jniSetRepeatMode(mNativeContext, mode);
    }

    public int getRepeatMode() {
        return jniGetRepeatMode(mNativeContext);
    }

    /**
     * 現在のキューのシャッフルモードを設定します。
     *
     * @param shuffle シャッフルモードを設定します。true の場合、シャッフルモードがオンになり、
     *                false の場合、シャッフルモードがオフになります。
     */

    public void setShuffleMode(boolean shuffle) {
        jniSetShuffleMode(mNativeContext, shuffle);
    }

    /**
     * 現在のキューのシャッフルモードを取得します。
     *
     * @return true の場合、シャッフルモードがオンになり、false の場合、シャッフルモードがオフになります。
     */

    public boolean getShuffleMode() {
        return jniGetShuffleMode(mNativeContext);
    }


    public int getPlaybackState() {
        // Reads the state from the native engine on every call; nothing is cached here.
        return jniGetPlaybackState(mNativeContext);
    }

    /**
     * 最新のトラック情報を取得します。
     */
    public
    @Nullable
    AudioTrackInfo getLatestAudioTrackInfo() {
        // Null until the first track change after construction or after the queue was last
        // replaced.
        return mTrackInfo.get();
    }

    /**
     * 最後に再生の開始、一時停止、停止などの操作を行った送信元の種別を取得します。
     */

    public int getLastOpSender() {
        return mLastOpSender.get();
    }

    /**
     * 再生中に画面をオンに保つかどうかを設定します。
     */

    public void setScreenOnWhilePlaying(final boolean v) {
        String log = "setScreenOnWhilePlaying v=" + v;
        nolog.log();
        // Enabling takes the lock now only if playing; otherwise sendEvent takes it on the next
        // change to StatePlaying. Disabling releases it at once.
        mScreenOnWhilePlaying.set(v);
        int state = getPlaybackState();

        if (mScreenOnWhilePlaying.get()) {
            if (state == StatePlaying) {
                acquireWakeLock();
            }
        } else {
            releaseWakeLock();
        }
    }

    /**
     * 48kHz 系の DoP に対応するかどうかを設定します。
     */
    public void supportFor48kHzDoP(boolean enabled)
    {
        // Forwarded to the native engine unchanged.
        jniSupportFor48kHzDoP(mNativeContext, enabled);
    }

    /**
     * DoP 中にデバイスを一時停止しないかどうかを設定します。
     */
    public void dontPauseDeviceWhileDoP(boolean enabled)
    {
        jniDontPauseDeviceWhileDoP(mNativeContext, enabled);
    }




    /**
     * 各種オプションの設定をするコマンドです。
     * 具体的な OPTION_KEY_XXX の定数は OPTION_KEY_XXX を参照してください。
     */
    public boolean setIntOption(int key, int value)
    {
        jniSetIntOption(mNativeContext, key, value);
        return true;
    }

    //------------------------------------------------------------
    // クロスフェードの設定
    //------------------------------------------------------------
    public void setCrossfadeTime(int msec)
    {
        // Crossfade length in milliseconds, forwarded unchanged.
        jniSetCrossfadeTime(mNativeContext, msec);
    }

    //------------------------------------------------------------
    // 音量正規化（ReplayGain）の設定
    //------------------------------------------------------------
    public void setReplayGainSettings(@Nullable ReplayGainSettings settings)
    {
        // null is ignored and the previous native settings remain.
        if (settings == null) return;

        jniSetReplayGainSettings(mNativeContext, settings.mNativeContext);
    }

    //------------------------------------------------------------
    // DSP（サラウンドなど）の設定
    //------------------------------------------------------------
    public void setDspSettings(@Nullable MetaData settings) {
        // null is ignored; otherwise the settings' native handle is passed.
        if (settings == null) {
            return;
        }

        jniSetDspSettings(mNativeContext, settings.mNativeContext);
    }

    public void setDspEnabled(boolean enabled) {
        jniSetDspEnabled(mNativeContext, enabled);
    }

    public void setActiveAudioEffect(@NonNull String effectName, boolean on) {
        // Turns the named effect on or off in the native engine.
        jniSetActiveAudioEffect(mNativeContext, effectName, on);
    }

    /**
     * DSD から PCM への変換時のポストゲインを設定します。
     * 渡した値に 6 を加えてネイティブ側へ渡します。
     */
    public void setPostGainOfDSD2PCM(float value)
    {
        // The native side receives value + 6; for example, -3 becomes 3 and 0 becomes 6.
        value += 6;
        jniSetPostGainOfDSD2PCM(mNativeContext, value);
    }

    /**
     * 出力デバイスを再起動します。
     */
    public void restartUsbHostMode()
    {
        nolog.log();
        // Restarts the native device without updating audio features, unlike RootChanger, which
        // updates them first.
        jniRestartDevice(mNativeContext);
    }

    /**
     * DSD の出力方式を指定します。
     * @param mode DSD_OUTPUT_MODE_** の定数をセットします。
     */
    public void setDSDOutputMode(int mode)
    {
        jniSetDSDOutputMode(mNativeContext, mode);
    }

    /**
     * DSDネイティブ再生の周波数制限を設定します。
     * DSDDIRECTNOT_** の値を指定します。
     */
    public void setDSDDirectFreqLimit(int freq)
    {
        jniSetDSDDirectFreqLimit(mNativeContext, freq);
    }

    /**
     * DSM の設定を変えるときに使います。 DSMMODE_XXX の値を入れてください。
     */
    public void setDSMMode(int mode)
    {
        // The host's entitled-device result is sent with the mode so the native side receives both
        // together.
        boolean hasEntitledDevice = mUsbHost.hasEntitledDevice();
        jniSetDSMMode(mNativeContext,mode, hasEntitledDevice);
    }

    /**
     * イコライザー設定の品質を、EqQualityXXX の値を指定して設定します。
     */
    public void setEqualizerQuality(int quality)
    {
        // Expects an EqQuality constant, forwarded unchanged.
        jniSetEqualizerQuality(mNativeContext, quality);
    }

    /**
     * イコライザー設定の品質を取得します。
     */
    public int getEqualizerQuality()
    {
        return jniGetEqualizerQuality(mNativeContext);
    }

    public void setEqualizerData(CurveData data, int bandFrom, int bandTo, float db)  {
        // Applies db to the bands from bandFrom to bandTo of the curve, passing the curve's native
        // handle.
        jniSetEqualizerData(mNativeContext, data.mNativeContext, bandFrom, bandTo, db);

    }

    /**
     * イコライザー設定をON/OFFします。
     *
     * @param enabled イコライザー有効/無効を設定します。
     */

    public void setEqualizerMode(boolean enabled) {
        // Forwarded unchanged.
        jniSetEqualizerMode(mNativeContext, enabled);
    }

    /**
     * イコライザー設定のON/OFFステータスを取得します。
     *
     * @return イコライザー設定の有効性を返します。
     */

    public boolean getEqualizerMode() {
        return jniGetEqualizerMode(mNativeContext);
    }

    /**
     * バスエンハンスのエコモードをON/OFFします。
     *
     * @param enabled エコモードの有効/無効を設定します。
     */

    public void setBassEmphasisEcoMode(boolean enabled) {
        // Forwarded unchanged.
        jniSetBassEmphasisEcoMode(mNativeContext, enabled);
    }

    public void setBassEmphasisBassMode(int mode) {
        jniSetBassEmphasisBassMode(mNativeContext, mode);
    }

    /**
     * Delivers each posted event id to every registered callback; it runs on the main looper
     * through mHandler.
     */
    private final class CallbackSender implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            int event = msg.what;
            mCallbackMutex.lock();
            try {
                // The copy lets a callback add or remove itself without disturbing the loop. The
                // lock stays held during delivery, so other threads calling addCallback or
                // removeCallback wait until delivery ends.
                ArrayList<IMusicPlayerCallback> callbacks = new ArrayList<>(mCallbacks);
                int n = callbacks.size();
                for (int i = 0; i < n; ++i) {

                    IMusicPlayerCallback cb = callbacks.get(i);
                    // Each callback receives this player and the raw event id.
                    cb.callback(MusicPlayer.this, event);
                }
            } finally {
                mCallbackMutex.unlock();
            }
            // Returning true marks the message as handled.
            return true;
        }
    }

    /**
     * オーディオフォーカスの変化に応じて一時停止・再開を行います。
     */
    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        final MusicPlayer mPlayer = MusicPlayer.this;
        /**
         * True after a transient loss that interrupted playback. It is cleared by any pause
         * through pauseImpl, by a permanent loss, and after the resume on regain.
         */
        boolean mLossByAlert = false;

        void cancelPlaybackWhenReaquiringAudioFocus() {
            // Called from both pauseImpl overloads so a user pause cancels the pending resume.
            mLossByAlert = false;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            String log = "audio focus is changed = " + focusChange;
            nolog.log();

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                {
                    // The state is read before pausing, since the pause changes it.
                    int state = getPlaybackState();
                    // pause clears mLossByAlert through pauseImpl, so the flag has to be set after
                    // this call, never before.
                    mPlayer.pause();
                    // 一時的な喪失で再生中だった場合は、フォーカス回復時に再開する
                    if (focusChange != AudioManager.AUDIOFOCUS_LOSS && state == StatePlaying) {
                        nolog.log();
                        mLossByAlert = true;
                        break;
                    }
                    nolog.log();
                    // Gives up focus and drops any pending resume.
                    mAudioManager.abandonAudioFocus(this);
                    mLossByAlert = false;
                    break;
                }
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                    // Every gain reopens the native device; playback restarts only when a
                    // transient loss interrupted it.
                    jniOpenDevice(mNativeContext);
                    if (mLossByAlert) {
                        playImpl();
                        mLossByAlert = false;
                    }
                    break;
                default:
                    break;
            }

            // Stores every change, including unknown values, so any value other than a gain makes
            // getAudioFocus request focus on the next play.
            mAudioFocus.set(focusChange);
        }
    }

    private void changeUsbDeviceVolume(MediaRouter router, MediaRouter.RouteInfo info)
    {
        Resources resources = null;

        try{
            resources = mContext.getResources();
            final String nameTag ="ONKSectionTitleUSBAudio";
            // The USB route is matched by the display string resource ONKSectionTitleUSBAudio from
            // the library's resource package. If it is missing, getIdentifier returns 0 and
            // getString throws NotFoundException, which the catch at the end absorbs, so no volume
            // is sent.
            int id = resources.getIdentifier(nameTag, "string", ObmelioLibrary.getResourcePackageName());
            String usbAudioName = resources.getString(id);

            // Takes the route selected across both user and live-audio types.
            MediaRouter.RouteInfo selectedRoute = mMediaRouter.getSelectedRoute(
                    MediaRouter.ROUTE_TYPE_USER | MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
            CharSequence name = selectedRoute.getName();
            String log = "selected route name : " + name;
            nolog.log();

            // Returns unless the selected route carries the USB display name.
            if (selectedRoute.getName().equals(usbAudioName) == false)
            {
                nolog.log();
                return;
            }

            int volume = info.getVolume();
            int volume_max = info.getVolumeMax();
            log = "name : " + info.getName() + ", volume : " + volume + ", volumeMax : " + volume_max;
            nolog.log();

            // Looks for a route with the USB name and sends the changed route's volume and maximum
            // at most once, with false as the third argument, where the USB open event passes
            // true.
            int count = router.getRouteCount();
            for (int i = 0; i < count; i++)
            {
                if (router.getRouteAt(i).getName().equals(usbAudioName))
                {
                    if (mUsbHost != null)
                    {
                        int ret = mUsbHost.setUsbVolume(volume, volume_max, false);
                        // A non-zero result from setUsbVolume is only logged.
                        if (ret != 0) {
                            log = "setUsbVolume error : " + ret;
                            nolog.log();
                        }
                    }
                    break;
                }
            }

        } catch (Resources.NotFoundException e){
            // A missing resource ends the method quietly.
            nolog.log();
        }
    }

    /**
     * One reusable Runnable holding the parameters of the latest route change; mRootHandler runs
     * it on the main looper.
     */
    private class RootChanger implements Runnable {
        private int mAudioRoute = AudioRouteOther;
        private boolean mDoPlay = false;

        @Override
        public void run() {
            String log = "RouteChanger is called, route=" + mAudioRoute + ", mDoPlay="
                    + mDoPlay;
            nolog.log();
            // Updates the features for the new route before restarting, so the reopened device
            // uses them; play then goes through the normal focus check.
            MusicPlayer.updateAudioFeatures(mContext, mAudioRoute);
            jniRestartDevice(mNativeContext);
            if (mDoPlay) {
                play();
            }
        }

        /**
         * Overwrites any earlier parameters; onNewRouteSelected cancels the pending run before
         * calling this.
         */
        public void setParameter(int route, boolean doPlay) {
            mAudioRoute = route;

            mDoPlay = doPlay;

        }
    }

    /**
     * A single instance lets removeCallbacks cancel a pending run before the next is posted.
     */
    private RootChanger mRouteChanger = new RootChanger();

    private void onNewRouteSelected(int route, boolean already_started) {

        // Ignored in USB state 2, where USB mode owns the output.
        if (mUsbHost.getUsbState() == 2) return;
        // 他のコールバックと処理を競合させない
        mRootHandler.removeCallbacks(mRouteChanger);
        mRouteChanger.setParameter(route, already_started);
        // Debounces route changes: for example, two changes 200 ms apart cancel the first run, and
        // only the second route is applied, 500 ms after it arrived.
        mRootHandler.postDelayed(mRouteChanger, 500);
    }

    private static void updateAudioFeatures(Context context, int route) {
        if (context == null) {
            return;
        }

        PackageManager packageManager = context.getPackageManager();
        // Whether the device reports the low-latency audio feature.
        boolean hasLowLatencyFeature = packageManager
                .hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
        // Native output sample rate of the system stream, in Hz.
        int sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM);

        // Minimum buffer for stereo 16-bit PCM at that rate; AudioTrack reports unsupported
        // parameters with a negative error code, which is forwarded unchanged.
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

        // Static native call, so it needs no player handle.
        jniSetAutioFeatures(hasLowLatencyFeature, sampleRate, minBufferSize, route);
    }

    private static void updateAudioFeatures(Context context) {
        MediaRouter router = (MediaRouter) context
                .getSystemService(Context.MEDIA_ROUTER_SERVICE);
        // Without a router service no features are sent.
        if (router != null) {
            MediaRouter.RouteInfo info = router
                    .getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
            int route = MediaRouteDetector.getCurrentRoute(context, info);
            updateAudioFeatures(context, route);
        }
    }

    private void onEvent(int event) {
        // Passes each event id straight to sendEvent.
        sendEvent(event);
    }

    private void onTrackChanged(long allQueueDuration, long allAlreadyPlayTime, int codecId) {
        // Stores the queue totals and codec id before notifying, so a callback reading
        // getLatestAudioTrackInfo sees the new values.
        mTrackInfo.set(new AudioTrackInfo(allQueueDuration, allAlreadyPlayTime, codecId));
        sendEvent(TrackDidChangeNotification);
    }

    private void onInputFormatChanged() {
        // Notifies only; no local state changes.
        sendEvent(InputFormatDidChangeNotification);
    }

    private void sendEvent(int ev) {

        // A change to playing takes the screen lock, when enabled, and plays the dummy player in
        // USB state 2 with background volume on. Any other state pauses the dummy player in USB
        // state 2 and releases both locks.
        if (StateDidChangeNotification == ev) {
            if (getPlaybackState() == StatePlaying)
            {
                acquireWakeLock();
                if (getChangeUsbVolumeInBg() && mUsbHost.getUsbState() == 2)
                {
                    mDummyPlayer.play();
                }
            }
            else {
                if (mUsbHost.getUsbState() == 2)
                {
                    mDummyPlayer.pause();
                }
                releasePartialLock();
                releaseWakeLock();
            }

        } else if (UsbDeviceOpenErrorNotification == ev) {
            // An open error in state 2 reselects the current live-audio route, sets the USB state
            // to 3 and finishes device initialization.
            if (mUsbHost.getUsbState() == 2)
            {
                mMediaRouter.selectRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO));
                mUsbHost.setUsbState(3);
                mUsbHost.executeEndInitializingDevice();
            }
        } else if (UsbDeviceCloseNotification == ev) {
            nolog.log();
            // A closed device also closes the USB connection and stops the dummy player.
            if (mUsbHost != null) mUsbHost.closeUsbConnection();
            mDummyPlayer.stop();

        } else if (UsbDeviceOpenNotification == ev) {
            nolog.log();

            getUsbFreqNum();
            // The initial volume comes from the selected user route; with none selected, volume
            // setup is skipped.
            MediaRouter.RouteInfo info =  mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_USER);
            if (info != null)
            {
                CharSequence name = info.getCategory().getName();
                String log = "Audio Route Category Name=" + name;
                nolog.log();

                int volume_max = info.getVolumeMax();
                int volume = info.getVolume();

                // 最大音量の 70% を初期音量の上限とする
                float half_volume = volume_max * 0.7f;
                // The start volume is capped at 70 percent of the maximum, truncated. For example,
                // a maximum of 15 gives 10.5, then 10; a current volume of 8 is kept, while 12 is
                // lowered to 10.
                int volume_half = (int)(half_volume);

                log = "name : " + info.getName() + ", volume : " + volume + ", maxVolume : " + volume_max + ", threshold : " + volume_half;
                nolog.log();

                int usb_volume = mUsbHost.getUsbVolume();
                log = "initial USB volume=" + usb_volume;
                nolog.log();

                if (volume_half > volume)
                {
                    // Storing the start volume makes the next onRouteChanged write it back once
                    // rather than forwarding the route volume.
                    mInitUsbVolume = volume;
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    mUsbHost.setUsbVolume(volume, volume_max, true);
                }
                else {
                    mInitUsbVolume = volume_half;
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_half, 0);
                    mUsbHost.setUsbVolume(volume_half, volume_max, true);
                }
            }


            // Resumes on the USB device if playback was running when the previous route was
            // unselected.
            if (mLastState == StatePlaying) {
                play();
            }

            // バックグランドでも音量調節を有効にします。
            if (getChangeUsbVolumeInBg())
            {
                // With background volume control on, the dummy player starts and plays if playback
                // is already running.
                mDummyPlayer.start();

                if (getPlaybackState() == StatePlaying)
                {
                    mDummyPlayer.play();
                }
            }

            // Takes the screen lock if screen-on-while-playing is set; a later state change to
            // anything but playing releases it.
            acquireWakeLock();

            // USB デバイスの初期化終了処理をメインスレッドで実行する
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A posted Runnable runs by itself on the main looper rather than through
                    // CallbackSender.
                    mUsbHost.executeEndInitializingDevice();
                }
            });

        }

        // removeMessages drops queued, undelivered messages with the same id, so a burst of state,
        // track or error events reaches callbacks once. For example, three state changes before
        // the main thread runs give one StateDidChangeNotification; other ids are queued each
        // time.
        switch (ev) {
            case ErrorCausedNotification:
                mHandler.removeMessages(ev);
                break;
            case StateDidChangeNotification:
            case TrackDidChangeNotification:
                mHandler.removeMessages(ev);
                break;
        }

        // Every event, including the USB ones handled above, is then posted for delivery to
        // callbacks.
        mHandler.sendEmptyMessage(ev);

    }


    /**
     * USB 接続時にバックグラウンドでも音量調節を行うかどうかを設定します。
     */
    //------------------------------------------------------------
    public void setChangeUsbVolumeInBgEnabled(boolean enabled) {
        String log = "setChangeUsbVolumeInBgEnabled : " + enabled;
        nolog.log();

        mEnabledChangeVolumeInBg.set(enabled);

        // Enabling in USB state 2 starts the dummy player and mirrors playing or paused. Enabling
        // in another state only stores the flag, and the USB open event starts it later. Disabling
        // stops it at once.
        if (mEnabledChangeVolumeInBg.get())
        {
            if (mUsbHost.getUsbState() == 2)
            {
                mDummyPlayer.start();

                if (getPlaybackState() == StatePlaying) {
                    mDummyPlayer.play();
                    nolog.log();
                }
                else {
                    mDummyPlayer.pause();
                    nolog.log();
                }

            }
        }
        else
        {
            mDummyPlayer.stop();
        }
    }

    private boolean getChangeUsbVolumeInBg()
    {
        // Read by sendEvent whenever the dummy player might need to start or play.
        return mEnabledChangeVolumeInBg.get();
    }

    //---------------------------------------------------------------------------------------------
    public void setUpsamplingMode(int mode){
        // Forwarded unchanged; read back by getUpsamplingMode.
        jniSetUpsamplingMode(mNativeContext, mode);
    }

    //---------------------------------------------------------------------------------------------
    public int getUpsamplingMode(){
        return jniGetUpsamplingMode(mNativeContext);
    }

    //---------------------------------------------------------------------------------------------
    public int getDSDOutputMode(){
        return jniGetDSDOutputMode(mNativeContext);
    }

    //---------------------------------------------------------------------------------------------
    public void setMaxUpsamplingSampleRate(int sampleRate)
    {
        // Sample rate in Hz, forwarded unchanged.
        jniSetMaxUpsamplingSampleRate(mNativeContext, sampleRate);
    }


    //----------------------------------------------------------------------------------------------
    /**
     * JNI
     */
    //----------------------------------------------------------------------------------------------
    private native void jniRestartDevice(long objct);

    /**
     * Every native method here except jniNewContext and the static jniSetAutioFeatures takes the
     * handle from mNativeContext as its first argument.
     */
    private native void jniSetUpsamplingMode(long objct, int mode);

    private native int jniGetUpsamplingMode(long objct);
    
    private native void jniSetMaxUpsamplingSampleRate(long object, int sampleRate);

    private native int jniGetDSDOutputMode(long objct);

    private native void jniSetDSDOutputMode(long objct, int mode);
    private native int jniSetIntOption(long objct, int key, int value);
    /**
     * The second argument is the native handle of the CurveData, followed by the band range and
     * the gain in dB.
     */
    private native void jniSetEqualizerData(long objct, long ncontext,
                                            int start_band_index, int end_band_index, float db);
    

    /**
     * ncontext is the MediaItemList's native handle; setPlaylistEx passes an offset of 0.
     */
    private native void jniSetPlaylistEx(long objct, long ncontext,
                                         int startIndex, int offset, int flags);
    private native void jniSetPlaylist(long objct, long ncontext, int start_index, int flags);
    private native MediaItemList jniGetCurrentQueue(long objct);
    private native void jniStop(long objct);
    private native void jniSetActiveAudioEffect(long objct, String effect_name, boolean on);
    private native void jniSeekRelative(long objct, float dspRate);
    private native void jniBeginSeekingForward(long objct);
    private native void jniBeginSeekingBackward(long objct);
    private native void jniEndSeeking(long objct);
    private native void jniSeek(long objct, float dspRate);
    private native void jniSkip(long objct);
    private native int jniGetCurrentPlaybackTime(long objct);
    private native void jniSkipBack(long objct, boolean time_check);
    private native void jniSkipTo(long objct, int playlist_index);

    private native void jniSetRepeatMode(long objct, int mode);
    private native void jniPause(long objct);
    private native void jniPauseEx(long objct, int msec);
    private native void jniPlay(long objct);
    private native void jniPlayToggle(long objct);
    private native void jniSetShuffleMode(long objct, boolean shuffle);
    private native boolean jniGetShuffleMode(long objct);
    private native int jniGetRepeatMode(long objct);
    private native int jniGetPlaybackState(long objct);

    private native void jniReShuffle(long objct);
    private native void jniOpenDevice(long objct);
    private native void jniCloseDevice(long objct);
    private native void jniStartService(long objct);
    /**
     * Returns a new native handle; only the constructor calls it.
     */
    private native long jniNewContext();

    private native 	void			jniUsbHostModeChangeRequest(long objct, boolean icUsbMode, int fd, int vid, int pid);
    private native	void            jniSaveCurrentQueue(long objct);
    private native	void            jniLoadLastQueue(long objct);
    private native	boolean         jniWaitForLoadingQueue(long objct);
    private native	void            jniWaitForSavingCurrentQueue(long objct);

    private native  void            jniSetReplayGainSettings(long objct, long ncontext);
    private native  void            jniSetDspSettings(long objct, long ncontext);

    private native  void            jniSetPlaybackState(long objct, int state);
    private native  void 		    jniSupportFor48kHzDoP(long objct, boolean premise);
    private native  void 		    jniDontPauseDeviceWhileDoP(long objct, boolean dont_pause);
    private native  void            jniSetPostGainOfDSD2PCM(long objct, float gain);
    private native  void            jniSetMediaItem(long ptr, long item);
    private native  void            jniSetEqualizerMode(long objct, boolean open);
    private native  boolean         jniGetEqualizerMode(long objct);
    private native  void            jniSetEqualizerQuality(long objct, int quality);
    private native  int             jniGetEqualizerQuality(long objct);
    private native  void            jniSetBassEmphasisEcoMode(long objct, boolean eco);
    private native  void            jniSetBassEmphasisBassMode(long objct, int type);
    private native  void            jniSetDSDDirectFreqLimit(long objct, int limit);
    private native  void            jniSetDSMMode(long objct, int mode, boolean premise);
    private native  void            jniDispose(long objct);
    private native  void            jniSetDspEnabled(long objct, boolean dsp_enabled);
    private native  void            jniSetCrossfadeTime(long objct, int msec);
    private native  String          jniGetUsbProductName(long objct);
    /**
     * Static, so it can run in globalInitialize before any player handle exists.
     */
    private static native  void     jniSetAutioFeatures(boolean hasLowLatencyFeature, int sampleRate, int minBufferSize, int route);

    private native  void            jniSetHeadphoneType(long objct, int headphone_type);

}
