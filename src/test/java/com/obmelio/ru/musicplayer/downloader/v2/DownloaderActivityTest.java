/*
 * Robolectric tests that drive DownloaderActivity in a Japanese locale against the store service
 * that setUp registers and resets, through sign-in, opening orders, downloading, pausing,
 * restarting, cancelling, deleting, the Wi-Fi-only rule, a broken connection and a changed save
 * folder. Each test either signs in through the form (start, then signIn) or caches the
 * credentials first (signedIn), then finds rows by their text in the RecyclerView and clicks their
 * download icons, popups and dialogs through Robolectric shadows. Waiting is done by
 * HostDevice.runUntil, which polls a condition up to a time limit and returns whether it came
 * true; that result is asserted wherever the step must happen. tearDown releases the store, drains
 * AsyncTask's serial executor, destroys the activity and resets the dialog shadow so that nothing
 * carries over into the next test.
 */
package com.obmelio.ru.musicplayer.downloader.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.obmelio.DownloaderService;
import com.obmelio.HDLibrary;
import com.obmelio.MediaItemList;
import com.obmelio.host.DownloadStoreService;
import com.obmelio.host.HostDevice;
import com.obmelio.host.LoopbackServer;
import com.obmelio.jp.library.onkdownloader.DownloadManager;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** The store downloader v2, opened from the slide menu in a Japanese locale. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP")
public class DownloaderActivityTest {
    /**
     * Artist and album folders below Purchased; saved(ALBUM + "01 First Light.wav") gives the
     * external storage directory plus Purchased/The Quiet Tides/Harbour Lights/01 First Light.wav.
     */
    private static final String ALBUM = "The Quiet Tides/Harbour Lights/";
    private Application mApp;
    private DownloadStoreService mStore;
    private ActivityController<DownloaderActivity> mController;
    private DownloaderActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // With both storage permissions granted up front, the activity finds them already given
        // and the tests never have to answer a permission prompt.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The store, the shared service's download manager and the cached account are all brought
        // back to one starting state here, so a test does not depend on the one that ran before
        // it.
        mStore = DownloadStoreService.register();
        mStore.reset();
        DownloaderService.getService().getDownloadManager().cancel(0);
        AccountInfoUtility.getAccountInfoUtil(mApp).clearCachedAccountInfo();
        // Wi-Fi starts out on; wifiOnlyHoldsTheDownloads is the test that turns it off.
        HostDevice.setWifi(true);
    }

    @After
    public void tearDown() throws InterruptedException {
        // A test that fails while the store is held would otherwise leave it held for the rest of
        // the run.
        mStore.release();
        // the downloads' library work ends before the next test
        AtomicBoolean drained = new AtomicBoolean();
        // The serial executor runs tasks one at a time in the order they were queued, so once this
        // marker runs, every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.set(true));
        HostDevice.runUntil(drained::get, 5000);
        // mController stays null when a test fails before open.
        if (mController != null) mController.pause().stop().destroy();
        // Idling the main looper lets the messages posted by the teardown run before the dialog
        // shadow is reset.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.reset();
    }

    @Test
    public void signInDownloadToTheLibraryAndSignOut() throws Exception {
        start();
        // A wrong password must bring up the auth error dialog and leave the form in place for the
        // next attempt.
        signIn("hanako", "wrong");
        assertEquals(mApp.getString(R.string.ONKMessageAuthError), dismissDialog());
        signIn("hanako", "piano-1234");
        // Two rows, one for each order in the store's order list.
        assertTrue(HostDevice.runUntil(() -> rowCount() == 2, 5000));
        assertEquals("hanako", AccountInfoUtility.getAccountInfoUtil(mApp).getSavedUserId());
        // Both values follow from the save-account box that signIn ticks.
        assertTrue(SettingManager.getSharedManager().getDownloadAutoLogin());

        row("100201").performClick();
        // Opening order 100201 adds four rows, its header, the album and two tracks, so the count
        // goes from 2 to 6.
        assertTrue(HostDevice.runUntil(() -> rowCount() == 6, 5000));
        assertEquals("3", text(row("First Light"), R.id.txt_track_remaining_times));

        // The store is held before the click so that the download is still running when the
        // notification is looked for; release then lets it finish.
        mStore.hold();
        icon(row("First Light")).performClick();
        assertTrue(HostDevice.runUntil(() -> notification() != null, 5000));
        assertEquals("First Light", notification().extras.getString(Notification.EXTRA_TITLE));
        mStore.release();
        File file = saved(ALBUM + "01 First Light.wav");
        // 8044 is the size the finished file must reach, and the row must show the complete text
        // at that point.
        assertTrue(HostDevice.runUntil(() -> file.length() == 8044
                && mApp.getString(R.string.ONKStringDownloadComplete).equals(text(row("First Light"), R.id.txt_track_state)), 5000));
        // Rebinding every row means the count is read again from the data; it has to drop from 3
        // to 2 after the one download.
        list().getAdapter().notifyDataSetChanged(); // drawn again, as on scrolling
        assertEquals("2", text(row("First Light"), R.id.txt_track_remaining_times));
        // The notification goes away, and the library search finds exactly one item at the file's
        // path.
        assertTrue(HostDevice.runUntil(() -> notification() == null && inLibrary(file), 5000));

        Toolbar toolbar = mActivity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_logout, 0);
        // Confirms the logout dialog; afterwards the login form must come back and both the saved
        // and the cached user ids must read as empty.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(HostDevice.runUntil(() -> mActivity.findViewById(R.id.appAccountInput_button_login) != null, 2000));
        assertEquals("", AccountInfoUtility.getAccountInfoUtil(mApp).getSavedUserId());
        assertEquals("", AccountInfoUtility.getAccountInfoUtil(mApp).getCachedUserId());
    }

    @Test
    public void pauseResumeCancelDeleteAndDownloadAll() throws Exception {
        signedIn();
        mStore.hold();
        // Held, the first click leaves the track in Downloading and the second click pauses it.
        icon(row("Low Water")).performClick();
        assertTrue(HostDevice.runUntil(() -> state("Low Water").equals(mApp.getString(R.string.ONKStringDownloading)), 5000));
        icon(row("Low Water")).performClick();
        assertTrue(HostDevice.runUntil(() -> state("Low Water").equals(mApp.getString(R.string.ONKStringDownloadPause)), 2000));
        mStore.release();
        File lowWater = saved(ALBUM + "02 Low Water.wav");
        File partial = new File(lowWater.getPath() + ".download");
        // After the release, the partial file, which is the target name plus .download, is waited
        // on until it holds 4096 bytes.
        assertTrue(HostDevice.runUntil(() -> partial.length() == 4096, 5000));
        // On a paused track the icon opens a popup, and restart is picked from it.
        icon(row("Low Water")).performClick();
        clickPopup(R.id.download_popup_restart);
        // The finished file has to replace the partial one, and it must match the store's
        // TR0002.wav byte for byte.
        assertTrue(HostDevice.runUntil(() -> lowWater.isFile() && !partial.exists(), 5000));
        assertArrayEquals(Files.readAllBytes(LoopbackServer.dataFile(DownloadStoreService.HOST, "files/TR0002.wav").toPath()),
                Files.readAllBytes(lowWater.toPath()));

        row("100202").performClick();
        // Opening the second order adds its header, album and single track, so the count goes from
        // 6 to 9.
        assertTrue(HostDevice.runUntil(() -> rowCount() == 9, 5000));
        mStore.hold();
        icon(row("Night Ferry")).performClick();
        assertTrue(HostDevice.runUntil(() -> state("Night Ferry").equals(mApp.getString(R.string.ONKStringDownloading)), 5000));
        icon(row("Night Ferry")).performClick();
        mStore.release();
        // This track belongs to the second order's artist and album folders, so it is not under
        // ALBUM.
        File ferry = saved("Mara Ode/Night Ferry/01 Night Ferry.wav.download");
        assertTrue(HostDevice.runUntil(() -> ferry.length() == 4096, 5000));
        icon(row("Night Ferry")).performClick();
        // Cancel followed by the confirmation must remove the partial file and bring the row back
        // to Not downloaded.
        clickPopup(R.id.download_popup_cancel);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ferry.exists());
        assertEquals(mApp.getString(R.string.ONKStringNotDownloaded), state("Night Ferry"));

        icon(row("Low Water")).performClick();
        // The same popup on a finished track offers delete; once confirmed, the file is gone and
        // the row reads Not downloaded again.
        clickPopup(R.id.menu_delete);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(lowWater.exists());
        assertEquals(mApp.getString(R.string.ONKStringNotDownloaded), state("Low Water"));

        // The album row has a download icon of its own, and its start-all item fetches every track
        // of the album.
        row("Harbour Lights").findViewById(R.id.album_row_download_icon).performClick();
        clickPopup(R.id.downloader_list_menu_all_start);
        assertTrue(HostDevice.runUntil(() -> lowWater.isFile() && saved(ALBUM + "01 First Light.wav").isFile(), 5000));
    }

    @Test
    public void wifiOnlyHoldsTheDownloads() throws Exception {
        signedIn();
        mStore.hold();
        icon(row("Low Water")).performClick();
        assertTrue(HostDevice.runUntil(() -> state("Low Water").equals(mApp.getString(R.string.ONKStringDownloading)), 5000));
        // Wi-Fi lost, as Android tells it
        HostDevice.setWifi(false);
        mApp.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Losing Wi-Fi pauses the running download and shows the Wi-Fi-only message; the download
        // manager then holds exactly one paused task.
        assertEquals(mApp.getString(R.string.ONKMessageDownloadOverWifiOnly), dismissDialog());
        assertEquals(mApp.getString(R.string.ONKStringDownloadPause), state("Low Water"));
        assertEquals(1, DownloaderService.getService().getDownloadManager().getNumberOfTask(DownloadManager.DOWNLOAD_MANAGER_STATE_PAUSE));

        icon(row("First Light")).performClick();
        // While Wi-Fi is still off, a new download is refused with the same message and is not
        // started at all.
        assertEquals(mApp.getString(R.string.ONKMessageDownloadOverWifiOnly), dismissDialog());
        assertEquals(mApp.getString(R.string.ONKStringNotDownloaded), state("First Light"));

        // With the Wi-Fi-only setting turned off, the same click goes through, and the download
        // ends once the store is released.
        SettingManager.getSharedManager().setDownloadOnlyOverWifi(false);
        icon(row("First Light")).performClick();
        mStore.release();
        assertTrue(HostDevice.runUntil(() -> saved(ALBUM + "01 First Light.wav").isFile(), 5000));
    }

    /** The connection breaks off partway through a file sent without its length. */
    @Test
    public void aDownloadThatBreaksOffFails() throws Exception {
        signedIn();
        // Set before the click, so the transfer breaks off and the test expects the cannot-connect
        // error with no finished file left behind.
        mStore.breakOff();
        icon(row("Low Water")).performClick();
        assertEquals(mApp.getString(R.string.ONKMessageCanNotConnectServer), dismissDialog());
        assertFalse(saved(ALBUM + "02 Low Water.wav").exists());
    }

    /** The download folder, changed from the purchase list through the folder picker. */
    @Test
    public void theChosenFolderIsKeptAndUsedByTheNextDownload() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // The folder is made beforehand so that the tree chosen below points at a directory that
        // exists.
        new File(storage, "StoreMusic").mkdirs();
        signedIn();
        mActivity.findViewById(R.id.change_save_folder_button).performClick();
        // Confirming the dialog is what starts the document-tree picker for a result.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent picker = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        String tree = "content://com.android.externalstorage.documents/tree/primary%3AStoreMusic";
        // The picker's answer is handed straight back as RESULT_OK with the primary:StoreMusic
        // tree URI.
        shadowOf(mActivity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(tree)));
        // The setting keeps the tree URI as it was given, while the label shows the Purchased
        // folder inside StoreMusic as a file path.
        assertTrue(HostDevice.runUntil(() -> tree.equals(SettingManager.getSharedManager().getDownloadSaveFolder()), 2000));
        assertEquals(new File(storage, "StoreMusic/Purchased").getPath(),
                ((TextView) mActivity.findViewById(R.id.save_folder)).getText().toString());

        // Destroying the activity and opening a new one shows that the choice lives in the
        // settings; the download then lands under StoreMusic/Purchased.
        mController.pause().stop().destroy();
        signedIn();
        icon(row("First Light")).performClick();
        assertTrue(HostDevice.runUntil(() -> new File(storage, "StoreMusic/Purchased/" + ALBUM + "01 First Light.wav").isFile(), 5000));
    }

    /** Signed in before: the list comes straight up, with the first order open. */
    private void signedIn() throws InterruptedException {
        AccountInfoUtility account = AccountInfoUtility.getAccountInfoUtil(mApp);
        // With credentials already cached, the activity goes straight to the list, where the test
        // waits for 2 order rows and then for 6 once order 100201 is open.
        account.doCacheUserId("hanako");
        account.doCachePassword("piano-1234");
        open();
        assertTrue(HostDevice.runUntil(() -> rowCount() == 2, 5000));
        row("100201").performClick();
        assertTrue(HostDevice.runUntil(() -> rowCount() == 6, 5000));
    }

    private static File saved(String path) {
        // The default save location: Purchased under the external storage directory.
        return new File(Environment.getExternalStorageDirectory(), "Purchased/" + path);
    }

    private String state(String title) {
        return text(row(title), R.id.txt_track_state);
    }

    /** As the slide menu starts it. */
    private void open() {
        // SINGLE_TOP and REORDER_TO_FRONT match the flags the slide menu uses.
        Intent intent = new Intent(mApp, DownloaderActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // setup() takes the activity through create, start, resume and visible before any view is
        // looked up.
        mController = Robolectric.buildActivity(DownloaderActivity.class, intent).setup();
        mActivity = mController.get();
    }

    private void start() throws InterruptedException {
        open();
        // A session that is not signed in shows the login form, so its button is what the test
        // waits for.
        assertTrue(HostDevice.runUntil(() -> mActivity.findViewById(R.id.appAccountInput_button_login) != null, 2000));
    }

    private void signIn(String userId, String password) throws InterruptedException {
        EditText id = mActivity.findViewById(R.id.appAccountInput_editText_address);
        id.setText(userId);
        ((EditText) mActivity.findViewById(R.id.appAccountInput_editText_password)).setText(password);
        ((CheckBox) mActivity.findViewById(R.id.appAccountInput_checkBox_saveAccount)).setChecked(true);
        shadowOf(mActivity).setCurrentFocus(id);
        mActivity.findViewById(R.id.appAccountInput_button_login).performClick();
        // The wait ends on either outcome and is not asserted; the caller checks which outcome it
        // got.
        HostDevice.runUntil(() -> errorDialog() != null || rowCount() > 0, 5000);
    }

    private RecyclerView list() {
        // Null while the login form is showing.
        RecyclerView list = mActivity.findViewById(R.id.RecyclerView);
        if (list != null) {
            // A fixed measure and layout of 480 by 2000 on every call makes the RecyclerView bind
            // its rows as child views, which row() searches, and it also brings in rows after
            // adapter changes.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 2000);
        }
        return list;
    }

    private int rowCount() {
        RecyclerView list = list();
        // Gives 0 while there is no list or no adapter, such as on the sign-in form.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The last row that shows the text as order number or title (a single's track after its album). */
    private View row(String text) {
        RecyclerView list = list();
        View found = null;
        // Only the laid-out children are searched, so a row beyond the 2000 height is not found;
        // when several rows match, the later one replaces the earlier.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(text(row, R.id.order_numbar)) || text.equals(text(row, R.id.txt_track_title))) found = row;
        }
        if (found == null) throw new AssertionError("no row " + text);
        return found;
    }

    private static View icon(View row) {
        return row.findViewById(R.id.track_row_download_icon);
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Null when the row has no view with that id, as order rows lack the track fields, so
        // equals() in row() simply fails to match.
        return view == null ? null : view.getText().toString();
    }

    private Notification notification() {
        NotificationManager nm = mApp.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Group summaries are skipped, so this returns the first notification for a single
            // download, or null when there is none.
            if (!n.isGroupSummary()) return n;
        }
        return null;
    }

    private static boolean inLibrary(File file) {
        AtomicReference<MediaItemList> found = new AtomicReference<>();
        // The search is started asynchronously and then waited on; the file counts as in the
        // library only when exactly one item comes back.
        HDLibrary.getSharedLibrary().getSearchAlbumContentsAsync(null, file.getPath(), (status, list) -> found.set(list))
                .waitForCompletion();
        return found.get() != null && found.get().getLength() == 1;
    }

    /** The error dialog the downloader shows, if one is up. */
    private AlertDialog errorDialog() {
        DialogFragment f = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ErrorNotifyDialogFragment");
        // Null unless the fragment is present and its dialog is showing.
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : (AlertDialog) f.getDialog();
    }

    /** Closes the error dialog and gives its message. */
    private String dismissDialog() throws InterruptedException {
        // Fails the test if no error dialog shows up in time, then reads the message before
        // pressing OK and waits for the dialog to close.
        assertTrue(HostDevice.runUntil(() -> errorDialog() != null, 2000));
        AlertDialog dialog = errorDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HostDevice.runUntil(() -> errorDialog() == null, 2000);
        return message;
    }

    /** Clicks a button of the confirmation that comes up. */
    private void clickDialog(int button) throws InterruptedException {
        // ProgressDialog extends AlertDialog, so progress dialogs shown while work runs are
        // excluded to get the actual confirmation.
        assertTrue(HostDevice.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing(), 2000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        HostDevice.runUntil(() -> !dialog.isShowing(), 2000);
    }

    private static void clickPopup(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the menu item, so nothing has to be tapped on the
        // popup; it always acts on the popup that opened last.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }
}
