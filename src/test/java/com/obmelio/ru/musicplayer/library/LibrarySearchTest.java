/*
 * Robolectric tests of the search screen, reached from the main menu, from ACTION_SEARCH and
 * media-search intents, and through the adapter directly. The helper search sets the query without
 * submitting it and runs the host for 500 ms, so results come from the text change alone. Screens
 * are built with LibraryScreen.start, so the window is visible by the time it resumes. Three
 * one-second songs are put in setUp, and the tests that launch wait for those three.
 */
package com.obmelio.ru.musicplayer.library;

import static com.obmelio.ru.musicplayer.library.LibraryScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.obmelio.HDLibrary;
import com.obmelio.MediaItemProperty;
import com.obmelio.host.HostDevice;
import com.obmelio.ru.musicplayer.library.LibrarySearchAdapter.SearchListItem;
import com.obmelio.ru.musicplayer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The search screen from the main menu and from other apps' search intents. */
@RunWith(RobolectricTestRunner.class)
public class LibrarySearchTest {

    @Before
    public void setUp() throws Exception {
        putSongs("Alpha/First Album/01 Opening",
                "Alpha/First Album/02 Second Song", "Beta/Other Album/01 Third");
    }

    /**
     * Passing false to setQuery does not submit the query.
     */
    private static ListView search(LibrarySearchActivity activity, String word) throws InterruptedException {
        ListView list = activity.findViewById(R.id.list_view);
        ((SearchView) activity.findViewById(R.id.search_view)).setQuery(word, false);
        // The condition is never true, so the host always runs the full 500 ms.
        HostDevice.runUntil(() -> false, 500);
        return list;
    }

    /**
     * The no-result notice counts as shown only while its layout is VISIBLE.
     */
    private static boolean noResults(LibrarySearchActivity activity) {
        return activity.findViewById(R.id.layout_result_zero).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theMainMenuSearchShowsSectionsAndOpensTheTappedList() throws Exception {
        LibraryListActivity main = launch(3).get();
        // The playlist is created straight in the library after the sync, with no callback, so it
        // can show among the results.
        HDLibrary.getSharedLibrary().createPlaylist("Road songs", null).waitForCompletion();
        shadowOf(main).clickMenuItem(R.id.menu_search);
        LibrarySearchActivity activity = start(LibrarySearchActivity.class, shadowOf(main).getNextStartedActivity());
        // Both services it binds reach it: the player for playing, the downloader for its notices.
        waitFor(() -> activity.getPlaylistPlayer() != null
                && ReflectionHelpers.callInstanceMethod(activity, "getDownloaderService") != null);

        // An empty word shows nothing, not even the no-result notice.
        ListView list = search(activity, "");
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(!noResults(activity));

        // "o" matches Other Album, Opening, Second Song and Road songs, but no artist. Each
        // matching section starts with a count row ("1 album", "2 songs", "1 playlist").
        list = search(activity, "o");
        // Waiting for the last section's row ensures all sections have loaded before the texts are
        // read; only the first 12 are compared.
        row(list, "Road songs");
        assertEquals(List.of("1 album", "Other Album", "Beta", "2 songs", "Opening", "First Album / Alpha", "WAV",
                "Second Song", "First Album / Alpha", "WAV", "1 playlist", "Road songs"), texts(list).subList(0, 12));

        // The tapped album opens its track list inside the search screen's content area.
        tap(list, "Other Album");
        TrackListFragment tracks = top(activity, TrackListFragment.class);
        row(tracks.getListView(), "Third");
        // Back returns to the search fragment with its results still listed.
        activity.onBackPressed();
        top(activity, LibrarySearchFragment.class);
        row((ListView) activity.findViewById(R.id.list_view), "Opening");

        list = search(activity, "nothing like it");
        // The old results clear later, so the test waits for the notice before checking the count.
        waitFor(() -> noResults(activity));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aWordFindsOnlyTheAlbumArtistsItNames() throws Exception {
        LibraryListActivity main = launch(3).get();
        shadowOf(main).clickMenuItem(R.id.menu_search);
        LibrarySearchActivity activity = start(LibrarySearchActivity.class, shadowOf(main).getNextStartedActivity());
        // "alpha" matches the artist and the album artist Alpha, not the album First Album. That
        // gives two sections of three texts each.
        ListView list = search(activity, "alpha");
        // Both sections must have loaded before the six texts are compared.
        waitFor(() -> texts(list).size() >= 6);
        assertEquals(List.of("1 artist", "Alpha", "1 album / 2 tracks", "1 album artist", "Alpha", "1 album / 2 tracks"),
                texts(list));
    }

    @Test
    public void otherAppsSearchTheDevicesMediaStore() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "beta")
                .setClass(RuntimeEnvironment.getApplication(), LibrarySearchActivity.class);
        LibrarySearchActivity activity = start(LibrarySearchActivity.class, intent);
        ListView list = activity.findViewById(R.id.list_view);
        row(list, "Beta");
        // The intent's query is copied into the search field.
        assertEquals("beta", ((SearchView) activity.findViewById(R.id.search_view)).getQuery().toString());
        // Tapping an artist opens that artist's album list.
        tap(list, "Beta");
        ArtistAlbumsListFragment albums = top(activity, ArtistAlbumsListFragment.class);
        row(albums.getListView(), "Other Album");

        // The query "play" matches no title here. The result is the one song whose title holds the
        // EXTRA_MEDIA_TITLE value "Second".
        Intent media = new Intent(MediaStore.INTENT_ACTION_MEDIA_SEARCH).putExtra(SearchManager.QUERY, "play")
                .putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "audio/*").putExtra(MediaStore.EXTRA_MEDIA_TITLE, "Second");
        // Resolving through the package manager checks that the manifest routes this intent to
        // LibrarySearchActivity.
        ActivityInfo found = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(media, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        assertEquals(LibrarySearchActivity.class.getName(), found.name);
        activity = start(LibrarySearchActivity.class, media.setClassName(found.packageName, found.name));
        list = activity.findViewById(R.id.list_view);
        row(list, "Second Song");
        assertEquals("1 song", texts(list).get(0));
    }

    /** A section row heads each non-empty result with its count; erasing its last row drops it. */
    @Test
    public void sectionsAreBuiltFromTheResultsAndShrinkWithTheirRows() {
        LibrarySearchAdapter adapter = new LibrarySearchAdapter(null);
        // Count traced: album header plus A and B is 3. The empty artist list adds no header.
        // Music header plus C is 2. That makes 5, at positions 0 album header, 1 A, 2 B, 3 music
        // header, 4 C.
        adapter.makeListData(LibrarySearchAdapter.M_ALBUM, items("A", "B"));
        adapter.makeListData(LibrarySearchAdapter.M_ARTIST, items());
        adapter.makeListData(LibrarySearchAdapter.M_MUSIC, items("C"));
        assertEquals(5, adapter.getCount());
        SearchListItem albums = (SearchListItem) adapter.getItem(0);
        assertTrue(albums.getIsSection());
        assertEquals(2, albums.getCount());
        assertEquals(LibrarySearchAdapter.M_MUSIC, ((SearchListItem) adapter.getItem(3)).getItemType());
        // Section headers are disabled, so they cannot be tapped; result rows can.
        assertTrue(!adapter.isEnabled(3) && adapter.isEnabled(4));

        // Erasing A lowers the album header's count from 2 to 1. The rows shift to 0 header, 1 B,
        // 2 music header, 3 C.
        adapter.eraseRowData(1);
        assertEquals(1, albums.getCount());
        // Erasing C empties the music section, so its header goes too, leaving the album header
        // and B.
        adapter.eraseRowData(3);
        assertEquals(2, adapter.getCount());
        assertEquals("B", ((SearchListItem) adapter.getItem(1)).getMediaItem().getString(MediaItemProperty.ContentTitle));
    }
}
