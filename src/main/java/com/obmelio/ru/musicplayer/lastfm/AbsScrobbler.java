/*
 * Declares the contract shared by the scrobbler backends: a track or playback state is staged with
 * setMetaData or setState and then delivered by sendBroadcast. STATE_TYPE limits setState's state
 * to the four constants, checked only at build time.
 */
package com.obmelio.ru.musicplayer.lastfm;

import android.content.Context;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

abstract class AbsScrobbler {

    static final int START = 0;
    static final int RESUME = 1;
    static final int PAUSE = 2;
    static final int COMPLETE = 3;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({START, RESUME, PAUSE, COMPLETE})
    @interface STATE_TYPE {
    }

    public abstract void sendBroadcast(@Nullable Context context);

    public abstract void setMetaData(@NonNull String title, @NonNull String artist, @NonNull String album, int duration);

    public abstract void setState(@STATE_TYPE int state, int audioSessionId);
}
