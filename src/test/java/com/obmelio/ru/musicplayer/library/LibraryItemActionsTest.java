/*
 * Robolectric tests that start the library screen as from the launcher through
 * LibraryScreen.launch, which returns only once the library holds the given number of songs. Taps
 * on rows start the player and fill the queue; popup items change the queue or delete content.
 * Deletes are confirmed with the dialog's positive button, and waitFor polls the library count
 * because deletes finish later. Each setUp puts four one-second songs; the second test adds two
 * more, hence launch(6).
 */
package com.obmelio.ru.musicplayer.library;

import static com.obmelio.ru.musicplayer.library.LibraryScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.obmelio.HDLibrary;
import com.obmelio.host.HostDevice;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.player.hfplayer.PlayerArtWorkHfPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/** The rows' popups and taps on the main screen's lists, started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LibraryItemActionsTest {
    @Before
    public void setUp() throws Exception {
        putSongs("Alpha/First Album/01 Opening",
                "Alpha/First Album/02 Second Song", "Beta/Other Album/01 Third", "Gamma/Live/01 Encore");
    }

    /**
     * getNextStartedActivity consumes the intent it returns, so each start is checked once. A
     * later null means nothing new was started.
     */
    private static void assertPlayerStarted(LibraryListActivity main) {
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerArtWorkHfPlayerActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void playQueueAndReplaceAnEditedQueueAfterConfirmation() throws Exception {
        // The argument is the song count launch waits for: the four songs from setUp.
        LibraryListActivity main = launch(4).get();
        SongsListFragment songs = tab(main, SongsListFragment.class);

        tap(songs.getListView(), "Opening");
        assertPlayerStarted(main);
        // Tapping one song queues the whole songs list in its shown order, not just that song.
        assertEquals(List.of("Encore", "Opening", "Second Song", "Third"), queue());

        more(songs.getListView(), "Third", R.id.library_list_menu_play_next);
        more(songs.getListView(), "Encore", R.id.library_list_menu_add_queue);
        // Traced: [Encore, Opening, Second Song, Third]. Play next puts Third after Opening,
        // giving [Encore, Opening, Third, Second Song, Third]. Add to queue then appends Encore,
        // for six items.
        assertEquals(List.of("Encore", "Opening", "Third", "Second Song", "Third", "Encore"), queue());

        // The queue was edited: playing another list asks first, and cancel keeps the queue.
        tap(songs.getListView(), "Second Song");
        // No player start yet, because the confirmation dialog is showing instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        // In this dialog the positive button keeps the edited queue, so its six items remain. The
        // negative button used below replaces the queue.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(6, queue().size());
        more(songs.getListView(), "Second Song", R.id.library_list_menu_replace_queue);
        press(AlertDialog.BUTTON_NEGATIVE);
        // Replace queue leaves only the chosen song.
        assertEquals(List.of("Second Song"), queue());
    }

    @Test
    public void deletesRemoveFromTheLibraryAndTheFolderPlaysAndDeletesFiles() throws Exception {
        // Each added song has its own artist and album, so deleting by artist or album artist
        // removes exactly one song.
        putSongs("Delta/Solo/01 Alone", "Epsilon/Duo/01 Pair");
        LibraryListActivity main = launch(6).get();
        HDLibrary library = HDLibrary.getSharedLibrary();

        SongsListFragment songs = tab(main, SongsListFragment.class);
        more(songs.getListView(), "Encore", R.id.library_list_menu_delete);
        press(AlertDialog.BUTTON_POSITIVE);
        // The count drops 6 to 5, and the file is also removed from the Music folder.
        waitFor(() -> library.getContentsCount() == 5);
        assertFalse(new File(HostDevice.musicDir(), "Gamma/Live/01 Encore.wav").exists());
        assertFalse(texts(songs.getListView()).contains("Encore"));

        AlbumsListFragment albums = tab(main, AlbumsListFragment.class);
        // Other Album holds only Third, so 5 to 4. Deleting Delta then gives 3, and Epsilon gives
        // 2, leaving Opening and Second Song.
        more(albums.getListView(), "Other Album", R.id.library_list_menu_delete);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> library.getContentsCount() == 4);

        ArtistsListFragment artists = tab(main, ArtistsListFragment.class);
        more(artists.getListView(), "Delta", R.id.library_list_menu_delete);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> library.getContentsCount() == 3);
        AlbumArtistsListFragment albumArtists = tab(main, AlbumArtistsListFragment.class);
        more(albumArtists.getListView(), "Epsilon", R.id.library_list_menu_delete);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> library.getContentsCount() == 2);

        // The folder tab: the storage, then Music, then a folder whose subfolders play at once.
        StorageListFragment storages = tab(main, StorageListFragment.class);
        tap(storages.getListView(), texts(storages.getListView()).get(0));
        // top settles, then takes whatever fragment fills content_fragment, which is the folder
        // list pushed by the last tap.
        tap(top(main, DirectoryEntryListFragment.class).getListView(), "Music");
        tap(top(main, DirectoryEntryListFragment.class).getListView(), "Alpha");
        DirectoryEntryListFragment alpha = top(main, DirectoryEntryListFragment.class);
        // In Alpha, the play-all row queues the songs of its subfolder First Album. The queue
        // fills later, hence waitFor before the player check.
        tap(alpha.getListView(), main.getString(R.string.str_directory_entry_list_all_songs_play));
        waitFor(() -> queue().size() == 2);
        assertPlayerStarted(main);
        assertEquals(List.of("Opening", "Second Song"), queue());

        tap(alpha.getListView(), "First Album");
        DirectoryEntryListFragment album = top(main, DirectoryEntryListFragment.class);
        // Deleting from a folder list removes the file on disk, and the list refreshes to show
        // only the remaining song.
        more(album.getListView(), "Second Song", R.id.library_list_menu_delete);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(HostDevice.musicDir(), "Alpha/First Album/02 Second Song.wav").exists());
        // No dialog may remain on screen after the delete.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of(main.getString(R.string.str_directory_entry_list_all_songs_play), "Opening"),
                texts(album.getListView()));
    }
}
