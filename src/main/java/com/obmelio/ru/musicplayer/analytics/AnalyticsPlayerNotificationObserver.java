package com.obmelio.ru.musicplayer.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;

import com.obmelio.AudioTrackInfo;
import com.obmelio.MediaItem;
import com.obmelio.MusicPlayer;

import unnamed.nolog;

import static android.os.Process.THREAD_PRIORITY_BACKGROUND;

/**
 * Listener to listen to now playing information.
 * <p>
 * While playing, checks the played time of the track periodically and sends
 * the now playing event once at least half of the track has been played.
 */
public class AnalyticsPlayerNotificationObserver {

    @SuppressWarnings({"all"})
    private static final String TAG = "NowPlayingEventLogger";

    /**
     * Play time measurement timer expired event
     */
    private static final int EVENT_EXPIRED_TIMER = 3;

    /**
     * Playback state change event
     */
    private static final int EVENT_CHANGED_PLAY_BACK_STATE = 1;

    /**
     * Track change event
     */
    private static final int EVENT_CHANGED_AUDIO_TRACK = 2;


    /**
     * Player instance
     */
    private MusicPlayer mPlayer;


    /**
     * Playback state.
     */
    private int mPlaybackState = 0;


    /**
     * audio track
     */
    private AudioTrackInfo mTrackInfo;

    /**
     * Is the event of now playing sent?
     */
    private boolean isSentNowPlayingLogEvent = false;

    /**
     * Every message runs on the background looper, so the fields below are read and written on
     * that one thread.
     */
    private Handler mHandler;

    /**
     * Constructor,
     * creates the handler on a background thread.
     */
    public AnalyticsPlayerNotificationObserver(@NonNull final Context context) {
        mPlayer = MusicPlayer.getSharedPlayer();

        // The thread is started before its looper is requested, so getLooper has a looper to
        // return.
        HandlerThread handlerThread = new HandlerThread("background thread", THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {

                switch (message.what) {
                    case EVENT_CHANGED_PLAY_BACK_STATE:
                        // The state is recorded even after the event is sent, so the next track
                        // change knows whether playback is running.
                        mPlaybackState = message.arg1;
                        if (isSentNowPlayingLogEvent) {
                            break;
                        }

                        // 1: playing
                        if (message.arg1 == 1) {
                            // With no track known yet, the timer is started later by the
                            // track-change message.
                            if (mTrackInfo != null) {
                                restartTimer();
                            }
                        } else {
                            // Any state other than 1 counts as not playing and cancels pending
                            // checks; a later resume restarts them 500 ms after.
                            stopPlayBackTimeSynchronized();
                        }
                        break;

                    case EVENT_CHANGED_AUDIO_TRACK:
                        // A null track makes the timer check stop without logging.
                        mTrackInfo = (AudioTrackInfo) message.obj;
                        // Each new track may send one now-playing event.
                        isSentNowPlayingLogEvent = false;
                        // State 1 means playing, as in the playback-state case.
                        if (mPlaybackState == 1) {
                            restartTimer();
                        }
                        break;

                    case EVENT_EXPIRED_TIMER:
                        // Once the event is sent, no further check is scheduled, so polling stops
                        // until the track changes.
                        if (isSentNowPlayingLogEvent) {
                            break;
                        }
                        if (mTrackInfo == null) {
                            break;
                        }
                        int current = mPlayer.getCurrentPlaybackTime();
                        int duration,halfPlayTime;

                        duration = mTrackInfo.getDuration();

                        // Example: duration 200 gives 200000, so the event fires once current
                        // reaches 100000.
                        halfPlayTime = duration * 1000;
                        // Compares doubled play time against the scaled duration, which avoids
                        // dividing by two.
                        if (halfPlayTime > (current * 2)) {
                            // Less than half of the track played yet, check again later.
                            startPlayBackTimeSynchronized();
                        } else {
                            MediaItem item = mTrackInfo.getItem();
                            if (item != null) {
                                AbsAppAnalytics.analyticsInstance(context).logNowPlayingEvent(item, mTrackInfo);
                                isSentNowPlayingLogEvent = true;
                            } else {
                                nolog.isLoggingEnabled();
                            }
                        }
                        break;
                }
            }
        };
    }

    /**
     * Reset the timer, call at restart.
     */
    private void restartTimer() {
        // Clearing pending checks first keeps at most one timer message queued.
        mHandler.removeMessages(EVENT_EXPIRED_TIMER);
        Message message = mHandler.obtainMessage(EVENT_EXPIRED_TIMER);
        mHandler.sendMessageDelayed(message, 500L);
    }

    /**
     * Schedules the next play time check.
     */
    private void startPlayBackTimeSynchronized() {
        // No removal is needed here: it runs only from the expired-timer case, whose message has
        // just been taken off the queue.
        Message message = mHandler.obtainMessage(EVENT_EXPIRED_TIMER);
        mHandler.sendMessageDelayed(message, 500L);
    }

    /**
     * Stop playing time measurement.
     */
    private void stopPlayBackTimeSynchronized() {
        mHandler.removeMessages(EVENT_EXPIRED_TIMER);
    }

    /**
     * Callback, fired when the current track is changed.
     *
     * @param trackInfo track information
     */
    public void onChangedAudioTrack(AudioTrackInfo trackInfo) {
        // Posts to the background handler rather than changing fields directly, so state changes
        // stay on one thread.
        Message message = mHandler.obtainMessage(EVENT_CHANGED_AUDIO_TRACK);
        message.obj = trackInfo;
        mHandler.sendMessage(message);
    }

    /**
     * Call-back when the player state is changed.
     *
     * @param state 再生状態
     */
    public void onChangedPlayBackState(int state) {
        Message message = mHandler.obtainMessage(EVENT_CHANGED_PLAY_BACK_STATE);
        message.arg1 = state;
        mHandler.sendMessage(message);
    }
}
