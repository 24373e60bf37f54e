/*
 * Watches the external audio media store and, on a change, schedules either a library
 * resynchronisation or an album art reload on one background thread. Each change cancels the
 * pending task of its kind and schedules a fresh one, so a burst of changes collapses into one run
 * after the last change. Both tasks use the application context saved by listen and check the
 * auto-sync setting again when they fire. Both then set the application's synchronised-for-main
 * flag. Until listen has run, neither task does any work.
 */
package com.obmelio.ru.musicplayer.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.obmelio.AlbumartFinder;
import com.obmelio.HDLibrary;
import com.obmelio.IHDLibraryExecuteCallback;
import com.obmelio.ru.musicplayer.app.MusicPlayerApplication;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.util.StorageUtility;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unnamed.nolog;

public class HDLibraryObserver extends ContentObserver {
    final static private String TAG = "HDLibraryObserver";
    /**
     * Registered with descendants enabled, so changes to child URIs such as the albumart path also
     * reach onChange.
     */
    final static private Uri TargetUri = Uri.parse("content://media/external/audio");

    /**
     * A single thread means the sync task and the album art task never run at the same time.
     */
    private final ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
    private int mScanInterval = 60 * 1000; // msec
    private int mAlbumartUpdateInterval = 30 * 1000; // msec
    private ScheduledFuture<?> mTask;
     private Context mContext;
    private ScheduledFuture<?> mAlbumartTask;

    /**
     * Does not register; listen must be called afterwards or no change notifications arrive.
     */
    public HDLibraryObserver() {
        super(new Handler());
    }

    public HDLibraryObserver(Context context) {
        super(new Handler());
        listen(context);
    }

    private boolean isAutoSyncEnabled() {
        SettingManager settingManager = SettingManager.getSharedManager();
        if (settingManager == null) {
            return false;
        }
        if (settingManager.getSyncroAuto() == false) {
            return false;
        }
        return true;
    }

     public void listen(Context context) {
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            return;
        }
        // Kept as the application context so the scheduled tasks, which run seconds later, can
        // still reach it.
        mContext = context.getApplicationContext();
        resolver.registerContentObserver(TargetUri, true, this);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        nolog.log();

        // The setting is read again when each task fires, because it may be switched off during
        // the delay.
        if (isAutoSyncEnabled() == false) {
            return;
        }

        String targetUriString = uri.toString();
        String albumartUriString = "content://media/external/audio/albumart";
        // Tested before the plain audio prefix, which also matches albumart URIs; swapping the
        // order would send album art changes to the sync branch.
        if (targetUriString.startsWith(albumartUriString)) {
            if (mAlbumartTask != null) {
                nolog.log();
                // Cancelling and rescheduling restarts the 30 s wait, so changes at 0 s and 20 s
                // give one reload at 50 s.
                mAlbumartTask.cancel(true);
            }
            mAlbumartTask = mScheduler.schedule(mUpdateAlbumartRunnable,
                    mAlbumartUpdateInterval, TimeUnit.MILLISECONDS);
        } else if (targetUriString.startsWith("content://media/external/audio")) {
            // Audio changes wait half the scan interval: 60000 / 2 = 30000 ms.
            int delay = mScanInterval / 2;
            if (mTask != null) {
                nolog.log();
                mTask.cancel(true);
            }
            mTask = mScheduler.schedule(mSyncRunnable, delay, TimeUnit.MILLISECONDS);
        } else if (targetUriString.startsWith("content://media/external/object")) {
            // Shares mTask with the audio branch, so a change of either kind replaces a pending
            // sync, and the delay used is that of whichever change came last.
            int delay = mScanInterval;
            if (mTask != null) {
                nolog.log();
                mTask.cancel(true);
            }
            mTask = mScheduler.schedule(mSyncRunnable, delay, TimeUnit.MILLISECONDS);
        }
    }

    private final Runnable mSyncRunnable = new Runnable() {
        private void doSync() {
            final HDLibrary library = HDLibrary.getSharedLibrary();
            final Context context = mContext;
            if (context == null) {
                return;
            }
            SettingManager settingManager = SettingManager.getSharedManager();
            if (settingManager == null) {
                return;
            }
            if (settingManager.getSyncroAuto() == false) {
                return;
            }
            Set<String> musicDirectoryPath = settingManager.getMusicDirectoryPath();
            if (musicDirectoryPath == null) {
                return;
            }
            // If a sync is already running, this run does nothing and nothing is rescheduled.
            if (library.isSynchronizing()) {
                nolog.log();
                return;
            }
            nolog.log();
            // The sync targets come from the configured music directories; the callback sets the
            // synchronised-for-main flag whatever condition and param it receives.
            library.synchronizeContentsAsync(StorageUtility.getSyncTargetPath(context,musicDirectoryPath),false,0,new IHDLibraryExecuteCallback() {
                @Override
                public void callback(boolean condition, int param) {
                    nolog.log();
                    MusicPlayerApplication application = (MusicPlayerApplication) context.getApplicationContext();
                    if (application == null) {
                        return;
                    }
                    application.setIsSyncronizedForMain(true);
                }
            });
        };
        @Override
        public void run() {
            nolog.log();
            doSync();
        }
    };
    private final Runnable mUpdateAlbumartRunnable = new Runnable() {
        private void doUpdate() {
            SettingManager settingManager;
            final Context context = mContext;
            if (context == null) {
                return;
            }
            settingManager = SettingManager.getSharedManager();
            if (settingManager == null) {
                return;
            }
            if (settingManager.getSyncroAuto() == false) {
                return;
            }
            // The flag below is set right after the asynchronous load starts, without waiting for
            // it to finish.
            AlbumartFinder.loadAsync(mContext);

            MusicPlayerApplication application = (MusicPlayerApplication) context.getApplicationContext();
            if (application == null) {
                return;
            }
            application.setIsSyncronizedForMain(true);
        }
        @Override
        public void run() {
            nolog.log();
            doUpdate();
        }
    };
}
