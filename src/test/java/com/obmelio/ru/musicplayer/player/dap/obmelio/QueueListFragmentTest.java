package com.obmelio.ru.musicplayer.player.dap.obmelio;

import static com.obmelio.ru.musicplayer.service.PlayerTestHost.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.obmelio.HDLibrary;
import com.obmelio.MediaItemList;
import com.obmelio.host.HostDevice;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.player.hfplayer.PlayerArtWorkHfPlayerActivity;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.PlayerTestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** J14: the queue, opened from the now-playing screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class QueueListFragmentTest {
    private static final String[] SONGS = {"Band/First/01 Alpha.wav", "Band/First/02 Beta.wav",
            "Band/First/03 Gamma.wav"};
    private IPlaylistPlayer mPlayer;
    private PlayerArtWorkHfPlayerActivity mActivity;
    private QueueListFragment mQueue;

    @Before
    public void setUp() throws Exception {
        mPlayer = PlayerTestHost.start(SONGS);
        PlayerTestHost.queue(mPlayer, SONGS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerArtWorkHfPlayerActivity.class);
        mActivity = Robolectric.buildActivity(PlayerArtWorkHfPlayerActivity.class, intent).setup().get();
        runFor(0);
        mActivity.onOptionsItemSelected(new RoboMenuItem(R.id.item_player_fragment_quelist));
        runFor(500);
        mQueue = (QueueListFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag(PlayerArtWorkHfPlayerActivity.TAG_QUEUELIST_FRAGMENT);
    }

    private List<String> rows() {
        ListView list = mQueue.getView().findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.ListRow_TextView_Title);
            rows.add(String.valueOf(title.getText()));
        }
        return rows;
    }

    private List<String> queue() {
        MediaItemList queue = mPlayer.getCurrentQueue();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < queue.getLength(); i++) titles.add(queue.get(i).getString(51));
        return titles;
    }

    @Test
    public void listsTheQueueAndATapPlaysTheRow() {
        assertTrue(mQueue.isVisible());
        assertEquals(List.of("Alpha", "Beta", "Gamma"), rows());
        ListView list = mQueue.getView().findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(2), 2, 2);
        runFor(0);
        assertEquals("Gamma", mPlayer.getCurrentItem().getString(51));
        assertEquals(1, mPlayer.getPlaybackState());
    }

    @Test
    public void editMovesAndRemovesRows() {
        mQueue.getView().findViewById(R.id.text_view_edit_playlist).performClick();
        ReflectionHelpers.<DragSortListView.DropListener>getField(mQueue, "mDropListener").drop(0, 2);
        assertEquals(List.of("Beta", "Gamma", "Alpha"), queue());
        ReflectionHelpers.<DragSortListView.RemoveListener>getField(mQueue, "mRemoveListener").remove(0);
        assertEquals(List.of("Gamma", "Alpha"), queue());
        assertEquals(List.of("Gamma", "Alpha"), rows());
        mQueue.getView().findViewById(R.id.text_view_complete_playlist).performClick();
    }

    @Test
    public void saveAsPlaylistStoresTheQueue() throws Exception {
        mQueue.getView().findViewById(R.id.text_view_save_playlist).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.Dialog_EditText_Name)).setText("Evening");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        HDLibrary lib = HDLibrary.getSharedLibrary();
        List<String> titles = new ArrayList<>();
        assertTrue(HostDevice.runUntil(() -> {
            titles.clear();
            lib.getPlaylistsAsync(null, "", (status, lists) -> {
                for (int i = 0; i < lists.getLength(); i++) titles.add(lists.get(i).getString(111));
            }).waitForCompletion();
            return titles.contains("Evening");
        }, 10000));
    }
}
