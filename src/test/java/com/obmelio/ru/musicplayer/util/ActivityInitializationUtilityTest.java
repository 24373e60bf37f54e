/*
 * Checks start-up with a library database that cannot be opened. A folder sits where the database
 * file belongs, so the launcher start must show the damaged-library dialog. Its OK must rebuild
 * the library from the music on the storage until the Songs tab lists both songs. The second test
 * rotates first, then expects exactly one such dialog, owned by the new activity, whose OK works
 * there.
 */
package com.obmelio.ru.musicplayer.util;

import static com.obmelio.ru.musicplayer.library.LibraryScreen.putSongs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;

import com.obmelio.HDLibrary;
import com.obmelio.host.HostDevice;
import com.obmelio.host.StartRunner;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.library.LibraryListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** A library database that can't be opened is built again from the music at the user's OK. */
@RunWith(RobolectricTestRunner.class)
// The app's process starts at the launcher start below, after the database is damaged.
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ActivityInitializationUtilityTest {
    @Test
    public void aDamagedLibraryIsRebuiltAtOk() throws Exception {
        LibraryListActivity main = launchWithADamagedLibrary();
        // The dialog is reached through the fragment tagged "dialog", so this also requires that
        // it is shown as a DialogFragment.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.ONKDialogConfirmStartedBrokenDBTitle), shadowOf(dialog).getTitle().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertRebuilt(main);
    }

    @Test
    public void aRotatedScreenKeepsOneDialogWhoseOkRebuilds() throws Exception {
        LibraryListActivity main = launchWithADamagedLibrary();
        // recreate builds a new activity instance as a rotation does, and settle lets its start-up
        // work run.
        main.recreate();
        StartRunner.settle(main);

        String damaged = main.getString(R.string.ONKDialogConfirmStartedBrokenDBTitle);
        // A dialog shown again as the screen comes back is listed again, so each counts once.
        List<Dialog> showing = new ArrayList<>();
        // The shadow lists a dialog once for each time it was shown. The LinkedHashSet drops those
        // repeats and keeps the order of showing.
        for (Dialog d : new LinkedHashSet<>(ShadowDialog.getShownDialogs())) {
            // String.valueOf turns a missing title into the text "null", so such a dialog fails to
            // match instead of throwing.
            if (d.isShowing() && damaged.equals(String.valueOf(shadowOf(d).getTitle()))) showing.add(d);
        }
        // A count of two would mean the old activity's dialog outlived the rotation, or that the
        // new one showed the dialog twice.
        assertEquals(1, showing.size());
        LibraryListActivity rotated = (LibraryListActivity) showing.get(0).getOwnerActivity();
        // The OK must act on the activity that replaced the rotated one, not on the old instance.
        assertNotSame(main, rotated);
        ((AlertDialog) showing.get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertRebuilt(rotated);
    }

    /** A folder at the database's path, in the app's files folder (Robolectric's <package>-dataDir). */
    private static LibraryListActivity launchWithADamagedLibrary() throws Exception {
        // The database path is created as a directory, so opening it as a file fails. It must
        // exist before the launch below, where the app's process starts.
        Files.createDirectories(RuntimeEnvironment.getTempDirectory()
                .createIfNotExists("com.obmelio.ru.musicplayer-dataDir").resolve("files/hdlibrary.db"));
        // Two songs are put on the storage, which is the count assertRebuilt expects.
        putSongs("Alpha/First Album/01 Opening", "Beta/Other Album/01 Third");
        return StartRunner.launch(null);
    }

    private static void assertRebuilt(LibraryListActivity main) throws Exception {
        // The rebuild happens outside the test thread, so the main looper is run until the shared
        // library holds 2 contents. After 10000 ms of real time the assertion fails instead.
        assertTrue(HostDevice.runUntil(() -> HDLibrary.getSharedLibrary().getContentsCount() == 2, 10000));
        StartRunner.settle(main);
        StartRunner.showTab(main, "Songs");
        // The Songs tab must then show both rows, proving the rebuilt contents reach the list.
        assertEquals(2, StartRunner.rows(StartRunner.list(main)).size());
    }
}
