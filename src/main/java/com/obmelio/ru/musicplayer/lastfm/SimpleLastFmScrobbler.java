/*
 * Sends broadcasts to the target package through one intent kept for the object's whole life,
 * which carries this app's name and package from construction. Setters only add or overwrite
 * extras, and sendBroadcast sends the intent as it stands without clearing it. A state-only update
 * therefore still carries the last track's details.
 */
package com.obmelio.ru.musicplayer.lastfm;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import unnamed.nolog;

class SimpleLastFmScrobbler extends AbsScrobbler {

    private static final String TAG = "SimpleLastFmScrobbler";
    private static final String TARGET_PACKAGE_NAME = "com.adam.aslfms";

    private final Intent mSimpleLastFMIntent = new Intent("com.adam.aslfms.notify.playstatechanged");

    SimpleLastFmScrobbler(@NonNull String appName, @NonNull String packageName) {
        mSimpleLastFMIntent.setPackage(TARGET_PACKAGE_NAME);
        mSimpleLastFMIntent.putExtra("app-name", appName);
        mSimpleLastFMIntent.putExtra("app-package", packageName);
    }

    private void attachMetadata(int state) {
        // For example, after a track and then PAUSE, the broadcast holds state 2 along with the
        // earlier track's extras.
        mSimpleLastFMIntent.putExtra("state", state);
    }

    private void attachMetadata(int state, @Nullable String title, @Nullable String artist, @Nullable String album, int duration) {
        mSimpleLastFMIntent.putExtra("state", state);
        mSimpleLastFMIntent.putExtra("artist", artist);
        mSimpleLastFMIntent.putExtra("album", album);
        mSimpleLastFMIntent.putExtra("track", title);
        // Duration is passed on as given, with no conversion to milliseconds.
        mSimpleLastFMIntent.putExtra("duration", duration);
    }

    @Override
    public void sendBroadcast(@Nullable Context context) {
        if (context == null) {
            return;
        }
        nolog.log();
        context.sendBroadcast(mSimpleLastFMIntent);
    }

    @Override
    public void setMetaData(@NonNull String title, @NonNull String artist, @NonNull String album, int duration) {
        // A new track is reported with the START state.
        attachMetadata(START, title, artist, album, duration);
    }

    @Override
    public void setState(@STATE_TYPE int state, int audioSessionId) {
        attachMetadata(state);
    }
}
