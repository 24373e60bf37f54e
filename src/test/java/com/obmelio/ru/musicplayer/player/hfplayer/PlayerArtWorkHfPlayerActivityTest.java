/*
 * Drives the now-playing activity, with two songs queued, through clicks, touches, key events and
 * direct listener calls. After each step it checks the player's state and the views, which mostly
 * report state through text views and drawable levels. Helpers read text by id, read an image's
 * drawable level, click and let the host run, and send touches to the skip button or the volume
 * bar. The tests cover play, pause, seek and skip; repeat, shuffle and the EQ toggle; the info
 * panel and volume keys; the volume bar after a key press; and adding the playing song to a
 * playlist.
 */
package com.obmelio.ru.musicplayer.player.hfplayer;

import static com.obmelio.ru.musicplayer.service.PlayerTestHost.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.obmelio.HDLibrary;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemProperty;
import com.obmelio.MusicPlayer;
import com.obmelio.host.HostDevice;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.equalizer.dap.obmelio.EqualizerActivity;
import com.obmelio.ru.musicplayer.playlist.AddPlaylistDialogFragment;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.PlayerTestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/** The now-playing screen as a list screen opens it, with the songs queued. */
@RunWith(RobolectricTestRunner.class)
public class PlayerArtWorkHfPlayerActivityTest {
    private static final String[] SONGS = {"Band/First/01 Alpha.wav", "Band/First/02 Beta.wav"};
    private IPlaylistPlayer mPlayer;
    private PlayerArtWorkHfPlayerActivity mActivity;
    private View mScreen;

    @Before
    public void setUp() throws Exception {
        mPlayer = PlayerTestHost.start(SONGS);
        PlayerTestHost.queue(mPlayer, SONGS);
        mActivity = PlayerTestHost.openPlayer();
        mScreen = mActivity.getWindow().getDecorView();
    }

    private String text(int id) {
        return PlayerTestHost.text(mScreen, id);
    }

    /**
     * Buttons show state through their drawable level: the play button is expected at 1 while
     * playing and 0 when paused, and the repeat button's level is expected to equal the player's
     * repeat mode.
     */
    private int level(int id) {
        return ((ImageView) mActivity.findViewById(id)).getDrawable().getLevel();
    }

    /**
     * runFor(0) after the click lets posted work run before the caller asserts.
     */
    private void click(int id) {
        mActivity.findViewById(id).performClick();
        runFor(0);
    }

    /**
     * Each event keeps the given down time and uses the current time as its event time, so a DOWN
     * and a later UP with the same down time form one press whose length is the gap between them.
     */
    private void touch(int action, long downTime) {
        mActivity.findViewById(R.id.imageButton_skip).dispatchTouchEvent(
                MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    @Test
    public void showsTheSongAndPlaysPausesSkipsAndSeeksOnALongPress() {
        assertEquals(MusicPlayer.StatePlaying, mPlayer.getPlaybackState());
        assertEquals("Alpha", text(R.id.marqueeView_player_fragment_title));
        assertEquals("Band - First", text(R.id.marqueeView_player_fragment_artist));
        assertEquals("WAV 8kHz / PCM 8kHz", text(R.id.textView_player_fragment_format));
        ViewGroup art = mActivity.findViewById(R.id.player_layout_albumart);
        // The third child of the art layout must hold a drawable once the song is shown.
        assertTrue(((ImageView) art.getChildAt(2)).getDrawable() != null);
        assertEquals(1, level(R.id.imageButton_play));

        // Holding skip for 1500 ms must move playback past 3000 ms, which real-time playback alone
        // could not reach.
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down);
        runFor(1500);
        touch(MotionEvent.ACTION_UP, down);
        assertTrue("seeks faster than it plays", mPlayer.getCurrentPlaybackTime() > 3000);
        click(R.id.imageButton_play);
        assertEquals(MusicPlayer.StatePaused, mPlayer.getPlaybackState());
        assertEquals(0, level(R.id.imageButton_play));
        SeekBar bar = mActivity.findViewById(R.id.seekbar);
        assertEquals(10000, bar.getMax());
        // Calling the listener with fromUser true acts like a user drag: 7000 of 10000 puts
        // playback at 7000 ms, and the 3000 ms left shows as -0:03.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7000, true);
        assertEquals(7000, mPlayer.getCurrentPlaybackTime());
        assertEquals("-0:03", text(R.id.text_view_duration_time));

        // A DOWN followed at once by an UP is a short press, which skips to the next song instead
        // of seeking.
        down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down);
        touch(MotionEvent.ACTION_UP, down);
        runFor(0);
        assertEquals("Beta", text(R.id.marqueeView_player_fragment_title));
    }

    @Test
    public void repeatCyclesShuffleAndEqToggleAndTheEqMenuOpensTheEqualizer() {
        int[] modes = new int[3];
        // Starting from mode 0, the three clicks give 1, 2 and then 0 again, and after each click
        // the button's level must match the mode.
        for (int i = 0; i < 3; i++) {
            click(R.id.imageButton_player_fragment_repeat);
            modes[i] = mPlayer.getRepeatMode();
            assertEquals(modes[i], level(R.id.imageButton_player_fragment_repeat));
        }
        assertEquals("[1, 2, 0]", java.util.Arrays.toString(modes));
        click(R.id.imageButton_player_fragment_shuffle);
        assertTrue(mPlayer.getShuffleMode());
        assertEquals(1, level(R.id.imageButton_player_fragment_shuffle));
        click(R.id.imageButton_player_fragment_eq_toggle);
        // The EQ toggle must reach both the player and the stored setting.
        assertTrue(mPlayer.getEqualizerMode() && SettingManager.getSharedManager().isEqualizer());
        assertEquals(1, level(R.id.imageButton_player_fragment_eq_toggle));
        // The EQ menu item is expected to start EqualizerActivity, read from the shadow's next
        // started intent.
        mActivity.onOptionsItemSelected(new RoboMenuItem(R.id.item_player_fragment_eq));
        assertEquals(EqualizerActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theArtShowsTheInfoPanelAndVolumeKeysSetTheVolume() {
        // Clicking the album art shows the info panel, whose text must list format, sampling rate
        // and bit depth lines in that order.
        click(R.id.player_layout_albumart);
        String info = text(R.id.text_view_info_content);
        assertTrue(info, info.contains("Format : WAV\nSampling rate : 8kHz\nBit depth : 16bit\n"));
        AudioManager audio = mActivity.getSystemService(AudioManager.class);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // One volume-up key press must raise the music stream by exactly one step.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(before + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Maps a volume level to its x position on the bar's track between the paddings, at half the
     * bar's height. For example, with width 300, paddings of 20 and max 15, level 5 gives 20 + 5 *
     * 260 / 15 ≈ 106.7.
     */
    private void touchVolume(int action, int level) {
        SeekBar bar = mActivity.findViewById(R.id.volume_bar);
        float x = bar.getPaddingLeft() + level * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / (float) bar.getMax();
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, bar.getHeight() / 2f, 0));
    }

    @Test
    public void theVolumeBarDraggedAfterAVolumeKeySetsTheVolume() {
        AudioManager audio = mActivity.getSystemService(AudioManager.class);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // A tap on the thumb brings the bar to the new volume, a drag takes it back to the old one.
        touchVolume(MotionEvent.ACTION_DOWN, before);
        touchVolume(MotionEvent.ACTION_UP, before);
        touchVolume(MotionEvent.ACTION_DOWN, before + 1);
        touchVolume(MotionEvent.ACTION_MOVE, before);
        touchVolume(MotionEvent.ACTION_UP, before);
        // The drag ends at the old level, so the stream must be back at its starting volume even
        // though a key press came first.
        assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void addToPlaylistAddsThePlayingSong() throws Exception {
        HDLibrary lib = HDLibrary.getSharedLibrary();
        long[] mix = new long[1];
        // The new playlist's id comes back through a callback, so it is kept in a one-element
        // array that the lambda can write to.
        lib.createPlaylist("Mix", (ok, id) -> mix[0] = id).waitForCompletion();
        click(R.id.imageButton_player_fragment_add_playlist);
        Fragment player = mActivity.getSupportFragmentManager()
                .findFragmentByTag(PlayerArtWorkHfPlayerActivity.TAG_PLAYER_FRAGMENT);
        MediaItem picked = new MediaItem();
        picked.setLong(MediaItemProperty.PlaylistID, mix[0]);
        picked.setString(MediaItemProperty.Playlist, "Mix");
        // The dialog's list gives the picked playlist.
        ((AddPlaylistDialogFragment) player.getChildFragmentManager().findFragmentByTag("AddPlaylistDialogFragment"))
                .onPickItemListener(null, picked);
        List<String> titles = new ArrayList<>();
        // Each poll clears and refills the titles from the playlist; the check passes once Mix
        // holds only Alpha, the playing song.
        assertTrue(HostDevice.runUntil(() -> {
            titles.clear();
            lib.getPlaylistContentsAsync(mix[0], (status, list) -> {
                for (int i = 0; i < list.getLength(); i++) titles.add(list.get(i).getString(MediaItemProperty.ContentTitle));
            }).waitForCompletion();
            return titles.equals(List.of("Alpha"));
        }, 10000));
    }
}
