/*
 * Puts three two-second WAV files in the host Music folder before each test, then checks
 * MusicPlayerApplication's start through StartRunner. The tests cover the library, equalizer,
 * player-service binding and sync receiver, the first-start sync and its dialog followed by the
 * songs tab, a repeated database init that starts no sync, the rule that only an entry activity
 * may open the process, and the renaming of notification channels on a language change.
 */
package com.obmelio.ru.musicplayer.app.dap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.content.LocalBroadcastManager;

import com.obmelio.HDLibrary;
import com.obmelio.HDLibraryMP;
import com.obmelio.ObmelioLibrary;
import com.obmelio.host.HostDevice;
import com.obmelio.host.StartRunner;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.equalizer.EQSettingManager;
import com.obmelio.ru.musicplayer.library.LibraryListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

/** The app's start and the library sync of a first start, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerApplicationTest {
    private MusicPlayerApplication mApp;

    @Before
    public void setUp() throws Exception {
        mApp = (MusicPlayerApplication) RuntimeEnvironment.getApplication();
        HostDevice.putWav("Alpha/First Album/01 Opening.wav", 2);
        HostDevice.putWav("Alpha/First Album/02 Second Song.wav", 2);
        HostDevice.putWav("Beta/Other Album/01 Third.wav", 2);
    }

    @Test
    public void theStartSetsUpTheLibraryThePlayerServiceAndTheReceivers() throws Exception {
        LibraryListActivity activity = StartRunner.launch(null);
        assertTrue(ObmelioLibrary.isInitialize());
        assertTrue(HDLibrary.getSharedLibrary() instanceof HDLibraryMP);
        assertNotNull(EQSettingManager.getSharedManager());
        assertTrue(mApp.isCompletedFeaturedEQInitialize());
        // The service binding flag is read from a private field by name.
        assertTrue(ReflectionHelpers.<Boolean>getField(mApp, "mIsBound"));
        assertNotNull(activity.getPlaylistPlayer());
        assertFalse(activity.isFinishing());
        // The sync ran in ScanService's own process, which made its notification channel.
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id string must match the one ScanService registers.
        assertNotNull(nm.getNotificationChannel("com.obmelio.ScanService.ChannelId"));
        // A sync done elsewhere marks the main and search lists stale.
        LocalBroadcastManager.getInstance(mApp).sendBroadcastSync(
                new Intent(MusicPlayerApplication.LOCAL_BROADCAST_FILTER_SYNCRONIZED));
        assertTrue(mApp.getIsSyncronizedForMain());
        assertTrue(mApp.getIsSyncronizedForSearch());
    }

    @Test
    public void aFirstStartSyncsTheMusicWhileItsDialogShowsThenListsTheSongs() throws Exception {
        LibraryListActivity activity = StartRunner.launch(null);
        ProgressDialog dialog = (ProgressDialog) StartRunner.syncDialog();
        assertEquals(mApp.getString(R.string.ONKSynchronizeContentsTitle), shadowOf(dialog).getTitle().toString());
        // The sync dialog exists but is no longer showing once launch returns, because the sync
        // has ended.
        assertFalse(dialog.isShowing());
        assertEquals(MusicPlayerApplication.HDLIBRARY_INITIALIZE_EXECUTE_END, mApp.getHDLibraryInitExecution());
        assertEquals(3, HDLibrary.getSharedLibrary().getContentsCount());
        StartRunner.showTab(activity, mApp.getString(R.string.ONKTitleSongs));
        // Each row reads title, then album / artist, then the WAV format.
        assertEquals(List.of("Opening | First Album / Alpha | WAV", "Second Song | First Album / Alpha | WAV",
                "Third | Other Album / Beta | WAV"), StartRunner.rows(StartRunner.list(activity)));
    }

    @Test
    public void aDatabaseThatHasSongsNeedsNoSync() throws Exception {
        // Waits up to 10 s for the start-up init to reach execution state 2 before resetting it to
        // 0 and running the init again.
        assertTrue(HostDevice.runUntil(() -> mApp.getHDLibraryInitExecution() == 2, 10000));
        mApp.setHDLibraryInitExecution(0);
        mApp.initHDLibraryDatabase();
        // Only lets 200 ms of tasks run; the repeated init must leave the state at 0, report no
        // error, and start no sync operation.
        HostDevice.runUntil(() -> false, 200);
        assertEquals(MusicPlayerApplication.HDLIBRARY_INITIALIZE_ERROR_NONE, mApp.getHDLibraryInitResult());
        assertEquals(0, mApp.getHDLibraryInitExecution());
        assertNull(mApp.getSynchronizedContentsOperation());
    }

    @Test
    public void onlyAnEntryActivityMayOpenTheProcess() {
        // The first plain activity finishes at once and starts the launcher entry
        // LibraryListActivity in its place.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).create();
        assertTrue(other.get().isFinishing());
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(LibraryListActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        // Only the first activity is checked.
        assertFalse(Robolectric.buildActivity(Activity.class).create().get().isFinishing());
    }

    @Test
    public void aLanguageChangeRenamesTheNotificationChannels() {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created first with the name "old" so that the rename is visible.
        nm.createNotificationChannel(new NotificationChannel("AbsMusicPlayerNotification_Id", "old", NotificationManager.IMPORTANCE_LOW));
        Configuration config = new Configuration(mApp.getResources().getConfiguration());
        config.setLocale(Locale.FRANCE);
        // A configuration change to French must rename the channel to the current string resource.
        mApp.onConfigurationChanged(config);
        assertEquals(mApp.getString(R.string.ONKMusicPlayerServiceNotificationChannelName),
                nm.getNotificationChannel("AbsMusicPlayerNotification_Id").getName().toString());
    }
}
