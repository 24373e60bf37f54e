/*
 * Runs as a bound service that wraps the shared DownloaderService and reacts to its download
 * events and to network changes. onCreate wires everything: it registers mDownloadTaskListener on
 * the download manager, points the manager at the saved download folder, and registers the
 * connectivity and Wi-Fi receivers, which onDestroy undoes. Task state changes drive per-task
 * notifications and, on Android O and later, a foreground group summary; below O, posted ids are
 * tracked in mNotificationIdList for a bulk cancel. When connectivity drops and downloading is no
 * longer allowed, queue 0 is paused and DownloadPausedListener observers are told why. A finished
 * download is added to the media library, to a playlist and to the media scanner.
 */
package com.obmelio.ru.musicplayer.downloader;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.obmelio.DownloaderService;
import com.obmelio.HDLibrary;
import com.obmelio.IHDLibraryCallback;
import com.obmelio.IHDLibraryExecuteCallback;
import com.obmelio.MediaItemList;
import com.obmelio.jp.library.onkdownloader.DownloadManager;
import com.obmelio.jp.library.onkdownloader.DownloadTask;
import com.obmelio.jp.library.onkdownloader.IDownloadTaskListener;
import com.obmelio.jp.library.onkdownloader.TrackData;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.analytics.AbsAppAnalytics;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.util.Commons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import unnamed.nolog;

/**
 * Service To use the service Bind service
 * <br>
 * <p/>
 * Local Bind are wrapped library layer to call a function that can be called
 * directly from the Activity.
 * <br>
 * Download Task Listener call to receive a callback from the library layer.
 * <br>
 * You want to use a library from the network monitor receiver
 */
public final class LocalDownloaderService extends Service {
    private static final String TAG = "LocalDownloaderService";

    public static final String DOWNLOAD_NOTIFICATION_ID = "LocalDownloaderService_Id";
    private static final String NOTIFICATION_SUMMARY_GROUP_KEY = "LocalDownloaderService_SummaryGroupKey";

    private final IBinder mBinder = new LocalBinder();
    private NotificationManager mNotificationManager = null;
    private ConnectivityManager mConnectivityManager = null;

    /**
     * Observers of pauses and failures; every read or write takes the mObservers monitor.
     */
    private ArrayList<DownloadPausedListener> mObservers = new ArrayList<>();
    /**
     * Only its size is consulted: the connectivity receiver notifies observers of a pause only
     * while it is non-empty.
     */
    private HashMap<String, DownloadPausedListener> mDownloadPausedListenerMap = new HashMap<>();

    /**
     * Ids of per-task notifications posted below Android O, kept so onDestroy can cancel them all;
     * it may hold duplicates.
     */
    private ArrayList<Integer> mNotificationIdList = new ArrayList<>();

    public class LocalBinder extends Binder {
        /**
         * Returns the DownloaderService singleton, not this service, so clients reach the download
         * manager through it.
         */
        public DownloaderService getService() {
            return DownloaderService.getService();
        }

        public void registerDownloadPausedListener(DownloadPausedListener listener) {
            LocalDownloaderService.this.registerDownloadPausedListener(listener);
        }

        public void unregisterDownloadPausedListener(DownloadPausedListener listener) {
            LocalDownloaderService.this.unregisterDownloadPausedListener(listener);
        }
    }

    private final BroadcastReceiver mWifiStateChangedReceiver = new WifiStateObserver();

    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String actionMessage = "action = " + action;
            nolog.debug();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                NetworkInfo.State state = getWifiState();
                String wifiMessage = state + ":wifi";
                nolog.debug();
                // Only a Wi-Fi state other than CONNECTED matters, and UNKNOWN from a missing
                // NetworkInfo counts as disconnected. With the Wi-Fi-only setting, observers get
                // true and queue 0 pauses. Otherwise the download pauses only if mobile data is
                // also not connected, and observers get false.
                if (state != NetworkInfo.State.CONNECTED) {
                    if (SettingManager.getSharedManager().getDownloadOnlyOverWifi()) {
                        if (mDownloadPausedListenerMap.size() > 0 && getDownloadManager().getNumberOfTask(0) > 0) {
                            // Each call makes a new wrapper whose lock is the wrapper itself, so
                            // the guard shared with register and unregister is the explicit
                            // synchronized (mObservers) block.
                            List<DownloadPausedListener> observers = Collections.synchronizedList(mObservers);
                            synchronized (mObservers) {
                                for (DownloadPausedListener listener : observers) {
                                    listener.onDownloadPauseListener(true);
                                }
                            }
                        }
                        // Runs even when no observer was notified, so queue 0 stops whenever Wi-Fi
                        // is down under the Wi-Fi-only setting.
                        getDownloadManager().pause(0);
                    } else {
                        state = getMobileState();
                        String mobileMessage = state + ":mobile";
                        nolog.debug();
                        if (state != NetworkInfo.State.CONNECTED) {
                            if (mDownloadPausedListenerMap.size() > 0 && getDownloadManager().getNumberOfTask(0) > 0) {
                                List<DownloadPausedListener> observers = Collections.synchronizedList(mObservers);
                                synchronized (mObservers) {
                                    for (DownloadPausedListener listener : observers) {
                                        listener.onDownloadPauseListener(false);
                                    }
                                }
                            }
                            getDownloadManager().pause(0);
                        }
                    }
                }
            }
        }
    };

    private final IDownloadTaskListener mDownloadTaskListener = new IDownloadTaskListener() {
        @Override
        public void onConnectionError(DownloadTask task, int event, int statusCode, String errorMessage) {
            int errCode;
            if (task == null) {
                return;
            }
            // The failed task's notification is removed first, so on Android O and later the
            // foreground state may also end if no task is left in queue 0.
            notificationCancel(task.getTaskId());

            errCode = statusCode;
            List<DownloadPausedListener> observers = Collections.synchronizedList(mObservers);
            synchronized (mObservers) {
                for (DownloadPausedListener listener : observers) {
                    listener.onDownloadTaskFailed(errCode);
                }
            }
        }

        @Override
        public void onProgress(DownloadTask task, int progress) {
        }

        @Override
        public void onStateChanged(DownloadTask task) {
            TrackData track;
            if (task == null) {
                return;
            }
            int state = task.getState();
            // State 0 posts the per-task notification, states 1, 2, 3 and 5 remove it, and any
            // other state leaves it as it is. The task id doubles as the notification id.
            if (state == 0) {
                track = task.getTrackData();
                if (track != null) {
                    notificationNotify(getDownloadingNotification(track), task.getTaskId());
                }
            } else if ((state == 1) || (state == 3)
                    || (state == 2) || (state == 5)) {
                notificationCancel(task.getTaskId());

                // download finished
                if (state == 3) {
                    String uriString = task.getFilePath();
                    String uriMessage = "uriString = " + uriString;
                    nolog.debug();
                    if (uriString != null) {
                        // The task reports a URI string, which Commons.getPath turns into a file
                        // path for the library and the media scanner.
                        String path = Commons.getPath(LocalDownloaderService.this, Uri.parse(uriString));
                        String pathMessage = "path = " + path;
                        nolog.debug();
                        // Runs the library import off the main thread; the media scan is issued
                        // alongside it without waiting.
                        new AddHDLibraryAsyncTask().execute(path);
                        scanFile(path);
                        track = task.getTrackData();
                        if (track != null) {
                            AbsAppAnalytics analytics = AbsAppAnalytics.analyticsInstance(LocalDownloaderService.this);
                            analytics.logEventContentsDownloadFinish(track);
                        }
                    }
                }
            }
        }
    };

    /**
     * Imports the given paths into the shared HDLibrary and rebuilds the download playlist from
     * them. Each of the three library calls blocks on waitForCompletion, so they run strictly in
     * order on the background thread.
     */
    private final class AddHDLibraryAsyncTask extends AsyncTask<String, Void, Boolean> {
        private boolean mResult = false;
        private MediaItemList mResultList = new MediaItemList();

        @Override
        protected Boolean doInBackground(String... strings) {
            // Returns false when no library is available.
            HDLibrary sharedLibrary = HDLibrary.getSharedLibrary();
            if (sharedLibrary == null) {
                return mResult;
            }

            sharedLibrary.synchronizeContentsAsync(strings, false, new IHDLibraryExecuteCallback() {
                @Override
                public void callback(boolean b, int i) {
                    mResult = b;
                }
            }).waitForCompletion();
            for (String s : strings) {
                sharedLibrary.getSearchAlbumContentsAsync(null, s, new IHDLibraryCallback() {
                    @Override
                    public void callback(int errCode, MediaItemList mediaItemList) {
                        String errorMessage = "ErrorCode = " + errCode;
                        nolog.debug();
                        // Only results reported with code 1 are collected; other codes add
                        // nothing, and the playlist below is built from whatever was gathered.
                        if (errCode == 1) {
                            mResultList.addItemList(mediaItemList);
                        }
                    }
                }).waitForCompletion();
            }
            sharedLibrary.setPlaylistAsync(getString(R.string.ONKTitleDownloadMusicPlaylist), true, mResultList, new IHDLibraryExecuteCallback() {
                @Override
                public void callback(boolean b, int i) {
                    String successMessage = "isSuccess = " + b;
                    nolog.debug();
                    mResult = b;
                }
            }).waitForCompletion();
            // mResult is written by both callbacks, so the returned flag is the last one written,
            // which is the playlist step's if its callback ran.
            return mResult;
        }
    }

    private static void debugLog(String funcName, String msg) {
    }

    /**
     * Creates the low-importance download channel, or renames an existing one to the current
     * string. Passing an existing channel back to createNotificationChannel updates its name, for
     * example after a language change.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createDownloadNotificationChannel() {
        String channelName = getString(R.string.ONKDownloaderServiceNotificationChannelName);
        NotificationChannel channel = mNotificationManager.getNotificationChannel(DOWNLOAD_NOTIFICATION_ID);
        if (channel == null) {
            channel = new NotificationChannel(DOWNLOAD_NOTIFICATION_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(channel);
        } else {
            channel.setName(channelName);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    @Nullable
    private Notification getSummaryNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String summaryText = getString(R.string.ONKDownloaderServiceNotificationChannelSummary);
            Notification.BigTextStyle bigStyle = new Notification.BigTextStyle()
                    .setSummaryText(summaryText);
            return new Notification.Builder(this, DOWNLOAD_NOTIFICATION_ID)
                    .setSmallIcon(R.drawable.ic_statusbar_dl, 4)
                    .setStyle(bigStyle)
                    .setGroup(NOTIFICATION_SUMMARY_GROUP_KEY)
                    .setGroupSummary(true)
                    .build();
        } else {
            return null;
        }
    }

    /**
     * Goes through the binder to the DownloaderService singleton and returns null when that
     * service is not available.
     */
    private DownloadManager getDownloadManager() {
        LocalBinder binder = (LocalBinder) mBinder;
        DownloaderService localService = binder.getService();
        if (localService != null) {
            return localService.getDownloadManager();
        } else {
            return null;
        }
    }

    private void addNotificationId(int id) {
        // Called for every notify below O, so the same id can appear more than once.
        Integer notificationId = new Integer(id);
        mNotificationIdList.add(notificationId);
        debugLog("addNotificationId", "addID[" + id + "]");
    }

    private void deleteNotificationId(int id) {
        // Boxing makes remove pick remove(Object), which deletes the first entry equal to id,
        // rather than remove(int), which would treat id as an index.
        Integer notificationId = new Integer(id);
        mNotificationIdList.remove(notificationId);
        debugLog("deleteNotificationId", "deleteID[" + id + "]");
    }

    private void cancelDownloadNotificationAll() {
        NotificationManager mgr = mNotificationManager;
        int cancelId;
        Integer deleteId;
        // Walks backwards and removes one matching entry per step, so the list is empty when the
        // loop ends and no unvisited entry is skipped.
        for (int i = mNotificationIdList.size() - 1; i >= 0; i--) {
            deleteId = mNotificationIdList.get(i);
            cancelId = deleteId.intValue();
            debugLog("cancelDownloadNotificationAll", "deleteID[" + deleteId + "]");
            mgr.cancel(cancelId);
            mNotificationIdList.remove(deleteId);
        }
    }

    public LocalDownloaderService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        nolog.debug();
        // The notification manager must be set before the channel is created, and the connectivity
        // manager before the receivers are registered, because both are used without a null check
        // later.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createDownloadNotificationChannel();
        }
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        DownloadManager downloadManager = getDownloadManager();
        SettingManager settingManager = SettingManager.getSharedManager();
        if (downloadManager != null) {
            downloadManager.registerListener(mDownloadTaskListener);
            if (settingManager != null) {
                // Permission on the saved folder's URI is taken before the manager is pointed at
                // that folder as its root directory.
                Commons.takePersistableUriPermission(this, settingManager.getDownloadSaveFolder());
                downloadManager.setRootDirectory(settingManager.getDownloadSaveFolder());
                settingManager.setDownloadManager(downloadManager);
            }
        } else {
            nolog.debug();
        }
        // Both receivers are unregistered in onDestroy, which ties their registration to this
        // service's lifetime.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mConnectivityReceiver, filter);
        IntentFilter wifiFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mWifiStateChangedReceiver, wifiFilter);
    }

    @Override
    public void onDestroy() {
        nolog.debug();

        DownloadManager downloadManager = getDownloadManager();
        if (downloadManager != null) {
            downloadManager.unregisterListener(mDownloadTaskListener);
            // Pauses queue 0 so downloads stop with the service, then clears notifications.
            downloadManager.pause(0);
        }
        notificationCancel();

        unregisterReceiver(mWifiStateChangedReceiver);
        unregisterReceiver(mConnectivityReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String startMessage = "Received start id  " + startId + ": " + intent;
        nolog.debug();
        // START_NOT_STICKY means that if the system kills the process, the service is not
        // recreated on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        String actionMessage = "rootIntent action = " + ((rootIntent != null) ? rootIntent.getAction() : "");
        nolog.debug();
        super.onTaskRemoved(rootIntent);
        // Stops the service when the user removes the app's task.
        stopSelf();
    }

    /**
     * Builds an ongoing, non-dismissable notification with an indeterminate progress bar and the
     * track's title. Returns null for a null track, which notificationNotify then ignores.
     */
    private final Notification getDownloadingNotification(TrackData track) {
        if (track == null) {
            return null;
        }

        String stateString = getString(R.string.ONKStringNotificationDownloading);

        Bitmap largeIcon = null;
        try {
            largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        } catch (OutOfMemoryError e) {
            String errorMessage = "getDownloadingNotification() " + e.toString();
            nolog.debug();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the notification uses the download channel and joins the
            // summary group as a child.
            return new Notification.Builder(this, DOWNLOAD_NOTIFICATION_ID).setLargeIcon(largeIcon)
                    .setSmallIcon(R.drawable.ic_statusbar_dl, 4)
                    .setContentTitle(((LocalBinder) mBinder).getService().getTitle(track))
                    .setContentText(stateString)
                    .setProgress(0, 0, true)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setGroup(NOTIFICATION_SUMMARY_GROUP_KEY)
                    .setGroupSummary(false)
                    .build();
        } else {
            return new Notification.Builder(LocalDownloaderService.this).setLargeIcon(largeIcon)
                    .setSmallIcon(R.drawable.ic_statusbar_dl, 4)
                    .setContentTitle(((LocalBinder) mBinder).getService().getTitle(track))
                    .setContentText(stateString)
                    .setProgress(0, 0, true)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .build();
        }
    }

    private void scanFile(String path) {
        if (path == null || path.isEmpty()) {
            String errorMessage = "unknown file path(" + path + ")";
            nolog.debug();
            return;
        }

        // No MIME types and no completion callback are passed, so the scan result is not observed.
        MediaScannerConnection.scanFile(this, new String[]{path},
                null,
                null);
    }

    private void notificationNotify(Notification notification, int notifyId) {
        NotificationManager mgr = mNotificationManager;
        // Skips a null notification, and skips the call when the manager is not set yet.
        if ((notification == null) || (mgr == null)) {
            return;
        }

        mgr.notify(notifyId, notification);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification summaryNotification = getSummaryNotification();
            if (null != summaryNotification) {
                // Each notify on Android O and later keeps the service in the foreground under the
                // same summary id, so repeated calls refresh one summary instead of adding more.
                startForeground(R.id.notification_id_download_summary_group, summaryNotification);
            }
        } else {
            addNotificationId(notifyId);
        }
    }

    private void notificationCancel(int notifyId) {
        NotificationManager mgr = mNotificationManager;
        if (mgr != null) {
            mgr.cancel(notifyId);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                deleteNotificationId(notifyId);
            }
        }

        // Below Android O the id list is updated instead; on O and later the foreground summary is
        // dropped once queue 0 reports no tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (getDownloadManager().getNumberOfTask(0) <= 0) {
                stopForeground(true);
            }
        }
    }

    /**
     * Used on shutdown. On Android O and later, stopForeground(true) removes the summary; below O,
     * each recorded id is cancelled.
     */
    private void notificationCancel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        } else {
            cancelDownloadNotificationAll();
        }
    }

    private final NetworkInfo.State getWifiState() {
        // UNKNOWN is returned when the system has no Wi-Fi NetworkInfo.
        NetworkInfo.State state = NetworkInfo.State.UNKNOWN;
        NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null) {
            state = networkInfo.getState();
        }

        return state;
    }

    private final NetworkInfo.State getMobileState() {
        NetworkInfo.State state = NetworkInfo.State.UNKNOWN;
        NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null) {
            state = networkInfo.getState();
        }

        return state;
    }

    public void registerDownloadPausedListener(DownloadPausedListener listener) {
        // Null is ignored, and a listener already present is not added twice.
        if (listener == null) {
            return;
        }

        List<DownloadPausedListener> observers = Collections.synchronizedList(mObservers);
        synchronized (mObservers) {
            if (!observers.contains(listener)) {
                observers.add(listener);
            }
        }
    }

    public void unregisterDownloadPausedListener(DownloadPausedListener listener) {
        if (listener == null) {
            return;
        }

        List<DownloadPausedListener> observers = Collections.synchronizedList(mObservers);
        synchronized (mObservers) {
            if (observers.contains(listener)) {
                observers.remove(listener);
            }
        }
    }

    public interface DownloadPausedListener {
        /**
         * Receives true when the pause came from the Wi-Fi-only setting, and false when neither
         * Wi-Fi nor mobile data is connected.
         */
        void onDownloadPauseListener(boolean isAvailableWifi);

        /**
         * Receives the status code from the download library's connection error callback.
         */
        void onDownloadTaskFailed(int errCode);
    }
}
