/*
 * Checks the playlists tab through the UI and the shared library: a playlist is made, given a
 * song, renamed, copied, reordered in edit mode and deleted. A picture returned by another app
 * becomes a playlist's image, and going back to album art removes it. A last test checks how the
 * playlists adapter maps list rows onto its MediaItemList. newPlaylist is a shared helper that
 * creates a playlist by name. playlists() reads the names straight from the library, so the tests
 * can compare what is saved with what is shown.
 */
package com.obmelio.ru.musicplayer.library;

import static com.obmelio.ru.musicplayer.library.LibraryScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.obmelio.HDLibrary;
import com.obmelio.MediaItemList;
import com.obmelio.MediaItemProperty;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.graphics.PlaylistDrawable;
import com.obmelio.ru.musicplayer.view.PlaylistImageContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The playlists tab makes, renames, copies, orders and deletes playlists and sets their pictures. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagementTest {

    /** New, then done: the name asked for makes the playlist. */
    static void newPlaylist(LibraryListActivity main, String name) throws InterruptedException {
        // Clicking "new" and then edit opens the naming prompt, which typeName answers.
        PlaylistsListFragment playlists = tab(main, PlaylistsListFragment.class);
        row(playlists.getListView(), main.getString(R.string.ONKEditButtonTitle))
                .findViewById(R.id.text_view_new).performClick();
        settle();
        top(main, PlaylistContentsFragment.class).getView().findViewById(R.id.text_view_edit).performClick();
        settle();
        typeName(name);
    }

    static List<String> playlists() {
        // The library reports its playlists through a callback; the callback fills this reference,
        // and waitForCompletion is called before it is read.
        AtomicReference<MediaItemList> list = new AtomicReference<>();
        HDLibrary.getSharedLibrary().getPlaylistsWithoutAndroidPlaylistAsync(null, "", (s, l) -> list.set(l))
                .waitForCompletion();
        List<String> names = new java.util.ArrayList<>();
        // Names come out in the library's own order, which the reorder test relies on.
        for (int i = 0; i < list.get().getLength(); i++) names.add(list.get().get(i).getString(MediaItemProperty.Playlist));
        return names;
    }

    @Test
    public void playlistsAreMadeRenamedCopiedOrderedAndDeleted() throws Exception {
        putSongs("Alpha/First Album/01 Opening", "Beta/Other Album/01 Third");
        LibraryListActivity main = launch(2).get();
        newPlaylist(main, "Road");
        SongsListFragment songs = tab(main, SongsListFragment.class);
        // The song's row menu offers "add to playlist", and the choice list then names the
        // playlist to add to.
        more(songs.getListView(), "Third", R.id.library_list_menu_add_playlist);
        tap(playlistChoice(songs), "Road");

        PlaylistsListFragment list = tab(main, PlaylistsListFragment.class);
        more(list.getListView(), "Road", R.id.library_list_menu_change_playlist_name);
        typeName("Road trip");
        // The copy is named "Copy" and is expected to carry the song Third, so copying takes the
        // contents along.
        more(list.getListView(), "Road trip", R.id.library_list_menu_copy_playlist);
        typeName("Copy");
        row(list.getListView(), "Copy");
        assertEquals(List.of("Road trip", "Copy"), playlists());
        assertEquals(List.of("Third"), contents("Copy"));

        // Edit mode: the copy dragged above the first playlist (after the section and edit rows).
        row(list.getListView(), main.getString(R.string.ONKEditButtonTitle)).findViewById(R.id.text_view_edit).performClick();
        settle();
        // Rows 0 and 1 are the section and edit rows, so row 2 is "Road trip" and row 3 is "Copy";
        // dropping 3 onto 2 puts "Copy" first.
        drop(list.getListView(), 3, 2);
        // The new order reaches the library asynchronously, so the names are polled until they
        // match.
        waitFor(() -> playlists().equals(List.of("Copy", "Road trip")));
        // In edit mode the same row is labelled with the done title, and its edit button leaves
        // edit mode.
        row(list.getListView(), main.getString(R.string.ONKDoneButtonTitle)).findViewById(R.id.text_view_edit).performClick();
        settle();

        // Deleting is confirmed with the positive button; both the library and the list's texts
        // are then checked.
        more(list.getListView(), "Copy", R.id.library_list_menu_delete);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> playlists().equals(List.of("Road trip")));
        assertTrue(!texts(list.getListView()).contains("Copy"));
    }

    @Test
    public void aPictureChosenInAnotherAppShowsAsThePlaylistsImage() throws Exception {
        putSongs("Alpha/First Album/01 Opening");
        LibraryListActivity main = launch(1).get();
        newPlaylist(main, "Pictures");
        tap(tab(main, PlaylistsListFragment.class).getListView(), "Pictures");
        PlaylistContentsFragment contents = top(main, PlaylistContentsFragment.class);
        contents.getView().findViewById(R.id.text_view_edit).performClick();
        settle();
        contents.getView().findViewById(R.id.image_view_select).performClick();
        settle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        settle();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        // A 32×32 bitmap filled with one colour is saved as lossless PNG, so any pixel read back
        // must match that colour.
        Bitmap picture = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff336699);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The content resolver is given the PNG for this URI, so the playlist reads it as if
        // another app had shared it.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
        contents.getView().findViewById(R.id.text_view_edit).performClick();
        // Edit mode is left and back is pressed to return to the playlists list, where the row's
        // image is checked.
        main.onBackPressed();

        PlaylistImageContainer image = row(tab(main, PlaylistsListFragment.class).getListView(), "Pictures")
                .findViewById(R.id.container_image_playlist);
        // The row is polled until it no longer shows a PlaylistDrawable, meaning the picture has
        // loaded.
        waitFor(() -> !(image.getImageDrawable() instanceof PlaylistDrawable));
        Drawable shown = image.getImageDrawable();
        assertEquals(0xff336699, ((BitmapDrawable) shown).getBitmap().getPixel(1, 1));
        // The picture is kept as a file whose path is stored on the playlist.
        File art = new File(playlist("Pictures").getString(MediaItemProperty.PlaylistArtFilePath));
        assertTrue(art.exists());

        // Back to the album art: the picture goes.
        tap(tab(main, PlaylistsListFragment.class).getListView(), "Pictures");
        contents = top(main, PlaylistContentsFragment.class);
        contents.getView().findViewById(R.id.text_view_edit).performClick();
        contents.getView().findViewById(R.id.image_view_select).performClick();
        settle();
        // The dialog's second item returns to album art; the stored path becomes null and the file
        // is deleted.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        waitFor(() -> playlist("Pictures").getString(MediaItemProperty.PlaylistArtFilePath) == null);
        assertTrue(!art.exists());
    }

    /** The playlists list's rows map past its two leading rows onto the list, which erases and moves in place. */
    @Test
    public void rowsAreErasedAndMovedInTheAdaptersMediaItemList() {
        // The adapter is built with null and given four items directly, with no screen involved.
        MediaItemList list = items("A", "B", "C", "D");
        PlaylistsListAdapter adapter = new PlaylistsListAdapter(null);
        adapter.setMediaItemList(list);
        // Six rows for four items: two leading rows come first, so row 2 maps to item 0.
        assertEquals(6, adapter.getCount());
        assertEquals(0, adapter.getItemDisplayPosition(2));

        // Row 3 is item 1, "B", which is erased from the list itself.
        adapter.removeItemAt(3);
        assertEquals(List.of("A", "C", "D"), titles(list));
        // Rows 4 and 2 map to items 2 and 0, so "D" moves to the front: D, A, C.
        list.moveItem(adapter.getItemDisplayPosition(4), adapter.getItemDisplayPosition(2));
        assertEquals(List.of("D", "A", "C"), titles(list));
    }
}
