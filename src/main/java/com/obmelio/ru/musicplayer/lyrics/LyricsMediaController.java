/*
 * Adapts an IPlaylistPlayer to Android's MediaController.MediaPlayerControl so a MediaController
 * widget can show and drive playback. Position and duration are read straight from the player, and
 * seeks are forwarded unchanged. start and pause first ask isPlaying, so each sends a call only
 * when it would change the state. Pausing and seeking are always reported as allowed, and buffer
 * percentage and audio session id are fixed at 0.
 */
package com.obmelio.ru.musicplayer.lyrics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.MediaController;

import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;

public class LyricsMediaController
        implements MediaController.MediaPlayerControl {
    private static final String TAG = "LyricsMediaController";
    private static final boolean DEBUG = false;

    private final IPlaylistPlayer mPlayer;

    public LyricsMediaController(
            @NonNull final IPlaylistPlayer player) {
        // The player is required because every control method calls it. A null player fails here
        // rather than on the first call from the widget.
        if (player == null) {
            throw new IllegalArgumentException("IPlaylistPlayer is null.");
        }
        mPlayer = player;
    }

    private void debugLog(@Nullable final String msg) {
        // Logging is disabled.
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        debugLog("getCurrentPosition()");
        final int position = mPlayer.getCurrentPlaybackTime();
        debugLog("current position = " + position);
        return position;
    }

    @Override
    public int getDuration() {
        debugLog("getDuration()");
        final long duration = mPlayer.getDuration();
        debugLog("duration = " + duration * 1000);
        // The player returns a long, but the interface needs an int, so the value is narrowed
        // here.
        return (int) duration;
    }

    @Override
    public boolean isPlaying() {
        final int state = mPlayer.getPlaybackState();
        // State 1 counts as playing, and any other value counts as not playing.
        final boolean isPlaying = (state == 1);
        debugLog(isPlaying ? "is playing" : "is not playing");
        return isPlaying;
    }

    @Override
    public void pause() {
        debugLog("pause()");
        // The guard means pause() is sent only while the state is 1.
        if (isPlaying()) {
            mPlayer.pause();
        }
    }

    @Override
    public void seekTo(final int pos) {
        debugLog("seekTo(" + pos + ")");
        mPlayer.seek(pos);
    }

    @Override
    public void start() {
        debugLog("start()");
        // When the player already reports state 1, no play() call is made.
        if (!isPlaying()) {
            mPlayer.play();
        }
    }
}
