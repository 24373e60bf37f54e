/*
 * Owns one MediaSessionCompat, which the constructor builds and activates, and publishes the
 * player's state to the OS through it. Media buttons reach MediaButtonReceiver, both as a pending
 * broadcast and through the callback that the receiver supplies. The setters then push repeat
 * mode, shuffle mode, metadata and playback state into the same session, and each skips its work
 * if there is no session. release frees the session when the owner is done with it.
 */
package com.obmelio.ru.musicplayer.app;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obmelio.ru.musicplayer.content.MediaButtonReceiver;

import unnamed.nolog;

/**
 * {@link MediaSessionCompat} を管理し、再生状態をOSに通知するクラス.
 */
public class MediaSessionManager {
    /** LOG用TAG。 */
    private static final String TAG = "MediaSessionManager";

    /** {@link MediaSessionCompat} のインスタンス。
     * 使用をやめる場合はrelease()メソッドを呼ぶ必要がある。
     */
    private MediaSessionCompat mMediaSession;

    /**
     * コンストラクタ.
     */
    public MediaSessionManager(Context context) {
        // The session is ready and active once the constructor returns.
        initMediaSession(context);
    }

    /**
     * MediaSessionCompatで使用するセッション、接続先BroadcastReceiverなどの設定と生成.
     */
    private void initMediaSession(Context context) {
        nolog.trace();

        // 再生デバイスに向けたメディアリモートコマンドを受け付けるレシーバを設定する。
        ComponentName receiver = new ComponentName(context, MediaButtonReceiver.class);
        Intent  intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setComponent(receiver);
        // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent and replaces its extras
        // with this intent's extras.
        PendingIntent pending = PendingIntent.getBroadcast(context, 7000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        MediaSessionCompat session = new MediaSessionCompat(context, TAG, receiver, pending);
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Playback is reported as local on the music stream, so the system ties volume control to
        // that stream.
        session.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
        PlaybackStateCompat compat;
        // The first state is STATE_NONE at position 0 and speed 1.0. It offers fewer actions than
        // setState does: no stop, seek, repeat or shuffle.
        compat = (new PlaybackStateCompat.Builder())
                .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                )
                .setState(PlaybackStateCompat.STATE_NONE, 0, 1.0f, SystemClock.elapsedRealtime())
                .build();
        // リモートOSのMediaController からのコマンドを受け取るコールバックを設定する。
        session.setCallback(MediaButtonReceiver.getMediaSessionCompatCallback(context));
        // MediaSessionにPlaybackStateCompatで指定した応答可能なアクションを設定する。
        session.setPlaybackState(compat);
        // Activated last, after the callback and playback state are in place, so the session never
        // appears without them.
        session.setActive(true);
        mMediaSession = session;
    }

    /**
     * リモートコマンドの受け手を表すTokenを取得する。
     * @return リモートコマンドの受け手を表すToken instance。
     */
    public MediaSessionCompat.Token getSessionToken() {
        // The constructor always assigns mMediaSession, so this returns a token for controllers to
        // connect with.
        return mMediaSession.getSessionToken();
    }

    /**
     * {@link MediaSessionCompat} 資源を解放する.
     */
    public void release() {
        if (mMediaSession != null) {
            mMediaSession.release();
        }
    }

    /**
     * Media Sessionの有効状態を設定する。
     *
     * @param active 有効にする場合はtrue。
     */
    public void setActive(boolean active) {
        if (mMediaSession == null) {
            return;
        }
        mMediaSession.setActive(active);
    }

    /**
     * 再生状態のRepeat Modeを設定する.
     * @param repeatMode 再生状態のRepeat Mode.
     */
    public void setRepeatMode(int repeatMode) {
        // Input 1 becomes repeat-one, 2 becomes repeat-all, and any other value, such as 0 or 3,
        // becomes no repeat.
        int mode = PlaybackStateCompat.REPEAT_MODE_NONE;
        switch (repeatMode) {
            case 1:
                mode = PlaybackStateCompat.REPEAT_MODE_ONE;
                break;

            case 2:
                mode = PlaybackStateCompat.REPEAT_MODE_ALL;
                break;
        }
        if (mMediaSession == null) {
            return;
        }

        mMediaSession.setRepeatMode(mode);
    }

    /**
     * 再生状態のShuffle Modeを設定する.
     * @param shuffleMode 再生状態のShuffle Mode.
     */
    public void setShuffleMode(boolean shuffleMode) {
        if (mMediaSession == null) {
            return;
        }

        // true maps to shuffle all and false maps to no shuffle.
        int mode = shuffleMode ? PlaybackStateCompat.SHUFFLE_MODE_ALL : PlaybackStateCompat.SHUFFLE_MODE_NONE;
        mMediaSession.setShuffleMode(mode);
    }

    /**
     * 再生状態のmetadataを設定する.
     * @param mediaLength 再生時間（秒）。
     */
    public void setSimpleMetadata(@Nullable String title, @Nullable String artist, @Nullable String album,
                                  long mediaLength, @Nullable Bitmap bitmap) {
        if (mMediaSession == null) {
            return;
        }
        // Null strings and a null bitmap are passed to the builder unchanged.
        MediaMetadataCompat meta = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mediaLength * 1000)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                .build();

        mMediaSession.setMetadata(meta);
    }

    /**
     * 再生状態をOSに通知する。
     *
     * @param state 再生状態。
     */
    public void setState(int state) {
        // Reports the state at position 0.
        setState(state, 0);
    }

    /**
     * 再生状態をOSに通知する。
     *
     * @param state 再生状態。2:一時停止、1:再生中、それ以外:停止。
     * @param position 再生位置。
     */
    public void setState(int state, long position) {
        // State 2 is published as paused, 1 as playing, and anything else as stopped. All three
        // publish the same action set. For example, setState(1, 30000) publishes STATE_PLAYING at
        // 30000 with speed 1.0.
        if (mMediaSession == null) {
            return;
        }

        if (state == 2) {
            // elapsedRealtime stamps when the position was taken, so controllers can move a
            // playing position forward from that moment.
            mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_PAUSE
                            | PlaybackStateCompat.ACTION_STOP
                            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                            | PlaybackStateCompat.ACTION_PLAY
                            | PlaybackStateCompat.ACTION_PAUSE
                            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackStateCompat.ACTION_SEEK_TO
                            | PlaybackStateCompat.ACTION_SET_REPEAT_MODE
                            | PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE
                    )
                    .setState(PlaybackStateCompat.STATE_PAUSED, position, 1.0f, SystemClock.elapsedRealtime())
                    .build());
        } else if (state == 1) {
            mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_PAUSE
                            | PlaybackStateCompat.ACTION_STOP
                            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                            | PlaybackStateCompat.ACTION_PLAY
                            | PlaybackStateCompat.ACTION_PAUSE
                            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackStateCompat.ACTION_SEEK_TO
                            | PlaybackStateCompat.ACTION_SET_REPEAT_MODE
                            | PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE
                    )
                    .setState(PlaybackStateCompat.STATE_PLAYING, position, 1.0f, SystemClock.elapsedRealtime())
                    .build());
        } else {
            mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_PAUSE
                            | PlaybackStateCompat.ACTION_STOP
                            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                            | PlaybackStateCompat.ACTION_PLAY
                            | PlaybackStateCompat.ACTION_PAUSE
                            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackStateCompat.ACTION_SEEK_TO
                            | PlaybackStateCompat.ACTION_SET_REPEAT_MODE
                            | PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE
                    )
                    .setState(PlaybackStateCompat.STATE_STOPPED, position, 1.0f, SystemClock.elapsedRealtime())
                    .build());
        }
    }
}
