package com.obmelio.ru.musicplayer.lastfm;

import static com.obmelio.ru.musicplayer.service.PlayerTestHost.send;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.obmelio.ru.musicplayer.configuration.Actions;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.PlayerTestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

/** J28: the play-state broadcasts of the scrobbler chosen in the settings. */
@RunWith(RobolectricTestRunner.class)
public class ScrobblerManagerTest {
    private static final String[] SONGS = {"Band/First/01 Alpha.wav", "Band/First/02 Beta.wav"};
    private final Application mApp = RuntimeEnvironment.getApplication();
    private IPlaylistPlayer mPlayer;

    @Before
    public void setUp() throws Exception {
        mPlayer = PlayerTestHost.start(SONGS);
        PlayerTestHost.queue(mPlayer, SONGS);
        // The settings screens: scrobbling switched on, then a scrobbler chosen.
        ScrobblerManager.getSharedScrabbler().setEnabled(mApp, mPlayer.getPlaybackState(), true);
    }

    private List<Intent> sent(String action) {
        return shadowOf(mApp).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    @Test
    public void theSimpleScrobblerGetsTheTrackThenEachStateAndStaysChosenAfterARestart() {
        ScrobblerManager.getSharedScrabbler().setScrobblerType(mApp, ScrobblerManager.SCRABBLER_HOST_APP_SIMPLE_LASTFM);
        send(Actions.ACTION_PLAY);
        List<Intent> sent = sent("com.adam.aslfms.notify.playstatechanged");
        Intent playing = sent.get(sent.size() - 1);
        assertEquals("com.adam.aslfms", playing.getPackage());
        assertEquals("Alpha", playing.getStringExtra("track"));
        assertEquals("Band", playing.getStringExtra("artist"));
        assertEquals(AbsScrobbler.START, playing.getIntExtra("state", -1));
        send(Actions.ACTION_PAUSE);
        sent = sent("com.adam.aslfms.notify.playstatechanged");
        assertEquals(AbsScrobbler.PAUSE, sent.get(sent.size() - 1).getIntExtra("state", -1));

        // A new process: the player service loads the saved choice.
        ReflectionHelpers.setStaticField(ScrobblerManager.class, "mSharedScrabbler", null);
        ScrobblerManager.getSharedScrabbler().load(mApp);
        assertEquals(ScrobblerManager.SCRABBLER_HOST_APP_SIMPLE_LASTFM, ScrobblerManager.getSharedScrabbler().getScrobblerType());
    }
}
