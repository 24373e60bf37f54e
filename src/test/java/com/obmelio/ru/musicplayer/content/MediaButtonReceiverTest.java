/*
 * Tests how media key presses and media session commands reach the playlist player. Each test
 * starts the player on three queued songs, then sends key events to MediaButtonReceiver as
 * broadcasts or calls its session callback directly. It checks the player's state, current title
 * and position. Simulated time is advanced with runFor between steps, because single clicks,
 * double clicks and held keys are told apart by how much time passes between events.
 */
package com.obmelio.ru.musicplayer.content;

import static com.obmelio.ru.musicplayer.service.PlayerTestHost.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.obmelio.MediaItemProperty;
import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.PlayerTestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Media buttons through MediaButtonReceiver, and the media session's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class MediaButtonReceiverTest {
    /**
     * The assertions expect the current titles to read "Alpha", "Beta" and "Gamma" for these
     * files.
     */
    private static final String[] SONGS = {"Band/First/01 Alpha.wav", "Band/First/02 Beta.wav",
            "Band/First/03 Gamma.wav"};
    private final Application mApp = RuntimeEnvironment.getApplication();
    private IPlaylistPlayer mPlayer;

    @Before
    public void setUp() throws Exception {
        // The player is started and then given the same songs as its queue, so the first skip
        // moves from "Alpha" to "Beta".
        mPlayer = PlayerTestHost.start(SONGS);
        PlayerTestHost.queue(mPlayer, SONGS);
        // A device has been up longer than a double click before its first press.
        runFor(1000);
    }

    /**
     * Sends one key event aimed explicitly at MediaButtonReceiver, with down and event time set to
     * the current uptime. repeat is the event's repeat count, and a value of 1 marks a key that is
     * being held. runFor(0) handles the broadcast and any work it posts without advancing the
     * clock.
     */
    private void button(int action, int keyCode, int repeat) {
        long now = SystemClock.uptimeMillis();
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(mApp, MediaButtonReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, action, keyCode, repeat)));
        runFor(0);
    }

    private String title() {
        return mPlayer.getCurrentItem().getString(MediaItemProperty.ContentTitle);
    }

    @Test
    public void buttonsPlayPauseSkipAndALongPressSeeks() {
        // Waiting 400 ms after the click lets a single click take effect. The double-click test
        // shows that a second click 100 ms later would count as a double click instead.
        button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        runFor(400);
        assertEquals(MusicPlayer.StatePlaying, mPlayer.getPlaybackState());
        // The next key skips at once, without any wait.
        button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
        button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
        assertEquals("Beta", title());

        // Two DOWN events for the same key, the second with repeat 1, mark a long press. The key
        // is held for 1000 ms before UP. The song stays "Beta" and the position has moved to at
        // least 4000 ms, so a held next key seeks instead of skipping.
        button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
        button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 1);
        runFor(1000);
        button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
        assertEquals("Beta", title());
        assertTrue(mPlayer.getCurrentPlaybackTime() >= 4000);
    }

    @Test
    public void aDoubleClickWhilePlayingSkipsAndKeepsPlaying() {
        button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0);
        button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0);
        runFor(400);
        assertEquals(MusicPlayer.StatePlaying, mPlayer.getPlaybackState());

        // Two play-pause clicks 100 ms apart, while playing, skip to the next song and leave
        // playback running.
        button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        runFor(100);
        button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        runFor(1000);
        assertEquals("Beta", title());
        assertEquals("a double click also toggled playback",
                MusicPlayer.StatePlaying, mPlayer.getPlaybackState());
    }

    @Test
    public void thePlayKeyWhilePlayingKeepsPlaying() {
        button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0);
        button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0);
        // A second play key press while already playing does not pause; only play-pause toggles
        // playback.
        button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0);
        button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0);
        assertEquals(MusicPlayer.StatePlaying, mPlayer.getPlaybackState());
        button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        runFor(400);
        assertEquals(MusicPlayer.StatePaused, mPlayer.getPlaybackState());
    }

    @Test
    public void aLongPressIsTheSameKeyAndActionTwiceInARow() {
        // The detector is a shared object, so the previous event it saw carries over between
        // calls. The first UP event only primes it: UP then DOWN is not a long press, DOWN then
        // DOWN of the same key is, and a different key breaks the run.
        MediaButtonReceiver.LongPressDetector detector = MediaButtonReceiver.LongPressDetector.getSharedObject();
        detector.setKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        detector.setKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertFalse(detector.isLongPressed());
        detector.setKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertTrue(detector.isLongPressed());
        detector.setKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        assertFalse(detector.isLongPressed());
    }

    @Test
    public void theSessionCallbacksActOnThePlayer() {
        // The callback the player service's media session gets: the host has no system side to
        // carry a controller's commands to it, so they are given to it as the system would.
        MediaSessionCompat.Callback session = MediaButtonReceiver.getMediaSessionCompatCallback(mApp);
        // These calls only queue work on the player. runFor(0) then runs it, and because no time
        // passes the position stays exactly 5000.
        session.onPlay();
        session.onSkipToNext();
        session.onSeekTo(5000);
        session.onSetRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
        session.onSetShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
        runFor(0);
        assertEquals(MusicPlayer.StatePlaying, mPlayer.getPlaybackState());
        assertEquals("Beta", title());
        assertEquals(5000, mPlayer.getCurrentPlaybackTime());
        assertEquals(MusicPlayer.RepeatAll, mPlayer.getRepeatMode());
        assertTrue(mPlayer.getShuffleMode());
        // Pause goes through the same callback path and also needs runFor to take effect.
        session.onPause();
        runFor(0);
        assertEquals(MusicPlayer.StatePaused, mPlayer.getPlaybackState());
    }
}
