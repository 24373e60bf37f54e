/*
 * Keeps one app-wide scrobbling state and routes player events to the chosen backend. That state
 * is the current track, whether its metadata has gone out, an on/off switch and the backend type.
 * A track change is sent at once when the caller passes the Last.fm type, and otherwise is held
 * until the next resume. Switching backend pauses and flushes the old one before replacing it. A
 * switch made through setScrobblerType is saved in the default shared preferences, and load
 * restores it from there.
 */
package com.obmelio.ru.musicplayer.lastfm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obmelio.ru.musicplayer.R;

import unnamed.nolog;

public class ScrobblerManager {

    private static final String TAG = "ScrobblerManager";
    private static final String EMPTY_STRING = "";

    public static final int SCRABBLER_HOST_APP_NONE = 0;
    public static final int SCRABBLER_HOST_APP_LASTFM = 1;
    public static final int SCRABBLER_HOST_APP_SIMPLE_LASTFM = 2;
    public static final int SCRABBLER_HOST_APP_ANDROID = 3;

    /**
     * Lazily created by getSharedScrabbler; every caller shares this one instance.
     */
    @Nullable
    private static ScrobblerManager mSharedScrabbler;

    @Nullable
    private AbsScrobbler mScrobbler;

    @NonNull
    private String mArtist = EMPTY_STRING;

    @NonNull
    private String mAlbum = EMPTY_STRING;

    @NonNull
    private String mTitle = EMPTY_STRING;

    private int mDuration = 0;

    /**
     * False while a stored track has not yet reached the backend; it starts true, so nothing is
     * pending before the first track.
     */
    private boolean mIsTrackEventSent = true;

    /**
     * When false, the manager's sendBroadcast sends nothing. Backend switching in
     * setScrobblerTypeImpl calls the backend directly, so it still sends its pause.
     */
    private boolean mEnabled = true;

    private int mScrabblerType = SCRABBLER_HOST_APP_NONE;

    private ScrobblerManager() {
    }

    @NonNull
    public static ScrobblerManager getSharedScrabbler() {
        if (mSharedScrabbler == null) {
            mSharedScrabbler = new ScrobblerManager();
        }
        return mSharedScrabbler;
    }

    private void sendBroadcast(@NonNull Context context) {
        if (!mEnabled) {
            return;
        }
        nolog.log();
        if (mScrobbler != null) {
            mScrobbler.sendBroadcast(context);
        }
    }

    private void setMetaDataImpl(@NonNull Context context, int type, @NonNull String title, @NonNull String artist, @NonNull String album, int duration, boolean force) {
        // Repeating the same four values without force does nothing, e.g. a second call with an
        // identical title, artist, album and duration.
        if (force || !(title.equals(mTitle) && artist.equals(mArtist) && album.equals(mAlbum) && duration == mDuration)) {
            mArtist = artist;
            mAlbum = album;
            mTitle = title;
            mDuration = duration;
            // Here type is the caller's argument, not mScrabblerType. Any other value only stores
            // the track and leaves it for setState to send on the next resume.
            if (type != SCRABBLER_HOST_APP_LASTFM) {
                mIsTrackEventSent = false;
                return;
            }
            if (mScrobbler != null) {
                mScrobbler.setMetaData(mTitle, mArtist, mAlbum, mDuration);
                sendBroadcast(context);
                mIsTrackEventSent = true;
            }
        }
    }

    private boolean setScrobblerTypeImpl(@NonNull Context context, int type) {
        // Reselecting the current type returns false, so the caller does not save it again.
        if (mScrabblerType == type) {
            return false;
        }
        final String scrobblerTarget = context.getString(R.string.str_app_name);
        final String packageName = context.getString(R.string.package_name);
        switch (type) {
            case SCRABBLER_HOST_APP_NONE:
                // Each case first sends a pause through the outgoing backend, so its receiver is
                // not left believing playback continues.
                if (mScrobbler != null) {
                    mScrobbler.setState(AbsScrobbler.PAUSE, 0);
                    mScrobbler.sendBroadcast(context);
                }
                mScrobbler = null;
                break;
            case SCRABBLER_HOST_APP_LASTFM:
                if (mScrobbler != null) {
                    mScrobbler.setState(AbsScrobbler.PAUSE, 0);
                    mScrobbler.sendBroadcast(context);
                }
                mScrobbler = new LastFmScrobbler(scrobblerTarget, packageName);
                break;
            case SCRABBLER_HOST_APP_SIMPLE_LASTFM:
                if (mScrobbler != null) {
                    mScrobbler.setState(AbsScrobbler.PAUSE, 0);
                    mScrobbler.sendBroadcast(context);
                }
                mScrobbler = new SimpleLastFmScrobbler(scrobblerTarget, packageName);
                break;
            case SCRABBLER_HOST_APP_ANDROID:
                if (mScrobbler != null) {
                    mScrobbler.setState(AbsScrobbler.PAUSE, 0);
                    mScrobbler.sendBroadcast(context);
                }
                mScrobbler = new AndroidScrobbler(scrobblerTarget, packageName);
                break;
            default:
                // An unknown type returns false and keeps the current backend and type.
                return false;
        }
        mScrabblerType = type;
        return true;
    }

    public int getScrobblerType() {
        return mScrabblerType;
    }

    public void load(@NonNull Context context) {
        // The type chosen in the scrobbler settings; nothing saved keeps the current one.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        setScrobblerTypeImpl(context, sharedPref.getInt(context.getString(R.string.key_setting_scrobbler_type), mScrabblerType));
    }

    public void setEnabled(@NonNull Context context, int type, boolean enabled) {
        if (enabled) {
            mEnabled = true;
            // Forcing re-sends the stored track even though it is unchanged, but only if type is
            // the Last.fm one.
            setMetaDataImpl(context, type, mTitle, mArtist, mAlbum, mDuration, true);
        } else {
            // The pause goes out before disabling, since sendBroadcast drops everything once
            // mEnabled is false.
            setState(context, AbsScrobbler.PAUSE);
            mEnabled = false;
        }
        // Whatever type was passed, the backend then becomes the generic one; if it already is,
        // nothing more happens.
        setScrobblerTypeImpl(context, SCRABBLER_HOST_APP_ANDROID);
    }

    public void setMetaData(@NonNull Context context, int type, @NonNull String title, @NonNull String artist, @NonNull String album, int duration) {
        setMetaDataImpl(context, type, title, artist, album, duration, false);
    }

    public void setScrobblerType(Context context, int type) {
        // Saved only when the switch actually happened.
        if (setScrobblerTypeImpl(context, type)) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPref != null) {
                sharedPref.edit().putInt(context.getString(R.string.key_setting_scrobbler_type), type).apply();
            }
        }
    }

    public void setState(@NonNull Context context, int state) {
        int audioSessionId;
        switch (state) {
            // The caller's 1 and 2 match the RESUME and PAUSE values; any other state, such as
            // START or COMPLETE, is ignored.
            case 1:
                audioSessionId = AbsScrobbler.RESUME;
                break;
            case 2:
                audioSessionId = AbsScrobbler.PAUSE;
                break;
            default:
                return;
        }
        if (mScrobbler == null) {
            return;
        }
        // A pending track goes out on resume in place of the resume event. A pause while the track
        // is pending sends only the pause and leaves the track for the next resume.
        if (!mIsTrackEventSent) {
            if (state == 1) {
                mScrobbler.setMetaData(mTitle, mArtist, mAlbum, mDuration);
                sendBroadcast(context);
                mIsTrackEventSent = true;
            } else {
                mScrobbler.setState(audioSessionId, 0);
                sendBroadcast(context);
            }
        } else {
            mScrobbler.setState(audioSessionId, 0);
            sendBroadcast(context);
        }
    }
}
