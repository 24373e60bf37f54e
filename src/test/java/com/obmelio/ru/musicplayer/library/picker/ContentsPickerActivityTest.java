/*
 * Checks the audio picker that other apps reach with GET_CONTENT or PICK. pick() resolves the
 * caller's intent through the package manager, so the manifest's filter is tested too, and then
 * starts the activity it finds. The first test expects the OK button to be disabled until a song
 * is chosen. The chosen song comes back as a MediaStore audio URI that can be read, with a grant
 * flag set. The second test expects cancelling to return RESULT_CANCELED.
 */
package com.obmelio.ru.musicplayer.library.picker;

import static com.obmelio.ru.musicplayer.library.LibraryScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import com.obmelio.ru.musicplayer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Another app asks for a song (GET_CONTENT or PICK of audio) and gets its content URI back. */
@RunWith(RobolectricTestRunner.class)
public class ContentsPickerActivityTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Three songs across two albums, listed by title in the order checked below.
        putSongs("Alpha/First Album/01 Opening",
                "Alpha/First Album/02 Second Song", "Beta/Other Album/01 Third");
    }

    /** The activity Android picks for the other app's intent, built with that intent. */
    private ContentsPickerActivity pick(Intent intent) {
        ResolveInfo target = mApp.getPackageManager().resolveActivity(intent, 0);
        // Fails if the intent resolves to some other activity, so the test depends on the declared
        // intent filter.
        assertEquals(ContentsPickerActivity.class.getName(), target.activityInfo.name);
        // The resolved class is set explicitly before starting, as it would be once Android had
        // chosen the target.
        intent.setClassName(mApp, target.activityInfo.name);
        return start(ContentsPickerActivity.class, intent);
    }

    @Test
    public void theChosenSongComesBackAsAReadableContentUri() throws Exception {
        ContentsPickerActivity picker = pick(new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*")
                .addCategory(Intent.CATEGORY_OPENABLE));
        ListView list = picker.findViewById(android.R.id.list);
        row(list, "Third");
        assertEquals(List.of("Opening", "Second Song", "Third"),
                texts(list).stream().filter(t -> !t.contains("/") && !t.equals("WAV")).toList());
        assertFalse(picker.findViewById(R.id.button_ok).isEnabled());

        tap(list, "Second Song");
        assertTrue(picker.findViewById(R.id.button_ok).isEnabled());
        picker.findViewById(R.id.button_ok).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The read-grant flag lets the calling app open the URI it receives.
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = result.getData();
        assertTrue(uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        // Querying the DATA column confirms that the URI resolves to the chosen song's file and
        // not just to a URI of the right form.
        try (Cursor c = mApp.getContentResolver().query(uri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getString(0).endsWith("Alpha/First Album/02 Second Song.wav"));
        }
    }

    @Test
    public void aPickCanBeCancelled() throws Exception {
        ContentsPickerActivity picker = pick(new Intent(Intent.ACTION_PICK)
                .setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/audio"));
        row(picker.findViewById(android.R.id.list), "Opening");
        picker.findViewById(R.id.button_cancel).performClick();
        settle();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }
}
