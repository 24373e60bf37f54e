/*
 * Starts the lyrics service and then the player with two songs queued, opens the now-playing
 * screen, and taps its lyrics button so the player fragment shows a nested lyrics panel. The first
 * test waits for the panel to show synced lyrics and for the lyrics cache to record the id 42
 * under the song's tags. It then opens the full-screen lyrics fragment with the extension button
 * and checks its title and text. The second test skips to a song the cache has no id for and
 * expects the no-lyrics message in IN_TAG mode.
 */
package com.obmelio.ru.musicplayer.player.hfplayer;

import static com.obmelio.ru.musicplayer.service.PlayerTestHost.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obmelio.host.HostDevice;
import com.obmelio.host.LyricsService;
import com.obmelio.jp.library.hdlibrary.LyricsCache;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.PlayerTestHost;
import com.obmelio.ru.musicplayer.view.LyricsView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lyrics from the lyrics service for the playing song, in the panel and full screen. */
@RunWith(RobolectricTestRunner.class)
public class LyricsTest {
    private static final String[] SONGS = {"Lyricist/Sunrise/01 Morning Song.wav",
            "Lyricist/Sunrise/02 Quiet Song.wav"};
    private IPlaylistPlayer mPlayer;
    private PlayerArtWorkHfPlayerActivity mActivity;

    @Before
    public void setUp() throws Exception {
        LyricsService.start();
        mPlayer = PlayerTestHost.start(SONGS);
        PlayerTestHost.queue(mPlayer, SONGS);
        mActivity = PlayerTestHost.openPlayer();
        mActivity.findViewById(R.id.imageButton_player_fragment_lyrics).performClick();
        runFor(0);
    }

    /**
     * The panel is reached through the player fragment's child fragment manager, because the
     * lyrics fragment is nested inside it rather than added to the activity.
     */
    private LyricsView panelLyrics() {
        Fragment player = mActivity.getSupportFragmentManager()
                .findFragmentByTag(PlayerArtWorkHfPlayerActivity.TAG_PLAYER_FRAGMENT);
        return player.getChildFragmentManager().findFragmentByTag("PlayerArtWorkLyricsFragment").getView()
                .findViewById(R.id.Lyrics);
    }

    /**
     * Flattens a view tree depth-first into the text of each TextView, one per line; views that
     * are neither a TextView nor a ViewGroup add nothing. For example, a group holding text views
     * "a" and "b" gives "a\nb\n".
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /**
     * Builds the cache key for the first song: artist, album and title match its path, and the
     * duration is given as the string 10000.
     */
    private Bundle songKey() {
        Bundle key = new Bundle();
        key.putString("key_title", "Morning Song");
        key.putString("key_artist", "Lyricist");
        key.putString("key_album", "Sunrise");
        key.putString("key_duration", "10000");
        return key;
    }

    @Test
    public void thePanelShowsTheServiceLyricsAndExpandsToFullScreen() throws Exception {
        LyricsCache cache = LyricsCache.getLyricsCache(mActivity);
        LyricsView panel = panelLyrics();
        assertTrue(HostDevice.runUntil(() -> panel.getLyricsMode() == LyricsView.LyricsType.SYNC, 10000));
        assertTrue(texts(panel), texts(panel).contains("Wake up"));
        // The id must appear under this key within 10 s, which shows the fetched lyrics were
        // cached under the song's tags.
        assertTrue(HostDevice.runUntil(() -> "42".equals(cache.getLyricsId(songKey())), 10000));

        mActivity.findViewById(R.id.lyrics_extension).performClick();
        runFor(0);
        Fragment full = mActivity.getSupportFragmentManager()
                .findFragmentByTag(PlayerArtWorkHfPlayerActivity.TAG_LYRICS_FRAGMENT);
        assertFalse(full.isHidden());
        assertEquals("Morning Song", PlayerTestHost.text(full.getView(), R.id.text_view_lyrics_title));
        LyricsView fullLyrics = full.getView().findViewById(R.id.Lyrics);
        assertTrue(HostDevice.runUntil(() -> texts(fullLyrics).contains("the sun is here"), 10000));
    }

    @Test
    public void aSongWithoutLyricsShowsTheNoLyricsState() throws Exception {
        Bundle other = songKey();
        other.putString("key_title", "Quiet Song");
        // Changing only the title gives the second song's key; the empty id shows nothing is
        // cached for it before the skip.
        assertEquals("", LyricsCache.getLyricsCache(mActivity).getLyricsId(other));
        mPlayer.skipToNext();
        runFor(0);
        LyricsView panel = panelLyrics();
        assertTrue(HostDevice.runUntil(() -> texts(panel).contains("No lyrics for this song."), 10000));
        // With no lyrics found, the view shows the message in IN_TAG mode rather than SYNC.
        assertEquals(LyricsView.LyricsType.IN_TAG, panel.getLyricsMode());
    }
}
