/*
 * Declares the contract for the main playlist player. It covers the current item and queue,
 * transport controls, seeking, repeat and shuffle modes, the equalizer, USB host listeners and
 * device search, queue edits, and state handed out as Bundles. Several getters are marked
 * @Nullable, so callers must handle a missing queue or missing track info.
 */
package com.obmelio.ru.musicplayer.service;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.obmelio.AudioTrackInfo;
import com.obmelio.IMusicPlayerCallback;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MusicPlayer;
import com.obmelio.UsbHost;

public interface IPlaylistPlayer {

    /*
     * 再生するMediaItemを取得する
     */
    MediaItem getCurrentItem();

    /*
     * 現在のキューリストを取得する
     */
    @Nullable
    MediaItemList getCurrentQueue();

    /*
     * プレイヤーを取得する
     */
    MusicPlayer getPlayer();

    /**
     * The flag chooses whether the playback position is reset when the item is set.
     */
    void setMediaItem(@Nullable MediaItem mediaItem, boolean resetPosition);

    long getDuration();

    boolean getIsLoadQueueCompleted();

    boolean isRequestedPermission();

    void removeMusicPlayerCallback(IMusicPlayerCallback callback);

    void addMusicPlayerCallback(IMusicPlayerCallback callback);

    void seek(float progress);

    void play();

    void pause();

    /**
     * Overload of skipToPrevious() that takes a flag; both overloads are part of the contract.
     */
    void skipToPrevious(boolean forced);

    void setEqualizerMode(boolean flag);

    void playToggle();

    void setRepeatMode(int repeatMode);

    int getRepeatMode();

    void setShuffleMode(boolean shudlleMode);

    boolean getShuffleMode();

    int getCurrentPlaybackTime();

    int getQueueListCurrentTrack();

    Drawable getCurrentAlbumArt(Context context, int colorIndex);

    boolean isCurrentQueueEditing();

    boolean isCurrentQueueEmpty();

    @Nullable
    AudioTrackInfo getLatestAudioTrackInfo();

    boolean getEqualizerMode();

    void registerUsbHostListener(UsbHost.UsbHostListener listener);

    void unregisterUsbHostListener(UsbHost.UsbHostListener listener);

    int getUsbState();

    void searchDevices(boolean reSearch);

    void setPlaylist(MediaItemList mediaItemList, int startIndex);

    /**
     * Unlike setPlaylist, this also passes a start position in milliseconds for the chosen track.
     */
    void setPlaylistEx(MediaItemList playlist, int currentIndex, int startMillis);

    void skipTo(int index);

    void skipToNext();

    void skipToPrevious();

    Bundle getActiveActivity();

    /**
     * Queue edits come in pairs: each takes either a whole MediaItemList or a single MediaItem.
     */
    void insertPlayNext(MediaItemList mediaItemList);

    void replaceQueue(MediaItemList mediaItemList);

    void addLastQueue(MediaItemList mediaItemList);

    void insertPlayNext(MediaItem mediaItem);

    void replaceQueue(MediaItem mediaItem);

    void addLastQueue(MediaItem mediaItem);

    Bundle getPlaybackMusicInfo();

    Bundle getEqualizerInfo();

    int getPlaybackState();
}
