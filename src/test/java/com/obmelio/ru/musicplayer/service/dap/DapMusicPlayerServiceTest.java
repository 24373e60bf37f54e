/*
 * Tests the player service through the intents it accepts. setUp binds the service and queues
 * three 10-second songs. send and start deliver intents through MusicPlayerServiceFactory and run
 * the main looper once, so the service has handled each intent before the bound IPlaylistPlayer is
 * checked. The tests cover play, pause and toggle; skip and seek; the repeat and shuffle extras;
 * the timing rule of skip-back; pausing for a phone call and resuming after it; removing the
 * notification; and unmounting storage.
 */
package com.obmelio.ru.musicplayer.service.dap;

import static com.obmelio.ru.musicplayer.service.PlayerTestHost.runFor;
import static com.obmelio.ru.musicplayer.service.PlayerTestHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.obmelio.MediaItemProperty;
import com.obmelio.MusicPlayer;
import com.obmelio.host.HostDevice;
import com.obmelio.ru.musicplayer.configuration.Actions;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.MusicPlayerServiceFactory;
import com.obmelio.ru.musicplayer.service.PlayerTestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The player service the app starts, and the intents of configuration.Actions. */
@RunWith(RobolectricTestRunner.class)
public class DapMusicPlayerServiceTest {
    private static final String[] SONGS = {"Band/First/01 Alpha.wav", "Band/First/02 Beta.wav",
            "Band/First/03 Gamma.wav"};
    /**
     * The repeat and shuffle extras are keyed by this prefix followed by "REPEAT" or "SHUFFLE".
     */
    private static final String EXTRA = "com.obmelio.ru.musicplayer.MusicPlayerService.extra.";
    private IPlaylistPlayer mPlayer;

    @Before
    public void setUp() throws Exception {
        mPlayer = PlayerTestHost.start(SONGS);
        PlayerTestHost.queue(mPlayer, SONGS);
    }

    /**
     * Unlike send, takes a whole intent so that extras can go with the action.
     */
    private static void start(Intent intent) {
        MusicPlayerServiceFactory.startService(RuntimeEnvironment.getApplication(), intent);
        runFor(0);
    }

    private String title() {
        return mPlayer.getCurrentItem().getString(MediaItemProperty.ContentTitle);
    }

    @Test
    public void actionsActOnThePlayer() {
        send(Actions.ACTION_PLAY);
        runFor(4000);
        assertEquals(MusicPlayer.StatePlaying, mPlayer.getPlaybackState());
        send(Actions.ACTION_PAUSE);
        assertEquals(MusicPlayer.StatePaused, mPlayer.getPlaybackState());
        send(Actions.ACTION_PLAY_TOGGLE);
        assertEquals(MusicPlayer.StatePlaying, mPlayer.getPlaybackState());

        // Skip moves from Alpha to Beta.
        send(Actions.ACTION_SKIP);
        assertEquals("Beta", title());
        // The position extra is a long in milliseconds, and playback time then reads exactly 6000.
        start(new Intent(Actions.ACTION_SEEK).putExtra("position", 6000L));
        assertEquals(6000, mPlayer.getCurrentPlaybackTime());
        start(new Intent(Actions.ACTION_REPEAT).putExtra(EXTRA + "REPEAT", MusicPlayer.RepeatAll));
        start(new Intent(Actions.ACTION_SHUFFLE).putExtra(EXTRA + "SHUFFLE", true));
        assertEquals(MusicPlayer.RepeatAll, mPlayer.getRepeatMode());
        assertTrue(mPlayer.getShuffleMode());
        // A media command carries its action in "actionId".
        start(new Intent(Actions.ACTION_MEDIA_ACTION).putExtra("actionId", Actions.ACTION_PAUSE));
        assertEquals(MusicPlayer.StatePaused, mPlayer.getPlaybackState());
    }

    @Test
    public void skipBackRestartsATrackPlayedPastThreeSecondsElseGoesBack() {
        // Worked through: skip to Beta, then play 5 s; skip-back restarts Beta at 0. After only 2
        // s more, skip-back goes back to Alpha.
        send(Actions.ACTION_SKIP);
        send(Actions.ACTION_PLAY);
        runFor(5000);
        send(Actions.ACTION_SKIP_BACK);
        assertEquals("Beta", title());
        assertEquals(0, mPlayer.getCurrentPlaybackTime());
        runFor(2000);
        send(Actions.ACTION_SKIP_BACK);
        assertEquals("Alpha", title());
    }

    @Test
    public void aPhoneCallPausesAndItsEndResumes() throws Exception {
        send(Actions.ACTION_PLAY);
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses playback at once with no looper run, while resuming after idle is polled
        // for up to 10 seconds.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(MusicPlayer.StatePaused, mPlayer.getPlaybackState());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(HostDevice.runUntil(() -> mPlayer.getPlaybackState() == MusicPlayer.StatePlaying, 10000));
    }

    @Test
    public void unmountingTheMediaStopsAndEmptiesTheQueueAndRemovingTheNotificationPauses() {
        send(Actions.ACTION_PLAY);
        // Removing the notification pauses rather than stops.
        send(Actions.ACTION_REMOVE_NOTIFICTION);
        assertEquals(MusicPlayer.StatePaused, mPlayer.getPlaybackState());

        send(Actions.ACTION_PLAY);
        Application app = RuntimeEnvironment.getApplication();
        // Unmounting the Music folder's parent empties the queue, and after it the player is no
        // longer playing.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED,
                Uri.fromFile(HostDevice.musicDir().getParentFile())));
        runFor(0);
        assertTrue(mPlayer.isCurrentQueueEmpty());
        assertFalse(mPlayer.getPlaybackState() == MusicPlayer.StatePlaying);
    }
}
