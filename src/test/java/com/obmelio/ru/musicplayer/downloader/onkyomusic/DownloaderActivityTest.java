/*
 * Tests the store downloader screen against a local fake store service. setUp registers and resets
 * the store, clears the cached account, turns Wi-Fi on, opens the screen and answers the store's
 * region prompt. The tests sign in, wait for the two-group list, and then use row buttons, popups
 * and dialogs. They check the files written under external storage, the library index and the
 * account settings. Most steps are asynchronous, so the helpers wait with HostDevice.runUntil
 * instead of assuming that work has finished.
 */
package com.obmelio.ru.musicplayer.downloader.onkyomusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.obmelio.HDLibrary;
import com.obmelio.MediaItemList;
import com.obmelio.host.HostDevice;
import com.obmelio.host.LoopbackServer;
import com.obmelio.host.MusicStoreService;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.downloader.AccountInfoUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** The store downloader through the music-store SDK, opened from the slide menu outside Japan. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {
    private Application mApp;
    private MusicStoreService mStore;
    private ActivityController<DownloaderActivity> mController;
    private DownloaderActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Storage permissions are granted in advance so the screen can read and write the download
        // folder.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mStore = MusicStoreService.register();
        mStore.reset();
        // Clearing the cached account makes every test start at the sign-in form.
        AccountInfoUtility.getAccountInfoUtil(mApp).clearCachedOMDAccountInfo();
        HostDevice.setWifi(true);
        start();
        // The sign-in button appearing shows that the screen has loaded its form; the wait gives
        // up after 2000 ms.
        assertTrue(HostDevice.runUntil(() -> mActivity.findViewById(R.id.appAccountInput_button_login) != null, 2000));
        // the store asked first: United States
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
    }

    /** As the slide menu starts it. */
    private void start() {
        Intent intent = new Intent(mApp, DownloaderActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mController = Robolectric.buildActivity(DownloaderActivity.class, intent).setup();
        mActivity = mController.get();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Releasing the store lets any held transfer finish.
        mStore.release();
        AtomicBoolean drained = new AtomicBoolean();
        // A marker task is queued last on the serial executor; once it has run, every task queued
        // before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.set(true));
        HostDevice.runUntil(drained::get, 5000);
        mController.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Resetting the dialogs stops getLatestDialog from returning this test's dialogs in the
        // next test.
        ShadowDialog.reset();
    }

    @Test
    public void signInListDownloadToTheLibraryAndSignOut() throws Exception {
        signIn("alex@example.com", "wrong");
        // A wrong password shows the incorrect-account dialog, which is dismissed here.
        assertEquals(mApp.getString(R.string.ONKMessageIncorrect), dismissDialog());
        ((CheckBox) mActivity.findViewById(R.id.appAccountInput_checkBox_saveAccount)).setChecked(true);
        signIn("alex@example.com", "locker-5678");
        assertTrue(HostDevice.runUntil(() -> list() != null && list().getExpandableListAdapter().getGroupCount() == 2, 8000));
        AccountInfoUtility account = AccountInfoUtility.getAccountInfoUtil(mApp);
        // The country code returned by the store is cached along with the tokens.
        assertEquals("1753", account.getCachedOMDCountry());
        assertEquals("alex@example.com", account.getSavedOMDEmailAddress());
        assertTrue(SettingManager.getSharedManager().getOMDDownloadAutoLogin());

        // a new start without the tokens signs in again with the saved account
        account.clearCachedOMDAccountInfo();
        // The screen is destroyed and built again, so only the saved account can bring the list
        // back.
        mController.pause().stop().destroy();
        start();
        assertTrue(HostDevice.runUntil(() -> list() != null && list().getExpandableListAdapter().getGroupCount() == 2, 8000));

        // The first group is expanded so that its track rows exist.
        list().expandGroup(0);
        row("Paper Light").findViewById(R.id.child_track_downloadStart).performClick();
        File file = saved("Ivy Lane/Glass Rooms/001. Paper Light.flac");
        // 8044 bytes is the complete size of this track.
        assertTrue(HostDevice.runUntil(() -> file.length() == 8044, 5000));
        // The downloaded file must also be indexed by the library.
        assertTrue(HostDevice.runUntil(() -> inLibrary(file), 5000));
        assertEquals(mApp.getString(R.string.ONKMessageDownloaded), text(row("Paper Light"), R.id.child_track_downloaded));

        ((Toolbar) mActivity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_logout, 0);
        // Signing out asks for confirmation, and afterwards the token and saved email are empty
        // strings.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(HostDevice.runUntil(() -> mActivity.findViewById(R.id.appAccountInput_button_login) != null, 2000));
        assertEquals("", account.getCachedOMDAccessToken());
        assertEquals("", account.getSavedOMDEmailAddress());
    }

    @Test
    public void pauseResumeAndDelete() throws Exception {
        signIn("alex@example.com", "locker-5678");
        assertTrue(HostDevice.runUntil(() -> list() != null && list().getExpandableListAdapter().getGroupCount() == 2, 8000));
        list().expandGroup(0);
        // With Wi-Fi off, starting a download shows the Wi-Fi-only dialog instead.
        HostDevice.setWifi(false);
        row("Slow Tide").findViewById(R.id.child_track_downloadStart).performClick();
        assertEquals(mApp.getString(R.string.ONKMessageDownloadOverWifiOnly), dismissDialog());
        HostDevice.setWifi(true);
        // Holding the store keeps the transfer in progress long enough to pause it.
        mStore.hold();
        row("Slow Tide").findViewById(R.id.child_track_downloadStart).performClick();
        assertTrue(HostDevice.runUntil(() -> mApp.getString(R.string.ONKMessageDownloading)
                .equals(text(row("Slow Tide"), R.id.child_track_downloaded)), 3000));
        row("Slow Tide").findViewById(R.id.child_track_downloadPause).performClick();
        mStore.release();
        File partial = saved("Ivy Lane/Glass Rooms/Download.Slow Tide");
        // The partial file keeps the 4096 bytes received before the pause.
        assertTrue(HostDevice.runUntil(() -> partial.length() == 4096, 5000));
        assertEquals(mApp.getString(R.string.ONKMessagePause), text(row("Slow Tide"), R.id.child_track_downloaded));

        row("Slow Tide").findViewById(R.id.child_track_downloadResume).performClick();
        // Resuming with restart writes the whole file again and removes the partial one; the bytes
        // must match the server's source file.
        clickPopup(R.id.resume_restart);
        File file = saved("Ivy Lane/Glass Rooms/002. Slow Tide.flac");
        assertTrue(HostDevice.runUntil(() -> file.isFile() && !partial.exists(), 5000));
        assertArrayEquals(Files.readAllBytes(LoopbackServer.dataFile(MusicStoreService.MEDIA_HOST, "tracks/700102.wav").toPath()),
                Files.readAllBytes(file.toPath()));

        row("Slow Tide").findViewById(R.id.child_track_downloadFinished).performClick();
        // Deleting from the finished row's popup and confirming removes the file and resets the
        // row status.
        clickPopup(R.id.downloaded_delete);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(file.exists());
        assertEquals(mApp.getString(R.string.ONKMessageNotDownloaded), text(row("Slow Tide"), R.id.child_track_downloaded));
    }

    private void signIn(String email, String password) throws InterruptedException {
        ((EditText) mActivity.findViewById(R.id.appAccountInput_editText_address)).setText(email);
        ((EditText) mActivity.findViewById(R.id.appAccountInput_editText_password)).setText(password);
        // The dialog showing before the click is recorded, so the wait ends only on a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        mActivity.findViewById(R.id.appAccountInput_button_login).performClick();
        // The wait ends when the list appears or a new non-progress dialog shows; its result is
        // ignored, and callers assert afterwards.
        HostDevice.runUntil(() -> list() != null || (ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)), 8000);
    }

    private ExpandableListView list() {
        ExpandableListView list = mActivity.findViewById(R.id.list_view);
        if (list != null && list.getExpandableListAdapter() != null) {
            // A fixed 480 by 2000 measure and layout makes the list create its child rows; until
            // an adapter is set the method returns null.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 2000);
            return list;
        }
        return null;
    }

    private View row(String title) {
        ExpandableListView list = list();
        // Only rows the list has laid out are searched, and a missing title fails the test.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(text(list.getChildAt(i), R.id.child_track_title))) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Returns null when the row has no view with that id.
        return view == null ? null : view.getText().toString();
    }

    private static File saved(String path) {
        // Downloads are saved under "obmelio music/" on external storage, followed by the artist
        // and album folders.
        return new File(Environment.getExternalStorageDirectory(), "obmelio music/" + path);
    }

    private static boolean inLibrary(File file) {
        AtomicReference<MediaItemList> found = new AtomicReference<>();
        // The search is by the file's path; the file counts as in the library when exactly one
        // item is found.
        HDLibrary.getSharedLibrary().getSearchAlbumContentsAsync(null, file.getPath(), (status, list) -> found.set(list))
                .waitForCompletion();
        return found.get() != null && found.get().getLength() == 1;
    }

    private String dismissDialog() throws InterruptedException {
        // The latest dialog must be a platform AlertDialog; its message is returned after the
        // positive button is clicked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HostDevice.runUntil(() -> !dialog.isShowing(), 2000);
        return message;
    }

    private void clickDialog(int button) throws InterruptedException {
        assertTrue(HostDevice.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog), 2000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both the support and the platform AlertDialog are handled, since their getButton methods
        // are separate.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((AlertDialog) dialog).getButton(button).performClick();
        }
        HostDevice.runUntil(() -> !dialog.isShowing(), 2000);
    }

    private static void clickPopup(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the menu item found by id.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }
}
