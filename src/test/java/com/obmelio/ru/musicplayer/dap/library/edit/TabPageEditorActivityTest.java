/*
 * Tests the tab editor end to end, using helpers from LibraryScreen to fill the library, launch
 * screens and act on lists. The editor is opened from the slide menu of the main library screen
 * and is expected to list the pager's tabs in the same order. After a drag and an uncheck, done
 * must save the order to a file, finish the editor and restart the main screen with CLEAR_TOP.
 * That intent is delivered to the same main activity, whose pager then has to show the new order
 * without the hidden tab.
 */
package com.obmelio.ru.musicplayer.dap.library.edit;

import static com.obmelio.ru.musicplayer.library.LibraryScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.mobeta.android.dslv.DragSortListView;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.library.LibraryListActivity;
import com.obmelio.ru.musicplayer.preference.SettingsActivityTest;
import com.obmelio.ru.musicplayer.preference.SlideMenuSettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The tab editor from the slide menu; done saves the order and rebuilds the main screen's tabs. */
@RunWith(RobolectricTestRunner.class)
public class TabPageEditorActivityTest {

    /**
     * Reads the pager titles in adapter order; these strings are also what the editor list shows.
     */
    private static List<String> tabs(LibraryListActivity main) {
        PagerAdapter adapter = ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) titles.add(adapter.getPageTitle(i).toString());
        return titles;
    }

    @Test
    public void reorderedAndHiddenTabsAreSavedAndTheMainScreenShowsThem() throws Exception {
        putSongs("Alpha/First Album/01 Opening");
        ActivityController<LibraryListActivity> controller = launch(1);
        LibraryListActivity main = controller.get();
        List<String> before = tabs(main);
        SlideMenuSettingFragment menu = (SlideMenuSettingFragment) main.getFragmentManager()
                .findFragmentById(R.id.has_dap_slide_menu);
        SettingsActivityTest.click(menu, R.string.key_setting_tabpager_edit);
        // The editor is built from the intent that the main screen actually started.
        TabPageEditorActivity editor = start(TabPageEditorActivity.class, shadowOf(main).getNextStartedActivity());
        DragSortListView list = editor.findViewById(android.R.id.list);
        assertEquals(before, texts(list));

        // The songs tab dragged to the top, the genres tab unchecked.
        String songs = before.get(5);
        String genres = before.get(6);
        drop(list, 5, 0);
        tap(list, genres);
        editor.findViewById(R.id.button_tabpage_complete).performClick();
        settle();
        assertTrue(editor.isFinishing());
        // The new order is written to tabpageedit.dat in the app's files directory.
        assertTrue(new File(editor.getFilesDir(), "tabpageedit.dat").exists());

        Intent restart = shadowOf(editor).getNextStartedActivity();
        assertEquals(LibraryListActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The restart intent goes to the existing main activity through newIntent, so the same
        // pager must rebuild its tabs.
        controller.newIntent(restart);
        settle();
        // Example: [a, b, c, d, e, songs, genres, ...] becomes [songs, a, b, c, d, e, ...]. Songs
        // moves first and genres is gone, because a hidden tab does not appear on the pager.
        List<String> expected = new ArrayList<>(before);
        expected.remove(songs);
        expected.remove(genres);
        expected.add(0, songs);
        assertEquals(expected, tabs(main));
    }
}
