/*
 * Launches the app with an empty library, adds three ten-second WAV files, then opens the
 * ObmelioLibraryTest console by explicit intent and reads its private list view. Helpers find a
 * button by its text, read the list's rows as strings, and tap a row and wait for the expected
 * next row. One test checks that a destroyed console stops updating its play button. The other
 * browses storage down to an album, plays, skips, pauses, plays a folder by long press, shows
 * memory info, and confirms that the sync wrote three files to the database.
 */
package com.obmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obmelio.host.HostDevice;
import com.obmelio.host.StartRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The native-library test console (ObmelioLibraryTest): storage, folders, playing, DB sync, memory. */
@RunWith(RobolectricTestRunner.class)
public class ObmelioLibraryConsoleTest {
    private Application mApp;
    private ObmelioLibraryTest mConsole;
    private ActivityController<ObmelioLibraryTest> mController;
    private ListView mList;

    /** The app runs from the launcher (an empty library), then the console is opened by intent. */
    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        StartRunner.launch(null);
        HostDevice.putWav("Alpha/First Album/01 Opening.wav", 10);
        HostDevice.putWav("Alpha/First Album/02 Second Song.wav", 10);
        HostDevice.putWav("Beta/Other Album/01 Third.wav", 10);
        mController = Robolectric.buildActivity(ObmelioLibraryTest.class,
                new Intent().setClassName(mApp, "com.obmelio.ObmelioLibraryTest")).setup();
        mConsole = mController.get();
        // Reads the private field by its name, so renaming mList in the console breaks every test
        // here.
        mList = ReflectionHelpers.getField(mConsole, "mList");
    }

    /**
     * Breadth-first search: children are appended to the list being walked, and the first Button
     * whose text matches wins; when none matches it returns null.
     */
    private Button button(String text) {
        List<View> views = new ArrayList<>();
        views.add(mConsole.findViewById(android.R.id.content));
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (v instanceof Button && text.equals(((Button) v).getText().toString())) return (Button) v;
            if (v instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) views.add(((ViewGroup) v).getChildAt(c));
            }
        }
        return null;
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // String.valueOf makes each row's text whatever the adapter item's toString gives.
        for (int i = 0; i < mList.getAdapter().getCount(); i++) rows.add(String.valueOf(mList.getAdapter().getItem(i)));
        return rows;
    }

    /** Taps the row with the text, and waits for the list to show the expected row. */
    private void open(String row, String expected) throws Exception {
        // The row must already be listed; its index is looked up afresh because the list changes
        // at each level.
        shadowOf(mList).performItemClick(rows().indexOf(row));
        assertTrue(HostDevice.runUntil(() -> rows().contains(expected), 5000));
    }

    /** A console closed while playing leaves the shared player to the console opened after it. */
    @Test
    public void aClosedConsoleNoLongerFollowsThePlayer() throws Exception {
        button("DB Init & Sync").performClick();
        String storage = HostDevice.musicDir().getParentFile().getName();
        // The storage root, named after the parent of the Music folder, is the first row the sync
        // shows.
        assertTrue(HostDevice.runUntil(() -> rows().contains(storage), 5000));
        // The play button, whose label turns to "||" while the player plays.
        Button play = button("\u25b7");
        // A long press on the storage row plays the whole folder below it.
        mList.getOnItemLongClickListener().onItemLongClick(mList, null, rows().indexOf(storage), 0);
        assertTrue(HostDevice.runUntil(() -> "||".equals(play.getText().toString()), 5000));

        // The first console is torn down while playing; the play variable still holds that
        // console's button.
        mController.pause().stop().destroy();
        mConsole = Robolectric.buildActivity(ObmelioLibraryTest.class,
                new Intent().setClassName(mApp, "com.obmelio.ObmelioLibraryTest")).setup().get();
        // The new console's play button is tapped, which stops the shared player from playing.
        button("\u25b7").performClick();
        MusicPlayer player = MusicPlayer.getSharedPlayer();
        assertTrue(HostDevice.runUntil(() -> player.getPlaybackState() != MusicPlayer.StatePlaying, 5000));
        // Only lets 500 ms of tasks run, giving the destroyed console time to react if it still
        // listened.
        HostDevice.runUntil(() -> false, 500);
        // The old button keeps "||" though the player no longer plays, so the closed console got
        // no update.
        assertEquals("||", play.getText().toString());
    }

    @Test
    public void browsesPlaysSyncsAndShowsMemory() throws Exception {
        button("DB Init & Sync").performClick();
        String storage = HostDevice.musicDir().getParentFile().getName();
        assertTrue(HostDevice.runUntil(() -> rows().contains(storage), 5000));
        // Each open descends one folder level: storage, Music, artist, album.
        open(storage, "Music");
        open("Music", "Alpha");
        open("Alpha", "First Album");
        open("First Album", "Second Song");
        assertEquals(List.of("Opening", "Second Song"), rows());

        Button play = button("\u25b7");
        shadowOf(mList).performItemClick(0);
        // Tapping the first track starts it, and the button flips to "||" once playing.
        assertTrue(HostDevice.runUntil(() -> "||".equals(play.getText().toString()), 5000));
        MusicPlayer player = MusicPlayer.getSharedPlayer();
        button(">>").performClick();
        // Checked straight after the click, so the skip moves the queue to track 1 before
        // returning.
        assertEquals(1, player.getCurrentQueue().getCurrentTrack());
        play.performClick();
        assertTrue(HostDevice.runUntil(() -> "\u25b7".equals(play.getText().toString()), 5000));

        // A long press plays the whole folder below a row.
        mConsole.onBackPressed();
        // Back returns to the artist level, where the album is the only row.
        assertTrue(HostDevice.runUntil(() -> rows().equals(List.of("First Album")), 5000));
        mList.getOnItemLongClickListener().onItemLongClick(mList, null, 0, 0);
        // The long press queues the album's two tracks and starts them.
        assertTrue(HostDevice.runUntil(() -> player.getCurrentQueue().getLength() == 2
                && player.getPlaybackState() == MusicPlayer.StatePlaying, 5000));

        button("Get MemInfo").performClick();
        // The memory popup is also read from a private field; its first child holds the memory
        // text.
        PopupWindow popup = ReflectionHelpers.getField(mConsole, "mPopupWindow");
        TextView memory = (TextView) ((LinearLayout) popup.getContentView()).getChildAt(0);
        assertTrue(memory.getText().toString().contains("TotalPss"));

        // The sync that the button asked of ScanService registers the Music folder's files.
        assertTrue(HostDevice.runUntil(() -> !HDLibrary.getSharedLibrary().isSynchronizing(), 5000));
        // A separate HDLibrary opened on the app's files folder reads the database the sync wrote.
        HDLibrary scanned = new HDLibrary(mApp);
        scanned.initializeDatabaseAsync(mApp.getFilesDir().getPath(), null).waitForCompletion();
        assertEquals(3, scanned.getContentsCount());
    }
}
