/*
 * Robolectric tests of the main library screen. The first test checks that the tabs follow the
 * order saved by the tab editor, then drives the drawer and the search menu item. The second
 * drives the storage permission flow. The helper refuse feeds a denied result to the screen and
 * returns the dialog it then shows, so each test branch presses one of its buttons.
 */
package com.obmelio.ru.musicplayer.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.obmelio.host.StartRunner;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.MusicPlayerApplication;
import com.obmelio.ru.musicplayer.dap.library.edit.TabPageEditorData;
import com.obmelio.ru.musicplayer.dap.library.edit.TabPageEditorManageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Vector;

/** The main screen: tabs in the saved order, the slide-menu drawer, search, storage access. */
@RunWith(RobolectricTestRunner.class)
public class LibraryListActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheTabsInTheSavedOrderOpensTheDrawerAndSearch() throws Exception {
        // The entry saved with false (Playlists) is left out of the tabs; the other two keep their
        // saved order.
        Vector<TabPageEditorData> order = new Vector<>();
        order.add(new TabPageEditorData(true, TabPagerAdapter.TAB_PAGE_TYPE_SONGS));
        order.add(new TabPageEditorData(false, TabPagerAdapter.TAB_PAGE_TYPE_PLAYLISTS));
        order.add(new TabPageEditorData(true, TabPagerAdapter.TAB_PAGE_TYPE_ALBUMS));
        // The order is written before the launch, so the screen reads it as it starts.
        TabPageEditorManageData.getSharedInstance(mApp).saveToFile(mApp, order);
        LibraryListActivity activity = StartRunner.launch(null);
        assertTrue(StartRunner.screen(activity).contains("Tabs: [Songs] Albums\n"));

        ShadowActivity shadow = shadowOf(activity);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        View menu = activity.findViewById(R.id.has_dap_slide_menu);
        // The more item opens the slide-menu drawer rather than an options menu.
        shadow.clickMenuItem(R.id.menu_more);
        StartRunner.settle(activity);
        assertTrue(drawer.isDrawerOpen(menu));
        // Back closes the drawer and keeps the screen.
        activity.onBackPressed();
        StartRunner.settle(activity);
        // isDrawerVisible is false only once the drawer is fully closed, not while it is still
        // sliding.
        assertFalse(drawer.isDrawerVisible(menu));
        assertFalse(activity.isFinishing());

        shadow.clickMenuItem(R.id.menu_search);
        assertEquals(LibrarySearchActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedStorageAccessIsAskedAgainOrClosesTheScreen() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity is built without granting storage, so it requests permissions at start; the
        // first one asked is READ_EXTERNAL_STORAGE.
        LibraryListActivity activity = Robolectric.buildActivity(LibraryListActivity.class, launcher).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);

        // Try again asks anew; granted then, the storage is read at once.
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        refuse(activity, asked).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button click posted, including the new request.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, shadow.getLastRequestedPermission());
        // Granting in the shadow app first means a later permission check agrees with the granted
        // result passed next.
        shadowOf(mApp).grantPermissions(asked);
        activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // A non-null sync operation shows the storage is being read right after the grant.
        assertNotNull(((MusicPlayerApplication) mApp).getSynchronizedContentsOperation());

        // Quit closes the screen.
        shadowOf(mApp).denyPermissions(asked);
        refuse(activity, asked).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** The user refuses the storage permissions: the screen's dialog about it. */
    private static AlertDialog refuse(LibraryListActivity activity, String[] asked) {
        // The request code is 1 here, as in the grant above. executePendingTransactions makes the
        // dialog fragment added by the result findable by its tag at once.
        activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        activity.getFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ((PermissionResultDialogFragment) activity.getFragmentManager()
                .findFragmentByTag("PermissionResultDialogFragment")).getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
