package com.obmelio.ru.musicplayer.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.obmelio.HDLibrary;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MediaItemProperty;
import com.obmelio.MusicPlayer;
import com.obmelio.host.HostDevice;
import com.obmelio.host.StartRunner;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.LoadProgressDialog;
import com.obmelio.ru.musicplayer.app.MusicPlayerApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** What the library tests do on the screens as a user would: tabs, rows, popups and dialogs. */
public final class LibraryScreen {
    private LibraryScreen() {
    }

    /** Puts a 1 s WAV file for each path (no extension) in the device's Music folder. */
    public static void putSongs(String... paths) throws IOException {
        for (String path : paths) HostDevice.putWav(path + ".wav", 1);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue(HostDevice.runUntil(condition, 10000));
    }

    public static void settle() throws InterruptedException {
        HostDevice.runUntil(() -> false, 300);
    }

    /**
     * The first start of the main screen from the launcher, the music already on the device: the
     * user grants storage access, and the sync registers the given number of songs.
     */
    public static ActivityController<LibraryListActivity> launch(int songs) throws InterruptedException {
        MusicPlayerApplication app = (MusicPlayerApplication) RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, LibraryListActivity.class);
        ActivityController<LibraryListActivity> main = Robolectric.buildActivity(LibraryListActivity.class, launcher).setup();
        // A new user is first asked about ads, and takes non-personalised ones.
        ((ShadowAlertDialog) shadowOf(ShadowDialog.getLatestDialog())).clickOnItem(1);
        ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        HostDevice.grantStorage(app);
        main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(main.get()).clearNextStartedActivities();
        View decor = main.get().getWindow().getDecorView();
        waitFor(() -> HDLibrary.getSharedLibrary().getContentsCount() == songs
                && app.getSynchronizedContentsOperation() == null
                && StartRunner.find(decor, LoadProgressDialog.class) == null
                && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
        return main;
    }

    /**
     * Builds the activity for the intent as Android starts it: its window shows in the same step
     * as it resumes (Robolectric's setup() runs the main looper in between, so a list loaded at
     * once would find its fragment not yet visible).
     */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).create().start().postCreate(null).visible().resume().get();
    }

    /** The main screen's tab of that list, swiped to. */
    public static <T extends AbsLibraryListFragment> T tab(FragmentActivity main, Class<T> type) throws InterruptedException {
        TabViewPagerFragment tabs = (TabViewPagerFragment) main.getSupportFragmentManager()
                .findFragmentByTag(TabViewPagerFragment.class.getSimpleName());
        ViewPager pager = tabs.getView().findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getAdapter().getCount() && !type.isInstance(tabs.getSelectedFragment()); i++) {
            pager.setCurrentItem(i, false);
            settle();
        }
        return type.cast(tabs.getSelectedFragment());
    }

    /** The fragment on top of the screen's content area. */
    public static <T> T top(FragmentActivity activity, Class<T> type) throws InterruptedException {
        settle();
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment));
    }

    /** The row of the list that shows the text. */
    public static View row(ListView list, String text) throws InterruptedException {
        if (!HostDevice.runUntil(() -> find(list, text) != null, 10000)) {
            throw new AssertionError("no row " + text + " in " + texts(list));
        }
        return find(list, text);
    }

    /** The texts a view shows. */
    public static List<String> texts(View v) {
        if (v instanceof ListView) layout((ListView) v);
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** Lays the list out on a tall screen: all its rows are made. */
    private static void layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    private static View find(ListView list, String text) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    public static void tap(ListView list, String text) throws InterruptedException {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        settle();
    }

    /** Taps the row's "more" button and picks the popup's item. */
    public static void more(ListView list, String text, int menuItemId) throws InterruptedException {
        row(list, text).findViewById(R.id.image_button_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(menuItemId));
        settle();
    }

    /** Presses a button of the dialog on top. */
    public static void press(int whichButton) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(whichButton).performClick();
        settle();
    }

    /** The titles of the player's queue, in order. */
    public static List<String> queue() {
        return titles(MusicPlayer.getSharedPlayer().getCurrentQueue());
    }

    /** A list of items of these titles. */
    public static MediaItemList items(String... titles) {
        MediaItemList list = new MediaItemList();
        for (String title : titles) {
            MediaItem item = new MediaItem();
            item.setString(MediaItemProperty.ContentTitle, title);
            list.add(item);
        }
        return list;
    }

    public static List<String> titles(MediaItemList list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; list != null && i < list.getLength(); i++) titles.add(list.get(i).getString(MediaItemProperty.ContentTitle));
        return titles;
    }

    /** The playlists of the add-to-playlist dialog opened over the fragment. */
    public static ListView playlistChoice(Fragment host) {
        Fragment dialog = host.getChildFragmentManager().findFragmentByTag("AddPlaylistDialogFragment");
        return ((PlaylistsListFragment) dialog.getChildFragmentManager().findFragmentById(R.id.content_fragment))
                .getListView();
    }

    /** Types the name into the name dialog and presses OK. */
    public static void typeName(String name) throws InterruptedException {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.Dialog_EditText_Name)).setText(name);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** The playlist of that name in the library. */
    public static MediaItem playlist(String name) {
        AtomicReference<MediaItemList> list = new AtomicReference<>();
        HDLibrary.getSharedLibrary().getPlaylistsWithoutAndroidPlaylistAsync(name, "", (s, l) -> list.set(l))
                .waitForCompletion();
        return list.get().get(0);
    }

    /** The titles of the playlist's songs, in order. */
    public static List<String> contents(String name) {
        AtomicReference<MediaItemList> list = new AtomicReference<>();
        HDLibrary.getSharedLibrary().getPlaylistContentsAsync(playlist(name).getLong(MediaItemProperty.PlaylistID), (s, l) -> list.set(l))
                .waitForCompletion();
        return titles(list.get());
    }

    /** A row dragged and dropped, as the drag-sort list reports it. */
    public static void drop(ListView list, int from, int to) throws InterruptedException {
        ReflectionHelpers.<DragSortListView.DropListener>getField(list, "mDropListener").drop(from, to);
        settle();
    }
}
