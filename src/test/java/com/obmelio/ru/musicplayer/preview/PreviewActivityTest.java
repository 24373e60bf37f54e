/*
 * Tests the preview screen that another app opens with ACTION_VIEW of an audio file while the
 * app's own queue is playing. setUp binds the player service, queues two songs, adds a 10-second
 * clip that is not queued, and starts playback. preview opens the screen for a file or MediaStore
 * URI and waits until the shared player is playing the clip. One test closes the preview and
 * checks that the earlier queue comes back; the other uses the menu to open the clip in the full
 * player, which puts the clip into the queue.
 */
package com.obmelio.ru.musicplayer.preview;

import static com.obmelio.ru.musicplayer.service.PlayerTestHost.runFor;
import static com.obmelio.ru.musicplayer.service.PlayerTestHost.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.obmelio.MediaItemProperty;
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

import java.io.File;
import java.util.List;

/** Another app opens an audio file: the preview plays it and gives the queue back. */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    /**
     * Titles come from the file names, so "01 Alpha.wav" is listed as "Alpha".
     */
    private static final String[] SONGS = {"Band/First/01 Alpha.wav", "Band/First/02 Beta.wav"};
    private IPlaylistPlayer mPlayer;
    private ActivityController<PreviewActivity> mPreview;
    private File mClip;

    @Before
    public void setUp() throws Exception {
        mPlayer = PlayerTestHost.start(SONGS);
        PlayerTestHost.queue(mPlayer, SONGS);
        // Because of its path "Guest/Demo/Clip.wav", the clip shows the title "Clip" and the
        // artist "Guest".
        mClip = HostDevice.putWav("Guest/Demo/Clip.wav", 10);
        PlayerTestHost.send(Actions.ACTION_PLAY);
        // Three seconds of playback on the Robolectric clock, so the queue is really playing when
        // the preview takes over.
        runFor(3000);
    }

    /** Another app's ACTION_VIEW of the URI: the preview plays it. */
    private void preview(Uri clip) throws InterruptedException {
        // The explicit class lets Robolectric resolve the activity, and the intent carries the
        // audio/wav type the way an outside app's view request would.
        mPreview = Robolectric.buildActivity(PreviewActivity.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(clip, "audio/wav").setClass(RuntimeEnvironment.getApplication(), PreviewActivity.class))
                .setup();
        // Passes only when the shared player is both playing and on "Clip", polled for up to 10
        // seconds.
        assertTrue(HostDevice.runUntil(() -> mPlayer.getPlaybackState() == MusicPlayer.StatePlaying
                && "Clip".equals(mPlayer.getCurrentItem().getString(MediaItemProperty.ContentTitle)), 10000));
    }

    @Test
    public void playsTheFileThenGivesTheQueueBack() throws Exception {
        preview(Uri.fromFile(mClip));
        PreviewActivity preview = mPreview.get();
        assertEquals("Clip", PlayerTestHost.text(preview.getWindow().getDecorView(), R.id.preview_text_view_title));
        assertEquals("Guest", PlayerTestHost.text(preview.getWindow().getDecorView(), R.id.preview_text_view_artist));
        int start = mPlayer.getCurrentPlaybackTime();
        runFor(2000);
        // The Robolectric clock advances exactly, so the position moves by exactly 2000 ms.
        assertEquals(start + 2000, mPlayer.getCurrentPlaybackTime());
        preview.findViewById(R.id.preview_image_button_play_pause).performClick();
        assertEquals(MusicPlayer.StatePaused, mPlayer.getPlaybackState());
        // Tearing the preview down gives the queue back: Alpha then Beta, with Alpha current
        // again.
        mPreview.pause().stop().destroy();
        runFor(0);
        assertEquals(List.of("Alpha", "Beta"), titles(mPlayer));
        assertEquals("Alpha", mPlayer.getCurrentItem().getString(MediaItemProperty.ContentTitle));
    }

    @Test
    public void aMediaStoreUriPlaysWithItsLengthAndOpenInMusicQueuesIt() throws Exception {
        Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Finds the clip's MediaStore row by its file path; moveToFirst is false if the clip was
        // never indexed.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(audio,
                new String[] {MediaStore.Audio.Media._ID}, "_data=?", new String[] {mClip.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            preview(ContentUris.withAppendedId(audio, c.getLong(0)));
        }
        PreviewActivity preview = mPreview.get();
        runFor(1000);
        // The total-time label reads " / 0:10" for the 10-second clip; it is polled for up to 5
        // seconds.
        assertTrue(HostDevice.runUntil(() -> " / 0:10".equals(
                PlayerTestHost.text(preview.getWindow().getDecorView(), R.id.preview_text_view_total_time)), 5000));
        // The menu item with id 1 opens the full player.
        assertTrue(shadowOf(preview).clickMenuItem(1));
        runFor(0);
        Intent player = shadowOf(preview).getNextStartedActivity();
        assertEquals(PlayerArtWorkHfPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player is opened with isListSelect set, the same way PlayerTestHost.openPlayer opens
        // it.
        assertTrue(player.getBooleanExtra("isListSelect", false));
        // The clip goes in right after the song that was current: Alpha, Clip, Beta, with Clip
        // current, and the preview finishes.
        assertEquals(List.of("Alpha", "Clip", "Beta"), titles(mPlayer));
        assertEquals("Clip", mPlayer.getCurrentItem().getString(MediaItemProperty.ContentTitle));
        assertTrue(preview.isFinishing());
    }
}
