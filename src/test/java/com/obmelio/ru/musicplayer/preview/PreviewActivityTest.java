package com.obmelio.ru.musicplayer.preview;

import static com.obmelio.ru.musicplayer.service.PlayerTestHost.runFor;
import static com.obmelio.ru.musicplayer.service.PlayerTestHost.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.obmelio.MusicPlayer;
import com.obmelio.host.HostDevice;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.configuration.Actions;
import com.obmelio.ru.musicplayer.player.hfplayer.PlayerArtWorkHfPlayerActivity;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.PlayerTestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** J21: another app opens an audio file: the preview plays it and gives the queue back. */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    private static final String[] SONGS = {"Band/First/01 Alpha.wav", "Band/First/02 Beta.wav"};
    private IPlaylistPlayer mPlayer;
    private ActivityController<PreviewActivity> mPreview;

    @Before
    public void setUp() throws Exception {
        mPlayer = PlayerTestHost.start(SONGS);
        PlayerTestHost.queue(mPlayer, SONGS);
        Uri clip = Uri.fromFile(HostDevice.putWav("Guest/Demo/Clip.wav", 10));
        PlayerTestHost.send(Actions.ACTION_PLAY);
        runFor(3000);
        mPreview = Robolectric.buildActivity(PreviewActivity.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(clip, "audio/wav").setClass(RuntimeEnvironment.getApplication(), PreviewActivity.class))
                .setup();
        assertTrue(HostDevice.runUntil(() -> mPlayer.getPlaybackState() == MusicPlayer.StatePlaying
                && "Clip".equals(mPlayer.getCurrentItem().getString(51)), 10000));
    }

    @Test
    public void playsTheFileThenGivesTheQueueBack() {
        PreviewActivity preview = mPreview.get();
        assertEquals("Clip", PlayerTestHost.text(preview.getWindow().getDecorView(), R.id.preview_text_view_title));
        assertEquals("Guest", PlayerTestHost.text(preview.getWindow().getDecorView(), R.id.preview_text_view_artist));
        int start = mPlayer.getCurrentPlaybackTime();
        runFor(2000);
        assertEquals(start + 2000, mPlayer.getCurrentPlaybackTime());
        preview.findViewById(R.id.preview_image_button_play_pause).performClick();
        assertEquals(MusicPlayer.StatePaused, mPlayer.getPlaybackState());
        mPreview.pause().stop().destroy();
        runFor(0);
        assertEquals(List.of("Alpha", "Beta"), titles(mPlayer));
        assertEquals("Alpha", mPlayer.getCurrentItem().getString(51));
    }

    @Test
    public void openInMusicPutsTheFileNextInTheQueueAndOpensThePlayer() {
        PreviewActivity preview = mPreview.get();
        assertTrue(shadowOf(preview).clickMenuItem(1));
        runFor(0);
        Intent player = shadowOf(preview).getNextStartedActivity();
        assertEquals(PlayerArtWorkHfPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getBooleanExtra("isListSelect", false));
        assertEquals(List.of("Alpha", "Clip", "Beta"), titles(mPlayer));
        assertEquals("Clip", mPlayer.getCurrentItem().getString(51));
        assertTrue(preview.isFinishing());
    }
}
