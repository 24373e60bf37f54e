/*
 * Checks the mini player bar on the library screen. Tapping a song opens the player screen, and
 * the bar then shows that song's title, album and artist. The play toggle switches the player
 * between playing and paused and changes its drawable level. A touch on skip moves to the next
 * song, and a touch on the bar opens the player screen. touch() sends raw MotionEvents for the
 * views that are checked through touch rather than click.
 */
package com.obmelio.ru.musicplayer.miniplayer.hfplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obmelio.MusicPlayer;
import com.obmelio.host.HostDevice;
import com.obmelio.host.StartRunner;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.library.LibraryListActivity;
import com.obmelio.ru.musicplayer.player.hfplayer.PlayerArtWorkHfPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The mini player: the song tapped in a list shows; its buttons and a tap act. */
@RunWith(RobolectricTestRunner.class)
public class MiniplayerFragmentTest {

    private static void touch(View v, int action) {
        // The event is placed at (10,10) inside the view, with the down time and event time set to
        // the same value.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    @Test
    public void showsThePlayingSongPausesSkipsAndOpensThePlayer() throws Exception {
        // Two songs in one album folder, so skipping from the first lands on the second.
        HostDevice.putWav("Alpha/First Album/01 Opening.wav", 20);
        HostDevice.putWav("Alpha/First Album/02 Second Song.wav", 20);
        LibraryListActivity activity = StartRunner.launch(null);
        StartRunner.showTab(activity, RuntimeEnvironment.getApplication().getString(R.string.ONKTitleSongs));
        StartRunner.tap(activity, "Opening");
        // The row queues the folder's songs from it and opens the player screen, which plays it.
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerArtWorkHfPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player screen is told that it was opened from a list selection.
        assertTrue(player.getBooleanExtra("isListSelect", false));

        MusicPlayer mp = MusicPlayer.getSharedPlayer();
        View bar = activity.findViewById(R.id.fragment_miniplayer);
        TextView title = bar.findViewById(R.id.text_view_title);
        assertEquals("Opening", title.getText().toString());
        assertEquals("First Album", ((TextView) bar.findViewById(R.id.text_view_albumTitle)).getText().toString());
        assertEquals("Alpha", ((TextView) bar.findViewById(R.id.text_view_artist)).getText().toString());

        ImageButton toggle = bar.findViewById(R.id.imageButton_play_toggle);
        // The first click is expected to give StatePlaying with drawable level 1; the second gives
        // StatePaused with level 0.
        toggle.performClick();
        // settle lets the player's state change reach the bar before it is checked.
        StartRunner.settle(activity);
        assertEquals(MusicPlayer.StatePlaying, mp.getPlaybackState());
        assertEquals(1, toggle.getDrawable().getLevel());
        toggle.performClick();
        StartRunner.settle(activity);
        assertEquals(MusicPlayer.StatePaused, mp.getPlaybackState());
        assertEquals(0, toggle.getDrawable().getLevel());

        View skip = bar.findViewById(R.id.imageButton_skip);
        // Skip is driven by a press and a release instead of performClick, and the title then
        // follows to the next song.
        touch(skip, MotionEvent.ACTION_DOWN);
        touch(skip, MotionEvent.ACTION_UP);
        StartRunner.settle(activity);
        assertEquals("Second Song", title.getText().toString());

        // A press and release on the bar itself starts the player screen.
        touch(bar, MotionEvent.ACTION_DOWN);
        touch(bar, MotionEvent.ACTION_UP);
        assertEquals(PlayerArtWorkHfPlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
