/*
 * Application startup work, split by process: the remote scan-service process only initializes
 * ObmelioLibrary, while the main process sets up settings, equalizer, the library, its database,
 * receivers and the player service binding. Database setup runs asynchronously; its callback turns
 * the outcome into an init result, then connects the scan service, whose own callback decides
 * whether to sync at once. The mDoAutoSync flag is shared between that callback and startAutoSync,
 * so a sync already run at init is not repeated later.
 */
package com.obmelio.ru.musicplayer.app.dap;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;

import com.obmelio.HDLibrary;
import com.obmelio.HDLibraryMP;
import com.obmelio.IHDLibraryInitializeCallback;
import com.obmelio.IScanServiceOnInitCallback;
import com.obmelio.ObmelioLibrary;
import com.obmelio.ScanService;
import com.obmelio.ru.musicplayer.BuildConfig;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.configuration.AppConfiguration;
import com.obmelio.ru.musicplayer.equalizer.EQSettingManager;
import com.obmelio.ru.musicplayer.service.MusicPlayerServiceFactory;

import unnamed.nolog;

public class MusicPlayerApplication extends com.obmelio.ru.musicplayer.app.MusicPlayerApplication {

    private static final String TAG = "MusicPlayerApplication";

    /**
     * Set from the auto-sync setting when the scan service finishes init; cleared after an
     * immediate sync or once startAutoSync posts its task, so each setting yields at most one
     * sync.
     */
    private boolean mDoAutoSync = false;

    /**
     * Only onServiceConnected sets this and nothing resets it, so after a disconnect initAll will
     * not bind again.
     */
    private boolean mIsBound = false;

    /**
     * If SettingManager is null the flag keeps its earlier value; an upgraded database forces an
     * immediate sync and clears the flag so startAutoSync skips its delayed one.
     */
    private void onScanServiceInit(boolean isDBUpgraded) {

        SettingManager settingManager = SettingManager.getSharedManager();
        if( settingManager != null ) {
            mDoAutoSync = settingManager.getSyncroAuto();
        }

        if( isDBUpgraded ) {
            nolog.log();
            execSynchronized( isDBUpgraded );
            mDoAutoSync = false;
        }
    }

    @Override
    public void initAll() {
        // SettingManagerを初期化
        SettingManager.initialize(this);

        // IScanServiceを初期化
        ScanService.checkRemoteService( this, getPackageName() );
        // The remote-service process only initializes ObmelioLibrary. It skips the database,
        // receivers, equalizer and service binding.
        if (ScanService.isRemoteService()) {
            nolog.log();
            // リモート用に初期化
            ObmelioLibrary.initialize(this, 1, null );
        } else {
            // EQSettingManagerを初期化
            EQSettingManager.initialize(this);

            // ディスプレイ情報の問い合わせ
            initWindowInfo();

            // ライブラリを初期化
            initObmelioLibrary();

            // ライブリの初期化に成功した場合
            if (ObmelioLibrary.isInitialize()) {
                // データベースの初期化
                initHDLibraryDatabase();
                // ブロードキャストレシーバーの登録
                initBroadcastReceiver();
                // イコライザー設定の初期化
                initEQSettingManager();

                // MusicPlayerServiceとのバインド
                if (!mIsBound) {
                    // BIND_AUTO_CREATE creates the player service if it is not already running.
                    bindService(new Intent(this, MusicPlayerServiceFactory.getServiceClass()), mConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    @Override
    protected void initHDLibraryDatabase() {
        final HDLibrary hdlib = HDLibrary.getSharedLibrary();
        final String dbPath = getFilesDir().getPath();
        hdlib.initializeDatabaseAsync( dbPath, new IHDLibraryInitializeCallback() {
            @Override
            public void callback(int errorCode, boolean dbUpgraded, int dbVersion) {

                nolog.log();

                boolean isDBUpgraded = dbUpgraded;
                // Result codes: -1 on error, 1 when upgraded or empty, 0 when content exists.
                // Example: errorCode 0, not upgraded, count 0 gives result 1 and is treated like
                // an upgrade, so a full sync follows.
                if( errorCode != 0 ) {
                    setHDLibraryInitResult( - 1 );
                } else if( dbUpgraded ) {
                    setHDLibraryInitResult( 1 );
                }
                else {
                    int count = hdlib.getContentsCount();
                    nolog.log();

                    if( count > 0 ) {
                        setHDLibraryInitResult( 0 );
                    }
                    else {
                        setHDLibraryInitResult( 1 );
                        isDBUpgraded = true;
                    }
                }
                // On an error the flag still follows dbUpgraded as reported by the callback.
                if( isDBUpgraded )
                {
                    setHDLibraryInitExecution( 1 );
                    setSynchronizedContentsExecuted( true );
                }

                try {
                    // A library that is not an HDLibraryMP throws ClassCastException here, caught
                    // below, and the scan service is then never connected.
                    HDLibraryMP mp = (HDLibraryMP)hdlib;
                    if( mp != null ) {
                        // The anonymous callback needs a final copy of the reassigned flag.
                        final boolean finalIsDBUpgraded = isDBUpgraded;
                        mp.connectToService(dbPath, isDBUpgraded, new IScanServiceOnInitCallback.Stub() {

                            @Override
                            public void onInitFinished() {
                                onScanServiceInit( finalIsDBUpgraded );
                            }
                        });
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }

            }
        }).waitForCompletion(3000);
        // The observer starts only after waitForCompletion(3000) returns on the async
        // initialization.
        startHDLibraryObserver();

    }


    /**
     * 自動同期処理を開始する
     */
    public void startAutoSync() {

        // Posts at most one sync per flag setting, then clears the flag.
        if( mDoAutoSync ) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    String state = Environment.getExternalStorageState();
                    nolog.log();
                    // Storage state is checked when the task runs, not when it is posted; any
                    // state other than these three proceeds to sync.
                    if( Environment.MEDIA_EJECTING.equals( state ) ||
                        Environment.MEDIA_UNMOUNTED.equals( state ) ||
                        Environment.MEDIA_BAD_REMOVAL.equals( state ) ) {
                        return;
                    }
                    nolog.log();
                    execSynchronized( false );
                }
            };

            nolog.log();
            // Delay is 10000 ms on the application handler.
            getHandler().postDelayed( runnable, 10000 );

            mDoAutoSync = false;

        }

    }


    /**
     * 起動画面の表示
     */
    @Override
    protected void startStartUpActivity() {

        // A class set in BuildConfig takes precedence over the configured main activity.
        Class<?> cls = BuildConfig.MAIN_ACTIVITY_CLASS;
        if( cls == null ) {
            cls = AppConfiguration.getMainActivityClass();
        }
        Intent intent = new Intent( this, cls );
        intent.setAction( Intent.ACTION_MAIN )
                .addCategory( Intent.CATEGORY_LAUNCHER );
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the Application
        // context rather than an activity.
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
        startActivity( intent );
    }

    /**
     * Only records a successful bind; a disconnect is ignored.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mIsBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
}
