/*
 * Plays three queued songs, opens the now-playing screen, picks its queue menu item, and then
 * finds the queue fragment by its tag and gets its list view. The first test checks that the rows
 * match the player's queue and that tapping a row makes that song current. It then calls the drop
 * and remove listeners, read by reflection, the way a drag or a delete tap would, and checks that
 * the player's queue and the rows both change. The second test saves the queue under a typed name
 * and polls the shared library until a playlist with that name exists.
 */
package com.obmelio.ru.musicplayer.player.dap.obmelio;

import static com.obmelio.ru.musicplayer.service.PlayerTestHost.runFor;
import static com.obmelio.ru.musicplayer.service.PlayerTestHost.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;
import com.obmelio.HDLibrary;
import com.obmelio.MediaItemProperty;
import com.obmelio.host.HostDevice;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.player.hfplayer.PlayerArtWorkHfPlayerActivity;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.PlayerTestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The queue, opened from the now-playing screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class QueueListFragmentTest {
    /**
     * The tests expect the titles Alpha, Beta and Gamma for these paths, in this order.
     */
    private static final String[] SONGS = {"Band/First/01 Alpha.wav", "Band/First/02 Beta.wav",
            "Band/First/03 Gamma.wav"};
    private IPlaylistPlayer mPlayer;
    private QueueListFragment mQueue;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        mPlayer = PlayerTestHost.start(SONGS);
        PlayerTestHost.queue(mPlayer, SONGS);
        PlayerArtWorkHfPlayerActivity activity = PlayerTestHost.openPlayer();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.item_player_fragment_quelist));
        // The wait comes before the lookup so the fragment added by the menu item can be found by
        // its tag.
        runFor(500);
        mQueue = (QueueListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PlayerArtWorkHfPlayerActivity.TAG_QUEUELIST_FRAGMENT);
        mList = mQueue.getView().findViewById(android.R.id.list);
    }

    /**
     * Builds each row afresh from the adapter, passing no recycled view, and reads its title, so
     * the result follows the adapter's current data rather than what is on screen.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < mList.getAdapter().getCount(); i++) {
            rows.add(PlayerTestHost.text(mList.getAdapter().getView(i, null, mList), R.id.ListRow_TextView_Title));
        }
        return rows;
    }

    @Test
    public void listsTheQueueATapPlaysARowAndEditMovesAndRemoves() {
        assertTrue(mQueue.isVisible());
        assertEquals(List.of("Alpha", "Beta", "Gamma"), rows());
        // Position 2 with id 2 is the third row, Gamma; runFor(0) lets the player act on the tap
        // before the current item is read.
        mList.performItemClick(null, 2, 2);
        runFor(0);
        assertEquals("Gamma", mPlayer.getCurrentItem().getString(MediaItemProperty.ContentTitle));

        mQueue.getView().findViewById(R.id.text_view_edit_playlist).performClick();
        // What the list calls when a row is dragged, and when its delete area is tapped.
        ReflectionHelpers.<DragSortListView.DropListener>getField(mQueue, "mDropListener").drop(0, 2);
        // drop(0, 2) moves Alpha from the head to index 2, so [Alpha, Beta, Gamma] becomes [Beta,
        // Gamma, Alpha].
        assertEquals(List.of("Beta", "Gamma", "Alpha"), titles(mPlayer));
        // remove(0) takes out Beta, the head after the move; the rows check that follows shows the
        // list tracks the queue.
        ReflectionHelpers.<DragSortListView.RemoveListener>getField(mQueue, "mRemoveListener").remove(0);
        assertEquals(List.of("Gamma", "Alpha"), titles(mPlayer));
        assertEquals(List.of("Gamma", "Alpha"), rows());
    }

    @Test
    public void saveAsPlaylistStoresTheQueue() throws Exception {
        mQueue.getView().findViewById(R.id.text_view_save_playlist).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.Dialog_EditText_Name)).setText("Evening");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each poll appends to this list without clearing it, so names can repeat; the test only
        // asks whether "Evening" is present.
        List<String> names = new ArrayList<>();
        // Each poll waits for the async query to finish, and the check gives up after 10 s.
        assertTrue(HostDevice.runUntil(() -> {
            HDLibrary.getSharedLibrary().getPlaylistsAsync(null, "", (status, lists) -> {
                for (int i = 0; i < lists.getLength(); i++) names.add(lists.get(i).getString(MediaItemProperty.Playlist));
            }).waitForCompletion();
            return names.contains("Evening");
        }, 10000));
    }
}
