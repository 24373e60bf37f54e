/*
 * Puts three two-second WAV files in the host Music folder, lets the app read storage, and has the
 * shared library sync that folder before each test. The test builds a playlist from the first
 * album of the artist query, reorders and renames it, then backs it up, deletes it and restores
 * it, checking contents at each step. Two helpers run a library query through the callback
 * interface and block on its AsyncOperation: values collects one key from every item, and id reads
 * one long from one item.
 */
package com.obmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obmelio.host.HostDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The media database's playlists: edited, then backed up and restored through HDLibrary's folders. */
@RunWith(RobolectricTestRunner.class)
public class HDLibraryTest {
    private Application mApp;
    private HDLibrary mLib;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        HostDevice.putWav("Alpha/First Album/01 Opening.wav", 2);
        HostDevice.putWav("Alpha/First Album/02 Second Song.wav", 2);
        HostDevice.putWav("Beta/Other Album/01 Third.wav", 2);
        // The app's own library, as its start set it up, syncs the Music folder the user let it read.
        HostDevice.grantStorage(mApp);
        mLib = HDLibrary.getSharedLibrary();
        mLib.synchronizeContentsAsync(new String[]{HostDevice.musicDir().getPath()}, true, null);
        // Waits up to 30 s until all three files are counted; the result is not checked, so the
        // playlist test depends on the sync having finished by then.
        HostDevice.runUntil(() -> mLib.getContentsCount() == 3, 30000);
    }

    /** Runs a query and returns the items' values of one key. */
    private static List<Object> values(IHDLibraryQuery query, final int key) {
        // The list leaves the callback through this reference and is read only after
        // waitForCompletion returns.
        final AtomicReference<MediaItemList> result = new AtomicReference<>();
        query.run(new IHDLibraryCallback() {
            @Override
            public void callback(int status, MediaItemList list) {
                result.set(list);
            }
        }).waitForCompletion();
        List<Object> values = new ArrayList<>();
        MediaItemList list = result.get();
        for (int i = 0; i < list.getLength(); i++) {
            MediaItem item = list.get(i);
            // Key 121 is read with getLong and boxed to Long, which is why the test compares that
            // key with List.of(2L); every other key is read with getString.
            values.add(key == 121 ? (Object) item.getLong(key) : item.getString(key));
        }
        return values;
    }

    /**
     * Lets each test pass a library call as a lambda with its fixed arguments, so the helpers
     * supply only the callback.
     */
    private interface IHDLibraryQuery {
        AsyncOperation run(IHDLibraryCallback callback);
    }

    /**
     * Returns the long under key from the item at index of the query's result; an index past the
     * list's end fails inside MediaItemList.get.
     */
    private long id(IHDLibraryQuery query, int key, int index) {
        final AtomicReference<MediaItemList> result = new AtomicReference<>();
        query.run((status, list) -> result.set(list)).waitForCompletion();
        return result.get().get(index).getLong(key);
    }

    @Test
    public void playlistsAreKeptEditedBackedUpAndRestored() {
        final AtomicReference<Long> created = new AtomicReference<>();
        // The new playlist's id arrives through the creation callback and is unboxed on the next
        // line.
        mLib.createPlaylist("Mix", (ok, id) -> created.set(id)).waitForCompletion();
        long mix = created.get();
        // Takes the first album that getArtistAlbumsAsync returns for the argument 1L, reading its
        // id from key 70.
        long album = id(cb -> mLib.getArtistAlbumsAsync(null, null, null, null, 1L, cb), 70, 0);
        // As the album screens call it: the album in the second place, tracks in track order.
        mLib.addContentsToPlaylist(mix, null, album, null, null, null, null, "TRACK", null).waitForCompletion();
        assertEquals(List.of("Opening", "Second Song"), values(cb -> mLib.getPlaylistContentsAsync(mix, cb), 51));
        long first = id(cb -> mLib.getPlaylistContentsAsync(mix, cb), 130, 0);
        long second = id(cb -> mLib.getPlaylistContentsAsync(mix, cb), 130, 1);
        // This AsyncOperation is not waited on; the later assertion expects the swap of the two
        // entries to be in effect once the awaited rename returns.
        mLib.movePlaylistContentPlayOrderAsync(first, second, null);
        mLib.editPlaylistNameAsync(mix, "Evening", null).waitForCompletion();
        assertEquals(List.of("Second Song", "Opening"), values(cb -> mLib.getPlaylistContentsAsync(mix, cb), 51));
        assertEquals(List.of("Evening"), values(cb -> mLib.getPlaylistsWithoutAndroidPlaylistAsync(null, "", cb), 111));
        // The one playlist holds two tracks, and its key 121 reads 2.
        assertEquals(List.of(2L), values(cb -> mLib.getPlaylistsWithoutAndroidPlaylistAsync(null, "", cb), 121));

        // The backup must come before the delete so that restore has the playlist to bring back.
        mLib.backupPlaylistAsync(null).waitForCompletion();
        mLib.deletePlaylistAsync(mix, null).waitForCompletion();
        assertTrue(values(cb -> mLib.getPlaylistsWithoutAndroidPlaylistAsync(null, "", cb), 111).isEmpty());
        mLib.restorePlaylistAsync(null).waitForCompletion();
        // The restored playlist's id is read again from the list, because the test does not assume
        // it matches the deleted one.
        long restored = id(cb -> mLib.getPlaylistsWithoutAndroidPlaylistAsync(null, "", cb), 110, 0);
        assertEquals(List.of("Second Song", "Opening"), values(cb -> mLib.getPlaylistContentsAsync(restored, cb), 51));
    }
}
