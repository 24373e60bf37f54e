/*
 * Runs ParseContentsList against the loopback server. Each write call fetches one shop feed and
 * keeps the parsed list in a file. Each get call reads that kept list back as a table with one
 * string array per item. The tests fix the column order of each feed, show that a failed fetch
 * leaves the kept file untouched, and show that an empty kept list reads as null.
 */
package com.garteto.obmelio.api.object;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.garteto.obmelio.api.ObmelioAPI;
import com.obmelio.host.LoopbackServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The shop feeds, parsed into the kept lists and read back as tables. */
@RunWith(RobolectricTestRunner.class)
public class ObmelioAPIRequestContentsDataTest {
    private Application mApp;
    private ObmelioAPI.ParseContentsList mFeeds;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The server must be running before any write call, because each write call fetches its
        // feed over it.
        LoopbackServer.start();
        mFeeds = new ObmelioAPI().parseContentsList();
    }

    @Test
    public void eachFeedGivesItsColumns() {
        mFeeds.writeOutletRanking(mApp);
        mFeeds.writeCollaboration(mApp);
        mFeeds.writePickup(mApp);
        mFeeds.writePickupWidget(mApp);

        // Outlet rows have six columns: link, image, title, subtitle, brand and rank. The third
        // row's rank is "3".
        String[][] outlet = mFeeds.getOutletRanking(mApp);
        assertEquals(3, outlet.length);
        assertArrayEquals(new String[]{"https://shop.example/outlet/503", "http://shop.example/app_rank/img/outlet.png",
                "Headphones H7", "Headphones", "Northwave", "3"}, outlet[2]);
        // Collaboration rows have four columns: link, image, title and subtitle. Pickup rows have
        // two: the link, which may be an app's package name, and the image.
        assertArrayEquals(new String[]{"https://shop.example/collabo/72", "http://shop.example/app_rank/img/collabo.png",
                "H7 Eastline edition", "Headphones with Eastline"}, mFeeds.getCollaboration(mApp)[1]);
        assertArrayEquals(new String[]{"com.example.shopapp", "http://shop.example/app_rank/img/pickup.png"},
                mFeeds.getPickup(mApp)[1]);
        assertEquals(4, mFeeds.getPickupWidget(mApp).length);
    }

    @Test
    public void noFeedKeepsTheOldListAndAnEmptyListReadsAsNone() throws Exception {
        // Nothing has been written yet, so there is no kept pickup list and the get call gives
        // null.
        assertNull(mFeeds.getPickup(mApp));
        mFeeds.writePickup(mApp);
        // With the server down the fetch fails, so the list kept by the first write must still
        // give its three rows.
        LoopbackServer.stop();
        try {
            mFeeds.writePickup(mApp);
        } finally {
            LoopbackServer.start();
        }
        assertEquals(3, mFeeds.getPickup(mApp).length);

        // This is the file the pickup list is kept in. An empty list in it reads as null, not as
        // an empty table.
        ObmelioAPIObjectFileManager.writeObjectFile(mApp, new ArrayList<ObmelioAPISerializData>(), "PickupContentsList.obj");
        assertNull(mFeeds.getPickup(mApp));
    }
}
