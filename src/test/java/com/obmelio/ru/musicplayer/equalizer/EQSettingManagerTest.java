/*
 * Drives the shared equalizer preset manager against the files the app sets up at start. The first
 * test checks the order of the combined list, chooses a bundled preset and reads its gain from the
 * player shadow, then saves a user copy. It then rebuilds the singletons as a fresh process would,
 * reads the files back and deletes the preset. A second test adds and removes a featured preset in
 * another artist folder and checks that indexes in the preset view do not move. Both tests rely on
 * setUp having waited for the featured start.
 */
package com.obmelio.ru.musicplayer.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obmelio.MusicPlayer;
import com.obmelio.host.HostDevice;
import com.obmelio.ru.musicplayer.app.MusicPlayerApplication;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.shadows.ShadowMusicPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The preset list the app starts with, and selecting, saving, reloading and deleting in it. */
@RunWith(RobolectricTestRunner.class)
public class EQSettingManagerTest {
    private MusicPlayerApplication mApp;
    private EQSettingManager mManager;

    @Before
    public void setUp() throws Exception {
        mApp = (MusicPlayerApplication) RuntimeEnvironment.getApplication();
        // Blocks for up to 10000 ms until the application reports featured EQ set-up done. Every
        // index assertion below assumes the featured block is already in the combined list.
        assertTrue(HostDevice.runUntil(mApp::isCompletedFeaturedEQInitialize, 10000));
        mManager = EQSettingManager.getSharedManager();
    }

    private static String name(EQSetting s) {
        return s.getPresetName();
    }

    @Test
    public void selectSaveReloadAfterRestartAndDelete() throws Exception {
        // Flat, the featured block, then the bundled presets; the preset view skips the featured.
        assertEquals("Flat", name(mManager.objectAtIndex(0)));
        assertEquals("Live Hall", name(mManager.objectAtIndex(1)));
        // Four entries: Flat plus the three bundled presets that PlistManagerTest reads. The
        // featured entry is not counted in this view.
        assertEquals(4, mManager.getCountInPresetList());
        assertEquals("Bass Boost", name(mManager.getEQSettingInPresetListAt(1)));

        // The preset start index is one past Flat and the featured block. That is 1 + 1 = 2 here,
        // and 1 + 2 = 3 with the two featured entries of the second test.
        mManager.setCurrentEqIndex(mManager.getPresetEqStartIndex());
        assertEquals(EQSettingManager.EQ_TYPE_PRESET, mManager.getCurrentEQType());
        assertEquals("Bass Boost", name(mManager.getCurrentEqSetting()));
        mManager.applyCurrentSetting();
        ShadowMusicPlayer player = Shadow.extract(MusicPlayer.getSharedPlayer());
        // Bass Boost's first point is +6 dB at 31.25 Hz, so once applied, the curve in the player
        // shadow must read about 6 dB there, within 0.5 dB.
        assertEquals(6f, player.getEqualizerCurve().gainDbAt(31.25f), 0.5f);

        // Saved as a user preset: its own file, listed after the presets, current.
        EQSetting mine = mManager.getCurrentEqSetting().deepCopy();
        mine.setPresetName("Mine");
        assertTrue(mManager.saveToFile(mine, mManager.getNewPresetFileName()));
        EQSetting saved = mManager.getUserEQSettingList().get(0);
        assertTrue(new File(saved.getFilePath()).isFile());
        assertTrue(mManager.isUserEQSetting(mManager.getCurrentEQID()));
        // Index 4 because Flat and the three bundled presets take 0 to 3, so the first user preset
        // follows them.
        assertEquals(4, mManager.getIndexInPresetList(mManager.getCurrentEQID()));
        // Records the current ID in the settings and writes the current curve to the hidden .eq
        // file. The reload below uses these to pick the current preset.
        SettingManager.getSharedManager().setEqualizerEqID(mManager.getCurrentEQID());
        assertTrue(mManager.getCurrentEqSetting().saveToFile(".eq"));

        // A new process reads the same files back: the user preset is listed and current.
        ReflectionHelpers.setStaticField(EQSettingManager.class, "m_this", null);
        ReflectionHelpers.setStaticField(PlistManager.class, "instance", null);
        ReflectionHelpers.setStaticField(EQTouchControl.class, "m_control", null);
        EQSettingManager restarted = EQSettingManager.getSharedManager(mApp);
        restarted.loadEqSetting();
        assertEquals("Mine", name(restarted.getUserEQSettingList().get(0)));
        // Five now: the user preset was found on disk and joins the four.
        assertEquals(5, restarted.getCountInPresetList());
        assertEquals(EQSettingManager.EQ_TYPE_PRESET, restarted.getCurrentEQType());
        assertEquals("Mine", name(restarted.getCurrentEqSetting()));
        assertEquals(restarted.getUserEQSettingList().get(0).getEqId(), restarted.getCurrentEQID());

        // Deleting the current preset removes its file and leaves its curve unnamed and unselected.
        assertTrue(restarted.removeObject(restarted.getUserEQSettingList().get(0)));
        assertFalse(new File(saved.getFilePath()).exists());
        // An index of -1 and EQ_TYPE_ELSE: the curve stays in place, but no list entry is selected
        // any more.
        assertEquals(-1, restarted.getCurrentEqIndex());
        assertEquals(EQSettingManager.EQ_TYPE_ELSE, restarted.getCurrentEQType());
        assertTrue(restarted.getUserEQSettingList().isEmpty());
    }

    @Test
    public void anInsertedFeaturedPresetKeepsThePresetViewInPlace() throws Exception {
        // Duplicates the existing featured preset into a second artist folder so that insertion
        // has a real file to read.
        File from = new File(mApp.getFilesDir(), "Featured_EQ/Mika/Live_Hall.plist");
        File to = new File(mApp.getFilesDir(), "Featured_EQ/Ren/Live_Hall.plist");
        to.getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);

        mManager.insertFeaturedEQSetting(to.getPath());
        assertEquals(2, mManager.getFeaturedEqCount());
        assertEquals(to.getParent(), mManager.getFeaturedEQSettingList().get(1).getDirectoryPath());
        assertTrue(mManager.isFeaturedEQSetting(mManager.getFeaturedEQSettingList().get(1).getEqId()));
        // Still Bass Boost at 1: the preset view counts past the featured block, so a new featured
        // entry shifts only the combined list.
        assertEquals("Bass Boost", name(mManager.getEQSettingInPresetListAt(1)));
        assertEquals(3, mManager.getPresetEqStartIndex());

        // Deleting by path removes both the list entry and the copied file.
        mManager.deleteFeaturedEQSetting(to.getPath());
        assertEquals(1, mManager.getFeaturedEqCount());
        assertFalse(to.exists());
        assertEquals("Bass Boost", name(mManager.getEQSettingInPresetListAt(1)));
    }
}
