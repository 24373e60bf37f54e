/*
 * Fragment-activity counterpart of DownloadMusicBaseActivity that acts as its own
 * ServiceConnection for LocalDownloaderService. It binds in onCreate and unbinds in onDestroy. The
 * pause listener is registered when the service connects or the activity resumes, and removed on
 * pause or disconnection. Service callbacks are posted to a Handler and surfaced through the
 * abstract onDownloadTaskPaused(title, message).
 */
package com.obmelio.ru.musicplayer.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

import com.obmelio.DownloaderService;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.downloader.LocalDownloaderService;

public abstract class DownloadMusicBaseFragmentActivity extends FragmentActivity implements ServiceConnection {
    private LocalDownloaderService.LocalBinder mBinder = null;
    private boolean     mIsBound = false;
    private DownloaderService  mService = null;
    /**
     * Posts to the looper of the thread that built the activity, which is the main thread for
     * activities.
     */
    private Handler     mHandler = new Handler();
    private String      mClassName = null;

    private LocalDownloaderService.DownloadPausedListener mListener = new LocalDownloaderService.DownloadPausedListener() {

        @Override
        public void onDownloadPauseListener(final boolean isWifiOnly) {
            final int titleStrID;
            final int messageStrID;
            if (isWifiOnly) {
                titleStrID     = R.string.ONKTitleDownloadError;
                messageStrID   = R.string.ONKMessageDownloadOverWifiOnlyError;
            } else {
                titleStrID     = R.string.ONKTitleDownloadError;
                messageStrID   = R.string.ONKMessageDownloadNetworkError;
            }
            final String title = getString(titleStrID);
            final String message = getString(messageStrID);

            mHandler.post(new Runnable() {
                public void run() {
                    onDownloadTaskPaused(title, message);
                }
            });
        }
        @Override
        public void onDownloadTaskFailed(int downloadItem) {
            mHandler.post(new Runnable() {
                public void run() {
                    onDownloadTaskPaused("接続エラー", "サーバーへ接続できないため、ダウンロードできません。");
                }
            });
        }
    };

    private void doBindService() {
        // Passes this as the connection, so onServiceConnected and onServiceDisconnected below
        // receive the binder.
        mIsBound = bindService(new Intent(this, LocalDownloaderService.class), this, Context.BIND_AUTO_CREATE);
    }
    private void doUnbindService() {
        // mIsBound is set when bindService succeeds, so a destroy before connect still unbinds.
        if (mIsBound == true) {
            unbindService(this);
            mIsBound = false;
        }
    }
    /**
     * Null until the service connects.
     */
    protected DownloaderService getDownloaderService() {
        return mService;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doBindService();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (mBinder != null) {
            mBinder.unregisterDownloadPausedListener(mListener);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (mBinder != null) {
            mBinder.registerDownloadPausedListener(mListener);
        }
    }
    protected void setClassName(String className) {
        this.mClassName = className;
    }
    public abstract void onDownloadTaskPaused(String title, String message);

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        mIsBound = true;
        mBinder = (LocalDownloaderService.LocalBinder)service;
        mBinder.registerDownloadPausedListener(mListener);
        mService = mBinder.getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        if (mBinder != null) {
            mBinder.unregisterDownloadPausedListener(mListener);
        }
    }
}
