/*
 * Base media-browser service that connects the shared MusicPlayer to the platform. On creation it
 * registers itself as the player's callback and sets up the media session token, scrobbler,
 * notification builder, phone-call listener, activity-lifecycle listener and storage, shutdown and
 * USB receivers; onDestroy pauses the player and undoes these registrations. Start commands go
 * through onStartCommand, which turns a generic media action into its actionId extra before
 * onStartCommandImpl passes play, pause, skip, repeat, shuffle, seek and notification-removal
 * requests to the player. Player events return through callback, which drives the foreground
 * state, the notification, lock-screen metadata and the scrobbler, then calls abstract hooks for
 * subclasses. The flag mUpdateNotificationEnable decides whether notification refreshes are
 * posted: playback start sets it, and removing the notification or a pause from sender 0 clears
 * it.
 */
package com.obmelio.ru.musicplayer.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.obmelio.AudioTrackInfo;
import com.obmelio.HDLibrary;
import com.obmelio.IMusicPlayerCallback;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MediaItemProperty;
import com.obmelio.MusicPlayer;
import com.obmelio.ObmelioLibrary;
import com.obmelio.UnlockerService;
import com.obmelio.UsbHost;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.analytics.AbsAppAnalytics;
import com.obmelio.ru.musicplayer.analytics.AnalyticsPlayerNotificationObserver;
import com.obmelio.ru.musicplayer.app.AlbumArtCacheManager;
import com.obmelio.ru.musicplayer.app.MediaSessionManager;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.configuration.Actions;
import com.obmelio.ru.musicplayer.content.UsbDeviceObserver;
import com.obmelio.ru.musicplayer.equalizer.EQSettingManager;
import com.obmelio.ru.musicplayer.lastfm.ScrobblerManager;
import com.obmelio.ru.musicplayer.library.LibrarySearchActivity;
import com.obmelio.ru.musicplayer.library.picker.PlaylistsPickerActivity;
import com.obmelio.ru.musicplayer.notification.AbsMusicPlayerNotification;
import com.obmelio.ru.musicplayer.util.ArtWorkConstants;
import com.obmelio.ru.musicplayer.util.Commons;
import com.obmelio.ru.musicplayer.util.PlayerCommon;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.nolog;

/**
 * Subclasses implement the abstract on...Changed hooks. callback calls them after the base class
 * has updated the notification, session and scrobbler for the event. Subclasses can also detach
 * and reattach player and activity callbacks, and switch the session on or off, through the
 * protected setters.
 */
public abstract class AbsMusicPlayerService extends MediaBrowserServiceCompat
        implements IMusicPlayerCallback {

    private static final String TAG = "AbsMusicPlayerService";

    private static final String ACTION_AVRCP_METACHANGED = "com.android.music.metachanged";

    /**
     * Assigned in onCreate only when the library is initialized, so it stays null otherwise. That
     * is why most paths copy it to a local and null-check it before use.
     */
    protected @Nullable MusicPlayer mPlayer;

    private MediaSessionManager mMediaSessionManager;
    private AnalyticsPlayerNotificationObserver mAnalyticsPlayerNotificationObserver;

    private ScrobblerManager mScrobblerManager;


    private AbsMusicPlayerNotification mNotification;
    private NotificationManager mNotificationManager;

    private EQSettingManager mEqSettingManager;

    /**
     * Set to true when a start intent arrives with no action, and to false in onTaskRemoved.
     * onDestroy and the remove-notification action read it.
     */
    private AtomicBoolean mIsTaskActive = new AtomicBoolean(false);
    /**
     * True once the player's queue is known to be loaded: either it was already non-empty at
     * creation, or waitForLoadingQueue reported success. Subclasses read and reset it through
     * isCompletedQueueList and setCompletedQueueList.
     */
    private boolean mIsLoadQueueCompleted = false;

    private final int mNotificationIDNowPlayingInfo = R.id.notification_id_now_playing_info;
    /**
     * updateNotification posts only while this is true, so a dismissed notification does not come
     * back until playback starts again.
     */
    private boolean mUpdateNotificationEnable = false;

    /**
     * Boolean extra read from start intents. When it is true on API 26 and above, the service
     * calls startForeground with the now-playing notification before it handles the action.
     */
    public static final String INTENT_FOREGROUND_CALL_FLAG_KEY = "AbsMusicPlayerService_IntentForegroundCallFlagKey";

    @Override
    public void onCreate()
    {
        nolog.isLoggingEnabled();
        super.onCreate();

        // If the library is not initialized, the service stops itself and returns before mPlayer
        // or any receiver is set up. onDestroy checks the same condition, so it does not
        // unregister receivers that were never registered.
        if (!ObmelioLibrary.isInitialize()) {
            nolog.isLoggingEnabled();
            stopSelf();
            return;
        }

        final Context appliction = getApplicationContext();

        mPlayer = MusicPlayer.getSharedPlayer();

        // Player events arrive in callback from here on; onDestroy removes the registration.
        mPlayer.addCallback(this);


        mPlayer.setupRemoteControl(appliction);
        MediaItemList list = mPlayer.getCurrentQueue();
        // An already populated queue counts as loaded. Otherwise the service waits on
        // waitForLoadingQueue and marks the queue loaded only if that call returns true.
        if (list != null && list.getLength() > 0) {
            nolog.isLoggingEnabled();

            mIsLoadQueueCompleted = true;
        }
        else if (mPlayer.waitForLoadingQueue()) {
            nolog.isLoggingEnabled();
            mIsLoadQueueCompleted = true;
        }

        AudioManager am = (AudioManager) appliction.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.unloadSoundEffects();
        }

        mMediaSessionManager = new MediaSessionManager(appliction);
        // setSessionToken throws if a token is already set or the token is null. Either exception
        // is swallowed, so creation goes on without a browser session token.
        try {
            setSessionToken(mMediaSessionManager.getSessionToken());
        } catch (IllegalStateException | IllegalArgumentException ignore) {
            // noop.
        }

        mScrobblerManager = ScrobblerManager.getSharedScrabbler();
        mScrobblerManager.load(this);


        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mEqSettingManager = EQSettingManager.getSharedManager();

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            // mPhoneStateListener receives call-state changes: it pauses when the phone rings and
            // resumes after the call. onDestroy unregisters it with LISTEN_NONE.
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        getApplication().registerActivityLifecycleCallbacks(mActivityLifeCycleListener);

        // Built after mPlayer and mEqSettingManager are assigned, because the notification is
        // rendered from both.
        mNotification = AbsMusicPlayerNotification.getNotification(this, mPlayer, mEqSettingManager);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // The media mount, eject and removal broadcasts carry the storage path as a file URI.
        // Without this data scheme, those intents would not match the filter.
        filter.addDataScheme("file");
        registerReceiver(mReceiver, filter);

        // Shutdown uses a separate receiver instance with no data scheme, because ACTION_SHUTDOWN
        // carries no file URI and would not match the filter above.
        IntentFilter filterShutDown =new IntentFilter();
        filterShutDown.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(mShutDownReceiver,filterShutDown);

        IntentFilter filterForUsb = new IntentFilter();
        filterForUsb.addAction(UsbHost.ACTION_USB_PERMISSION);
        registerReceiver(mUsbObserver, filterForUsb);


        boolean isUnlocked = UnlockerService.isUnlocked();
        AbsAppAnalytics.analyticsInstance(this).logPurchasedItemEvent(isUnlocked);

        // analytics
        SettingManager settingManager = SettingManager.getSharedManager();
        // Records the current DSP-related settings once for each service creation, built from the
        // shared settings.
        AbsAppAnalytics.DSPSetting dspSetting = new AbsAppAnalytics.DSPSetting.Builder()
                .setEQ(settingManager.isEqualizer())
                .setUpSamplingMode(settingManager.getUpSampling())
                .setUpSamplingUpperLimit(settingManager.getUpSamplingMaxRateIndex())
                .setHeadphoneIdentifier(settingManager.getHeadphoneIdentifer())
                .setDsdConvertMode(settingManager.getDsmMode())
                .setNormalizer(settingManager.getNormalizerSettings())
                .build();
        AbsAppAnalytics.analyticsInstance(this).logDspSettingEvent(dspSetting);
        AbsAppAnalytics.analyticsInstance(this).setPurchasedStateUserProperty(isUnlocked);

        final BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra defaults to -1, which is treated the same as any value other
                // than 1.
                int unlockFlg = intent.getIntExtra("UnlockerService.INTENT_CHANGE_LOCKED_STATE", -1);
                boolean locked = unlockFlg == 1;
                AbsAppAnalytics.analyticsInstance(context).setPurchasedStateUserProperty(locked);
            }
        };
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(
                        purchaseReceiver,
                        new IntentFilter("UnlockerService.ACTION_CHANGE_LOCKED_STATE"));


        // Created last; callback uses it on state and track events.
        mAnalyticsPlayerNotificationObserver = new AnalyticsPlayerNotificationObserver(this);
    }

    @Override
    public void onDestroy()
    {
        {
            nolog.isLoggingEnabled();
        }

        super.onDestroy();

        // Mirrors the check in onCreate: if initialization failed there, none of the registrations
        // below were made.
        if (!ObmelioLibrary.isInitialize()) {
            return;
        }

        if (mPlayer != null) {
            // The player is paused whether or not the task is active; only the logging differs
            // between the branches.
            if (mIsTaskActive.get()) {
                {
                    nolog.isLoggingEnabled();
                }

                mPlayer.pause();
            }
            else {
                nolog.isLoggingEnabled();
                mPlayer.pause();
            }

            mPlayer.removeCallback(this);
        }


        getApplication().unregisterActivityLifecycleCallbacks(mActivityLifeCycleListener);


        if (mMediaSessionManager != null) {
            mMediaSessionManager.release();
        }

        unregisterReceiver(mReceiver);
        unregisterReceiver(mShutDownReceiver);
        unregisterReceiver(mUsbObserver);


        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

    }

    /**
     * Shutdown and the storage unmount, eject and removal events are all handled the same way. The
     * current queue is saved first, then the player's playlist is replaced with an empty list at
     * index 0. The save runs before the playlist is cleared, so it captures the queue that was in
     * use rather than the empty one.
     */
    public class MusicPlayerServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents without an action are ignored.
            if (action == null) {
                return;
            }
            {
                nolog.isLoggingEnabled();
            }
            if (Intent.ACTION_SHUTDOWN.equals(action)) {
                MusicPlayer player = mPlayer;
                if (player != null) {
                    player.saveCurrentQueue();
                    player.setPlaylist(new MediaItemList(), 0);
                }
            } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                MusicPlayer player = mPlayer;
                if (player != null) {
                    player.saveCurrentQueue();
                    player.setPlaylist(new MediaItemList(), 0);
                }
            } else if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
                MusicPlayer player = mPlayer;
                if (player != null) {
                    player.saveCurrentQueue();
                    player.setPlaylist(new MediaItemList(), 0);
                }
            } else if (Intent.ACTION_MEDIA_REMOVED.equals(action)) {
                MusicPlayer player = mPlayer;
                if (player != null) {
                    player.saveCurrentQueue();
                    player.setPlaylist(new MediaItemList(), 0);
                }
            } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
                MusicPlayer player = mPlayer;
                if (player != null) {
                    player.saveCurrentQueue();
                    player.setPlaylist(new MediaItemList(), 0);
                }
            }
        }
    }

    /**
     * Two instances of the same receiver class, one per filter, so each can be registered and
     * unregistered on its own.
     */
    MusicPlayerServiceReceiver mReceiver = new MusicPlayerServiceReceiver();
    MusicPlayerServiceReceiver mShutDownReceiver = new MusicPlayerServiceReceiver();
    UsbDeviceObserver mUsbObserver = new UsbDeviceObserver();


    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Media-action intents carry the real command in the actionId extra. The action is
        // rewritten to that command so onStartCommandImpl handles it as if it had been sent
        // directly. An empty or missing actionId leaves the action unchanged, and it then matches
        // no branch.
        final String action = intent != null ? intent.getAction() : null;
        if (Actions.ACTION_MEDIA_ACTION.equals(action)) {
            String actionId = intent.getStringExtra("actionId");
            if(!TextUtils.isEmpty(actionId)) {
                intent.setAction(actionId);
            }
        }
        return onStartCommandImpl(intent, flags, startId);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void startForegroundForOreo(Intent intent){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            return;
        }
        // Without the flag, the service is not promoted here; it becomes foreground only when
        // playback starts, through changeServiceState.
        boolean isForegroundCall = intent.getBooleanExtra(INTENT_FOREGROUND_CALL_FLAG_KEY, false);
        if (!isForegroundCall) {
            return;
        }
        // Uses the same id as updateNotification, so later notify calls replace this notification
        // instead of adding a second one.
        startForeground(R.id.notification_id_now_playing_info,
                mNotification.getNotification(mPlayer, mEqSettingManager));
    }

    public int onStartCommandImpl(Intent intent, int flags, int id) {
        nolog.isLoggingEnabled();

        // The system passes a null intent when it restarts a sticky service, so there is no
        // command to handle.
        if (intent == null) {
            nolog.isLoggingEnabled();
            return START_STICKY;
        }

        startForegroundForOreo(intent);

        {
            nolog.isLoggingEnabled();
        }

        String action = intent.getAction();
        // A start intent without an action marks the task as active. No other action sets this
        // flag.
        if (action == null) {
            mIsTaskActive.set(true);
        }

        MusicPlayer player = mPlayer;
        if (player == null) {
            nolog.isLoggingEnabled();
            return START_STICKY;
        }

        SettingManager settingManager = SettingManager.getSharedManager();

        // Transport commands are applied only when the queue has at least one item; with an empty
        // or missing queue they do nothing. The sender extra defaults to 1 when it is absent.
        if (Actions.ACTION_PLAY_TOGGLE.equalsIgnoreCase(action)) {
            int sender = intent.getIntExtra("com.obmelio.ru.musicplayer.MusicPlayerSerice.extra.SENDER", 1);
            MediaItemList list = player.getCurrentQueue();
            if (list != null && list.getLength() > 0) {
                player.playToggle(sender);
            }
        }
        else if (Actions.ACTION_PLAY.equalsIgnoreCase(action)) {
            MediaItemList list = player.getCurrentQueue();
            if (list != null && list.getLength() > 0) {
                player.play();
            }
        }
        else if (Actions.ACTION_PAUSE.equalsIgnoreCase(action)) {
            MediaItemList list = player.getCurrentQueue();
            if (list != null && list.getLength() > 0) {
                player.pause();
            }
        }
        else if (Actions.ACTION_SKIP.equalsIgnoreCase(action)) {
            int sender = intent.getIntExtra("com.obmelio.ru.musicplayer.MusicPlayerSerice.extra.SENDER", 1);
            MediaItemList list = player.getCurrentQueue();
            if (list != null && list.getLength() > 0) {
                player.skipToNext(sender);
            }
        }
        else if (Actions.ACTION_SKIP_BACK.equals(action)) {
            int sender = intent.getIntExtra("com.obmelio.ru.musicplayer.MusicPlayerSerice.extra.SENDER", 1);
            MediaItemList list = player.getCurrentQueue();
            if (list != null && list.getLength() > 0) {
                player.skipToPrevious(sender);
            }
        }
        else if (Actions.ACTION_REPEAT.equalsIgnoreCase(action)) {
            // Falls back to the player's current mode, so an intent without the extra writes back
            // the same value. The mode is also stored in settings.
            int repeatMode = intent.getIntExtra("com.obmelio.ru.musicplayer.MusicPlayerService.extra.REPEAT", player.getRepeatMode());
            player.setRepeatMode(repeatMode);
            settingManager.setRepeatMode(repeatMode);
        }
        else if (Actions.ACTION_SHUFFLE.equalsIgnoreCase(action)) {
            // Same fallback as repeat: a missing extra keeps the current shuffle mode, which is
            // also written to settings.
            boolean isShuffle = intent.getBooleanExtra("com.obmelio.ru.musicplayer.MusicPlayerService.extra.SHUFFLE", player.getShuffleMode());
            player.setShuffleMode(isShuffle);
            settingManager.setShuffle(isShuffle);
        }
        else if (Actions.ACTION_REMOVE_NOTIFICTION.equalsIgnoreCase(action)) {
            // Dismissing the notification stops later updates from being posted. With an active
            // task, a player that is not playing stops the service, and a playing one is only
            // paused. Without an active task, the player is paused.
            mUpdateNotificationEnable = false;
            if (mIsTaskActive.get()) {
                // 1: playing
                if (player.getPlaybackState()!= 1) {
                    // Before Lollipop, the foreground notification is removed explicitly before
                    // the service stops.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        stopForeground(true);
                    }
                    // Cancels library synchronization and waits on the queue save before stopSelf.
                    stopSelfAfterSyncCancel();
                }else {
                    player.pause();
                }
            }
            else {
                nolog.isLoggingEnabled();
                player.pause();
            }
        }
        else if (Actions.ACTION_SEEK.equals(action)) {
            // -1 marks a missing extra; only positions of zero or more are passed to seek.
            long pos = intent.getLongExtra("position", -1);
            if (pos >= 0) {
                player.seek(pos);
            }
        }

        // Handled commands return START_STICKY_COMPATIBILITY; the early exits above return
        // START_STICKY.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        {
            String text = "onTaskRemoved(intent(" + rootIntent + ")=" + rootIntent.getAction();
            nolog.isLoggingEnabled();
        }

        // Clearing the flag makes a later remove-notification action pause the player instead of
        // stopping the service.
        mIsTaskActive.set(false);

        MusicPlayer player = mPlayer;
        if (player == null) {
            return;
        }

        // The queue is saved before any stop. If the player is playing it is paused first; in both
        // cases the service then stops.
        player.saveCurrentQueue();
        // 1: playing
        if (player.getPlaybackState() != 1) {
            stopSelfAfterSyncCancel();
        }else {
            player.pause();
            stopSelfAfterSyncCancel();
        }
    }

    /**
     * The order matters: cancelSynchronizeOperation has cancelled the library sync and requested
     * and waited on the queue save before stopSelf is called.
     */
    private void stopSelfAfterSyncCancel(){
        cancelSynchronizeOperation();
        stopSelf();
    }

    private void cancelSynchronizeOperation(){
        HDLibrary lib = HDLibrary.getSharedLibrary();
        if (lib != null) {
            lib.synchronizeOperationCancel();
        }

        MusicPlayer player = mPlayer;
        if (player != null) {
            player.saveCurrentQueue();
            // Called right after saveCurrentQueue, so the save requested here is waited on before
            // the service stops.
            player.waitForSavingCurrentQueue();
        }
    }

    @Override
    public void callback(MusicPlayer player, int eventId) {
        // Read once before the switch; only the state-change case uses it.
        int playState = player.getPlaybackState();
        switch (eventId) {
            case 0: // playback state changed
            {
                mAnalyticsPlayerNotificationObserver.onChangedPlayBackState(player.getPlaybackState());

                // Must run before updateNotification. When playback starts, changeServiceState
                // sets mUpdateNotificationEnable, so the update that follows is actually posted.
                changeServiceState(playState);

                updateNotification(player);

                onStateChanged(player);
            }
            break;
            case 1: // track changed
            {
                mAnalyticsPlayerNotificationObserver.onChangedAudioTrack(player.getLatestAudioTrackInfo());

                // Refreshes session metadata and scrobbler data from the new current item before
                // the notification is rebuilt.
                updateLockScreen();

                updateNotification(player);

                onTrackChanged(player);
            }
            break;
            case 6: {
                {
                    nolog.isLoggingEnabled();
                }
            }
            break;
            case 2: // playlist ended
            {
                updateNotification(player);

                onPlaylistWasEnd(player);
            }
            break;

            case 14: // position changed
            {
                // Only the session position is updated here; the notification is not rebuilt on
                // position ticks.
                onPositionChanged(player);
            }
            break;

            case 3: // shuffle mode changed
            {
                updateNotification(player);

                onShuffleModeChanged(player);
            }
            break;
            case 4: // repeat mode changed
            {
                updateNotification(player);

                onRepeatModeChanged(player);
            }
            break;
            case 9: // input format changed
            {
                updateNotification(player);

                onInputFormatChanged(player);
            }
            break;
            case 8: // unlock all features
            {
                // Applies unlocked settings to the player; no subclass hook runs for this event.
                unlockAllFeatures();
            }
            break;
        }
    }

    protected abstract void onStateChanged(final MusicPlayer player);
    protected abstract void onTrackChanged(final MusicPlayer player);
    protected abstract void onPlaylistWasEnd(final MusicPlayer player);

    /**
     * Pushes the playback state and current time to the media session, so external controllers can
     * follow the position. Skipped if no session manager exists.
     */
    void onPositionChanged(@NonNull final MusicPlayer player) {
        MediaSessionManager manager = mMediaSessionManager;
        if (manager != null) {
            manager.setState(player.getPlaybackState(), player.getCurrentPlaybackTime());
        }
    }

    protected abstract void onShuffleModeChanged(final MusicPlayer player);
    protected abstract void onRepeatModeChanged(final MusicPlayer player);
    protected abstract void onInputFormatChanged(final MusicPlayer player);

    protected abstract void onActiveActivityChanged(final ComponentName componentName);

    /**
     * Builds session metadata from the current item, replacing an empty title, artist or album
     * with an unknown label. The duration comes from the latest audio track info, or 0 when there
     * is none. The session state is then set with position 0, and the scrobbler receives the same
     * metadata. An Error thrown by these calls is printed and swallowed, so the player callback
     * keeps going.
     */
    private void updateLockScreen() {
        MediaItem item = PlayerCommon.getCurrentItem();
        if (item == null) {
            return;
        }

        // 51: title, 61: artist, 71: album
        final String metaTitle = Commons.emptyToUnknown(this, item.getString(MediaItemProperty.ContentTitle));
        final String metaArtist = Commons.emptyToUnknown(this, item.getString(MediaItemProperty.Artist));
        final String metaAlbumTitle = Commons.emptyToUnknown(this, item.getString(MediaItemProperty.Album));
        Bitmap artWork = AlbumArtCacheManager.getCopyArtWork(this, item, ArtWorkConstants.ART_WORK_BG_SIZE);
        int duration = 0;
        if (mPlayer != null) {
            AudioTrackInfo track = mPlayer.getLatestAudioTrackInfo();
            if (track != null) {
                duration = track.getDuration();
            }
        }
        try {
            mMediaSessionManager.setSimpleMetadata(metaTitle, metaArtist, metaAlbumTitle, duration, artWork);
            mMediaSessionManager.setState(mPlayer.getPlaybackState(), 0L);
            mScrobblerManager.setMetaData(this, mPlayer.getPlaybackState(), metaTitle, metaArtist, metaAlbumTitle, duration);
        } catch (Error error) {
            error.printStackTrace();
        }
    }

    @Nullable
    public MediaSessionManager getMediaSessionManager() {
        return mMediaSessionManager;
    }

    /**
     * Tracks which app activity is in front, so the notification can target it, and reports
     * changes to subclasses through onActiveActivityChanged.
     */
    private class ActivityLifeCycleListener implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            AbsMusicPlayerNotification notification = mNotification;
            MusicPlayer player = mPlayer;

            if (notification == null || player == null) {
                nolog.isLoggingEnabled();
                return;
            }

            Intent intent = activity.getIntent();
            // Activities launched to stay out of recents are not taken as the foreground activity,
            // so the notification keeps pointing at the previous one.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) == Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) {
                String text = activity.toString() + " is exclude from recents.";
                nolog.isLoggingEnabled();
                return;
            }

            // The playlist picker counts only when its intent has no action or has ACTION_VIEW;
            // any other action returns early.
            if (activity != null && activity instanceof PlaylistsPickerActivity) {
                if (intent.getAction() != null) {
                    if (Intent.ACTION_VIEW.compareTo(intent.getAction()) != 0) {
                        String text = "intent[" + intent + "]";
                        nolog.isLoggingEnabled();
                        return;
                    }
                }
            }

            // Updates the notification's target activity, then reposts the notification so it
            // reflects the change.
            notification.setForegroundActivity(activity);
            updateNotification(player);

            onActiveActivityChanged(activity.getComponentName());
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Only a task-root activity clears the notification's foreground activity, and only
            // when it is the library search screen.
            if (activity == null || !activity.isTaskRoot()) {
                return;
            }

            if (activity instanceof LibrarySearchActivity) {
                AbsMusicPlayerNotification notification = mNotification;
                MusicPlayer player = mPlayer;

                notification.setForegroundActivity(null);
                updateNotification(player);
            }


        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {
            // When a task-root activity pauses, subclasses are told that no app activity is active
            // by passing null.
            if (activity == null || !activity.isTaskRoot()) {
                return;
            }
            {
                String text = activity.toString() + " is task root.";
                nolog.isLoggingEnabled();
            }

            onActiveActivityChanged(null);

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

    }

    private ActivityLifeCycleListener mActivityLifeCycleListener = new ActivityLifeCycleListener();


    protected final boolean isCompletedQueueList() {
        return mIsLoadQueueCompleted;
    }

    protected final void setCompletedQueueList(final boolean completed) {
        this.mIsLoadQueueCompleted = completed;
    }

    /**
     * Requires onCreate to have created mMediaSessionManager.
     */
    protected final void setMediaSessionEnabled(final boolean flag) {
        mMediaSessionManager.setActive(flag);
    }

    /**
     * Lets subclasses detach this service from player events and attach it again. Does nothing
     * when onCreate left mPlayer null.
     */
    protected final void setCallbackEnabled(boolean flag) {
        if (mPlayer == null) {
            return;
        }

        if (flag) {
            mPlayer.addCallback(this);
        }
        else {
            mPlayer.removeCallback(this);
        }
    }

    /**
     * Registers or removes the same listener instance that onCreate registered and onDestroy
     * removes.
     */
    protected final void setActivityCallbackEnabled(boolean flag) {
        if (flag) {
            getApplication().registerActivityLifecycleCallbacks(mActivityLifeCycleListener);
        }
        else {
            getApplication().unregisterActivityLifecycleCallbacks(mActivityLifeCycleListener);
        }
    }

    /**
     * Rebuilds the notification from the current player and EQ state and posts it under the fixed
     * id, replacing the earlier one. Nothing is posted while mUpdateNotificationEnable is false.
     * An Error from notify is printed and swallowed.
     */
    protected void updateNotification(MusicPlayer player) {
        AbsMusicPlayerNotification notification = mNotification;
        if (notification == null || player == null) {
            nolog.isLoggingEnabled();
            return;
        }

        Notification noti = notification.getNotification(player, mEqSettingManager);
        if (noti != null && mUpdateNotificationEnable) {
            try {
                mNotificationManager.notify(mNotificationIDNowPlayingInfo, noti);
            }
            catch (Error error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * Promotes the service with a notification built from the given player, using the id that
     * updateNotification reuses.
     */
    private void startForeground(MusicPlayer player) {
        AbsMusicPlayerNotification notification = mNotification;
        if (notification == null) {
            nolog.isLoggingEnabled();
            return;
        }

        startForeground(mNotificationIDNowPlayingInfo, notification.getNotification(player, mEqSettingManager));
    }

    /**
     * Reapplies the stored DSM mode to the player, so a mode kept in settings takes effect.
     */
    private void unlockAllFeatures() {
        SettingManager settingManager = SettingManager.getSharedManager();
        if (settingManager != null && mPlayer != null) {
            mPlayer.setDSMMode(settingManager.getDsmMode());
        }
    }

    /**
     * Updates the foreground status, the notification, the media session state
     * and the scrobbler state for the given playback state.
     *
     * @param newState
     *            the new playback state of the player (1: playing, 2: paused)
     */
    private void changeServiceState(int newState) 
    {
        {
            String text = "changeServiceState(playMode=" + newState;
            nolog.isLoggingEnabled();
        }
        if (newState == 1) { 
            // Ensure service is running and the foreground notifications are showing
            startForeground(mPlayer);
            updateLockScreen();
            // Set after startForeground has already shown the notification; from here on,
            // updateNotification posts refreshes.
            mUpdateNotificationEnable = true;
        }
        else if (newState == 2){
            if (mPlayer != null) {
                // Keep the notification unless the pause came from sender 0
                stopForeground(mPlayer.getLastOpSender() == 0);

                if (mPlayer.getLastOpSender() != 0) {
                    updateNotification(mPlayer);
                }
                else {
                    mUpdateNotificationEnable = false;
                }

                // The queue is saved on every pause, so the stored position is current if the
                // process ends while paused.
                MusicPlayer player = mPlayer;
                if (player != null) {
                    player.saveCurrentQueue();
                }
            }
            
        }
        else {
            // Remove the foreground notification
            stopForeground(true);
        }

        // Runs for every state, so the session and scrobbler always receive it. The position
        // passed is the current playback time, or 0 without a player.
        final MediaSessionManager manager = mMediaSessionManager;
        if (manager != null) {
            manager.setState(newState, mPlayer != null ? mPlayer.getCurrentPlaybackTime() : 0);
        }

        mScrobblerManager.setState(this, newState);
    }


    /**
     * Pauses when the phone rings, remembering the playback state it had. When the phone returns
     * to idle, it resumes after 1000 ms only if that remembered state was 1.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        // Holds the playback state saved when a call rings
        private int mLastState = TelephonyManager.CALL_STATE_IDLE;
        // Pending resume timer; cancelled if another ring arrives before it fires.
        private Timer mTimer = null;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // 1: player was playing when the call started
                if (mLastState == 1) {
                    // Reset first, so a second idle event does not schedule another resume.
                    mLastState = TelephonyManager.CALL_STATE_IDLE;
                    {
                        nolog.isLoggingEnabled();
                    }
                    mTimer = new Timer();
                    // The TimerTask runs on the Timer's own thread one second later and calls play
                    // on the shared player.
                    mTimer.schedule( new TimerTask() {
                        @Override
                        public void run() {
                            MusicPlayer player = mPlayer;
                            if (player != null) {
                                player.play();
                            }
                        }
                    }, 1000);
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                // A ring during the one-second delay cancels the pending resume, so playback does
                // not start while the phone is ringing.
                if (mTimer != null) {
                    try {
                        mTimer.cancel();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    mTimer = null;
                }
                if (mPlayer != null) {
                    // Example: if the player is playing (1) when the phone rings, 1 is saved and
                    // the player pauses, and the later idle event schedules play. If it was paused
                    // (2), 2 is saved and nothing resumes. Answering the call is not handled by
                    // the switch, so the saved state lasts until the call ends in idle.
                    mLastState = mPlayer.getPlaybackState();
                    mPlayer.pause();
                }
                else {
                    mLastState = TelephonyManager.CALL_STATE_IDLE;
                }
                break;
            }
        }
    };

}
