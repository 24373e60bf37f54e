/*
 * Runs content scans and database initialization on request, driven by intents that onStartCommand
 * dispatches to doScan, doInit or doCancel. Each operation brackets its work with
 * startForegroundImpl and stopForegroundImpl. Their shared counter keeps one foreground
 * notification up while any operation is in flight and removes it when the last one ends. Results
 * go back as broadcasts limited to this package, carrying a command name and the caller's
 * operation id. The running sync operation is kept so that cancel requests and onDestroy can stop
 * it.
 */
package com.obmelio;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.nolog;

public class ScanService extends Service {
    static final String ACTION_INIT = "com.obmelio.ScanService.ACTION_INIT";
    static final String ACTION_SYNC = "com.obmelio.ScanService.ACTION_SYNC";
    static final String ACTION_CANCEL = "com.obmelio.ScanService.ACTION_CANCEL";
    /**
     * Action of every result broadcast: the "cmd" extra holds CMD_INIT_RESULT or CMD_SYNC_RESULT,
     * and "opId" echoes the request's id so a receiver can match replies.
     */
    static final String ACTION_RESULT = "com.obmelio.ScanService.ACTION_RESULT";
    static final String CMD_INIT_RESULT = "ACTION_INIT_RESULT";
    static final String CMD_SYNC_RESULT = "ACTION_SYNC_RESULT";

    public static final String NOTIFICATION_CHANNEL_ID = "com.obmelio.ScanService.ChannelId";
    private static final String TAG = "ScanService";
    private static final int NOTIFICATION_ID = 1192;
    /**
     * Static, so it is shared by every instance in the process; it is written only by
     * checkRemoteService and stays false until that method finds a match.
     */
    private static AtomicBoolean mIsRemoteService = new AtomicBoolean(false);
    @Nullable
    private HDLibrary mLib;
    @NonNull
    private AtomicReference<AsyncOperation> mContentsAsync = new AtomicReference<>();
    @NonNull
    private final Handler mHandler = new Handler();
    @NonNull
    private final AtomicInteger mRefCount = new AtomicInteger(0);

    public static void checkRemoteService(Context context, String packageName) {
        // For packageName "a.b" the name matched is "a.b:remote".
        String remoteProcessName = packageName + ":remote";
        int pid = android.os.Process.myPid();
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return;
        }

        // Only the entry with this process's pid matters. If its name matches, the flag is set
        // true; any other name breaks out to false, as does finding no entry. A null manager or
        // list returns earlier and leaves the previous value.
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid != pid) {
                continue;
            }
            if (remoteProcessName.equals(process.processName)) {
                mIsRemoteService.set(true);
                return;
            }
            break;
        }
        mIsRemoteService.set(false);
    }

    /**
     * The cancel runs under its own foreground reference, and finally releases it even if cancel
     * throws.
     */
    private void doCancel() {
        try {
            startForegroundImpl();
            AsyncOperation op = mContentsAsync.get();
            if (op != null) {
                op.cancel();
            }
        } finally {
            stopForegroundImpl();
        }
    }

    /**
     * The init result is broadcast whether or not a library exists. If initializeForRemote throws,
     * no broadcast is sent but finally still releases the reference.
     */
    private void doInit(String dbPath, final int opId) {
        try {
            startForegroundImpl();
            if (mLib != null) {
                String message = "dbPath=" + dbPath;
                nolog.v();
                mLib.initializeForRemote(dbPath);
            }
            Intent intent = new Intent(ACTION_RESULT);
            intent.putExtra("cmd", CMD_INIT_RESULT);
            intent.putExtra("opId", opId);
            sendIntent(intent);
        } finally {
            stopForegroundImpl();
        }
    }

    /**
     * There is no finally here: the reference taken below is released either in the no-library
     * branch or later by the sync callback.
     */
    private void doScan(String[] dirs, boolean isRebuild, int opt, final int opId) {
        startForegroundImpl();
        // With no library, the caller still gets a success result with changes 1, the same values
        // a finished sync would send.
        if (mLib == null) {
            Intent intent = new Intent(ACTION_RESULT);
            intent.putExtra("cmd", CMD_SYNC_RESULT);
            intent.putExtra("isSuccess", true);
            intent.putExtra("changes", 1);
            intent.putExtra("opId", opId);
            sendIntent(intent);
            stopForegroundImpl();
            return;
        }
        AsyncOperation op = mLib.synchronizeContentsAsync(dirs, isRebuild, opt,
                new IHDLibraryExecuteCallback() {
                    @Override
                    public void callback(boolean isSuccess, int changes) {
                        String message = "Tag Parser is finished isSuccess=" + isSuccess + ", changes=" + changes;
                        nolog.v();
                        Intent intent = new Intent(ACTION_RESULT);
                        intent.putExtra("cmd", CMD_SYNC_RESULT);
                        intent.putExtra("isSuccess", isSuccess);
                        intent.putExtra("changes", changes);
                        intent.putExtra("opId", opId);
                        sendIntent(intent);
                        // The reference is released only when the callback reports changes equal
                        // to 1 or a failure; callbacks with any other changes value leave it held.
                        if (changes == 1 || !isSuccess) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    stopForegroundImpl();
                                }
                            });
                        }
                    }
                }
        );
        // Stored only after synchronizeContentsAsync returns; a cancel arriving before this still
        // sees the previous operation.
        mContentsAsync.set(op);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void initNotificationChannel() {
        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        NotificationChannel channel =
                manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
        if (channel == null) {
            String channelName = "";
            String channelDescription = "";
            Context context = ObmelioLibrary.getContext();
            String packageName = ObmelioLibrary.getResourcePackageName();
            if (context != null && !TextUtils.isEmpty(packageName)) {
                Resources resources = context.getResources();
                int resId;
                resId = resources.getIdentifier("ONKScanServiceNotificationChannelName", "string", packageName);
                if (resId != 0) {
                    channelName = context.getString(resId);
                }
                resId = resources.getIdentifier("ONKScanServiceNotificationChannelDesc", "string", packageName);
                if (resId != 0) {
                    channelDescription = context.getString(resId);
                }
            }
            String message = "initNotificationChannel name=" + channelName +
                  ", desc=" + channelDescription;
            nolog.v();
            channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                  channelName,
                  NotificationManager.IMPORTANCE_LOW);
            channel.setName(channelName);
            channel.setDescription(channelDescription);
            manager.createNotificationChannel(channel);
        } else {
            nolog.v();
        }
    }

    public static boolean isRemoteService() {
        return mIsRemoteService.get();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only through started
        // intents.
        return null;
    }

    @NonNull
    private Notification makeNotification() {
        String notificationTitle = "";
        Context context = ObmelioLibrary.getContext();
        String packageName = ObmelioLibrary.getResourcePackageName();
        int resId = 0;
        // resId is reused: after the title lookup it holds the drawable lookup. It is still 0 when
        // the context or package is missing or no such drawable exists, which selects the platform
        // fallback icon below.
        if (context != null && !TextUtils.isEmpty(packageName)) {
            Resources resources = context.getResources();
            resId = resources.getIdentifier("ONKScanServiceNotificationTitle", "string", packageName);
            if (resId != 0) {
                notificationTitle = context.getString(resId);
            }
            resId = resources.getIdentifier("ic_sync", "drawable", packageName);
        }
        Notification.Builder builder = new Notification.Builder(this)
                .setAutoCancel(true)
                .setOngoing(false)
                .setSmallIcon((resId == 0) ? android.R.drawable.ic_media_play : resId)
                .setContentTitle(notificationTitle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }
        return builder.build();
    }

    @Override
    public void onCreate() {
        nolog.v();
        super.onCreate();
        // Initializes with the app's files directory as the database path; a later ACTION_INIT can
        // initialize again with the path it carries.
        mLib = HDLibrary.getSharedLibrary();
        if (mLib != null) {
            Context context = ObmelioLibrary.getContext();
            if (context != null) {
                String dbPath = context.getFilesDir().getAbsolutePath();
                String message = "onCreate dbPath=" + dbPath;
                nolog.v();
                mLib.initializeForRemote(dbPath);
            }
        }
    }

    @Override
    public void onDestroy() {
        nolog.v();
        // Cancels the pending sync and blocks in waitForCancellation, bounded by the 5000
        // argument, before the service is torn down.
        AsyncOperation op = mContentsAsync.get();
        if (op != null) {
            op.cancel();
            op.waitForCancellation(5000);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        nolog.v();
        // Intents with no action, and unknown actions, are ignored the same way.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (action == null) {
            return START_NOT_STICKY;
        }

        String message = "onStartCommand action=" + action;
        nolog.v();
        switch (action) {
        case ACTION_SYNC:
            // A missing extra falls back to the defaults given: no rebuild, flags 0, opId 0. The
            // directory array is null if "contentDirectoryPath" is absent.
            doScan(intent.getStringArrayExtra("contentDirectoryPath"),
                    intent.getBooleanExtra("isRebuild", false),
                    intent.getIntExtra("operationFlags", 0),
                    intent.getIntExtra("opId", 0));
            break;
        case ACTION_INIT:
            doInit(intent.getStringExtra("dbPath"),
                    intent.getIntExtra("opId", 0));
            break;
        case ACTION_CANCEL:
            doCancel();
            break;
        default:
            break;
        }
        // Every path returns START_NOT_STICKY, so the system does not restart the service after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        nolog.v();
        super.onTaskRemoved(rootIntent);
        // Stopping here leads to onDestroy, which cancels any running sync.
        stopSelf();
    }

    private void sendIntent(Intent intent) {
        // Limits delivery of the result to receivers in this app's own package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void startForegroundImpl() {
        // The count before the increment decides the outcome. Only 0 starts the foreground state:
        // with two overlapping operations the first goes 0 to 1 and calls startForeground, the
        // second goes 1 to 2 and returns.
        int count = mRefCount.getAndIncrement();
        if (count > 0) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initNotificationChannel();
        }
        Notification notification = makeNotification();
        String message = "startForeground!! count=" + count;
        nolog.v();
        startForeground(NOTIFICATION_ID, notification);
    }

    private void stopForegroundImpl() {
        // Mirror of the start. 2 to 1 returns; 1 to 0 calls stopForeground and removes the
        // notification. An unmatched stop leaves the count at -1, and the next start still reaches
        // startForeground because -1 is not above 0.
        int count = mRefCount.getAndDecrement();
        if (count > 1) {
            return;
        }
        String message = "stopForeground!! count=" + count;
        nolog.v();
        stopForeground(true);
    }
}
