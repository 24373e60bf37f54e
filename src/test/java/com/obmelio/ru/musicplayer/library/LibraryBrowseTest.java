/*
 * Robolectric tests that put three two-second WAV files on the host device, launch the library
 * screen through StartRunner, and browse each tab by tapping rows. The helper open shows a tab,
 * taps the given rows in turn and checks that each tap pushed exactly one back-stack entry, then
 * returns the rows of the newest list as StartRunner.rows renders them. The helper backToTab pops
 * those entries one at a time, so the next open with taps starts from an empty back stack.
 */
package com.obmelio.ru.musicplayer.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.ImageView;

import com.obmelio.HDLibrary;
import com.obmelio.host.HostDevice;
import com.obmelio.host.StartRunner;
import com.obmelio.ru.musicplayer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Browsing the library by each tab: a tapped row pushes the next list, back pops it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryBrowseTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private LibraryListActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Each file lasts two seconds, so each track row reads 0:02 and the two-track album totals
        // 0:04. Two artist folders give two artists and two albums.
        HostDevice.putWav("Alpha/First Album/01 Opening.wav", 2);
        HostDevice.putWav("Alpha/First Album/02 Second Song.wav", 2);
        HostDevice.putWav("Beta/Other Album/01 Third.wav", 2);
        // The files are put before the launch, and every expectation below counts all three of
        // them.
        mActivity = StartRunner.launch(null);
    }

    private List<String> rows() {
        return StartRunner.rows(StartRunner.list(mActivity));
    }

    /** Shows the tab, taps the rows with the texts in turn, and gives the rows of the last list. */
    private List<String> open(int tabTitle, String... taps) throws Exception {
        StartRunner.showTab(mActivity, mApp.getString(tabTitle));
        for (String text : taps) StartRunner.tap(mActivity, text);
        // Each tap must push one list. For example, open(genres, "Unknown", "Beta", "Other Album")
        // expects three entries. The count also only holds if the back stack was empty when open
        // began.
        assertEquals(taps.length, mActivity.getSupportFragmentManager().getBackStackEntryCount());
        return rows();
    }

    /** Goes back through the pushed lists to the tab. */
    private void backToTab() throws Exception {
        // The back stack is re-read only after settle, so a pop still under way is not counted
        // twice.
        while (mActivity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            mActivity.onBackPressed();
            StartRunner.settle(mActivity);
        }
    }

    @Test
    public void artistsAndGenresLeadToAlbumsThenTracks() throws Exception {
        // These are the header row of Beta's album followed by its single track. The four paths
        // below that end at this album all expect these rows.
        List<String> tracks = List.of("Other Album | Beta | 1 track/0:02", "1 | Third | 0:02 | WAV");
        assertEquals(List.of("Alpha | 1 album / 2 tracks", "Beta | 1 album / 1 track"), open(R.string.ONKTitleArtists));
        // An artist's album list starts with an "All songs" row ahead of the albums.
        assertEquals(List.of("All songs", "Other Album | Beta"), open(R.string.ONKTitleArtists, "Beta"));
        // This tap is made outside open, so the track list sits one level above the artist's
        // albums when the icon is clicked.
        StartRunner.tap(mActivity, "Other Album");
        assertEquals(tracks, rows());
        // The action bar's icon goes back as the back key does.
        View icon = mActivity.getActionBar().getCustomView().findViewById(R.id.layout_album_art_container);
        assertTrue(icon.isShown());
        icon.performClick();
        StartRunner.settle(mActivity);
        // One click pops one level, back to Beta's album list.
        assertEquals(List.of("All songs", "Other Album | Beta"), rows());
        backToTab();
        assertEquals(tracks, open(R.string.ONKTitleAlbumArtists, "Beta", "Other Album"));
        backToTab();
        // With these files the genre tab has a single "Unknown" row. That genre leads to artists,
        // then albums, then tracks.
        assertEquals(List.of("Unknown"), open(R.string.ONKStringGenres));
        assertEquals(tracks, open(R.string.ONKStringGenres, "Unknown", "Beta", "Other Album"));
        backToTab();
        // Under composers, "Unknown" leads straight to the albums, with no artist level in
        // between.
        assertEquals(tracks, open(R.string.ONKStringComposers, "Unknown", "Other Album"));
    }

    @Test
    public void albumsFormatsSongsAndPlaylistsListTheirTracks() throws Exception {
        assertEquals(List.of("First Album | Alpha", "Other Album | Beta"), open(R.string.ONKTitleAlbums));
        // The header shows 2 tracks and their sum, 0:02 + 0:02 = 0:04.
        assertEquals(List.of("First Album | Alpha | 2 tracks/0:04", "1 | Opening | 0:02 | WAV", "2 | Second Song | 0:02 | WAV"),
                open(R.string.ONKTitleAlbums, "First Album"));
        backToTab();
        // All three files are WAV, so the format tab holds one row.
        assertEquals(List.of("WAV"), open(R.string.ONKTitleFormat));
        List<String> songs = List.of("Opening | First Album / Alpha | WAV", "Second Song | First Album / Alpha | WAV",
                "Third | Other Album / Beta | WAV");
        assertEquals(songs, open(R.string.ONKTitleFormat, "WAV"));
        backToTab();
        // No compilations among these files, so the list is empty; the songs tab then lists the
        // same rows as the WAV format list.
        assertEquals(List.of(), open(R.string.ONKStringCompilations));
        assertEquals(songs, open(R.string.ONKTitleSongs));

        HDLibrary lib = HDLibrary.getSharedLibrary();
        // A one-slot array lets the callback store the new playlist id. waitForCompletion ensures
        // it is set before mix[0] is read on the next line.
        long[] mix = {0};
        lib.createPlaylist("Mix", (ok, id) -> mix[0] = id).waitForCompletion();
        // The test expects this call to add all three library songs to the playlist.
        lib.addContentsToPlaylist(mix[0], null, null, null, null, null, null, "CONTENT_TITLE_KEY", null).waitForCompletion();
        // Only the third row is checked, and only its start and end; the middle of the row is left
        // unchecked.
        String mixRow = open(R.string.ONKTitlePlaylists).get(2);
        assertTrue(mixRow, mixRow.startsWith("Mix | ") && mixRow.endsWith(" | 3 tracks"));
        // Playlist track rows show the duration where other song lists show the format.
        assertEquals(List.of("Opening | First Album / Alpha | 0:02", "Second Song | First Album / Alpha | 0:02",
                "Third | Other Album / Beta | 0:02"), open(R.string.ONKTitlePlaylists, "Mix"));
    }

    /** The drawable of the folder icon in the row that shows the text. */
    private int icon(String text) throws Exception {
        // LibraryScreen.row waits up to 10 s for the row and throws an AssertionError listing the
        // texts it did find. The shadow then reports which drawable resource the icon was created
        // from.
        ImageView icon = LibraryScreen.row(StartRunner.list(mActivity), text).findViewById(R.id.image_view_folder_icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theFolderTabBrowsesTheStorageThenItsFolders() throws Exception {
        // The storage row's text is not fixed, so it is read from the first row and reused for the
        // tap and the icon check.
        String storage = open(R.string.str_tab_title_folder).get(0);
        assertEquals(R.drawable.folder_list_internal_storage_icon, icon(storage));
        String all = mApp.getString(R.string.str_directory_entry_list_all_songs_play);
        assertEquals(List.of(all, "Music"), open(R.string.str_tab_title_folder, storage));
        assertEquals(R.drawable.folder_list_folder_icon, icon("Music"));
        StartRunner.tap(mActivity, "Music");
        // Folder rows mirror the file paths under Music, one level per tap.
        assertEquals(List.of(all, "Alpha", "Beta"), rows());
        StartRunner.tap(mActivity, "Alpha");
        StartRunner.tap(mActivity, "First Album");
        // Files are listed by title, not by file name: "01 Opening.wav" shows as "Opening".
        assertEquals(List.of(all, "Opening", "Second Song"), rows());
        // One back press pops one folder level.
        mActivity.onBackPressed();
        StartRunner.settle(mActivity);
        assertEquals(List.of(all, "First Album"), rows());
    }
}
