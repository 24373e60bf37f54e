/*
 * Checks the broadcasts sent to an external scrobbler app once it is chosen in the settings
 * screens, using the player test host with two queued tracks. setUp switches scrobbling on and
 * picks the simple scrobbler through the same clicks a user makes. The test plays and pauses,
 * reads the recorded broadcasts, then resets the scrobbler singleton to show the choice was saved.
 */
package com.obmelio.ru.musicplayer.lastfm;

import static com.obmelio.ru.musicplayer.service.PlayerTestHost.send;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.configuration.Actions;
import com.obmelio.ru.musicplayer.preference.SettingFragment;
import com.obmelio.ru.musicplayer.preference.SettingScrobblerFragment;
import com.obmelio.ru.musicplayer.preference.SettingsActivity;
import com.obmelio.ru.musicplayer.preference.SettingsActivityTest;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.PlayerTestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

/** The play-state broadcasts of the scrobbler chosen in the settings. */
@RunWith(RobolectricTestRunner.class)
public class ScrobblerManagerTest {
    /**
     * Paths follow artist / album / numbered file. The broadcast must carry the title without
     * number or extension and the top folder as the artist.
     */
    private static final String[] SONGS = {"Band/First/01 Alpha.wav", "Band/First/02 Beta.wav"};
    private final Application mApp = RuntimeEnvironment.getApplication();
    private IPlaylistPlayer mPlayer;

    @Before
    public void setUp() throws Exception {
        mPlayer = PlayerTestHost.start(SONGS);
        PlayerTestHost.queue(mPlayer, SONGS);
        // The settings screens: scrobbling switched on, then a scrobbler chosen.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each click goes to whichever settings fragment is on top, so the order matters: the
        // switch first, then the entry that opens the scrobbler screen, then the choice made in
        // that screen.
        SettingsActivityTest.click((SettingFragment) SettingsActivityTest.top(settings), R.string.key_setting_play_scrobble);
        SettingsActivityTest.click((SettingFragment) SettingsActivityTest.top(settings), R.string.key_setting_etc_scrobble);
        SettingsActivityTest.click((SettingScrobblerFragment) SettingsActivityTest.top(settings), "SCROBBLER_SIMPLELASTFM");
    }

    private List<Intent> sent(String action) {
        // All broadcasts the application has sent, filtered by action and kept in sending order,
        // so the last one is the newest.
        return shadowOf(mApp).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    @Test
    public void theSimpleScrobblerGetsTheTrackThenEachStateAndStaysChosenAfterARestart() {
        send(Actions.ACTION_PLAY);
        List<Intent> sent = sent("com.adam.aslfms.notify.playstatechanged");
        // The newest state broadcast after play, sent to the scrobbler app's package with track
        // and artist from the first queued file.
        Intent playing = sent.get(sent.size() - 1);
        assertEquals("com.adam.aslfms", playing.getPackage());
        assertEquals("Alpha", playing.getStringExtra("track"));
        assertEquals("Band", playing.getStringExtra("artist"));
        // -1 is only the default for a missing extra, so the assertion also fails if no state was
        // sent.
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
