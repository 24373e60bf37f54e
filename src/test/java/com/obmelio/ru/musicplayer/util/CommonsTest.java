/*
 * Pins down Commons helpers under Robolectric's default English resources. Empty or null texts,
 * and a missing item, read "Unknown". Paths come from file URIs and from document or tree URIs of
 * the primary external storage. Byte counts are written with B, KB, MB or GB.
 */
package com.obmelio.ru.musicplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.net.Uri;
import android.os.Environment;

import com.obmelio.MediaItem;
import com.obmelio.MediaItemProperty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of Commons that the library rows, the mini player and the folder pickers rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommonsTest {
    /**
     * The application gives the helpers the resource for "Unknown".
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void missingTextsShowAsUnknown() {
        assertEquals("Unknown", Commons.emptyToUnknown(mApp, ""));
        assertEquals("Unknown", Commons.emptyToUnknown(mApp, null));
        assertEquals("Jazz", Commons.emptyToUnknown(mApp, "Jazz"));
        // The item has only a title, so its artist falls back to "Unknown".
        MediaItem item = new MediaItem();
        item.setString(MediaItemProperty.ContentTitle, "Song");
        assertEquals("Song", Commons.getMediaItemTitle(mApp, item));
        assertEquals("Unknown", Commons.getMediaItemArtistName(mApp, item));
        // A null item gives "Unknown" rather than throwing.
        assertEquals("Unknown", Commons.getMediaItemAlbumTitle(mApp, null));
    }

    @Test
    public void pathsComeFromFileAndDocumentUris() {
        // The storage root comes from Robolectric's environment, so the expected paths follow
        // wherever it puts that root.
        String storage = Environment.getExternalStorageDirectory().getPath();
        // A file URI's path is returned as it stands, not moved under the storage root.
        assertEquals("/sdcard/Music/a.wav", Commons.getPath(mApp, Uri.parse("file:///sdcard/Music/a.wav")));
        // %3A decodes to ':' and %2F to '/', so the id is "primary:Music/a.wav". The "primary"
        // volume maps to the storage root, giving root + "/Music/a.wav".
        assertEquals(storage + "/Music/a.wav", Commons.getPath(mApp, Uri.parse(
                "content://com.android.externalstorage.documents/document/primary%3AMusic%2Fa.wav")));
        // A tree URI names a folder, so the result is the folder's path.
        assertEquals(storage + "/Music", Commons.getPath(mApp, Uri.parse(
                "content://com.android.externalstorage.documents/tree/primary%3AMusic")));
        // A volume that is not mounted, and a scheme that names no file, give no path.
        assertNull(Commons.getPath(mApp, Uri.parse(
                "content://com.android.externalstorage.documents/tree/1234-ABCD%3AMusic")));
        assertNull(Commons.getPath(mApp, Uri.parse("http://example.com/a.wav")));
    }

    @Test
    public void sizesTakeTheirUnit() {
        // 1023 is below 1024, so it stays in bytes with no decimals.
        assertEquals("1023B", Commons.changeFileSizeUnit(1023));
        // 1536 / 1024 = 1.5, written with two decimals.
        assertEquals("1.50KB", Commons.changeFileSizeUnit(1536));
        // 5505024 / 1048576 = 5.25 MB.
        assertEquals("5.25MB", Commons.changeFileSizeUnit(5505024));
        // 2 × 1024³ = 2147483648 exceeds Integer.MAX_VALUE, so the argument is built as a long.
        assertEquals("2.00GB", Commons.changeFileSizeUnit(2L * 1024 * 1024 * 1024));
    }
}
