/*
 * Drives the library screen under Robolectric to check what a playlist holds. In the first test,
 * songs are picked in the multi-picker and handed back to the main screen as an activity result,
 * then deleted, reordered and saved under a name. The second imports a playlist file from the
 * music folder, and the third picks songs from an external playlist inside the picker. Each test
 * puts its songs before launching. openPicker stores the started-for-result request in a
 * one-element array so the caller can later hand the picker's result back against that same
 * request.
 */
package com.obmelio.ru.musicplayer.library;

import static com.obmelio.ru.musicplayer.library.LibraryScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.obmelio.host.HostDevice;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.playlist.MultiPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** A playlist's songs, added through the multi-picker, removed, reordered, or imported. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistContentsTest {

    /** "Add songs" of the playlist on top: the picker opens for a result while the main screen waits. */
    private static MultiPickerActivity openPicker(ActivityController<LibraryListActivity> main,
                                                  ShadowActivity.IntentForResult[] request) throws InterruptedException {
        // Clicking the common row of the topmost contents fragment is what asks for the picker;
        // the shadow then reports that request as the next activity started for a result.
        top(main.get(), PlaylistContentsFragment.class).getView().findViewById(R.id.layout_common_row).performClick();
        request[0] = shadowOf(main.get()).getNextStartedActivityForResult();
        // The main screen is paused and stopped while the picker covers it; the test later calls
        // restart().resume() to bring it back.
        main.pause().stop();
        // The picker is built from the very intent the main screen asked for, so its result
        // matches that request.
        return start(MultiPickerActivity.class, request[0].intent);
    }

    @Test
    public void songsPickedAreAddedThenRemovedAndReordered() throws Exception {
        putSongs("Alpha/First Album/01 Opening", "Beta/Other Album/01 Third", "Gamma/Live/01 Encore");
        // The argument to launch equals the number of songs put here, as it does in the other
        // tests.
        ActivityController<LibraryListActivity> main = launch(3);
        // The row labelled with the edit title carries the "new" button that starts an empty
        // playlist.
        row(tab(main.get(), PlaylistsListFragment.class).getListView(), main.get().getString(R.string.ONKEditButtonTitle))
                .findViewById(R.id.text_view_new).performClick();
        settle();
        // A one-element array lets openPicker return the picker and still give back the request.
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        MultiPickerActivity picker = openPicker(main, request);
        SongsListFragment songs = tab(picker, SongsListFragment.class);
        // The songs are tapped as Third, Encore, Opening, and the playlist is later expected in
        // that same order rather than in list order.
        tap(songs.getListView(), "Third");
        tap(songs.getListView(), "Encore");
        tap(songs.getListView(), "Opening");
        picker.findViewById(R.id.text_view_save).performClick();
        // Save finishes the picker, so the test polls until it is finishing before reading its
        // result.
        waitFor(picker::isFinishing);
        // The insert count equals the three taps; 0 is the default, so a missing extra fails the
        // check.
        assertEquals(3, shadowOf(picker).getResultIntent().getIntExtra(MultiPickerActivity.RESULT_INSERT_COUNT, 0));
        // The shadow does not pass results between activities on its own, so the picker's code and
        // intent are delivered to the main screen against the original request.
        shadowOf(main.get()).receiveResult(request[0].intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        main.restart().resume();

        PlaylistContentsFragment playlist = top(main.get(), PlaylistContentsFragment.class);
        row(playlist.getListView(), "Opening");
        // Rows also show texts containing ':' or '/'; dropping those leaves only the song titles.
        assertEquals(List.of("Third", "Encore", "Opening"), texts(playlist.getListView()).stream()
                .filter(t -> !t.contains(":") && !t.contains("/")).toList());
        // Deleting asks for confirmation, which the positive button gives. That leaves Third,
        // Opening, and moving row 1 to row 0 then gives Opening, Third, as checked after saving.
        row(playlist.getListView(), "Encore").findViewById(R.id.image_button_delete).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        drop(playlist.getListView(), 1, 0);
        // The edit button asks for a name, and typeName saves the playlist as "Mix".
        playlist.getView().findViewById(R.id.text_view_edit).performClick();
        settle();
        typeName("Mix");
        assertEquals(List.of("Opening", "Third"), contents("Mix"));

        // Leaving the picker asks first; discarding closes it without a result.
        tap(tab(main.get(), PlaylistsListFragment.class).getListView(), "Mix");
        // Edit mode is entered again so that openPicker can reach the add row.
        top(main.get(), PlaylistContentsFragment.class).getView().findViewById(R.id.text_view_edit).performClick();
        settle();
        picker = openPicker(main, request);
        // Back does not close the picker straight away; a dialog asks first, so it is still open
        // after settling.
        picker.onBackPressed();
        settle();
        assertTrue(!picker.isFinishing());
        // The positive button discards, and the picker finishes with RESULT_CANCELED and no songs.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void anExternalPlaylistFileIsImported() throws Exception {
        putSongs("Alpha/First Album/01 Opening", "Beta/Other Album/01 Third");
        File m3u = new File(HostDevice.musicDir(), "Lists/Road.m3u");
        m3u.getParentFile().mkdirs();
        Files.write(m3u.toPath(), "#EXTM3U\n../Beta/Other Album/01 Third.wav\n../Alpha/First Album/01 Opening.wav\n"
                .getBytes());
        LibraryListActivity main = launch(2).get();
        PlaylistsListFragment playlists = tab(main, PlaylistsListFragment.class);
        row(playlists.getListView(), "External");
        tap(playlists.getListView(), "Road");
        PlaylistContentsFragment external = top(main, PlaylistContentsFragment.class);
        row(external.getListView(), "Opening");
        waitFor(() -> external.getView().findViewById(R.id.import_playlist_button_id).isEnabled());
        external.getView().findViewById(R.id.import_playlist_button_id).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("2 songs added to Road", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Third", "Opening"), contents("Road"));
    }

    /** The picker's playlists tab opens a playlist whose songs are picked with check boxes. */
    @Test
    public void songsArePickedFromAnotherPlaylist() throws Exception {
        putSongs("Alpha/First Album/01 Opening", "Beta/Other Album/01 Third");
        File m3u = new File(HostDevice.musicDir(), "Lists/Road.m3u");
        m3u.getParentFile().mkdirs();
        Files.write(m3u.toPath(), "#EXTM3U\n../Beta/Other Album/01 Third.wav\n".getBytes());
        ActivityController<LibraryListActivity> main = launch(2);
        row(tab(main.get(), PlaylistsListFragment.class).getListView(), main.get().getString(R.string.ONKEditButtonTitle))
                .findViewById(R.id.text_view_new).performClick();
        settle();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        MultiPickerActivity picker = openPicker(main, request);
        PlaylistsListFragment lists = tab(picker, PlaylistsListFragment.class);
        row(lists.getListView(), "External");
        tap(lists.getListView(), "Road");
        PlaylistContentsFragment road = top(picker, PlaylistContentsFragment.class);
        tap(road.getListView(), "Third");
        picker.findViewById(R.id.text_view_save).performClick();
        waitFor(picker::isFinishing);
        assertEquals(1, shadowOf(picker).getResultIntent().getIntExtra(MultiPickerActivity.RESULT_INSERT_COUNT, 0));
    }
}
