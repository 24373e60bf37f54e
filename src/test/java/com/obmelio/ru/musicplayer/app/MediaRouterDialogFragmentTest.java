/*
 * Starts playing one track, opens the player screen and shows the playback device dialog, then
 * finds its ListView in the dialog's view tree. The adapter lists the routes, with the USB search
 * entry as its last row. After a Bluetooth route is added, the search disables its row while it
 * runs, the list gains that route, and tapping it selects the route for live audio and closes the
 * dialog.
 */
package com.obmelio.ru.musicplayer.app;

import static com.obmelio.ru.musicplayer.service.PlayerTestHost.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaRouter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obmelio.host.HostDevice;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.service.PlayerTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRouter;

/** The playback device dialog the slide menu opens: the routes, the USB search, the choice. */
@RunWith(RobolectricTestRunner.class)
public class MediaRouterDialogFragmentTest {

    /**
     * Depth-first search that returns the first ListView under v, or null if there is none.
     */
    private static ListView list(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = list(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void listsTheRoutesSearchesForUsbAndAppliesTheChoice() throws Exception {
        PlayerTestHost.start("Band/First/01 Alpha.wav");
        Activity player = PlayerTestHost.openPlayer();
        MediaRouterDialogFragment.newInstance().show(player.getFragmentManager(), "router");
        // Runs pending main-looper tasks so the dialog is shown before it is read.
        runFor(0);
        Dialog dialog = ((MediaRouterDialogFragment) player.getFragmentManager().findFragmentByTag("router")).getDialog();
        ListView routes = list(dialog.getWindow().getDecorView());
        // The row count minus the search row, which is also the search row's index: with one route
        // and the search, count is 1.
        int count = routes.getAdapter().getCount() - 1;
        assertEquals("Phone", PlayerTestHost.text(routes.getAdapter().getView(0, null, routes), android.R.id.text1));
        View search = routes.getAdapter().getView(count, null, routes);
        assertEquals(player.getString(R.string.ONKSearchForUSBDeviceMessage), PlayerTestHost.text(search, android.R.id.text1));

        MediaRouter router = player.getSystemService(MediaRouter.class);
        shadowOf(router).addBluetoothRoute();
        search.performClick();
        assertFalse(search.isEnabled());
        assertTrue(HostDevice.runUntil(search::isEnabled, 10000));
        // The search adds exactly one route, so the search row moves from count to count + 1.
        assertEquals(count + 1, routes.getAdapter().getCount() - 1);
        // With the list one row longer, indexes 0 to count now cover every route and not the
        // search row.
        for (int i = 0; i <= count; i++) {
            MediaRouter.RouteInfo route = (MediaRouter.RouteInfo) routes.getAdapter().getItem(i);
            if (ShadowMediaRouter.BLUETOOTH_DEVICE_NAME.contentEquals(route.getName())) {
                // Clicks the Bluetooth route row; no row view is needed for performItemClick.
                routes.performItemClick(null, i, 0);
            }
        }
        assertTrue(shadowOf(router).isBluetoothRouteSelected(MediaRouter.ROUTE_TYPE_LIVE_AUDIO));
        assertFalse(dialog.isShowing());
    }
}
