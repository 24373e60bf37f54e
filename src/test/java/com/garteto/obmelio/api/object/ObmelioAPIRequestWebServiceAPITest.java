/*
 * Tests ViewDataWebService's ranking lists as fetched over SOAP 1.2 from the fake service on the
 * loopback server. Each write call fetches one named list and saves the response text in a file
 * per list. Each get call parses that file into rows of link, image, title and subtitle. A SOAP
 * Fault or an unreachable server leaves the saved file as it was.
 */
package com.garteto.obmelio.api.object;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.garteto.obmelio.api.ObmelioAPI;
import com.obmelio.host.LoopbackServer;
import com.obmelio.host.ViewDataWebService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The ranking lists, fetched over SOAP 1.2 and kept as the response's text. */
@RunWith(RobolectricTestRunner.class)
public class ObmelioAPIRequestWebServiceAPITest {
    private Application mApp;
    private ObmelioAPI.ViewDataWebService mService;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        LoopbackServer.start();
        // Registers the fake ranking service on the loopback server; without it the write calls
        // get no lists.
        ViewDataWebService.register();
        mService = new ObmelioAPI().viewDataWebService();
    }

    @Test
    public void aListIsWrittenAndReadBackAsRowsOfLinkImageTitleAndSubtitle() {
        assertNull(mService.getNewReleases(mApp, "Top"));
        mService.writeNewReleases(mApp, "Top", 3000);
        String[][] rows = mService.getNewReleases(mApp, "Top");
        assertEquals(10, rows.length);
        assertArrayEquals(new String[]{"https://music.example/album/1001",
                "http://img.music.example/jacket/red.png", "Harbor Lights", "Mina Sato"}, rows[0]);
        assertEquals("Eastline", rows[9][3]);

        mService.writeAlbumRanking(mApp, "Rock", 3000);
        assertEquals("Iron Valley", mService.getAlbumRanking(mApp, "Rock")[0][2]);
    }

    @Test
    public void aFaultOrNoServerLeavesTheKeptListAsItWas() throws Exception {
        mService.writeSingleRanking(mApp, "Pop", 3000);
        // Saved files are named after the list kind and the request name, as in
        // SingleRankingItemList_Pop.txt.
        File kept = new File(mApp.getFilesDir(), "SingleRankingItemList_Pop.txt");
        byte[] before = Files.readAllBytes(kept.toPath());
        // This gives Jazz a kept copy of the Pop list before its fetch. The Fault must leave that
        // copy alone, so Jazz still reads Pop's first title, "Sugar Rain".
        Files.copy(kept.toPath(), new File(mApp.getFilesDir(), "SingleRankingItemList_Jazz.txt").toPath());

        mService.writeSingleRanking(mApp, "Jazz", 3000); // the service has no Jazz list: a Fault
        assertEquals("Sugar Rain", mService.getSingleRanking(mApp, "Jazz")[0][2]);

        // The kept Pop file must keep its exact bytes when the fetch cannot reach a server.
        LoopbackServer.stop();
        try {
            mService.writeSingleRanking(mApp, "Pop", 3000);
        } finally {
            LoopbackServer.start();
        }
        assertArrayEquals(before, Files.readAllBytes(kept.toPath()));
        assertEquals(3, mService.getSingleRanking(mApp, "Pop").length);
        // A list that was never fetched has no file, so the get call gives null.
        assertNull(mService.getSingleRanking(mApp, "Classical"));
    }
}
