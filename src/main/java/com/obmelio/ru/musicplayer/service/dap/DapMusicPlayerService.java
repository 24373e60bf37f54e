/*
 * Runs the music playback service. Clients get a local binder whose wrappers forward playlist and
 * preview calls to the shared MusicPlayer, while the service keeps mBundle filled with playback,
 * track, repeat, shuffle, input-format and equalizer extras. Each player, equalizer or preference
 * event first rewrites the matching keys in mBundle and then calls startService, which queues the
 * whole bundle to MusicPlayerIntentService. A preview session borrows the same MusicPlayer: it
 * silences session, activity and callback output, backs up the player status, and restores both in
 * release. The service binds to itself in onCreate and unbinds when the task is removed, and the
 * wallpaper helpers compose album art into a layered drawable on a single background thread.
 */
package com.obmelio.ru.musicplayer.service.dap;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;

import com.obmelio.AudioTrackInfo;
import com.obmelio.IMusicPlayerCallback;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MediaItemProperty;
import com.obmelio.MusicPlayer;
import com.obmelio.UsbHost;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.AlbumArtCacheManager;
import com.obmelio.ru.musicplayer.app.MediaSessionManager;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.dap.widget.MusicPlayerWidgetProvider;
import com.obmelio.ru.musicplayer.dap.widget.MusicPlayerWidgetProvider4x1;
import com.obmelio.ru.musicplayer.dap.widget.MusicPlayerWidgetProvider4x2;
import com.obmelio.ru.musicplayer.dap.widget.MusicPlayerWidgetProvider4x3;
import com.obmelio.ru.musicplayer.equalizer.EQSetting;
import com.obmelio.ru.musicplayer.equalizer.EQSettingManager;
import com.obmelio.ru.musicplayer.service.AbsMusicPlayerService;
import com.obmelio.ru.musicplayer.service.IPlayerService;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.IPreviewPlayer;
import com.obmelio.ru.musicplayer.service.MusicPlayerIntentService;
import com.obmelio.ru.musicplayer.service.MusicPlayerStatusHolder;
import com.obmelio.ru.musicplayer.util.ArtWorkConstants;
import com.obmelio.ru.musicplayer.util.Commons;
import com.obmelio.ru.musicplayer.util.PlayerCommon;
import com.obmelio.ru.musicplayer.widget.CustomToast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.nolog;

/**
 * Extends the base service and listens for shared-preference and equalizer changes itself; as a
 * ServiceConnection it is also the callback for its own self-binding made in onCreate.
 */
public class DapMusicPlayerService extends AbsMusicPlayerService
    implements SharedPreferences.OnSharedPreferenceChangeListener, EQSettingManager.OnEQSettingChangeListener,
    ServiceConnection {

    /**
     * Binder returned for every bind that is not a media-browser bind; each getter builds a fresh
     * wrapper over the service's current mPlayer, and both wrapper constructors throw
     * IllegalArgumentException if mPlayer is null at that moment.
     */
    private class PlayerService extends Binder implements IPlayerService {

        @Override
        public IPlaylistPlayer getPlaylistPlayer() {
            return new PlaylistPlayerImple(mPlayer);
        }

        @Override
        public IPreviewPlayer getPreviewPlayer() {
            // Creating the preview wrapper already sets mUsingPreviewPlayer, so onStartCommand
            // stops delegating to the base class from this call until the wrapper is released.
            return new PreviewPlayerImple(mPlayer);
        }
    }

    public final class PlaylistPlayerImple implements IPlaylistPlayer {
        /**
         * Held weakly, so each method that needs the player calls get() and falls back to a
         * default (-1, false, null or doing nothing) once the player is no longer reachable.
         */
        private final WeakReference<MusicPlayer> mPlayer;

        public PlaylistPlayerImple(MusicPlayer player) {
            if(player == null) {
                throw new IllegalArgumentException("Music player object is null.");
            }
            mPlayer = new WeakReference<>(player);
        }

        @Override
        public void addLastQueue(MediaItem item) {
            PlayerCommon.addLastQueue(item);
        }

        @Override
        public void addLastQueue(MediaItemList mediaItems) {
            PlayerCommon.addLastQueue(mediaItems);
        }

        @Override
        public void addMusicPlayerCallback(IMusicPlayerCallback callback) {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                player.addCallback(callback);
            }
        }

        @Override
        public Bundle getActiveActivity() {
            // Returns a copy so callers can modify the result without touching the service's
            // shared mBundle; Bundle's copy constructor is shallow, so values such as the stored
            // ComponentName are shared, not cloned.
            return new Bundle(mBundle);
        }

        @Override
        public Drawable getCurrentAlbumArt(Context context, int height) {
            return PlayerCommon.getCurrentAlbumArt(context, height);
        }

        @Override
        public MediaItem getCurrentItem() {
            return PlayerCommon.getCurrentItem();
        }

        @Override
        public int getCurrentPlaybackTime() {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                return player.getCurrentPlaybackTime();
            }
            return -1;
        }

        @Override
        @Nullable
        public MediaItemList getCurrentQueue() {
            MusicPlayer player = mPlayer.get();
            if (player != null) {
                return player.getCurrentQueue();
            }
            return null;
        }

        /**
         * Prefers the duration stored on the current MediaItem; a missing item or a stored 0 falls
         * through to the latest track info, and if that is also null the result stays 0.
         */
        @Override
        public long getDuration() {
            MediaItem item = getCurrentItem();
            long duration = 0;
            if(item != null) {
                duration = item.getLong(MediaItemProperty.Duration);
            }
            if(duration == 0) {
                AudioTrackInfo trackInfo = getLatestAudioTrackInfo();
                if(trackInfo != null) {
                    duration = trackInfo.getDuration();
                }
            }
            return duration;
        }

        @Override
        public Bundle getEqualizerInfo() {
            return getEqualizerExtras(mEqSettingManger.getCurrentEqSetting());
        }

        @Override
        public boolean getEqualizerMode() {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                return player.getEqualizerMode();
            }
            return false;
        }

        /**
         * Read-and-clear: the flag is reset to false right after reading, so only the first caller
         * after the queue finishes loading sees true and later callers see false until it is set
         * again.
         */
        @Override
        public boolean getIsLoadQueueCompleted() {
            boolean isLoaded = isCompletedQueueList();
            setCompletedQueueList(false);
            return isLoaded;
        }

        @Override
        @Nullable
        public AudioTrackInfo getLatestAudioTrackInfo() {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                return player.getLatestAudioTrackInfo();
            }
            return null;
        }

        @Override
        public Bundle getPlaybackMusicInfo() {
            // Builds a fresh Bundle from the player rather than reading mBundle, and returns null
            // once the weak reference is empty.
            return getTrackInfoExtras(mPlayer.get());
        }

        @Override
        public int getPlaybackState() {
            final MusicPlayer player = mPlayer.get();
            if ( player != null ){
                return player.getPlaybackState();
            }
            return -1;
        }

        @Override
        public MusicPlayer getPlayer() {
            return mPlayer.get();
        }

        @Override
        public int getQueueListCurrentTrack() {
            return PlayerCommon.getQueueListCurrentTrack();
        }

        @Override
        public int getRepeatMode() {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                return player.getRepeatMode();
            }
            return -1;
        }

        @Override
        public boolean getShuffleMode() {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                return player.getShuffleMode();
            }
            return false;
        }

        @Override
        public int getUsbState() {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                return player.getUsbState();
            }
            return -1;
        }

        @Override
        public void insertPlayNext(MediaItem item) {
            PlayerCommon.insertPlayNext(item);
        }

        @Override
        public void insertPlayNext(MediaItemList mediaItems) {
            PlayerCommon.insertPlayNext(mediaItems);
        }

        @Override
        public boolean isCurrentQueueEditing() {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                return player.isCurrentQueueEditing();
            }
            return false;
        }

        @Override
        public boolean isCurrentQueueEmpty() {
            return PlayerCommon.isQueueEmpty();
        }

        @Override
        public boolean isRequestedPermission() {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                return player.isRequestedPermission();
            }
            return false;
        }

        @Override
        public void pause() {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                player.pause();
            }
        }

        @Override
        public void play() {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                player.play();
            }
        }

        @Override
        public void playToggle() {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                player.playToggle();
            }
        }

        @Override
        public void registerUsbHostListener(UsbHost.UsbHostListener listener) {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                player.registerUsbHostListener(listener);
            }
        }

        @Override
        public void removeMusicPlayerCallback(IMusicPlayerCallback callback) {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                player.removeCallback(callback);
            }
        }

        @Override
        public void replaceQueue(MediaItem item) {
            PlayerCommon.replaceQueue(item);
        }

        @Override
        public void replaceQueue(MediaItemList mediaItems) {
            PlayerCommon.replaceQueue(mediaItems);
        }

        @Override
        public void searchDevices(boolean query) {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                player.searchDevices(query);
            }
        }

        @Override
        public void seek(float seconds) {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                player.seek(seconds);
            }
        }

        @Override
        public void setEqualizerMode(boolean eqMode) {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                player.setEqualizerMode(eqMode);
            }
        }

        /**
         * A null item is ignored entirely; play() is issued only after setMediaItem and only when
         * playing is true, so passing false just loads the item.
         */
        @Override
        public void setMediaItem(@Nullable MediaItem item, boolean playing) {
            MusicPlayer player = mPlayer.get();
            if(player != null && item != null) {
                player.setMediaItem(item);
                if(playing) {
                    player.play();
                }
            }
        }

        @Override
        public void setPlaylist(MediaItemList mediaItems, int startNumber) {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                player.setPlaylist(mediaItems, startNumber);
            }
        }

        @Override
        public void setPlaylistEx(MediaItemList mediaItemList, int startPosition, int playingPosition) {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                player.setPlaylistEx(mediaItemList, startPosition, playingPosition);
            }
        }

        /**
         * The MediaSession is updated independently of whether the player is still reachable, so
         * external controllers see the requested repeat mode either way.
         */
        @Override
        public void setRepeatMode(int repeatMode) {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                player.setRepeatMode(repeatMode);
            }
            // Sync MediaSession's repeat mode
            MediaSessionManager manager = getMediaSessionManager();
            if (manager != null) {
                manager.setRepeatMode(repeatMode);
            }
        }

        /**
         * Same order as setRepeatMode: the player first, then the MediaSession shuffle state
         * through the base class's manager when one exists.
         */
        @Override
        public void setShuffleMode(boolean shuffleMode) {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                player.setShuffleMode(shuffleMode);
            }
            // Sync MediaSession's shuffle mode
            MediaSessionManager manager = getMediaSessionManager();
            if (manager != null) {
                manager.setShuffleMode(shuffleMode);
            }
        }

        @Override
        public void skipTo(int position) {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                player.skipTo(position);
            }
        }

        @Override
        public void skipToNext() {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                player.skipToNext();
            }
        }

        @Override
        public void skipToPrevious() {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                player.skipToPrevious();
            }

        }
        @Override
        public void skipToPrevious( boolean isAllowedReversePlay ) {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                player.skipToPrevious(isAllowedReversePlay);
            }
        }

        @Override
        public void unregisterUsbHostListener(UsbHost.UsbHostListener listener) {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                player.unregisterUsbHostListener(listener);
            }
        }
    }

    /**
     * Lets a caller borrow the shared MusicPlayer for a short preview: setSourceAndPrepare saves
     * the player status and mutes service side effects, player callbacks then drive the
     * IPreviewListener, and release undoes both. The wrapper registers itself as a player
     * callback, so it has to be released to detach from the player.
     */
    private class PreviewPlayerImple implements IPreviewPlayer, IMusicPlayerCallback {
        private static final String TAG = "PreviewPlayerImple";

        private final WeakReference<MusicPlayer> mPlayer;
        /**
         * Becomes true either directly in setSourceAndPrepare when no track info existed, or on
         * the first valid track-info callback; while false, getCurrentTime and getDuration report
         * 0.
         */
        private boolean mIsPrepared = false;
        private AudioTrackInfo mTrackInfo;
        private IPreviewListener mListener;
        private MusicPlayerStatusHolder mPlayerStatusHolder;


        public PreviewPlayerImple(MusicPlayer player) {
            if(player == null) {
                throw new IllegalArgumentException("Music player object is null.");
            }
            mPlayer = new WeakReference<>(player);

            // Set at construction rather than in setSourceAndPrepare, so merely obtaining a
            // preview wrapper changes onStartCommand behaviour until release clears it.
            mUsingPreviewPlayer.set(true);
        }

        /**
         * Maps player callback types to listener events: 0 becomes onChangeState with the current
         * playback state, 2 onCompletion and 5 onError, while unlisted types are ignored; each
         * event is dropped when no listener is set.
         */
        @Override
        public void callback(MusicPlayer player, int callbackType) {
            String msg = "callback(type = " + callbackType + ")";
            nolog.i();
            switch(callbackType) {
                case 0:
                    if(mListener != null) {
                        mListener.onChangeState(this, player.getPlaybackState());
                    }
                    break;

                // A null track info is reported as an error; otherwise the info is cached for
                // getDuration, and onPrepared fires only on the first valid info, so later type-1
                // callbacks in the same preview just refresh mTrackInfo.
                case 1:
                    final AudioTrackInfo trackInfo = player.getLatestAudioTrackInfo();
                    if(trackInfo == null) {
                        if(mListener != null) {
                            mListener.onError(this);
                        }
                    } else {
                        mTrackInfo = trackInfo;
                        if (!mIsPrepared) {
                            mIsPrepared = true;
                            if (mListener != null) {
                                mListener.onPrepared(this);
                            }
                        }
                    }
                    break;

                case 2:
                    if(mListener != null) {
                        mListener.onCompletion(this);
                    }
                    break;

                case 5:
                    if(mListener != null) {
                        mListener.onError(this);
                    }
                    break;
                default:
                    //not use
                    break;
            }
        }

        /**
         * Returns 0 before preparation, -1 if the player is gone, and otherwise the player's
         * position without scaling.
         */
        @Override
        public int getCurrentTime() {
            if(!mIsPrepared) {
                return 0;
            }
            final MusicPlayer player = mPlayer.get();
            if(player != null) {
                return player.getCurrentPlaybackTime();
            }
            return -1;
        }

        /**
         * Unlike getCurrentTime, the cached duration is multiplied by 1000, so a track-info
         * duration of 215 is reported as 215000; a preview prepared without cached info, as in the
         * no-track-info path of setSourceAndPrepare, yields -1.
         */
        @Override
        public int getDuration() {
            if(!mIsPrepared) {
                return 0;
            }
            if(mTrackInfo != null) {
                return mTrackInfo.getDuration() * 1000;
            }
            nolog.i();
            return -1;
        }

        /**
         * Playback state 1 is the value treated as playing here, the same value
         * setSourceAndPrepare checks before pausing.
         */
        @Override
        public boolean isPlaying() {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                return(player.getPlaybackState() == 1);
            }
            return false;
        }

        @Override
        public boolean isPrepared() {
            return mIsPrepared;
        }

        @Override
        public void pause() {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                player.pause();
            }
        }

        @Override
        public void play() {
            MusicPlayer player = mPlayer.get();
            if(player != null) {
                player.play();
            }
        }

        /**
         * Undoes setSourceAndPrepare: the listener and the player callback are dropped, session,
         * activity and callback output are re-enabled, and then the backed-up status is applied.
         * If the player is already unreachable, the method returns before any of this, so nothing
         * is restored and mUsingPreviewPlayer keeps its true value.
         */
        @Override
        public void release() {
            final MusicPlayer player = mPlayer.get();
            if (player == null) {
                nolog.i();
                return;
            }
            mListener = null;
            player.removeCallback(this);
            setMediaSessionEnabled(true);
            setActivityCallbackEnabled(true);
            setCallbackEnabled(true);
            if (mPlayerStatusHolder != null) {
                mPlayerStatusHolder.restorePlayerStatus(player);
            }
            // Clearing the weak reference turns later calls on this wrapper into no-ops, and a
            // second release returns at the early check.
            mPlayer.clear();
            mTrackInfo = null;

            mUsingPreviewPlayer.set(false);
        }

        @Override
        public void seekTo(float position) {
            final MusicPlayer player = mPlayer.get();
            if (player != null) {
                player.seek(position);
            }
        }

        @Override
        public void setListener(IPreviewListener listener) {
            mListener = listener;
        }

        /**
         * Order matters here. Service outputs are disabled and the foreground notification is
         * removed before the player is touched, so the pause and source change below are not
         * published through those channels. The status is backed up before the pause and repeat
         * change, so release can restore the state from before the preview, including a playing
         * state.
         */
        @Override
        public void setSourceAndPrepare(MediaItem item) {
            final MusicPlayer player = mPlayer.get();
            if (player == null || item == null) {
                nolog.i();
                return;
            }
            setCallbackEnabled(false);
            setMediaSessionEnabled(false);
            setActivityCallbackEnabled(false);
            stopForeground(true);

            MusicPlayerStatusHolder statusHolder = new MusicPlayerStatusHolder();
            statusHolder.backupPlayerStatus(player);
            mPlayerStatusHolder = statusHolder;
            // Only a playing player (state 1) is paused; other states are left as they are and
            // still captured by the backup above.
            if (player.getPlaybackState() == 1) {
                player.pause();
            }

            final AudioTrackInfo trackInfo = player.getLatestAudioTrackInfo();
            // Repeat is forced to 0 for the preview, and the original mode comes back through the
            // status holder in release.
            player.setRepeatMode(0);
            // Without prior track info, the item becomes a one-item playlist starting at index 0,
            // and the preview counts as prepared at once; with track info, the item replaces the
            // current media, and preparation waits for the type-1 callback after skipTo(0).
            if (trackInfo == null) {
                nolog.i();
                final MediaItemList items = new MediaItemList();
                items.addItem(item);
                player.setPlaylist(items, 0);
                player.addCallback(this);
                mIsPrepared = true;
                if (mListener != null) {
                    mListener.onPrepared(this);
                }
            } else {
                nolog.i();
                player.setMediaItem(item);
                player.addCallback(this);
                player.skipTo(0);
            }
        }

    }

    private static final String TAG = "DapMusicPlayerService";
    /**
     * Written on the wallpaper worker thread and readable from the main thread, hence atomic;
     * becomes true once this service has written a wallpaper of its own.
     */
    private AtomicBoolean mIsWallPaperChanged = new AtomicBoolean(false);
    private WallpaperManager mWallpaperManager;
    /**
     * A single worker thread at normal priority, so wallpaper jobs run one at a time in submission
     * order, off the main thread.
     */
    private ScheduledThreadPoolExecutor mWallpaperScheduler = new ScheduledThreadPoolExecutor(1,
        new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable r) {
                final Thread thread = new Thread(r);
                thread.setPriority(Thread.NORM_PRIORITY);
                return thread;
            }
        });
    private BitmapDrawable mWallpaperUserSetting;
    /**
     * Loaded lazily from R.drawable.layer_wallpaper on first use and then reused, with only its
     * album-art layer swapped for each render.
     */
    private LayerDrawable mWallpaperDrawable;
    /**
     * Replaced in onServiceConnected by the binder delivered for the self-binding.
     */
    private PlayerService mServiceBinder = new PlayerService();
    /**
     * Tracks whether the self-binding from onCreate is live, so onTaskRemoved calls unbindService
     * at most once per binding.
     */
    private boolean mIsBind = false;
    /**
     * Shared between the preview wrapper and onStartCommand; true from the creation of a
     * PreviewPlayerImple until its release.
     */
    private AtomicBoolean mUsingPreviewPlayer = new AtomicBoolean(false);

    /**
     * アクティブ状態の情報.
     */
    private Bundle mBundle = new Bundle();

    /**
     * Shared equalizer manager fetched in onCreate, where this service registers as its listener;
     * it is unregistered in onDestroy and is null before onCreate runs.
     */
    private EQSettingManager mEqSettingManger;

    /**
     * One provider per widget size; onDestroy pushes the final mBundle to all four.
     */
    private MusicPlayerWidgetProvider4x1 mProvider4x1 = new MusicPlayerWidgetProvider4x1();
    private MusicPlayerWidgetProvider4x2 mProvider4x2 = new MusicPlayerWidgetProvider4x2();
    private MusicPlayerWidgetProvider4x3 mProvider4x3 = new MusicPlayerWidgetProvider4x3();
    private MusicPlayerWidgetProvider mProvider4x4 = new MusicPlayerWidgetProvider();

    /**
     * イコライザ拡張情報の取得.
     *
     * @param eqSetting イコライザ設定
     * @return {@link Bundle}
     */
    private Bundle getEqualizerExtras(@Nullable final EQSetting eqSetting) {
        // Unlike setEqualizerExtrasToBundle, type, name and author are added whenever a setting is
        // present, regardless of EQ mode, and the result goes to a new Bundle instead of mBundle.
        final Bundle extras = new Bundle();
        extras.putBoolean("com.obmelio.ru.musicplayer.MusicPlayerService.extra.EQ_MODE",
            (mPlayer != null ? mPlayer.getEqualizerMode() : false));
        if (eqSetting != null) {
            extras.putInt("com.obmelio.ru.musicplayer.MusicPlayerService.extra.EQ_TYPE", mEqSettingManger.getCurrentEQType());
            extras.putString("com.obmelio.ru.musicplayer.MusicPlayerService.extra.EQ_NAME", eqSetting.getPresetName());
            extras.putString("com.obmelio.ru.musicplayer.MusicPlayerService.extra.EQ_AUTHOR", eqSetting.getAuthor());
        }
        return extras;
    }

    /**
     * 再生中のトラックの情報を取得.
     *
     * @param player {@link MusicPlayer}
     * @return {@link Bundle}
     */
    @Nullable
    private Bundle getTrackInfoExtras(@Nullable MusicPlayer player) {
        // Uses the same keys as setTrackInfoExtrasToBundle but writes into a fresh Bundle; format
        // keys need track info and title keys need a current item, so for a live player the result
        // can be empty but is not null.
        if (player == null) {
            return null;
        }

        final Bundle extras = new Bundle();
        final AudioTrackInfo trackInfo = player.getLatestAudioTrackInfo();
        if (trackInfo != null) {
            extras.putInt("com.obmelio.ru.musicplayer.MusicPlayerService.extra.DISPLAYED_FORMAT", trackInfo.getDisplayedFormat());
            extras.putInt("com.obmelio.ru.musicplayer.MusicPlayerService.extra.OUTPUT_FORMAT", trackInfo.getOutputFormat());
            extras.putInt("com.obmelio.ru.musicplayer.MusicPlayerService.extra.ORIGINAL_SAMPLINGRATE", trackInfo.getOriginalSamplingRate());
            extras.putInt("com.obmelio.ru.musicplayer.MusicPlayerService.extra.SAMPLINGRATE", trackInfo.getSamplingRate());
        }

        final MediaItem mediaItem = PlayerCommon.getCurrentItem();
        if (mediaItem != null) {
            extras.putString("com.obmelio.ru.musicplayer.MusicPlayerService.extra.TITLE",
                Commons.getMediaItemTitle(this, mediaItem));
            extras.putString("com.obmelio.ru.musicplayer.MusicPlayerService.extra.ALBUM_TITLE",
                Commons.getMediaItemAlbumTitle(this, mediaItem));
            extras.putString("com.obmelio.ru.musicplayer.MusicPlayerService.extra.ARTIST_NAME",
                Commons.getMediaItemArtistName(this, mediaItem));
        }

        return extras;
    }

    /**
     * 再生中の音楽情報を取得.
     */
    private void initPlaybackInfoBundle(MusicPlayer player) {
        // Both the track-info and the input-format steps write DISPLAYED_FORMAT; input-format runs
        // later and writes -1 when there is no track info, so that value ends up in the bundle.
        setTrackInfoExtrasToBundle(player);
        setRepeatModeExtrasToBundle(player);
        setShuffleModeExtrasToBundle(player);
        setPlayBackStateExtrasToBundle(player);
        setInputFormatExtrasToBundle(player);
        setEqualizerExtrasToBundle(player);
    }

    /**
     * 独自に変更した壁紙を元の壁紙に戻す.
     */
    @Deprecated
    private void restoreToOriginalWallpaper() {
        try {
            if (mWallpaperManager != null &&
                mWallpaperUserSetting != null &&
                mIsWallPaperChanged.get() == true) {
                mWallpaperManager.setBitmap(mWallpaperUserSetting.getBitmap());
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * アクティブ状態の Activity.
     * @param name アクティブ状態の {@link Activity} 情報
     */
    private void setActiveActivity(final ComponentName name) {
        // With a name, the ComponentName is stored under the active-activity key; with null, the
        // key is removed, which is how onTaskRemoved clears it.
        if (mBundle == null) {
            nolog.i();
            return;
        }
        if (name == null) {
            mBundle.remove("com.obmelio.ru.musicplayer.MusicPlayerService.extra.EXTRA_ACTIVE_ACTIVITY");
        } else {
            mBundle.putParcelable("com.obmelio.ru.musicplayer.MusicPlayerService.extra.EXTRA_ACTIVE_ACTIVITY", name);
        }
    }

    /**
     * ビットマップをリソースとして画面に反映させる.
     *
     * @param drawable 変更するビットマップ
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void setBitmapToWallpaper(Drawable drawable) {
        try {
            if (mWallpaperDrawable == null) {
                mWallpaperDrawable = (LayerDrawable)getResources().getDrawable(R.drawable.layer_wallpaper);
            }

            // The album art replaces the wallpaper_albumart layer in place, and the other layers
            // of the resource stay as loaded.
            mWallpaperDrawable.setDrawableByLayerId(R.id.wallpaper_albumart, drawable);

            // The bitmap size follows the art's intrinsic size, so 600x600 art yields a 600x600
            // ARGB_8888 bitmap of 600*600*4 = 1,440,000 bytes; a zero width or height returns
            // before anything is allocated.
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            if (width == 0 || height == 0) {
                String msg = "could not create bitmap(w=" + width + ", h=" + width + ").";
                new IllegalArgumentException();
                nolog.i();
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mWallpaperDrawable.setBounds(0, 0, width, height);
            mWallpaperDrawable.draw(new Canvas(bitmap));

            // A pixel comparison with the current wallpaper via sameAs skips setBitmap, and leaves
            // mIsWallPaperChanged untouched, when the rendered image is already installed.
            boolean noChange = false;
            BitmapDrawable currentWallpaperDrawable = (BitmapDrawable)(mWallpaperManager.peekDrawable());
            if (currentWallpaperDrawable != null) {
                Bitmap currentBitmap = currentWallpaperDrawable.getBitmap();
                noChange = bitmap.sameAs(currentBitmap);
            }
            if (!noChange) {
                mWallpaperManager.setBitmap(bitmap);
                mIsWallPaperChanged.set(true);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // On an allocation or write failure, the code falls back to the default background
            // resource, and that path itself skips the write if the resource is already the
            // wallpaper.
            setResourceToWallPaper(R.drawable.defalut_art_work_widget_background);
        } catch (IOException e) {
            e.printStackTrace();
            setResourceToWallPaper(R.drawable.defalut_art_work_widget_background);
        }
    }

    /**
     * イコライザ情報を Bundle に設定する.
     * @param player
     */
    private void setEqualizerExtrasToBundle(MusicPlayer player) {
        // Writes EQ_MODE on every call, but type, name and author only when the mode is on and a
        // current setting exists.
        if (player == null || mBundle == null) {
            return;
        }
        mBundle.putBoolean("com.obmelio.ru.musicplayer.MusicPlayerService.extra.EQ_MODE", player.getEqualizerMode());
        if (player.getEqualizerMode()) {
            EQSetting eqSetting = mEqSettingManger.getCurrentEqSetting();
            if (eqSetting != null) {
                mBundle.putInt("com.obmelio.ru.musicplayer.MusicPlayerService.extra.EQ_TYPE", mEqSettingManger.getCurrentEQType());
                mBundle.putString("com.obmelio.ru.musicplayer.MusicPlayerService.extra.EQ_NAME", eqSetting.getPresetName());
                mBundle.putString("com.obmelio.ru.musicplayer.MusicPlayerService.extra.EQ_AUTHOR", eqSetting.getAuthor());
            }
        }
    }

    /**
     * 入力信号フォーマットの情報を Bundle に設定する.
     * @param player
     */
    private void setInputFormatExtrasToBundle(MusicPlayer player) {
        if (player == null || mBundle == null) {
            return;
        }

        // Keeps -1 when there is no track info, so DISPLAYED_FORMAT is always written, unlike in
        // setTrackInfoExtrasToBundle.
        int displayedFormat = -1;
        AudioTrackInfo trackInfo = player.getLatestAudioTrackInfo();
        if (trackInfo != null) {
            displayedFormat = trackInfo.getDisplayedFormat();
        }

        mBundle.putInt("com.obmelio.ru.musicplayer.MusicPlayerService.extra.DISPLAYED_FORMAT", displayedFormat);
    }

    /**
     * 再生ステータスを Bundle に設定する.
     * @param player
     */
    private void setPlayBackStateExtrasToBundle(MusicPlayer player) {
        if (player == null || mBundle == null) {
            return;
        }

        // Copies the player's current playback state as-is; onStateChanged calls this before
        // broadcasting.
        mBundle.putInt("com.obmelio.ru.musicplayer.MusicPlayerService.extra.PLAYBACK_STATE", player.getPlaybackState());
    }

    /**
     * リピートの設定を Bundle に設定する.
     * @param player
     */
    private void setRepeatModeExtrasToBundle(MusicPlayer player) {
        if (player == null || mBundle == null) {
            return;
        }

        // Copies the player's repeat mode as-is; onRepeatModeChanged calls this before
        // broadcasting.
        mBundle.putInt("com.obmelio.ru.musicplayer.MusicPlayerService.extra.REPEAT", player.getRepeatMode());
    }

    /**
     * リソースとして画面に反映させる.
     * 独自の壁紙を表示とした場合には戻すか否かを保持しておく.
     *
     * @param resourceId リソースID
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void setResourceToWallPaper(int resourceId) {
        try {
            // hasResourceWallpaper lets repeated calls with the same resource skip setResource,
            // and only an actual write sets mIsWallPaperChanged; an IOException is printed and
            // leaves the flag unchanged.
            if ( !mWallpaperManager.hasResourceWallpaper( resourceId ) ) {
                mWallpaperManager.setResource(resourceId);
                mIsWallPaperChanged.set(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * シャッフルの設定を Bundle に設定する.
     * @param player
     */
    private void setShuffleModeExtrasToBundle(MusicPlayer player) {
        if (player == null || mBundle == null) {
            return;
        }

        // Copies the player's shuffle flag; onShuffleModeChanged calls this before broadcasting.
        mBundle.putBoolean("com.obmelio.ru.musicplayer.MusicPlayerService.extra.SHUFFLE", player.getShuffleMode());
    }

    /**
     * 再生中のトラック情報を Bundle に設定する.
     * @param player
     */
    private void setTrackInfoExtrasToBundle(MusicPlayer player) {
        // Format keys are written only when track info exists, and title keys only when a current
        // item exists; keys not written here keep whatever value mBundle already had.
        if (player == null || mBundle == null) {
            return;
        }

        AudioTrackInfo trackInfo = player.getLatestAudioTrackInfo();
        if (trackInfo != null) {
            mBundle.putInt("com.obmelio.ru.musicplayer.MusicPlayerService.extra.DISPLAYED_FORMAT", trackInfo.getDisplayedFormat());
            mBundle.putInt("com.obmelio.ru.musicplayer.MusicPlayerService.extra.OUTPUT_FORMAT", trackInfo.getOutputFormat());
            mBundle.putInt("com.obmelio.ru.musicplayer.MusicPlayerService.extra.ORIGINAL_SAMPLINGRATE", trackInfo.getOriginalSamplingRate());
            mBundle.putInt("com.obmelio.ru.musicplayer.MusicPlayerService.extra.SAMPLINGRATE", trackInfo.getSamplingRate());
        }

        final MediaItem currentItem = PlayerCommon.getCurrentItem();
        if (currentItem != null) {
            mBundle.putString("com.obmelio.ru.musicplayer.MusicPlayerService.extra.TITLE",
                Commons.getMediaItemTitle(this, currentItem));
            mBundle.putString("com.obmelio.ru.musicplayer.MusicPlayerService.extra.ALBUM_TITLE",
                Commons.getMediaItemAlbumTitle(this, currentItem));
            mBundle.putString("com.obmelio.ru.musicplayer.MusicPlayerService.extra.ARTIST_NAME",
                Commons.getMediaItemArtistName(this, currentItem));
        }
    }

    private void startService() {
        // Queues the work with an intent that carries the current mappings of mBundle; a
        // SecurityException or IllegalStateException is printed and dropped, so that update is
        // lost with no retry.
        final Context context = getApplicationContext();
        if (context != null) {
            final Intent intent = new Intent(context, MusicPlayerIntentService.class);
            intent.putExtras(mBundle);
            try {
                MusicPlayerIntentService.enqueueWork(this, intent);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e){
                e.printStackTrace();
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void updateWallpaper(final int state) {
        final SettingManager manager = SettingManager.getSharedManager();
        final boolean isSetWallpaper = manager.isSetWallpaper();
        if (!"hfplayer".equals("hfplayer") && isSetWallpaper && state == 1) {
            nolog.i();
            final MediaItem currentItem = PlayerCommon.getCurrentItem();

            // The current item is captured on the calling thread before scheduling; the zero-delay
            // task then loads the album art at ART_WORK_BG_SIZE on the worker thread.
            mWallpaperScheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    BitmapDrawable drawable = (BitmapDrawable)AlbumArtCacheManager.getAlbumArtDrawable(DapMusicPlayerService.this, currentItem, ArtWorkConstants.ART_WORK_BG_SIZE, null);
                    if (drawable == null) {
                        return;
                    }
                    Bitmap bitmap = drawable.getBitmap();
                    // Default art is not rendered through the layer drawable; it goes to
                    // setResourceToWallPaper with the default background resource instead.
                    boolean isDefaultBitmap = AlbumArtCacheManager.isDefaultBitmap(bitmap, ArtWorkConstants.ART_WORK_BG_SIZE);
                    if (isDefaultBitmap) {
                        setResourceToWallPaper(R.drawable.defalut_art_work_widget_background);
                    } else {
                        setBitmapToWallpaper(drawable);
                    }
                }
            }, 0, TimeUnit.MILLISECONDS);

        } else {
            nolog.i();
        }
    }

    @Override
    protected void onActiveActivityChanged(ComponentName name) {
        // The active-activity key is updated before the broadcast, so the queued work carries the
        // new value.
        setActiveActivity(name);
        startService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // MediaBrowserServiceCompat clients get the base class's browser binder; any other action,
        // including the self-binding from onCreate, receives the local PlayerService binder.
        if (MediaBrowserServiceCompat.SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return mServiceBinder;
    }

    @Override
    public void onCreate() {
        // super.onCreate runs first; initPlaybackInfoBundle below reads mPlayer from the base
        // class, and each bundle setter returns early on a null player.
        super.onCreate();

        mWallpaperManager = WallpaperManager.getInstance(this);

        mEqSettingManger = EQSettingManager.getSharedManager(this);
        mEqSettingManger.registerListener(this);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);

        initPlaybackInfoBundle(mPlayer);

        // Binding to itself with BIND_AUTO_CREATE keeps the service alive while the binding
        // exists, independent of start commands; onTaskRemoved releases it.
        bindService(new Intent(this, DapMusicPlayerService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // After the base teardown, the last contents of mBundle are pushed to every widget size.
        super.onDestroy();
        //onCreate で読み込んだ情報をウイジットに渡す.
        mProvider4x1.onPlaybackInfoChanged(this, mBundle);
        mProvider4x2.onPlaybackInfoChanged(this, mBundle);
        mProvider4x3.onPlaybackInfoChanged(this, mBundle);
        mProvider4x4.onPlaybackInfoChanged(this, mBundle);

        // Undoes the two listener registrations made in onCreate.
        mEqSettingManger.unregisterListener(this);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onEQSettingChanged(final @NonNull EQSettingManager settingManager, final @NonNull EQSetting currentSetting) {
        // Refreshes the equalizer extras, rebuilds the notification and then broadcasts, the same
        // sequence as the equalizer branch of onSharedPreferenceChanged.
        setEqualizerExtrasToBundle(mPlayer);
        updateNotification(mPlayer);
        startService();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client gets root "0" with no extras, and onLoadChildren answers each request with
        // an empty list, so browsing exposes no items.
        return new BrowserRoot("0", null);
    }

    @Override
    protected void onInputFormatChanged(MusicPlayer player) {
        setInputFormatExtrasToBundle(player);
        startService();

        // When the latest track info asks for the short digital filter, a toast is shown for 8000
        // ms after the input-format extras have been broadcast.
        final AudioTrackInfo trackInfo = player.getLatestAudioTrackInfo();
        // show toast message, if digital filter change is required.
        if (trackInfo != null && trackInfo.shouldChangeToShortFilter()) {
            CustomToast
                    .makeText(this, R.string.digital_filter_should_change_to_short_message, 8000L)
                    .show();
        }
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Sends an empty list immediately for any parentId rather than detaching and answering
        // later.
        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
    }

    @Override
    protected void onPlaylistWasEnd(MusicPlayer player) {
        // The end of a playlist refreshes only the track-info keys before broadcasting.
        setTrackInfoExtrasToBundle(player);
        startService();
    }

    @Override
    protected void onRepeatModeChanged(MusicPlayer player) {
        setRepeatModeExtrasToBundle(player);
        startService();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        String msg = "connected componentName = " + componentName + "(" + iBinder + ")";
        nolog.i();
        // Only a local PlayerService marks the binding live; a null or foreign binder fails the
        // instanceof check and leaves mIsBind false, so onTaskRemoved then skips unbinding.
        if(iBinder != null && iBinder instanceof PlayerService) {
            mIsBind = true;
            mServiceBinder = (PlayerService) iBinder;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        String msg = "disconnected componentName = " + componentName;
        nolog.i();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {

        // A null key is ignored. Other keys are compared case-insensitively with resource strings,
        // and either equalizer key triggers the same refresh as onEQSettingChanged.
        if (key == null) {
            return;
        } else if (key.equalsIgnoreCase(getResources().getString(R.string.key_setting_equaliser))
            || key.equalsIgnoreCase(getResources().getString(R.string.key_equalizer_eqid))) {
            setEqualizerExtrasToBundle(mPlayer);
            updateNotification(mPlayer);
            startService();
        } else if (key.equalsIgnoreCase(getResources().getString(R.string.key_setting_is_set_wallpaper))) {
            final SettingManager manager = SettingManager.getSharedManager();
            final boolean isSet = manager.isSetWallpaper();
            // Acts only when the setting is turned on and a player exists; turning it off does
            // nothing here, and API levels below JELLY_BEAN_MR1 are skipped because
            // updateWallpaper requires it.
            if (isSet && mPlayer != null) {
                final int state = mPlayer.getPlaybackState();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    updateWallpaper(state);
                }
            }
        }
    }

    @Override
    protected void onShuffleModeChanged(MusicPlayer player) {
        setShuffleModeExtrasToBundle(player);
        startService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // While a preview wrapper is active, start commands bypass the base handling and return
        // START_STICKY_COMPATIBILITY, so those intents are not processed by the base class.
        if (mUsingPreviewPlayer.get()) {
            nolog.i();
            return START_STICKY_COMPATIBILITY;
        } else {
            return super.onStartCommand(intent, flags, startId);
        }

    }

    @Override
    protected void onStateChanged(MusicPlayer player) {
        setPlayBackStateExtrasToBundle(player);
        // The bundle is updated and broadcast first; the wallpaper step then follows, only on
        // JELLY_BEAN_MR1 or later.
        startService();

        int state = player.getPlaybackState();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            updateWallpaper(state);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Clears the active-activity key without broadcasting, then drops the self-binding if it
        // is still live.
        setActiveActivity(null);
        if (mIsBind) {
            mIsBind = false;
            unbindService(this);
        }
    }

    @Override
    protected void onTrackChanged(MusicPlayer player) {
        // A track change follows the same sequence as onStateChanged, but it refreshes the
        // track-info keys instead of the playback state.
        setTrackInfoExtrasToBundle(player);
        startService();

        int state = player.getPlaybackState();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            updateWallpaper(state);
        }
    }
}
