package com.obmelio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.HDLibrary;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.LoadProgressDialog;
import com.obmelio.ru.musicplayer.app.MusicPlayerApplication;
import com.obmelio.ru.musicplayer.library.LibraryListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start, run through surefire only when asked (its name is not a test's):
 * {@code mvn -q test -Dtest=StartRunner -Dmusic=<dir> -Dsurefire.failIfNoSpecifiedTests=false}.
 * The folder's files go on the device's external storage (Music), the launcher activity is built
 * as Android builds it (the manifest's Application is already made), the main looper runs until
 * the start-up sync is done and the lists are loaded, and the screen is printed. Without -Dmusic
 * the library is empty. The loopback server stands in for the servers meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {

    @Test
    public void start() throws Exception {
        LoopbackServer.start();
        String music = System.getProperty("music");
        LibraryListActivity activity = launch(music == null || music.isEmpty() ? null : new File(music));
        System.out.println(screen(activity));
    }

    /**
     * Starts the app from the launcher with the given music (or none) and waits until the
     * start-up sync has ended and its dialog closed, and no list is loading.
     */
    public static LibraryListActivity launch(File music) throws Exception {
        MusicPlayerApplication app = (MusicPlayerApplication) RuntimeEnvironment.getApplication();
        if (music != null) HostDevice.putFolder(music);
        HostDevice.grantStorage(app);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, LibraryListActivity.class);
        LibraryListActivity activity = Robolectric.buildActivity(LibraryListActivity.class, launcher).setup().get();
        sSyncDialog = null;
        HostDevice.runUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) sSyncDialog = d;
            return app.getHDLibraryInitExecution() != MusicPlayerApplication.HDLIBRARY_INITIALIZE_EXECUTE
                    && app.getSynchronizedContentsOperation() == null;
        }, 30000);
        // The sync dialog closes a moment after the end of the sync.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle(activity);
        return activity;
    }

    private static Dialog sSyncDialog;

    /** The progress dialog that the start-up sync showed, or null. */
    public static Dialog syncDialog() {
        return sSyncDialog;
    }

    /** Shows the tab with the title and lets its list load. */
    public static void showTab(FragmentActivity activity, String title) throws InterruptedException {
        ViewPager pager = find(activity.getWindow().getDecorView(), ViewPager.class);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(pager.getAdapter().getPageTitle(i)))) {
                pager.setCurrentItem(i, false);
                settle(activity);
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** What the screen shows: the library and its sync, the tabs, the rows on top, the visible views. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        out.append("Screen: ").append(activity.getClass().getSimpleName()).append('\n');
        HDLibrary lib = HDLibrary.getSharedLibrary();
        out.append("Library: ").append(lib == null ? 0 : lib.getContentsCount()).append(" songs; start-up sync dialog ")
                .append(sSyncDialog != null ? "shown" : "not shown");
        Dialog dialog = ShadowDialog.getLatestDialog();
        out.append(dialog != null && dialog.isShowing() ? ", a dialog is open" : ", no dialog open").append('\n');
        ViewPager pager = find(activity.getWindow().getDecorView(), ViewPager.class);
        if (pager != null && pager.getAdapter() != null) {
            out.append("Tabs:");
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                CharSequence title = pager.getAdapter().getPageTitle(i);
                out.append(i == pager.getCurrentItem() ? " [" + title + "]" : " " + title);
            }
            out.append('\n');
        }
        ListView list = activity instanceof FragmentActivity ? list((FragmentActivity) activity) : null;
        if (list != null) {
            out.append("Rows of the list on top:\n");
            for (String row : rows(list)) out.append("  ").append(row).append('\n');
        }
        out.append("Views:\n");
        print(activity.getWindow().getDecorView(), "  ", out);
        return out.toString();
    }

    /** Visible views with their id name and text; of a pager only the current page. */
    private static void print(View v, String indent, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Ids that views make for themselves have no name.
        String id = v.getId() != View.NO_ID && (v.getId() >>> 24) != 0 ? name(v) : "";
        String text = v instanceof TextView ? ((TextView) v).getText().toString()
                : v.getContentDescription() != null ? "(" + v.getContentDescription() + ")" : "";
        boolean shown = !id.isEmpty() || !text.isEmpty();
        if (shown) {
            out.append(indent).append(v.getClass().getSimpleName());
            if (!id.isEmpty()) out.append(' ').append(id);
            if (!text.isEmpty()) out.append(" \"").append(text).append('"');
            out.append('\n');
        }
        if (!(v instanceof ViewGroup)) return;
        String inner = shown ? indent + "  " : indent;
        ViewGroup group = (ViewGroup) v;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (v instanceof ViewPager && !(child.getLayoutParams() instanceof ViewPager.LayoutParams
                    && ((ViewPager.LayoutParams) child.getLayoutParams()).isDecor)
                    && child.getLeft() != v.getScrollX()) {
                continue;
            }
            print(child, inner, out);
        }
    }

    private static String name(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * The list on top: the list pushed last into the activity's content, else the list of the
     * current tab.
     */
    public static ListView list(FragmentActivity activity) {
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        View view = top == null ? null : top.getView();
        ViewPager pager = view == null ? null : find(view, ViewPager.class);
        if (pager != null) {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                if (!(page.getLayoutParams() instanceof ViewPager.LayoutParams
                        && ((ViewPager.LayoutParams) page.getLayoutParams()).isDecor)
                        && page.getLeft() == pager.getScrollX()) {
                    return find(page, ListView.class);
                }
            }
            return null;
        }
        return view == null ? null : find(view, ListView.class);
    }

    /** The rows of a list, headers included: the texts of each row's visible views. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(list.getAdapter().getView(i, null, list), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    private static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Taps the first row of the list on top that shows the text, and lets the screen settle. */
    public static void tap(FragmentActivity activity, String text) throws InterruptedException {
        ListView list = list(activity);
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                shadowOf(list).performItemClick(i);
                settle(activity);
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\" in " + rows);
    }

    /** Runs the main looper until no list is loading and the screen's transitions have ended. */
    public static void settle(Activity activity) throws InterruptedException {
        View decor = activity.getWindow().getDecorView();
        HostDevice.runUntil(() -> find(decor, LoadProgressDialog.class) == null, 10000);
        // A second of frames, drawn as the display would, moves the views' animations on.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            decor.draw(canvas);
        }
        HostDevice.runUntil(() -> find(decor, LoadProgressDialog.class) == null, 10000);
    }

    /** The first view of the class in the tree, or null. */
    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
