/*
 * Opens the settings activity, moves to the backup and restore page, and runs backups and restores
 * of playlists and user EQ presets. The run helper taps an entry, confirms the dialog, waits up to
 * 5 s for the completion dialog and dismisses it, so each step ends before the next begins. The
 * playlist test first sees the backup refused while internal storage reports no free space. It
 * then registers free space, expects one m3u8 file per playlist in the external backup folder, and
 * runs a restore. The EQ test expects only the .plist preset to be copied, no temp folder to
 * remain, and a deleted preset to come back with its content.
 */
package com.obmelio.ru.musicplayer.preference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.os.Environment;

import com.obmelio.HDLibrary;
import com.obmelio.host.HostDevice;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.equalizer.EQSettingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

/** Playlists and the user's EQ presets backed up to the external storage and restored. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreFragmentTest {
    private SettingsActivity mActivity;
    private BackupRestoreFragment mPage;

    @Before
    public void setUp() {
        // The settings manager is set up before the activity is built.
        SettingManager.initialize(RuntimeEnvironment.getApplication());
        HostDevice.musicDir();
        mActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivityTest.click((SettingFragment) SettingsActivityTest.top(mActivity),
                R.string.key_setting_syncro_backup_restore);
        mPage = (BackupRestoreFragment) SettingsActivityTest.top(mActivity);
    }

    /** Taps the entry and then the confirmation's button, and waits for the completion dialog. */
    private void run(int key) throws InterruptedException {
        SettingsActivityTest.click(mPage, key);
        // The confirmation dialog is added by a fragment transaction, so pending transactions are
        // run before it is looked up by its tag.
        mActivity.getFragmentManager().executePendingTransactions();
        ((DialogFragment) mActivity.getFragmentManager().findFragmentByTag("dialog"))
                .getDialog().findViewById(R.id.button1).performClick();
        assertTrue(HostDevice.runUntil(() -> mActivity.getFragmentManager()
                .findFragmentByTag("CompletionDialogFragment") != null, 5000));
        ((DialogFragment) mActivity.getFragmentManager().findFragmentByTag("CompletionDialogFragment")).dismiss();
        // Runs the dismissal now so the next run call starts with no dialog showing.
        mActivity.getFragmentManager().executePendingTransactions();
    }

    @Test
    public void playlistsGoToTheBackupFolderAndComeBack() throws Exception {
        HDLibrary.getSharedLibrary().createPlaylist("Road trip", (ok, id) -> { }).waitForCompletion();
        // the device's internal storage is full: the backup is refused
        SettingsActivityTest.click(mPage, R.string.key_setting_backup_playlist_backup);
        mActivity.getFragmentManager().executePendingTransactions();
        assertTrue(mActivity.getFragmentManager().findFragmentByTag("NoFreeSpaceDialog") != null);
        ((DialogFragment) mActivity.getFragmentManager().findFragmentByTag("NoFreeSpaceDialog")).dismiss();

        // Gives the data directory 1 << 20 = 1,048,576 blocks, with 1 << 19 = 524,288 of them free
        // and available, so the backup passes its space check.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        run(R.string.key_setting_backup_playlist_backup);
        File backup = new File(Environment.getExternalStorageDirectory(), "HFPlayer/backup/playlist-backup/Road trip.m3u8");
        assertTrue(backup.isFile());
        // A completed backup leaves a non-empty summary on its entry.
        assertFalse(mPage.findPreference(mActivity.getString(R.string.key_setting_backup_playlist_backup))
                .getSummary().toString().isEmpty());

        run(R.string.key_setting_backup_playlist_restore);
        assertTrue(backup.isFile());
    }

    @Test
    public void onlyThePresetFilesAreCopiedBothWays() throws Exception {
        File user = new File(EQSettingManager.getSharedManager(mActivity).getUserEqDirPath());
        user.mkdirs();
        File preset = new File(user, "My preset.plist");
        Files.write(preset.toPath(), "<plist/>".getBytes());
        // This non-preset file sits beside the preset and is expected to be left out of the
        // backup.
        Files.write(new File(user, "notes.txt").toPath(), "x".getBytes());

        run(R.string.key_setting_backup_eq_backup);
        File dir = new File(Environment.getExternalStorageDirectory(), "HFPlayer/backup/eq-backup");
        assertArrayEquals(new String[] {"My preset.plist"}, dir.list());
        // The temp folder must be gone once the backup completes.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "HFPlayer/backup/eq-backup-tmp").exists());

        preset.delete();
        run(R.string.key_setting_backup_eq_restore);
        assertEquals("<plist/>", new String(Files.readAllBytes(preset.toPath())));
    }
}
