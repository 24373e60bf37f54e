/*
 * Builds the same generic music-player broadcasts for track metadata, play or pause state and
 * playback completion. Each of them is addressed to the target package, so only that app receives
 * them. One intent is staged at a time: setMetaData and setState each replace it, and
 * sendBroadcast sends it once and clears it.
 */
package com.obmelio.ru.musicplayer.lastfm;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import unnamed.nolog;

class LastFmScrobbler extends AbsScrobbler {

    private static final String TAG = "LastFmScrobbler";
    private static final String ACTION_LASTFMAPI_STATE_CHANGED = "com.android.music.playstatechanged";
    private static final String ACTION_LASTFMAPI_META_CHANGED = "com.android.music.metachanged";
    private static final String ACTION_LASTFMAPI_STOP = "com.android.music.playbackcomplete";
    private static final String TARGET_PACKAGE_NAME = "fm.last.android";

    /**
     * The staged broadcast, or null when nothing is waiting; setting it never sends anything by
     * itself.
     */
    @Nullable
    private Intent mIntent;

    LastFmScrobbler(@NonNull String appName, @NonNull String packageName) {
    }

    private void attachMetadata(@Nullable String title, @Nullable String artist, @Nullable String album, int duration) {
        mIntent = new Intent(ACTION_LASTFMAPI_META_CHANGED);
        // Setting the package makes the broadcast explicit, so other apps listening for the same
        // action do not get it.
        mIntent.setPackage(TARGET_PACKAGE_NAME);
        mIntent.putExtra("artist", artist);
        mIntent.putExtra("album", album);
        mIntent.putExtra("track", title);
        // duration is given in seconds, sent as milliseconds
        mIntent.putExtra("duration", (long) (duration * 1000));
        // Metadata intents also mark playback as running; for example, 180 seconds goes out as
        // 180000 milliseconds.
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
            // Dropped after sending, so the next call only sends something newly staged.
            mIntent = null;
        }
    }

    @Override
    public void setMetaData(@NonNull String title, @NonNull String artist, @NonNull String album, int duration) {
        attachMetadata(title, artist, album, duration);
    }

    @Override
    public void setState(@STATE_TYPE int state, int audioSessionId) {
        // START is not handled, so it keeps the intent that was staged earlier.
        switch (state) {
            case RESUME:
                mIntent = new Intent(ACTION_LASTFMAPI_STATE_CHANGED);
                mIntent.setPackage(TARGET_PACKAGE_NAME);
                mIntent.putExtra("playing", true);
                break;

            case PAUSE:
                mIntent = new Intent(ACTION_LASTFMAPI_STATE_CHANGED);
                mIntent.setPackage(TARGET_PACKAGE_NAME);
                mIntent.putExtra("playing", false);
                break;

            case COMPLETE:
                mIntent = new Intent(ACTION_LASTFMAPI_STOP);
                mIntent.setPackage(TARGET_PACKAGE_NAME);
                break;
        }
    }
}
