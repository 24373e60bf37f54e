package com.obmelio.ru.musicplayer.player.hfplayer;

import static com.obmelio.ru.musicplayer.service.PlayerTestHost.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obmelio.HDLibrary;
import com.obmelio.MediaItem;
import com.obmelio.MusicPlayer;
import com.obmelio.host.HostDevice;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.equalizer.dap.obmelio.EqualizerActivity;
import com.obmelio.ru.musicplayer.playlist.AddPlaylistDialogFragment;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.PlayerTestHost;
import com.obmelio.ru.musicplayer.view.MarqueeView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** J12: the now-playing screen as a list screen opens it, with the songs queued. */
@RunWith(RobolectricTestRunner.class)
public class PlayerArtWorkHfPlayerActivityTest {
    private static final String[] SONGS = {"Band/First/01 Alpha.wav", "Band/First/02 Beta.wav",
            "Band/First/03 Gamma.wav"};
    private IPlaylistPlayer mPlayer;
    private PlayerArtWorkHfPlayerActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mPlayer = PlayerTestHost.start(SONGS);
        PlayerTestHost.queue(mPlayer, SONGS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerArtWorkHfPlayerActivity.class)
                .putExtra("isListSelect", true);
        mActivity = Robolectric.buildActivity(PlayerArtWorkHfPlayerActivity.class, intent).setup().get();
        HostDevice.runUntil(() -> mPlayer.getPlaybackState() == MusicPlayer.StatePlaying, 10000);
    }

    private <T extends View> T view(int id) {
        return mActivity.findViewById(id);
    }

    private String text(int id) {
        return String.valueOf(((TextView) view(id)).getText());
    }

    private int level(int id) {
        return ((ImageView) view(id)).getDrawable().getLevel();
    }

    private void touch(View v, int action, long downTime) {
        v.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    @Test
    public void showsTheSongAndItsFormatAndPlaysPausesAndSkips() {
        assertEquals("Alpha", text(R.id.marqueeView_player_fragment_title));
        assertEquals("Band - First", text(R.id.marqueeView_player_fragment_artist));
        assertEquals("WAV 8kHz / PCM 8kHz", text(R.id.textView_player_fragment_format));
        MarqueeView title = view(R.id.marqueeView_player_fragment_title);
        assertNotNull(title);
        ImageView art = (ImageView) ((android.view.ViewGroup) view(R.id.player_layout_albumart)).getChildAt(2);
        assertNotNull(art.getDrawable());
        assertEquals(1, level(R.id.imageButton_play));

        view(R.id.imageButton_play).performClick();
        runFor(0);
        assertEquals(MusicPlayer.StatePaused, mPlayer.getPlaybackState());
        assertEquals(0, level(R.id.imageButton_play));

        View skip = view(R.id.imageButton_skip);
        long down = SystemClock.uptimeMillis();
        touch(skip, MotionEvent.ACTION_DOWN, down);
        touch(skip, MotionEvent.ACTION_UP, down);
        runFor(0);
        assertEquals("Beta", text(R.id.marqueeView_player_fragment_title));
    }

    @Test
    public void longPressOnSkipSeeksAndTheSeekBarSeeks() {
        View skip = view(R.id.imageButton_skip);
        long down = SystemClock.uptimeMillis();
        touch(skip, MotionEvent.ACTION_DOWN, down);
        runFor(1500);
        int seeking = mPlayer.getCurrentPlaybackTime();
        touch(skip, MotionEvent.ACTION_UP, down);
        assertTrue("seeks faster than playing: " + seeking, seeking > 3000);
        assertEquals("Alpha", mPlayer.getCurrentItem().getString(51));

        SeekBar bar = view(R.id.seekbar);
        assertEquals(10000, bar.getMax());
        mPlayer.pause();
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7000, true);
        assertEquals(7000, mPlayer.getCurrentPlaybackTime());
        assertEquals("-0:03", text(R.id.text_view_duration_time));
    }

    @Test
    public void repeatCyclesShuffleAndEqToggle() {
        int[] modes = new int[3];
        for (int i = 0; i < 3; i++) {
            view(R.id.imageButton_player_fragment_repeat).performClick();
            runFor(0);
            modes[i] = mPlayer.getRepeatMode();
            assertEquals(modes[i], level(R.id.imageButton_player_fragment_repeat));
        }
        assertEquals("[1, 2, 0]", java.util.Arrays.toString(modes));

        view(R.id.imageButton_player_fragment_shuffle).performClick();
        runFor(0);
        assertTrue(mPlayer.getShuffleMode());
        assertEquals(1, level(R.id.imageButton_player_fragment_shuffle));

        view(R.id.imageButton_player_fragment_eq_toggle).performClick();
        assertTrue(mPlayer.getEqualizerMode());
        assertTrue(SettingManager.getSharedManager().isEqualizer());
        assertEquals(1, level(R.id.imageButton_player_fragment_eq_toggle));
        mActivity.onOptionsItemSelected(new RoboMenuItem(R.id.item_player_fragment_eq));
        assertEquals(EqualizerActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingTheArtShowsTheInfoPanelAndVolumeKeysSetTheVolume() {
        view(R.id.player_layout_albumart).performClick();
        runFor(0);
        String info = text(R.id.text_view_info_content);
        assertTrue(info, info.contains("Format : WAV"));
        assertTrue(info, info.contains("Sampling rate : 8kHz"));
        assertTrue(info, info.contains("Bit depth : 16bit"));

        AudioManager audio = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(before + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void addToPlaylistAddsThePlayingSong() throws Exception {
        HDLibrary lib = HDLibrary.getSharedLibrary();
        AtomicLong mix = new AtomicLong();
        lib.createPlaylist("Mix", (ok, id) -> mix.set(id)).waitForCompletion();
        view(R.id.imageButton_player_fragment_add_playlist).performClick();
        runFor(0);
        Fragment player = mActivity.getSupportFragmentManager()
                .findFragmentByTag(PlayerArtWorkHfPlayerActivity.TAG_PLAYER_FRAGMENT);
        AddPlaylistDialogFragment dialog = (AddPlaylistDialogFragment) player.getChildFragmentManager()
                .findFragmentByTag("AddPlaylistDialogFragment");
        MediaItem picked = new MediaItem();
        picked.setLong(110, mix.get());
        picked.setString(111, "Mix");
        dialog.onPickItemListener(null, picked);

        List<String> titles = new ArrayList<>();
        HostDevice.runUntil(() -> {
            titles.clear();
            lib.getPlaylistContentsAsync(mix.get(), (status, list) -> {
                for (int i = 0; i < list.getLength(); i++) titles.add(list.get(i).getString(51));
            }).waitForCompletion();
            return !titles.isEmpty();
        }, 10000);
        assertEquals(List.of("Alpha"), titles);
    }
}
