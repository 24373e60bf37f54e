/*
 * Starts the app's core services when the process is created: screen metrics, setting managers,
 * the native player library and, only if that library reports itself initialized, the HD library
 * database, a sync broadcast receiver, EQ settings and the player service. Database setup runs
 * asynchronously, and its callback records a result code in static atomics. When the database was
 * updated, it starts a content synchronization whose start, guard field and listener call are all
 * kept on the application's handler thread. A listener set later gets the current library statuses
 * at once and the finished sync operation afterwards. A one-shot lifecycle callback checks the
 * first created activity, and a locale change renames the known notification channels.
 */
package com.obmelio.ru.musicplayer.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.obmelio.AsyncOperation;
import com.obmelio.HDLibrary;
import com.obmelio.IHDLibraryExecuteCallback;
import com.obmelio.IHDLibraryInitializeCallback;
import com.obmelio.ObmelioLibrary;
import com.obmelio.ru.musicplayer.BuildConfig;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.analytics.AbsAppAnalytics;
import com.obmelio.ru.musicplayer.configuration.AppConfiguration;
import com.obmelio.ru.musicplayer.content.HDLibraryObserver;
import com.obmelio.ru.musicplayer.equalizer.EQSettingManager;
import com.obmelio.ru.musicplayer.equalizer.PlistManager;
import com.obmelio.ru.musicplayer.library.LibrarySearchActivity;
import com.obmelio.ru.musicplayer.library.picker.ContentsPickerActivity;
import com.obmelio.ru.musicplayer.library.picker.PlaylistsPickerActivity;
import com.obmelio.ru.musicplayer.preview.PreviewActivity;
import com.obmelio.ru.musicplayer.service.MusicPlayerServiceFactory;
import com.obmelio.ru.musicplayer.util.Commons;
import com.obmelio.ru.musicplayer.util.StorageUtility;
import com.garteto.obmelio.recommend.eonkyo.EonkyoActivity;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.nolog;

@SuppressWarnings("deprecation")
public class MusicPlayerApplication extends MultiDexApplication {

    /**
     * Values kept in the result atomic: -1 when database setup failed, 0 when it succeeded
     * unchanged or a sync finished, and 1 when the database was updated, which also starts a sync.
     */
    public static final int HDLIBRARY_INITIALIZE_ERROR = -1;

    public static final int HDLIBRARY_INITIALIZE_ERROR_NONE = 0;
    public static final int HDLIBRARY_DATABASE_UPDATED = 1;

    /**
     * Values for the execution atomic; inside this class only the sync callback sets one of them
     * (END), and the others come through setHDLibraryInitExecution.
     */
    public static final int HDLIBRARY_INITIALIZE_NOT_EXECUTE = 0;
    public static final int HDLIBRARY_INITIALIZE_EXECUTE = 1;
    public static final int HDLIBRARY_INITIALIZE_EXECUTE_END = 2;

    public static final int LOCAL_BROADCAST_TYPE_SETTING_SYNCRONIZED = 1;
    /**
     * Any broadcast with this action sets both sync flags to true through mBroadcastReceiver.
     */
    public static final String LOCAL_BROADCAST_FILTER_SYNCRONIZED =
            "library.syncronize";
    /**
     * Sent locally once the featured EQ task has finished, whether or not files were copied.
     */
    public static final String LOCAL_BROADCAST_FILTER_FEATURED_EQ_INITIALIZED =
            "library.featuredeq.initialize";

    private static final String TAG = "MusicPlayerApplication";
    /**
     * The state atomics are static and atomic, so library callbacks that may run on other threads
     * and readers on the main thread share one value.
     */
    private static AtomicInteger mHDLibraryInitializeResult = new AtomicInteger(HDLIBRARY_INITIALIZE_ERROR_NONE);
    private static AtomicBoolean mIsNeedFeaturedEQDirCopy = new AtomicBoolean(false);
    private static AtomicInteger mHDLibraryInitializeExecution = new AtomicInteger(HDLIBRARY_INITIALIZE_NOT_EXECUTE);
    /**
     * Stays null until executeFeaturedEQDirCopy creates the task once;
     * isCompletedFeaturedEQInitialize reads its status.
     */
    private AsyncTask<Void, Void, Boolean> mAsyncTask = null;
    private HDLibraryObserver mLibObserver;
    private Configuration mConfiguration;
    /**
     * Non-null only while a sync is in flight. It blocks a second execSynchronized call and is
     * cleared on the handler thread after the listener has been told.
     */
    private AsyncOperation mSynchronizeContents = null;
    /**
     * Both flags are only raised by the receiver and only lowered through the public setters, so
     * readers must reset them themselves after handling a sync.
     */
    private boolean mIsSyncronizeForMain = false;
    private boolean mIsSyncronizeForSearch = false;
    /**
     * Set to true when the database callback starts a sync because the database was updated.
     */
    private boolean mSynchronizedContentsExecuted = false;
    /**
     * Bound to the looper of the thread that constructs the application, and all sync bookkeeping
     * is marshalled onto it.
     */
    private final Handler mhandler = new Handler();
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mIsSyncronizeForMain = true;
            mIsSyncronizeForSearch = true;
        }
    };
    private OnApplicationInitializedListener mOnApplicationInitializedListener = null;
    /**
     * Only onActivityCreated does anything; it inspects the first non-null created activity and
     * then unregisters itself.
     */
    private Application.ActivityLifecycleCallbacks mLifecycle = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            String message = "onActivityCreated(" + activity + ", " + savedInstanceState + ")";
            nolog.log();
            // A null activity returns before the unregister call, so the callback stays active for
            // the next activity.
            if (activity == null) {
                return;
            }
            // The main activity is matched by exact Class, but the other allowed screens are
            // matched by simple name, two of them ignoring case, so a same-named class in any
            // package also passes.
            if (activity.getClass().equals(AppConfiguration.getMainActivityClass())) {
                // do nothing.
            } else if (activity.getClass().getSimpleName().
                    equals(LibrarySearchActivity.class.getSimpleName())) {
                // do nothing.
            } else if (activity.getClass().getSimpleName().
                    equals(ContentsPickerActivity.class.getSimpleName())) {
                // do nothing.
            } else if (activity.getClass().getSimpleName().
                    equalsIgnoreCase(PreviewActivity.class.getSimpleName())) {
                // do nothing.
            } else if (activity.getClass().getSimpleName().
                    equalsIgnoreCase(PlaylistsPickerActivity.class.getSimpleName())) {
                // do nothing.
            } else if (activity.getClass().getSimpleName().
                    equals(EonkyoActivity.class.getSimpleName())) {
                // do nothing.
            } else if (BuildConfig.MAIN_ACTIVITY_CLASS != null
                    && activity.getClass().equals(BuildConfig.MAIN_ACTIVITY_CLASS)) {
                // do nothing.
            } else {
                // Any other first activity closes its task affinity and hands control to
                // startStartUpActivity, which is empty in this class.
                activity.finishAffinity();
                startStartUpActivity();
            }
            // Runs for every non-null activity, allowed or not, so only the first one created is
            // ever checked.
            unregisterActivityLifecycleCallbacks(mLifecycle);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The base context has to be attached by super first, because MultiDex.install reads the
        // application's context to load extra dex files.
        MultiDex.install(this);
    }

    /**
     * Starts a library content sync for the configured music folders, passing scanOff and a fixed
     * 1 through to the library. Calls from other threads are re-posted to the handler, and a call
     * made while a sync is pending is dropped. For example, two quick calls on the main thread
     * start one sync, because the second sees mSynchronizeContents set. It also returns silently
     * when there is no setting manager or no folder set.
     */
    public void execSynchronized(final boolean scanOff) {
        // Comparing loopers keeps every read and write of mSynchronizeContents on the handler
        // thread without locking.
        if (Looper.myLooper() != mhandler.getLooper()) {
            mhandler.post(new Runnable() {
                @Override
                public void run() {
                    execSynchronized(scanOff);
                }
            });
            return;
        }
        if (mSynchronizeContents != null) {
            return;
        }
        SettingManager sm = SettingManager.getSharedManager();
        if (sm == null) {
            return;
        }
        Set<String> targetDirs = sm.getMusicDirectoryPath();
        if (targetDirs == null) {
            return;
        }
        nolog.log();
        // Turns the saved folder set into the storage paths that the library scans.
        String[] paths = StorageUtility.getSyncTargetPath(this, targetDirs);
        mSynchronizeContents = HDLibrary.getSharedLibrary().
                synchronizeContentsAsync(paths, scanOff, 1, new IHDLibraryExecuteCallback() {
                    @Override
                    public void callback(boolean status, int errorCode) {
                        String message = "synchronizeContentsAsync status: " + status;
                        nolog.log();
                        // The callback does not check status or errorCode: it always marks
                        // execution ended and the result as no error.
                        setHDLibraryInitExecution(HDLIBRARY_INITIALIZE_EXECUTE_END);
                        setHDLibraryInitResult(HDLIBRARY_INITIALIZE_ERROR_NONE);
                        // Re-posting moves the listener call and the field reset onto the handler
                        // thread, matching the guard above.
                        mhandler.post(new Runnable() {
                            @Override
                            public void run() {
                                nolog.log();
                                // The local copy keeps the listener from being called with null if
                                // the field has already been cleared.
                                AsyncOperation ope = mSynchronizeContents;
                                if (mOnApplicationInitializedListener != null && ope != null) {
                                    nolog.log();
                                    mOnApplicationInitializedListener.onCallbackSyncronizedContents(
                                            MusicPlayerApplication.this, ope);
                                }
                                // Cleared after the listener runs, so
                                // getSynchronizedContentsOperation still returns the operation
                                // during the callback, and a new sync can start afterwards.
                                mSynchronizeContents = null;
                            }
                        });
                    }
                });
    }

    public int getHDLibraryInitExecution() {
        return mHDLibraryInitializeExecution.get();
    }

    public int getHDLibraryInitResult() {
        return mHDLibraryInitializeResult.get();
    }

    protected Handler getHandler() {
        return this.mhandler;
    }

    public boolean getIsSyncronizedForMain() {
        return this.mIsSyncronizeForMain;
    }

    public boolean getIsSyncronizedForSearch() {
        return this.mIsSyncronizeForSearch;
    }

    public boolean getSynchronizedContentsExecuted() {
        return mSynchronizedContentsExecuted;
    }

    /**
     * Non-null only from the start of a sync until its completion has been posted and handled.
     */
    @Nullable
    public AsyncOperation getSynchronizedContentsOperation() {
        return mSynchronizeContents;
    }

    /**
     * Order matters: SettingManager must exist before initObmelioLibrary, because the library's
     * listener and initEQSettingManager read it. All later steps are skipped when the native
     * library failed to load.
     */
    protected void initAll() {
        initWindowInfo();
        SettingManager.initialize(this);
        EQSettingManager.initialize(this);
        initObmelioLibrary();
        if (ObmelioLibrary.isInitialize()) {
            initHDLibraryDatabase();
            initBroadcastReceiver();
            initEQSettingManager();
            MusicPlayerServiceFactory.startService(this, null);
        }
    }

    /**
     * Registered only when the native library initialized; onTerminate unregisters it.
     */
    protected void initBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).
                registerReceiver(mBroadcastReceiver, new IntentFilter(LOCAL_BROADCAST_FILTER_SYNCRONIZED));
    }

    /**
     * Compares the installed version code with the one saved after the last copy. For example,
     * installed 42 against saved 41 gives true, so the featured EQ files are copied again; equal
     * codes skip the copy. The settings are loaded now and reloaded after the background task.
     */
    protected void initEQSettingManager() {
        int newVersionCode = Commons.getVersionCode(getApplicationContext());
        int oldVersionCode = SettingManager.getSharedManager().getVersionCode();
        mIsNeedFeaturedEQDirCopy.set((newVersionCode > oldVersionCode));
        EQSettingManager eqSettingManager = EQSettingManager.getSharedManager(this);
        eqSettingManager.loadEqSetting();
        executeFeaturedEQDirCopy();
    }

    /**
     * Opens or upgrades the library database under the app's files directory. The observer starts
     * at once, without waiting for the callback.
     */
    protected void initHDLibraryDatabase() {
        String filePath = getFilesDir().getPath();
        HDLibrary.getSharedLibrary().
                initializeDatabaseAsync(filePath, new IHDLibraryInitializeCallback() {
                    @Override
                    public void callback(int errorCode, boolean isUpdated, int version) {
                        String message = "initializeDatabaseAsync callback. " +
                                "(errorCode = " + errorCode + ", updated = " + isUpdated + ")";
                        nolog.log();
                        // Mapping: a nonzero error gives -1; otherwise updated gives 1 and not
                        // updated gives 0. Example: errorCode 0 with isUpdated true stores 1,
                        // which triggers the scan-off sync below.
                        if (errorCode != 0) {
                            setHDLibraryInitResult(HDLIBRARY_INITIALIZE_ERROR);
                        } else {
                            if (isUpdated) {
                                setHDLibraryInitResult(HDLIBRARY_DATABASE_UPDATED);
                            } else {
                                setHDLibraryInitResult(HDLIBRARY_INITIALIZE_ERROR_NONE);
                            }
                        }

                        // Reads the stored result back, which equals 1 only in the updated branch
                        // just taken.
                        if (getHDLibraryInitResult() == HDLIBRARY_DATABASE_UPDATED) {
                            setSynchronizedContentsExecuted(true);
                            // Runs with scanOff true; execSynchronized re-posts to the handler if
                            // this callback is on another thread.
                            execSynchronized(true);
                        }
                    }
                });
        startHDLibraryObserver();
    }

    /**
     * A missing native library or a runtime failure is logged, not rethrown, so the app still
     * starts. Callers check ObmelioLibrary.isInitialize().
     */
    protected void initObmelioLibrary() {
        try {
            ObmelioLibrary.initialize(this, 255, new ObmelioLibrary.InitializationListener() {
                @Override
                public void didMusicPlayerInitialized() {
                    // Relies on SettingManager already being initialized, which initAll does
                    // before this call.
                    SettingManager sm = SettingManager.getSharedManager();
                    sm.registerMusicPlayerSetting();
                }
            });
        } catch (RuntimeException runtimeException) {
            runtimeException.printStackTrace();
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            unsatisfiedLinkError.printStackTrace();
        }
    }

    /**
     * Caches the default display's scaled density and pixel size in Commons for layout code; with
     * no window manager, nothing is stored.
     */
    protected void initWindowInfo() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);

        // Display Density
        Commons.setScaledDensity(metrics.scaledDensity);

        // Display WidthHeight
        Point point = new Point();
        display.getSize(point);
        Commons.setDisplayWidth(point.x);
        Commons.setDisplayHeight(point.y);
    }

    /**
     * Returns true when the EQ task was never created or has reached FINISHED; PENDING or RUNNING
     * returns false.
     */
    public boolean isCompletedFeaturedEQInitialize() {
        AsyncTask.Status status = AsyncTask.Status.FINISHED;
        if (mAsyncTask != null) {
            status = mAsyncTask.getStatus();
        }
        return (status == AsyncTask.Status.FINISHED);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Compares with the configuration saved at onCreate or at the last change to find which
        // fields changed.
        int diffval = newConfig.diff(mConfiguration);
        if ((diffval & ActivityInfo.CONFIG_LOCALE) == ActivityInfo.CONFIG_LOCALE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) {
                    List<NotificationChannel> nc =  nm.getNotificationChannels();
                    // Creating a channel with an existing id updates its user-visible name, so
                    // this re-localizes every known channel after a locale change.
                    for (NotificationChannel ch : nc) {
                        String id = ch.getId();
                        updateNotificaitonChannel(nm, id);
                    }
                }
            }
        }
        // Saves a copy so the next change is compared with this configuration rather than the
        // first one.
        mConfiguration = new Configuration(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        nolog.log();
        super.onCreate();
        initAll();
        // The activity check and analytics setup depend on the native library; channel renaming
        // below runs regardless.
        if (ObmelioLibrary.isInitialize()) {
            registerActivityLifecycleCallbacks(mLifecycle);
            AbsAppAnalytics analitics = AbsAppAnalytics.analyticsInstance(this);
            analitics.changeLogEventCollectionEnabled();
        }
        // Refreshes channel names on every start, so a locale changed while the process was dead
        // is picked up too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                List<NotificationChannel> nc =  nm.getNotificationChannels();
                for (NotificationChannel ch : nc) {
                    String id = ch.getId();
                    updateNotificaitonChannel(nm, id);
                }
            }
        }
        // Saves the first configuration for onConfigurationChanged to compare against.
        mConfiguration = new Configuration(getResources().getConfiguration());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Deprecated
    public void sendSynchronizeFinishInBackGroundNotification() {
        nolog.log();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder b = new Notification.Builder(getApplicationContext());
        b.setSmallIcon(R.drawable.ic_stat_notify);
        b.setTicker(getString(R.string.ONKNotificationCompleteSyncronizeInBackGround));
        Notification n = b.build();
        n.priority = Notification.PRIORITY_HIGH;
        if (nm != null) {
            // The notification is cancelled straight after it is posted, so it does not stay in
            // the shade.
            nm.notify(R.id.notification_id_application_syncronized_in_background, n);
            nm.cancel(R.id.notification_id_application_syncronized_in_background);
        }
    }

    public void setHDLibraryInitExecution(int value) {
        mHDLibraryInitializeExecution.set(value);
    }

    public void setHDLibraryInitResult(int value) {
        mHDLibraryInitializeResult.set(value);
    }

    public void setIsSyncronizedForMain(boolean value) {
        this.mIsSyncronizeForMain = value;
    }

    public void setIsSyncronizedForSearch(boolean value) {
        this.mIsSyncronizeForSearch = value;
    }

    /**
     * Immediately replays the current native library and database statuses to a new listener;
     * later sync completions arrive through onCallbackSyncronizedContents. Passing null clears the
     * listener.
     */
    public void setOnApplicationInitializedListener(@Nullable OnApplicationInitializedListener listener) {
        this.mOnApplicationInitializedListener = listener;
        if (listener != null) {
            listener.onInitializedObmelioLibraryStatus(this, ObmelioLibrary.isInitialize());
            listener.onInitializedHDLibraryStatus(this, getHDLibraryInitResult());
        }
    }

    public void setSynchronizedContentsExecuted(boolean executed) {
        mSynchronizedContentsExecuted = executed;
    }

    public void showSynchronizeFinishInBackGroundToast() {
        nolog.log();
        Context context = getApplicationContext();
        String message = getString(R.string.ONKNotificationCompleteSyncronizeInBackGround);
        int duration = Toast.LENGTH_SHORT;
        Toast.makeText(context, message, duration).
                show();
    }

    /**
     * Creates and starts the observer once; repeated calls are ignored.
     */
    protected void startHDLibraryObserver() {
        if (mLibObserver == null) {
            mLibObserver = new HDLibraryObserver();
            mLibObserver.listen(this);
        }
    }

    /**
     * Empty hook called when the first activity is not an allowed entry screen.
     */
    protected void startStartUpActivity() {
    }

    /**
     * Runs on the main thread from onPostExecute. It reloads settings so freshly copied presets
     * are seen, applies the current one, then notifies listeners of the initialized broadcast.
     */
    private void completedFeaturedEQDirCopy(){
        // load EQSetting
        EQSettingManager eqSettingManager = EQSettingManager.getSharedManager(this);
        eqSettingManager.loadEqSetting();
        eqSettingManager.applyCurrentSetting();
        Intent intent = new Intent(LOCAL_BROADCAST_FILTER_FEATURED_EQ_INITIALIZED);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Creates and runs the task once per application instance. The copy happens only when the
     * version check asked for it, but the completion step and its broadcast run every time.
     */
    private void executeFeaturedEQDirCopy(){
        if (mAsyncTask == null) {
            mAsyncTask = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    nolog.log();
                    if (isIsNeedFeaturedEQDirCopy()) {
                        featuredEQDirCopy();
                    }
                    return Boolean.TRUE;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    nolog.log();
                    completedFeaturedEQDirCopy();
                }
            };
            mAsyncTask.execute();
        }
    }

    /**
     * Copies the bundled featured EQ asset folder into app storage, then saves the current version
     * code so the next start with the same version skips the copy.
     */
    private void featuredEQDirCopy(){
        int nowVersionCode = Commons.getVersionCode(getApplicationContext());
        PlistManager.getSharedManager(getApplicationContext()).copyAssetsFileToFilesDir("Featured_EQ");
        SettingManager sm = SettingManager.getSharedManager();
        sm.setVersionCode(nowVersionCode);
    }

    private boolean isIsNeedFeaturedEQDirCopy() {
        String message = "isIsNeedFeaturedEQDirCopy = " + mIsNeedFeaturedEQDirCopy.get();
        nolog.log();
        return mIsNeedFeaturedEQDirCopy.get();
    }

    /**
     * Recreates one notification channel with localized strings, matched by id. Ids not listed,
     * null or empty are left unchanged. Two downloader-related ids share one name, and only the
     * scan channel also gets a description.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void updateNotificaitonChannel(NotificationManager nm, String id) {
        if (id == null) {
            return;
        }
        if (id.isEmpty()) {
            return;
        }
        CharSequence serviceName = "";
        CharSequence serviceDesc = "";
        switch (id) {
            case "AbsMusicPlayerNotification_Id":
                serviceName = getString(R.string.ONKMusicPlayerServiceNotificationChannelName);
                nm.createNotificationChannel(new NotificationChannel(id, serviceName, NotificationManager.IMPORTANCE_LOW));
                break;
            case "LocalDownloaderService_Id":
            case "LocalObmelioMusicService_Id":
                serviceName = getString(R.string.ONKDownloaderServiceNotificationChannelName);
                nm.createNotificationChannel(new NotificationChannel(id, serviceName, NotificationManager.IMPORTANCE_LOW));
                break;
            case "com.obmelio.ScanService.ChannelId":
                serviceName = getString(R.string.ONKScanServiceNotificationChannelName);
                serviceDesc = getString(R.string.ONKScanServiceNotificationChannelDesc);
                NotificationChannel scanCh = new NotificationChannel(id, serviceName, NotificationManager.IMPORTANCE_LOW);
                scanCh.setName(serviceName);
                scanCh.setDescription(serviceDesc.toString());
                nm.createNotificationChannel(scanCh);
                break;
            default:
                break;
        }
    }

    /**
     * Callbacks for startup progress; the status methods fire when the listener is set, and the
     * sync callback fires on the handler thread.
     */
    public interface OnApplicationInitializedListener {
        public void onCallbackSyncronizedContents(MusicPlayerApplication application, @NonNull AsyncOperation operation);

        /**
         * hdLibraryStatus is one of the HDLIBRARY_INITIALIZE_ERROR,
         * HDLIBRARY_INITIALIZE_ERROR_NONE or HDLIBRARY_DATABASE_UPDATED values.
         */
        public void onInitializedHDLibraryStatus(MusicPlayerApplication application, int hdLibraryStatus);

        public void onInitializedObmelioLibraryStatus(MusicPlayerApplication application, boolean isInitialize);
    }
}
