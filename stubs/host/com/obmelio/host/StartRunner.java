package com.obmelio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obmelio.HDLibrary;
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
        boolean[] dialogShown = {false};
        HostDevice.runUntil(() -> {
            dialogShown[0] |= ShadowDialog.getLatestDialog() instanceof ProgressDialog;
            return app.getHDLibraryInitExecution() != MusicPlayerApplication.HDLIBRARY_INITIALIZE_EXECUTE
                    && app.getSynchronizedContentsOperation() == null;
        }, 30000);
        // The sync dialog closes a moment after the end of the sync.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        HostDevice.runUntil(() -> find(activity.getWindow().getDecorView(), LoadProgressDialog.class) == null, 10000);
        sSyncDialogShown = dialogShown[0];
        return activity;
    }

    private static boolean sSyncDialogShown;

    /** What the screen shows: the sync, the action bar, the tabs, then the visible views. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        out.append("Screen: ").append(activity.getClass().getSimpleName()).append('\n');
        HDLibrary lib = HDLibrary.getSharedLibrary();
        out.append("Library: ").append(lib == null ? 0 : lib.getContentsCount()).append(" songs; start-up sync dialog ")
                .append(sSyncDialogShown ? "shown" : "not shown");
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
        print(activity.getWindow().getDecorView(), "", out);
        return out.toString();
    }

    /** Visible views with their id name and text; of a pager only the current page. */
    private static void print(View v, String indent, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 && v.getResources() != null ? name(v) : "";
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
