package com.obmelio.ru.musicplayer.playlist;

import static com.obmelio.ru.musicplayer.library.LibraryScreen.launch;
import static com.obmelio.ru.musicplayer.library.LibraryScreen.more;
import static com.obmelio.ru.musicplayer.library.LibraryScreen.press;
import static com.obmelio.ru.musicplayer.library.LibraryScreen.row;
import static com.obmelio.ru.musicplayer.library.LibraryScreen.settle;
import static com.obmelio.ru.musicplayer.library.LibraryScreen.tab;
import static com.obmelio.ru.musicplayer.library.LibraryScreen.tap;
import static com.obmelio.ru.musicplayer.library.LibraryScreen.titles;
import static com.obmelio.ru.musicplayer.library.LibraryScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import com.obmelio.HDLibrary;
import com.obmelio.MediaItemList;
import com.obmelio.host.HostDevice;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.library.AlbumsListFragment;
import com.obmelio.ru.musicplayer.library.LibraryListActivity;
import com.obmelio.ru.musicplayer.library.LibrarySearchActivity;
import com.obmelio.ru.musicplayer.library.PlaylistsListFragment;
import com.obmelio.ru.musicplayer.library.SongsListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** J11: adding to a playlist from the lists' and the search's popups, and the name it asks for. */
@RunWith(RobolectricTestRunner.class)
public class AddPlaylistDialogFragmentTest {

    /** The dialog the popup opened under the fragment, and its list of playlists. */
    private static ListView dialogList(Fragment host) {
        AddPlaylistDialogFragment dialog = (AddPlaylistDialogFragment) host.getChildFragmentManager()
                .findFragmentByTag("AddPlaylistDialogFragment");
        return ((PlaylistsListFragment) dialog.getChildFragmentManager().findFragmentById(R.id.content_fragment))
                .getListView();
    }

    private static List<String> mix() {
        AtomicReference<MediaItemList> list = new AtomicReference<>();
        HDLibrary library = HDLibrary.getSharedLibrary();
        library.getPlaylistsWithoutAndroidPlaylistAsync("Mix", "", (s, l) -> list.set(l)).waitForCompletion();
        library.getPlaylistContentsAsync(list.get().get(0).getLong(110), (s, l) -> list.set(l)).waitForCompletion();
        return titles(list.get());
    }

    private static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void popupsAddToANewOrAChosenPlaylist() throws Exception {
        HostDevice.putWav("Alpha/First Album/01 Opening.wav", 1);
        HostDevice.putWav("Alpha/First Album/02 Second Song.wav", 1);
        HostDevice.putWav("Beta/Other Album/01 Third.wav", 1);
        LibraryListActivity main = launch(3).get();

        SongsListFragment songs = tab(main, SongsListFragment.class);
        more(songs.getListView(), "Third", R.id.library_list_menu_add_playlist);
        ((AddPlaylistDialogFragment) songs.getChildFragmentManager().findFragmentByTag("AddPlaylistDialogFragment"))
                .getDialog().findViewById(R.id.button_new_playlist).performClick();
        settle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.Dialog_EditText_Name)).setText("Mix");
        press(AlertDialog.BUTTON_POSITIVE);
        waitForToast("1 songs added to Mix");

        AlbumsListFragment albums = tab(main, AlbumsListFragment.class);
        more(albums.getListView(), "First Album", R.id.library_list_menu_add_playlist);
        tap(dialogList(albums), "Mix");
        waitForToast("2 songs added to Mix");
        assertEquals(List.of("Third", "Opening", "Second Song"), mix());

        shadowOf(main).clickMenuItem(R.id.menu_search);
        FragmentActivity search = Robolectric.buildActivity(LibrarySearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("Opening", false);
        ListView results = search.findViewById(R.id.list_view);
        more(results, "Opening", R.id.library_list_menu_add_playlist);
        tap(dialogList(search.getSupportFragmentManager().findFragmentById(R.id.content_fragment)), "Mix");
        waitForToast("1 songs added to Mix");
        assertEquals(List.of("Third", "Opening", "Second Song", "Opening"), mix());
    }

    /** A screen that renames playlists with the dialog. */
    public static class Renaming extends FragmentActivity implements InputPlaylistNameDialogFragment.EditPlaylistName {
        @Override
        public void editPlaylistName(String name, android.os.Bundle bundle) {
        }

        @Override
        public void dialogClose() {
        }
    }

    /** The name is taken only when it holds more than spaces (ideographic ones included). */
    @Test
    public void aNameOfOnlySpacesIsNotTaken() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(Renaming.class);
        InputPlaylistNameDialogFragment.getEditInstance(1L, "", null)
                .show(activity.getSupportFragmentManager(), "InputPlaylistNameDialogFragment");
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.Dialog_EditText_Name);
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        name.setText(" \t\u3000 ");
        assertFalse(ok.isEnabled());
        name.setText(" a ");
        assertTrue(ok.isEnabled());
        name.setText("");
        assertFalse(ok.isEnabled());
    }
}
