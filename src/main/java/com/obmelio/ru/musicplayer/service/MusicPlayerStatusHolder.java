/*
 * Holds a snapshot of player state so it can be put back on a MusicPlayer later.
 * backupPlayerStatus copies the queue, playback time, track info, repeat mode and shuffle mode
 * from a player. restorePlayerStatus applies repeat and shuffle, then reloads the queue at its
 * current track and the saved time. Only a reference to the queue is kept, and the current track
 * index is read when it is needed. So if the list's current track changes after backup, restore
 * follows the new index. A restore with no queue stored does nothing.
 */
package com.obmelio.ru.musicplayer.service;

import com.obmelio.AudioTrackInfo;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MusicPlayer;

public class MusicPlayerStatusHolder {

    private MediaItemList mMediaItemList;
    private int mPlayTime;
    private AudioTrackInfo mAudioTrackInfo;
    private int mRepeatMode;
    private boolean mShuffleMode;

    public MusicPlayerStatusHolder() {
        mMediaItemList = null;
        // A play time of -1 means no time has been recorded.
        mPlayTime = -1;
        mAudioTrackInfo = null;
        mRepeatMode = 0;
        mShuffleMode = false;
    }

    /**
     * Returns -1 when no queue is held; otherwise it reads the current track under the list's read
     * lock, and the finally block releases the lock even if the read throws.
     */
    private int getPlayIndex() {
        if (mMediaItemList == null) {
            return -1;
        }
        try {
            mMediaItemList.rdLock();
            return mMediaItemList.getCurrentTrack();
        } finally {
            mMediaItemList.unlock();
        }
    }

    private void initPlayerStatus() {
        mMediaItemList = null;
        mPlayTime = -1;
        mAudioTrackInfo = null;
        mRepeatMode = 0;
        mShuffleMode = false;
    }

    public void backupPlayerStatus(MusicPlayer musicPlayer){
        // All fields are cleared before the new values are copied from the player.
        initPlayerStatus();
        mMediaItemList = musicPlayer.getCurrentQueue();
        mPlayTime = musicPlayer.getCurrentPlaybackTime();
        mAudioTrackInfo = musicPlayer.getLatestAudioTrackInfo();
        mRepeatMode = musicPlayer.getRepeatMode();
        mShuffleMode = musicPlayer.getShuffleMode();
    }

    public AudioTrackInfo getAudioTrackInfo() {
        return mAudioTrackInfo;
    }

    public MediaItem getCurrentItemBackup() {
        if (mMediaItemList == null) {
            return null;
        }
        int currentTrack = getPlayIndex();
        // The index must be inside the list: with a length of 3, index 3 gives null, while index 2
        // returns the last item.
        if (currentTrack == -1 || currentTrack >= mMediaItemList.getLength()) {
            return null;
        }
        return mMediaItemList.get(currentTrack);
    }

    public MediaItemList getMediaItemList() {
        return mMediaItemList;
    }

    public int getPlayTime() {
        return mPlayTime;
    }

    public int getRepeatMode() {
        return mRepeatMode;
    }

    public boolean getShuffleMode() {
        return mShuffleMode;
    }

    public void restorePlayerStatus(MusicPlayer musicPlayer) {
        if (mMediaItemList == null) {
            return;
        }

        int currentTrack;
        try {
            // Reads the index under the list's read lock, as getPlayIndex does, so it is
            // consistent with other users of the list.
            mMediaItemList.rdLock();
            currentTrack = mMediaItemList.getCurrentTrack();
        } finally {
            mMediaItemList.unlock();
        }

        // Repeat and shuffle are set before setPlaylist, so they are already in place when the
        // queue is loaded.
        musicPlayer.setRepeatMode(mRepeatMode);
        musicPlayer.setShuffleMode(mShuffleMode);
        // The saved play time is passed as the start position; it is still -1 if no time was ever
        // set.
        musicPlayer.setPlaylist(mMediaItemList, currentTrack, mPlayTime);
    }

    public void setAudioTrackInfo(AudioTrackInfo audioTrackInfo) {
        mAudioTrackInfo = audioTrackInfo;
    }

    public void setMediaItemList(MediaItemList mediaItemList) {
        mMediaItemList = mediaItemList;
    }

    public void setPlayTime(int playTime) {
        mPlayTime = playTime;
    }

    public void setRepeatMode(int repeatMode) {
        mRepeatMode = repeatMode;
    }

    public void setShuffleMode(boolean shuffleMode) {
        mShuffleMode = shuffleMode;
    }

}
