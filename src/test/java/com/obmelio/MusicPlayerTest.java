/*
 * Drives the shared MusicPlayer through a queue of three ten-second WAV files with shuffle and
 * repeat off, recording every notification code its callback receives. Playback time follows the
 * Robolectric main-looper clock, which runFor advances, so positions after each step can be
 * asserted exactly. The test plays, pauses, seeks across a track boundary and skips past the end
 * of the queue.
 */
package com.obmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.obmelio.host.HostDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player: play/pause/seek/skip through its audio focus, and its call-backs. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    private MusicPlayer mPlayer;
    private final List<Integer> mEvents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaItemList list = new MediaItemList();
        for (String name : new String[]{"A/X/01 One.wav", "A/X/02 Two.wav", "A/X/03 Three.wav"}) {
            list.add(MediaItem.createMediaItemFromPath(HostDevice.putWav(name, 10).getPath()));
        }
        // The app's own player, as its start set it up, with repeat and shuffle off.
        mPlayer = MusicPlayer.getSharedPlayer();
        mPlayer.setupRemoteControl(app);
        // Events are kept in arrival order, but the test only checks which codes occurred.
        mPlayer.addCallback((player, event) -> mEvents.add(event));
        mPlayer.setShuffleMode(false);
        mPlayer.setRepeatMode(MusicPlayer.RepeatNot);
        mPlayer.setPlaylist(list, 0);
    }

    private void runFor(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due, which is what
        // moves playback forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private int track() {
        return mPlayer.getCurrentQueue().getCurrentTrack();
    }

    @Test
    public void playsPausesSeeksSkipsAndCallsBack() {
        mPlayer.play();
        runFor(4000);
        assertEquals(MusicPlayer.StatePlaying, mPlayer.getPlaybackState());
        // Exactly 4000 because the position comes from the advanced looper clock, not from wall
        // time.
        assertEquals(4000, mPlayer.getCurrentPlaybackTime());
        assertEquals("One", mPlayer.getLatestAudioTrackInfo().getItem().getString(MediaItemProperty.ContentTitle));
        assertEquals(HostDevice.WAV_RATE, mPlayer.getLatestAudioTrackInfo().getSamplingRate());
        assertEquals(16, mPlayer.getLatestAudioTrackInfo().getBitDepth());
        assertTrue(mEvents.containsAll(List.of(MusicPlayer.QueueChangedNotification,
                MusicPlayer.TrackDidChangeNotification, MusicPlayer.StateDidChangeNotification)));

        mPlayer.pause();
        runFor(3000);
        assertEquals(MusicPlayer.StatePaused, mPlayer.getPlaybackState());
        // Three seconds pass while paused, so the position must stay at 4000.
        assertEquals(4000, mPlayer.getCurrentPlaybackTime());

        mPlayer.seek(9000);
        mPlayer.play();
        runFor(1500);
        assertEquals(1, track());
        // Seeking to 9000 in a 10000 ms track and playing 1500 ms reaches 10500, so the player has
        // moved to track 1 and is 500 ms into it.
        assertEquals(500, mPlayer.getCurrentPlaybackTime());
        mPlayer.skipToNext();
        mPlayer.skipToNext();
        runFor(0);
        // From track 1 the first skip reaches track 2 and the second goes past the end; with
        // repeat off the queue returns to track 0 and playback stops.
        assertEquals(0, track());
        assertEquals(MusicPlayer.StateStopped, mPlayer.getPlaybackState());
        assertTrue(mEvents.containsAll(List.of(MusicPlayer.DidSeekNotification,
                MusicPlayer.PlaylistWasEndNotification)));
    }
}
