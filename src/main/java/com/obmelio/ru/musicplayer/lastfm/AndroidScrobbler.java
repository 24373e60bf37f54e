/*
 * Turns track and play-state changes into broadcasts that use the generic music-player actions. No
 * receiving package is set, so any app registered for those actions can receive them. Only one
 * intent is staged at a time: each setMetaData or setState call replaces it, and sendBroadcast
 * delivers it once and then drops it.
 */
package com.obmelio.ru.musicplayer.lastfm;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import unnamed.nolog;

public class AndroidScrobbler extends AbsScrobbler {

    private static final String TAG = "AndroidScrobbler";
    private static final String ACTION_ANDROID_STATE_CHANGED = "com.android.music.playstatechanged";
    private static final String ACTION_ANDROID_META_CHANGED = "com.android.music.metachanged";
    private static final String ACTION_ANDROID_STOP = "com.android.music.playbackcomplete";
    private static final String TARGET_PACKAGE_NAME = "fm.last.android";

    /**
     * The staged broadcast; null means there is nothing waiting to be sent.
     */
    @Nullable
    private Intent mIntent;

    AndroidScrobbler(@NonNull String appName, @NonNull String packageName) {
    }

    private void attachMetadata(@Nullable String title, @Nullable String artist, @Nullable String album, int duration) {
        mIntent = new Intent(ACTION_ANDROID_META_CHANGED);
        mIntent.putExtra("artist", artist);
        mIntent.putExtra("album", album);
        mIntent.putExtra("track", title);
        // duration is given in seconds, sent as milliseconds
        mIntent.putExtra("duration", (long) (duration * 1000));
        // A metadata intent also reports playback as running; for example, 215 seconds arrives as
        // duration 215000 with playing true.
        mIntent.putExtra("playing", true);
    }

    @Override
    public void sendBroadcast(@Nullable Context context) {
        if (context == null) {
            return;
        }
        if (mIntent != null) {
            String message = "action=" + mIntent.getAction();
            nolog.log();
            context.sendBroadcast(mIntent);
            // Cleared after sending, so a second call without new staging sends nothing.
            mIntent = null;
        }
    }

    @Override
    public void setMetaData(@NonNull String title, @NonNull String artist, @NonNull String album, int duration) {
        attachMetadata(title, artist, album, duration);
    }

    @Override
    public void setState(@STATE_TYPE int state, int audioSessionId) {
        // START, or any other value, leaves the staged intent as it was.
        switch (state) {
            case RESUME:
                mIntent = new Intent(ACTION_ANDROID_STATE_CHANGED);
                mIntent.putExtra("playing", true);
                break;

            case PAUSE:
                mIntent = new Intent(ACTION_ANDROID_STATE_CHANGED);
                mIntent.putExtra("playing", false);
                break;

            case COMPLETE:
                mIntent = new Intent(ACTION_ANDROID_STOP);
                break;
        }
    }
}
