/*
 * Tests the featured EQ list, opened from the equalizer screen, against a local loopback service.
 * A pull to refresh downloads the newest featured list, and the artist header opens a local page
 * in a web view. Picking a preset finishes the list with a result; the test hands that result back
 * to the equalizer by hand, and the equalizer applies the curve. A second test points the
 * https.proxyPort system property at a closed port and checks that a failed refresh still ends and
 * leaves the list and files as they were. openFeatured keeps the equalizer controller and request
 * intent, which both tests need to deliver results and close both screens.
 */
package com.obmelio.ru.musicplayer.equalizer.dap.obmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.host.HostDevice;
import com.obmelio.host.LoopbackServer;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.equalizer.EQSettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** The featured EQ job: pull to refresh downloads presets, the artist page opens, a pick applies. */
@RunWith(RobolectricTestRunner.class)
public class FeaturedEQActivityTest {
    private ActivityController<EqualizerActivity> mEqualizer;
    private Intent mRequest;

    /** Opens the featured list from the equalizer's featured button. */
    private ActivityController<FeaturedEQActivity> openFeatured() throws Exception {
        mEqualizer = EqualizerActivityTest.open();
        mEqualizer.get().findViewById(R.id.text_view_featured_eq).performClick();
        // The featured button starts the list for a result. Its intent is kept so the result can
        // later be delivered back against the same request.
        mRequest = shadowOf(mEqualizer.get()).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(FeaturedEQActivity.class, mRequest).setup();
    }

    /** Pulls to refresh (the layout hands the pull to its listener) and waits for the end. */
    private static void pull(Activity a) throws InterruptedException {
        SwipeRefreshLayout layout = a.findViewById(R.id.swipe_refresh_layout);
        // Reaches the listener through the layout's private mListener field and calls it as a pull
        // gesture would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
        // The layout stays disabled while a refresh runs. The refresh must end within 15000 ms
        // with the layout enabled again and the spinner off.
        assertFalse(layout.isEnabled());
        assertTrue(HostDevice.runUntil(layout::isEnabled, 15000));
        assertFalse(layout.isRefreshing());
    }

    /** The texts of the list's rows, in order. */
    private static List<String> rows(Activity a) {
        ListView list = a.findViewById(R.id.list_view);
        List<String> out = new ArrayList<>();
        // getChildCount covers only laid-out rows, so this lists what is on screen, with each
        // row's texts taken depth first.
        for (int i = 0; i < list.getChildCount(); i++) texts(list.getChildAt(i), out);
        return out;
    }

    private static void texts(View v, List<String> out) {
        // A TextView is recorded and is not a ViewGroup, so the recursion ends there. Groups are
        // walked child by child.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void pullDownloadsFeaturedPresetsTheArtistPageOpensAndAPickApplies() throws Exception {
        // Starts the loopback service that the downloads reach.
        LoopbackServer.start();
        ActivityController<FeaturedEQActivity> controller = openFeatured();
        FeaturedEQActivity a = controller.get();
        // Before any refresh, only the featured preset from the app's start is listed, as three
        // texts.
        assertEquals(List.of("Mika", "Live", "Live Hall"), rows(a));

        // The list's latest revision: Ren's preset arrives; what a later revision deleted does not.
        pull(a);
        assertEquals(List.of("Mika", "Live", "Live Hall", "Ren", "Dance", "Club Night"), rows(a));
        File featured = new File(a.getFilesDir(), EQSettingManager.FEATURED_EQ_DIR);
        assertTrue(new File(featured, "Ren/Club_Night.plist").isFile());
        // This preset and the third artist's folder belong to entries that a later revision
        // deleted, so neither is on disk.
        assertFalse(new File(featured, "Ren/Slow_Mix.plist").exists());
        assertFalse(new File(featured, "Kai").exists());
        // The download also registers the new preset with the manager: two featured entries.
        assertEquals(2, EQSettingManager.getSharedManager().getFeaturedEqCount());

        // The artist's header opens the artist page for the locale.
        ListView list = a.findViewById(R.id.list_view);
        // Position 2 is the new artist's header row.
        shadowOf(list).performItemClick(2);
        HostDevice.runUntil(() -> false, 100);
        WebView page = a.findViewById(R.id.web_view);
        // The page is the artist's English index file, loaded from the downloaded folder.
        assertEquals("file://" + new File(featured, "Ren/Index_en.html").getPath(), shadowOf(page).getLastLoadedUrl());
        // Returns from the page to the list, and the list view is looked up again below.
        a.getSupportFragmentManager().popBackStackImmediate();
        HostDevice.runUntil(() -> false, 100);

        // Picking the preset returns it to the equalizer, which applies it.
        list = a.findViewById(R.id.list_view);
        shadowOf(list).performItemClick(3);
        assertTrue(a.isFinishing());
        // The result is passed to the equalizer by hand, with the list's result code and intent
        // matched to the saved request.
        shadowOf(mEqualizer.get()).receiveResult(mRequest, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        assertEquals("Club Night", ((TextView) mEqualizer.get().findViewById(R.id.text_view_eq_name)).getText().toString());
        assertEquals("Ren", ((TextView) mEqualizer.get().findViewById(R.id.text_view_eq_author_name)).getText().toString());
        // The picked preset starts at +8 dB at 31.25 Hz, so the equalizer must have applied it to
        // the player.
        assertEquals(8f, EqualizerActivityTest.playerGain(31.25f, 8f), 0.5f);

        controller.pause().stop().destroy();
        mEqualizer.pause().stop().destroy();
    }

    @Test
    public void withTheServiceUnreachableTheRefreshEndsAndTheListStays() throws Exception {
        LoopbackServer.start();
        ActivityController<FeaturedEQActivity> controller = openFeatured();
        // Saves the proxy port so that it can be put back afterwards.
        String port = System.getProperty("https.proxyPort");
        // Binds a free port and closes it at once, leaving a port number where nothing listens, so
        // the refresh cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            pull(controller.get());
        } finally {
            // Restored even if pull fails, so later tests reach the loopback service again.
            System.setProperty("https.proxyPort", port);
        }
        assertEquals(List.of("Mika", "Live", "Live Hall"), rows(controller.get()));
        assertFalse(new File(controller.get().getFilesDir(), "Featured_EQ/Ren").exists());
        controller.pause().stop().destroy();
        mEqualizer.pause().stop().destroy();
    }
}
