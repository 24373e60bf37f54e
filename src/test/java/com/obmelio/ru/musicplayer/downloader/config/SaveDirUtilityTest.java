/*
 * Tests how the download folder is chosen and recorded. SaveDirUtility is called with plain paths
 * or document-tree URIs, and the test then reads the settings.xml file under the primary external
 * storage. That file must record the storage type, root and relative path, and a folder on a
 * volume that is not mounted must leave the file unwritten. A second test checks how a chosen tree
 * URI moves between the stored preference and the download manager's root directory.
 */
package com.obmelio.ru.musicplayer.downloader.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Environment;

import com.obmelio.DownloaderService;
import com.obmelio.host.HostDevice;
import com.obmelio.jp.library.onkdownloader.DownloadManager;
import com.obmelio.ru.musicplayer.app.SettingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Where downloads go, and what the settings file on the primary storage records of it. */
@RunWith(RobolectricTestRunner.class)
public class SaveDirUtilityTest {
    private Application mApp;
    private File mStorage;
    private File mSettings;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mStorage = Environment.getExternalStorageDirectory();
        // The settings file lives under the external storage's Download folder, which setUp
        // creates so that it can be written.
        mSettings = new File(mStorage, "Download/settings.xml");
        mSettings.getParentFile().mkdirs();
    }

    @Test
    public void aFolderIsRecordedByStorageTypeRootAndRelativePath() throws Exception {
        DownloadManager manager = DownloaderService.getService().getDownloadManager();
        // A plain path on primary storage is recorded as "internal", with the root ending in "/"
        // and the relative path "Purchased/".
        assertTrue(SaveDirUtility.changeDLSaveDir(mApp, manager, mStorage.getPath()));
        assertRecorded("internal", mStorage.getPath() + "/", "Purchased/");

        // The URI decodes to the document "primary:Music/Store", so the relative path becomes
        // "Music/Store/".
        new SaveDirUtility(mApp, "Download").updatedSaveDirUri(
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic/document/primary%3AMusic%2FStore"));
        assertRecorded("internal", mStorage.getPath() + "/", "Music/Store/");

        // a volume that is not mounted is not recorded
        mSettings.delete();
        new SaveDirUtility(mApp, "Download").updatedSaveDirUri(
                Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3AMusic/document/1234-ABCD%3AMusic"));
        assertFalse(mSettings.exists());
    }

    @Test
    public void aNewFolderIsStoredAndTheSameOneOnlyFillsAnEmptyRoot() {
        DownloadManager manager = DownloaderService.getService().getDownloadManager();
        String tree = "content://com.android.externalstorage.documents/tree/primary%3AStoreMusic";
        // The first call only stores the URI in the settings, and the manager's root stays empty.
        SaveDirUtility.changePrefSaveDir(manager, tree);
        assertEquals(tree, SettingManager.getSharedManager().getDownloadSaveFolder());
        assertEquals("", manager.getRootDirectory());

        // The same URI a second time fills the empty root and creates the StoreMusic/Purchased
        // folder.
        SaveDirUtility.changePrefSaveDir(manager, tree);
        assertEquals(tree, manager.getRootDirectory());
        assertTrue(new File(mStorage, "StoreMusic/Purchased").isDirectory());
        manager.setRootDirectory(mStorage.getPath());
        // When the root is already set, the same URI leaves it unchanged.
        SaveDirUtility.changePrefSaveDir(manager, tree);
        assertEquals(mStorage.getPath(), manager.getRootDirectory());
    }

    private void assertRecorded(String type, String root, String relative) throws Exception {
        // Each element is checked by substring on the whole file, and the XML is the failure
        // message.
        String xml = new String(Files.readAllBytes(mSettings.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<storageType>" + type + "</storageType>"));
        assertTrue(xml, xml.contains("<rootPath>" + root + "</rootPath>"));
        assertTrue(xml, xml.contains("<relativePath>" + relative + "</relativePath>"));
    }
}
