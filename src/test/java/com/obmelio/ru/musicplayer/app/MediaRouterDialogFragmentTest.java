package com.obmelio.ru.musicplayer.app;

import static com.obmelio.ru.musicplayer.service.PlayerTestHost.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaRouter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.host.HostDevice;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.player.hfplayer.PlayerArtWorkHfPlayerActivity;
import com.obmelio.ru.musicplayer.service.PlayerTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRouter;

/** J30: the playback device dialog the slide menu opens: the routes, the USB search, the choice. */
@RunWith(RobolectricTestRunner.class)
public class MediaRouterDialogFragmentTest {

    @Test
    public void listsTheRoutesSearchesForUsbAndAppliesTheChoice() throws Exception {
        PlayerTestHost.start("Band/First/01 Alpha.wav");
        Activity player = Robolectric.buildActivity(PlayerArtWorkHfPlayerActivity.class).setup().get();
        MediaRouterDialogFragment.newInstance().show(player.getFragmentManager(), MediaRouterDialogFragment.class.getName());
        runFor(0);
        MediaRouterDialogFragment fragment = (MediaRouterDialogFragment)
                player.getFragmentManager().findFragmentByTag(MediaRouterDialogFragment.class.getName());
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ListView routes = find(dialog.getWindow().getDecorView(), ListView.class);
        int before = routes.getAdapter().getCount() - routes.getFooterViewsCount();
        assertEquals("Phone", ((TextView) routes.getAdapter().getView(0, null, routes)).getText().toString());
        View footer = routes.getAdapter().getView(before, null, routes);
        TextView search = footer.findViewById(android.R.id.text1);
        assertEquals(player.getString(R.string.ONKSearchForUSBDeviceMessage), search.getText().toString());

        MediaRouter router = (MediaRouter) player.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        shadowOf(router).addBluetoothRoute();
        footer.performClick();
        assertFalse(search.isEnabled());
        assertTrue(HostDevice.runUntil(search::isEnabled, 10000));
        assertEquals(before + 1, routes.getAdapter().getCount() - routes.getFooterViewsCount());

        int bluetooth = -1;
        for (int i = 0; i <= before; i++) {
            MediaRouter.RouteInfo route = (MediaRouter.RouteInfo) routes.getAdapter().getItem(i);
            if (ShadowMediaRouter.BLUETOOTH_DEVICE_NAME.contentEquals(route.getName())) bluetooth = i;
        }
        routes.performItemClick(null, bluetooth, 0);
        assertTrue(shadowOf(router).isBluetoothRouteSelected(MediaRouter.ROUTE_TYPE_LIVE_AUDIO));
        assertFalse(dialog.isShowing());
    }

    private static <T extends View> T find(View v, Class<T> type) {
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
