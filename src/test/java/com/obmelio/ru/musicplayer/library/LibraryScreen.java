package com.obmelio.ru.musicplayer.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.obmelio.HDLibrary;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MusicPlayer;
import com.obmelio.host.HostDevice;
import com.obmelio.host.HostMediaStore;
import com.obmelio.host.StartRunner;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.LoadProgressDialog;
import com.obmelio.ru.musicplayer.app.MusicPlayerApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the library tests do on the screens as a user would: tabs, rows, popups and dialogs. */
public final class LibraryScreen {
    private LibraryScreen() {
    }

    /**
     * Runs the main looper and lets the app's threads work until the condition holds (false after
     * about timeoutMs). Due tasks run one by one with Robolectric's clock moving 1 ms per task, so
     * that an animation posting itself again (the drag-sort list's) ends as it does on a device.
     */
    public static boolean pump(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long waited = 0; ; waited += 10) {
            for (int i = 0; i < 5000 && !looper.isIdle(); i++) {
                looper.runOneTask();
                ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            }
            if (condition.getAsBoolean()) return true;
            if (waited > timeoutMs) return false;
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue(pump(condition, 10000));
    }

    public static void settle() throws InterruptedException {
        pump(() -> false, 300);
    }

    /**
     * Starts the main screen from the launcher, with the music already put on the device, the
     * first time: the screen asks for storage access and the user grants it. Then waits until the
     * sync has registered the given number of songs and the screen is idle. The controller lets a
     * test pause and resume it around another screen.
     */
    public static ActivityController<LibraryListActivity> launch(int songs) throws InterruptedException {
        MusicPlayerApplication app = (MusicPlayerApplication) RuntimeEnvironment.getApplication();
        HostMediaStore.install();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, LibraryListActivity.class);
        ActivityController<LibraryListActivity> main = Robolectric.buildActivity(LibraryListActivity.class, launcher).setup();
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

    /** Swipes the main screen's pager to the tab of that list and returns the tab's list. */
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

    /** The list fragment shown on top of the screen's content area. */
    public static <T> T top(FragmentActivity activity, Class<T> type) throws InterruptedException {
        settle();
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment));
    }

    /** The row of the list showing the text, laid out on screen. */
    public static View row(ListView list, String text) throws InterruptedException {
        if (!pump(() -> find(list, text) != null, 10000)) {
            throw new AssertionError("no row " + text + " in " + texts(list));
        }
        return find(list, text);
    }

    /** The texts the list shows. */
    public static List<String> texts(View v) {
        if (v instanceof ListView) layout((ListView) v);
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /** Lays the list out on a tall screen, so that all its rows are made. */
    private static void layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    private static View find(ListView list, String text) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (hasText(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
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

    /** Presses a button of the dialog on top and lets its work run. */
    public static void press(int whichButton) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(whichButton).performClick();
        settle();
    }

    /** The titles of the player's queue, in order. */
    public static List<String> queue() {
        return titles(MusicPlayer.getSharedPlayer().getCurrentQueue());
    }

    public static List<String> titles(MediaItemList list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; list != null && i < list.getLength(); i++) {
            MediaItem item = list.get(i);
            titles.add(item.getString(51));
        }
        return titles;
    }
}
