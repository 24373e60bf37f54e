/*
 * Puts three songs in the library, opens the list screen, and adds songs to a playlist from three
 * popups: a song row, an album row and a search result. The first add creates the playlist Mix
 * through the new-playlist dialog, after checking that a name made only of whitespace keeps the OK
 * button disabled. The later adds pick Mix from the choice list. After each add, the test waits
 * for the toast giving the count, then checks the playlist's contents and their order. putSongs,
 * launch, tab, more, tap, playlistChoice, typeName, settle and contents come from the static
 * import of LibraryScreen.
 */
package com.obmelio.ru.musicplayer.playlist;

import static com.obmelio.ru.musicplayer.library.LibraryScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.library.AlbumsListFragment;
import com.obmelio.ru.musicplayer.library.LibraryListActivity;
import com.obmelio.ru.musicplayer.library.LibrarySearchActivity;
import com.obmelio.ru.musicplayer.library.SongsListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Adding to a playlist from the lists' and the search's popups, and the name it asks for. */
@RunWith(RobolectricTestRunner.class)
public class AddPlaylistDialogFragmentTest {

    /**
     * Polls until the latest toast text equals the given text, so each add has finished before the
     * next step.
     */
    private static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void popupsAddToANewOrAChosenPlaylist() throws Exception {
        putSongs("Alpha/First Album/01 Opening",
                "Alpha/First Album/02 Second Song", "Beta/Other Album/01 Third");
        LibraryListActivity main = launch(3).get();

        SongsListFragment songs = tab(main, SongsListFragment.class);
        more(songs.getListView(), "Third", R.id.library_list_menu_add_playlist);
        ((AddPlaylistDialogFragment) songs.getChildFragmentManager().findFragmentByTag("AddPlaylistDialogFragment"))
                .getDialog().findViewById(R.id.button_new_playlist).performClick();
        settle();
        // the name is taken only when it holds more than spaces (ideographic ones included)
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.Dialog_EditText_Name)).setText(" \t\u3000 ");
        assertFalse(name.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        typeName("Mix");
        waitForToast("1 songs added to Mix");

        AlbumsListFragment albums = tab(main, AlbumsListFragment.class);
        more(albums.getListView(), "First Album", R.id.library_list_menu_add_playlist);
        tap(playlistChoice(albums), "Mix");
        // The album's two songs follow Third in track order, so the count is 2.
        waitForToast("2 songs added to Mix");
        assertEquals(List.of("Third", "Opening", "Second Song"), contents("Mix"));

        shadowOf(main).clickMenuItem(R.id.menu_search);
        FragmentActivity search = start(LibrarySearchActivity.class, shadowOf(main).getNextStartedActivity());
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("Opening", false);
        ListView results = search.findViewById(R.id.list_view);
        more(results, "Opening", R.id.library_list_menu_add_playlist);
        tap(playlistChoice(search.getSupportFragmentManager().findFragmentById(R.id.content_fragment)), "Mix");
        waitForToast("1 songs added to Mix");
        // Adding a song that is already in the playlist appends it again, so Opening appears
        // twice.
        assertEquals(List.of("Third", "Opening", "Second Song", "Opening"), contents("Mix"));
    }
}
