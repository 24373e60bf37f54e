/*
 * Tests that AsyncDownloader fetches the featured EQ list from the loopback server and records its
 * revision, and that a second run at the same revision downloads nothing. download() clears
 * mResult, starts the shared downloader and waits until the listener sets the result.
 */
package com.obmelio.ru.musicplayer.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obmelio.host.HostDevice;
import com.obmelio.host.LoopbackServer;
import com.obmelio.ru.musicplayer.app.MusicPlayerApplication;
import com.obmelio.ru.musicplayer.app.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The featured list is taken up to its latest revision, and only when that is newer. */
@RunWith(RobolectricTestRunner.class)
public class AsyncDownloaderTest {
    /**
     * Null means the listener has not answered yet; download() clears it before every run.
     */
    private Boolean mResult;

    private void download(AsyncDownloader downloader) throws InterruptedException {
        mResult = null;
        downloader.start();
        assertTrue(HostDevice.runUntil(() -> mResult != null, 15000));
    }

    @Test
    public void aListIsTakenOnlyWhenItsRevisionIsNewerThanTheLastOne() throws Exception {
        LoopbackServer.start();
        MusicPlayerApplication app = (MusicPlayerApplication) RuntimeEnvironment.getApplication();
        // The downloader is only used after the application has finished its own featured EQ
        // setup.
        assertTrue(HostDevice.runUntil(app::isCompletedFeaturedEQInitialize, 10000));
        AsyncDownloader downloader = AsyncDownloader.getSharedInstance(app);
        downloader.setOnDownloadListener(ok -> mResult = ok);
        File ren = new File(app.getFilesDir(), "Featured_EQ/Ren");

        download(downloader);
        assertTrue(mResult);
        // The first run records revision 2 and leaves an artist image for Ren.
        assertEquals(2, SettingManager.getSharedManager().getFeaturedEQDownloadedRevision());
        assertNotNull(EQSettingManager.getSharedManager().getFeaturedEqArtistImage(ren.getPath()));

        // Nothing of revision 2 or older is fetched again.
        assertTrue(new File(ren, "ArtistImage.jpg").delete());
        download(downloader);
        assertTrue(mResult);
        // The second run still reports success, but the image stays missing and the count stays at
        // 2, so nothing was fetched again.
        assertFalse(new File(ren, "ArtistImage.jpg").exists());
        assertEquals(2, EQSettingManager.getSharedManager().getFeaturedEqCount());
    }
}
