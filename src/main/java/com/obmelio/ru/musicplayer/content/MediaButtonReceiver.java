/*
 * Turns hardware media button intents and media session callbacks into command intents for the
 * player service. onReceive accepts only media button broadcasts and passes them to the
 * interceptor if one is set, or else to a new CallbackBase. Next and previous keys skip on a short
 * press and seek while held. Play/pause and headset hook keys toggle on one click and skip on a
 * quick double click. Other session callbacks send matching "actionId" commands through
 * MusicPlayerServiceFactory. Click timing, key-down and long-press state are static, so they
 * persist across callback objects.
 */
package com.obmelio.ru.musicplayer.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.configuration.Actions;
import com.obmelio.ru.musicplayer.service.MusicPlayerServiceFactory;

import unnamed.nolog;

public class MediaButtonReceiver extends BroadcastReceiver {
    private static final String TAG = "MediaButtonReceiver";
    /**
     * Set on the first ACTION_DOWN of a play/pause or hook key and cleared on any other action, so
     * repeated down events while the key is held are ignored.
     */
    private static boolean mDown;
    /**
     * When non-null, getMediaSessionCompatCallback returns it in place of a new CallbackBase, so
     * onReceive delivers every media button intent to it; setting null restores the default.
     */
    private static MediaSessionCompat.Callback mInterceptor;
    /**
     * Event time of the last single click, on the key event's uptime clock; reset to 0 after a
     * double click so a third click starts a new pair.
     */
    private static long mLastClickTime;
    /**
     * Static because each broadcast builds a new CallbackBase with its own handler; keeping the
     * pending toggle here lets the next click's callback cancel the previous one's.
     */
    private static Handler mPendingHandler;
    private static Runnable mPendingCommand;

    public static MediaSessionCompat.Callback getMediaSessionCompatCallback(Context context) {
        MediaSessionCompat.Callback callback = mInterceptor;
        if (callback != null) {
            nolog.log();
            return callback;
        }
        return new CallbackBase(context);
    }

    public static void setInterceptor(MediaSessionCompat.Callback interceptor) {
        nolog.log();
        mInterceptor = interceptor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        nolog.log();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            return;
        }

        getMediaSessionCompatCallback(context).onMediaButtonEvent(intent);
    }

    public static class CallbackBase extends MediaSessionCompat.Callback {
        private final Context mCotext;
        public CallbackBase(Context context) {
            super();
            mCotext = context;
        }

        @Override
        public void onFastForward() {
            super.onFastForward();
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            int keyCode;
            long eventtime;
            // Without extras or a KeyEvent, the intent is reported as not handled (false).
            Bundle bundle = mediaButtonEvent.getExtras();
            if (bundle == null) {
                return false;
            }
            KeyEvent keyEvent = (KeyEvent) bundle.get(Intent.EXTRA_KEY_EVENT);
            if (keyEvent == null) {
                return false;
            }
            int action = keyEvent.getAction();

            nolog.log();
            LongPressDetector longPressDetector = LongPressDetector.getSharedObject();
            // Read before setKeyEvent, so it holds the previous event's long-press state;
            // comparing it with the new state finds the moment a hold begins and tells, on key up,
            // whether the press was a hold.
            boolean isLongPressSaved = longPressDetector.isLongPressed();
            longPressDetector.setKeyEvent(keyEvent);

            keyCode = keyEvent.getKeyCode();
            eventtime = keyEvent.getEventTime();
            // Falls back to the current uptime when the event carries no time, so the 300 ms
            // double-click test still has a usable value.
            if (eventtime == 0) {
                eventtime = SystemClock.uptimeMillis();
            }

            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    if (action != KeyEvent.ACTION_UP) {
                        // start seeking once the held key is first detected as a long press
                        if (longPressDetector.isLongPressed() && !isLongPressSaved) {
                            MusicPlayer musicPlayer = MusicPlayer.getSharedPlayer();
                            if (musicPlayer != null) {
                                musicPlayer.beginSeekingForward();
                            }
                        }
                        return true;
                    }
                    // Example: DOWN, DOWN (now long-pressed, seeking begins), then UP sees the
                    // saved long press and ends seeking; a single DOWN then UP skips instead.
                    if (isLongPressSaved) {
                        MusicPlayer musicPlayer = MusicPlayer.getSharedPlayer();
                        if (musicPlayer != null) {
                            musicPlayer.endSeeking();
                        }
                    } else {
                        onSkipToNext();
                    }
                    return true;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if (action != KeyEvent.ACTION_UP) {
                        // start seeking once the held key is first detected as a long press
                        if (longPressDetector.isLongPressed() && !isLongPressSaved) {
                            MusicPlayer musicPlayer = MusicPlayer.getSharedPlayer();
                            if (musicPlayer != null) {
                                musicPlayer.beginSeekingBackward();
                            }
                        }
                        return true;
                    }
                    if (isLongPressSaved) {
                        MusicPlayer musicPlayer = MusicPlayer.getSharedPlayer();
                        if (musicPlayer != null) {
                            musicPlayer.endSeeking();
                        }
                    } else {
                        onSkipToPrevious();
                    }
                    return true;

                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (action == KeyEvent.ACTION_DOWN) {
                        // Holding the key sends repeated ACTION_DOWN events; mDown lets only the
                        // first of them count as a click.
                        if (mDown) {
                            return true;
                        }

                        if (keyEvent.getRepeatCount() == 0) {
                            // a second click within 300 ms skips to the next track,
                            // a single click toggles playback after a short delay
                            if ((eventtime - mLastClickTime) < 300) {
                                if (mPendingHandler != null) {
                                    mPendingHandler.removeCallbacks(mPendingCommand);
                                }
                                onSkipToNext();
                                mLastClickTime = 0;
                            } else {
                                mHandler.postDelayed(mDelayCommand, 350);
                                mPendingHandler = mHandler;
                                mPendingCommand = mDelayCommand;
                                mLastClickTime = eventtime;
                            }
                            mDown = true;
                        }
                    } else {
                        // Any non-down action, normally ACTION_UP, re-arms the next click.
                        mDown = false;
                    }
                    return true;

                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (action == KeyEvent.ACTION_DOWN) {
                        onPlay();
                    }
                    return true;

                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (action == KeyEvent.ACTION_DOWN) {
                        onPause();
                    }
                    return true;

                // Returning false tells the caller the key was not handled.
                default:
                    return false;
            }
        }

        @Override
        public void onPause() {
            Intent intent = new Intent(Actions.ACTION_MEDIA_ACTION);
            intent.putExtra("com.obmelio.ru.musicplayer.MusicPlayerSerice.extra.SENDER", 0);
            intent.putExtra("actionId", Actions.ACTION_PAUSE);
            MusicPlayerServiceFactory.startService(mCotext, intent);
        }

        @Override
        public void onPlay() {
            Intent intent;
            // On API 17 and below a play request is sent as a toggle rather than as play.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                intent = new Intent(Actions.ACTION_MEDIA_ACTION);
                intent.putExtra("com.obmelio.ru.musicplayer.MusicPlayerSerice.extra.SENDER", 0);
                intent.putExtra("actionId", Actions.ACTION_PLAY_TOGGLE);
            } else {
                intent = new Intent(Actions.ACTION_MEDIA_ACTION);
                intent.putExtra("com.obmelio.ru.musicplayer.MusicPlayerSerice.extra.SENDER", 0);
                intent.putExtra("actionId", Actions.ACTION_PLAY);
            }
            MusicPlayerServiceFactory.startService(mCotext, intent);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            super.onPlayFromUri(uri, extras);
        }

        @Override
        public void onPrepare() {
            Intent intent = new Intent(Actions.ACTION_MEDIA_ACTION);
            intent.putExtra("com.obmelio.ru.musicplayer.MusicPlayerSerice.extra.SENDER", 0);
            intent.putExtra("actionId", Actions.ACTION_PREPARE);
            MusicPlayerServiceFactory.startService(mCotext, intent);
        }

        @Override
        public void onRewind() {
            super.onRewind();
        }

        @Override
        public void onSeekTo(long pos) {
            sendSeekEvent(Actions.ACTION_SEEK, pos);
        }

        @Override
        public void onSetRating(RatingCompat rating) {
            super.onSetRating(rating);
        }

        @Override
        public void onSetRepeatMode(@PlaybackStateCompat.RepeatMode int repeatMode) {
            // Maps session repeat modes to the service's integers: one becomes 1, all becomes 2,
            // none and any other mode become 0.
            int repeat = 0;
            switch (repeatMode) {
                case PlaybackStateCompat.REPEAT_MODE_ONE:
                    repeat = 1;
                    break;

                case PlaybackStateCompat.REPEAT_MODE_ALL:
                    repeat = 2;
                    break;

                default:
                    repeat = 0;
            }

            Intent intent = makeServiceIntent(Actions.ACTION_REPEAT);
            intent.putExtra("com.obmelio.ru.musicplayer.MusicPlayerService.extra.REPEAT", repeat);
            MusicPlayerServiceFactory.startService(mCotext, intent);
        }

        @Override
        public void onSetShuffleMode(@PlaybackStateCompat.ShuffleMode int shuffleMode) {
            Intent intent = makeServiceIntent(Actions.ACTION_SHUFFLE);
            // Only SHUFFLE_MODE_ALL turns shuffle on; NONE and GROUP both send false.
            intent.putExtra("com.obmelio.ru.musicplayer.MusicPlayerService.extra.SHUFFLE", shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL);
            MusicPlayerServiceFactory.startService(mCotext, intent);
        }

        @Override
        public void onSkipToNext() {
            Intent intent = new Intent(Actions.ACTION_MEDIA_ACTION);
            intent.putExtra("com.obmelio.ru.musicplayer.MusicPlayerSerice.extra.SENDER", 0);
            intent.putExtra("actionId", Actions.ACTION_SKIP);
            MusicPlayerServiceFactory.startService(mCotext, intent);
        }

        @Override
        public void onSkipToPrevious() {
            Intent intent = new Intent(Actions.ACTION_MEDIA_ACTION);
            intent.putExtra("com.obmelio.ru.musicplayer.MusicPlayerSerice.extra.SENDER", 0);
            intent.putExtra("actionId", Actions.ACTION_SKIP_BACK);
            MusicPlayerServiceFactory.startService(mCotext, intent);
        }

        @Override
        public void onSkipToQueueItem(long queueId) {
            super.onSkipToQueueItem(queueId);
        }

        @Override
        public void onStop() {
            // Stop is delivered as a pause, so playback never resumes on a stop request.
            Intent intent = new Intent(Actions.ACTION_MEDIA_ACTION);
            intent.putExtra("com.obmelio.ru.musicplayer.MusicPlayerSerice.extra.SENDER", 0);
            intent.putExtra("actionId", Actions.ACTION_PAUSE);
            MusicPlayerServiceFactory.startService(mCotext, intent);
        }

        /**
         * Builds the same intent shape as the other senders: the media action, a SENDER extra of
         * 0, and the command as "actionId".
         */
        @NonNull
        private Intent makeServiceIntent(@NonNull String actionId) {
            Intent intent = new Intent(Actions.ACTION_MEDIA_ACTION);
            intent.putExtra("com.obmelio.ru.musicplayer.MusicPlayerSerice.extra.SENDER", 0);
            intent.putExtra("actionId", actionId);
            return intent;
        }

        private void sendService(@NonNull String actionCommand) {
            Intent intent = new Intent(Actions.ACTION_MEDIA_ACTION);
            intent.putExtra("com.obmelio.ru.musicplayer.MusicPlayerSerice.extra.SENDER", 0);
            intent.putExtra("actionId", actionCommand);
            MusicPlayerServiceFactory.startService(mCotext, intent);
        }

        /**
         * Same intent shape as sendService, plus the target position as a long in the "position"
         * extra.
         */
        private void sendSeekEvent(@NonNull String mode, long pos) {
            Intent intent = new Intent(Actions.ACTION_MEDIA_ACTION);
            intent.putExtra("com.obmelio.ru.musicplayer.MusicPlayerSerice.extra.SENDER", 0);
            intent.putExtra("actionId", mode);
            intent.putExtra("position", pos);
            MusicPlayerServiceFactory.startService(mCotext, intent);
        }

        /**
         * Created with the constructing thread's looper, so the delayed toggle runs on the thread
         * that built this callback.
         */
        private Handler mHandler = new Handler();

        /**
         * Posted 350 ms after a single click; it runs only if no second click cancels it first.
         */
        private Runnable mDelayCommand = new Runnable() {
            @Override
            public void run() {
                sendService(Actions.ACTION_PLAY_TOGGLE);
            }
        };
    }

    /**
     * 再生キー長押しを管理するクラスです
     */
    static class LongPressDetector {
        /**
         * Last key event seen; every decoded key passes through setKeyEvent, so any key code
         * overwrites it, not only next and previous.
         */
        private KeyEvent mKeyEvent = null;
        private boolean mIsLongPressed = false;

        /**
         * One shared instance, so long-press state carries across broadcasts and callback objects.
         */
        private static final LongPressDetector mInstance = new LongPressDetector();

        private LongPressDetector() {
            //Do nothing.
        }

        static LongPressDetector getSharedObject() {
            return mInstance;
        }

        boolean isLongPressed() {
            return mIsLongPressed;
        }

        /**
         * Null events are ignored and leave the state unchanged.
         */
        void setKeyEvent(KeyEvent keyEvent) {
            if (keyEvent == null) {
                return;
            }
            KeyEvent prevKeyEvent = mKeyEvent;
            mKeyEvent = keyEvent;
            // The first event ever seen cannot be a long press.
            if (prevKeyEvent == null) {
                mIsLongPressed = false;
                return;
            }
            // A press counts as long when the previous event had the same action and key code,
            // such as a second ACTION_DOWN of the same held key; two matching ACTION_UP events in
            // a row would count too.
            mIsLongPressed = prevKeyEvent.getAction() == keyEvent.getAction()
                    && prevKeyEvent.getKeyCode() == keyEvent.getKeyCode();
        }
    }
}
