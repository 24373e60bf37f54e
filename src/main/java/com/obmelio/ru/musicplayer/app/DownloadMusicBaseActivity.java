/*
 * Base activity that binds to LocalDownloaderService for its whole lifetime and turns the
 * service's pause and failure callbacks into a single abstract onDownloadTaskPaused(title,
 * message). Binding starts in onCreate and ends in onDestroy. The pause listener is registered on
 * connection and on each resume, and unregistered on pause and on disconnection, so only a visible
 * activity reacts. Callbacks are posted through a Handler so subclasses handle them on the thread
 * that created the activity.
 */
package com.obmelio.ru.musicplayer.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.obmelio.DownloaderService;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.downloader.LocalDownloaderService;

public abstract class DownloadMusicBaseActivity extends Activity {
    /**
     * Null until onServiceConnected runs, so the onPause and onResume checks skip listener work
     * before the connection exists.
     */
    private LocalDownloaderService.LocalBinder mBinder = null;
    private boolean     mIsBound = false;
    private DownloaderService  mService = null;
    private String      mClassName = null;
    /**
     * Created with the activity, so it posts to the main looper, on which Android constructs
     * activities.
     */
    private Handler     mHandler = new Handler();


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
            final int titleStrID     = R.string.ONKTitleDownloadError;
            final int messageStrID   = R.string.ONKMessageCanNotConnectServer;
            final String title = getString(titleStrID);
            final String message = getString(messageStrID);
            mHandler.post(new Runnable() {
                public void run() {
                    onDownloadTaskPaused(title, message);
                }
            });
        }
    };

    private void doBindService() {
        mIsBound = bindService(new Intent(this, LocalDownloaderService.class), mConnection, Context.BIND_AUTO_CREATE);
    }
    private void doUnbindService() {
        // mIsBound is set when bindService succeeds, so unbindService also runs if onDestroy
        // comes before the connection.
        if (mIsBound == true) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * Returns null until the service connection has been established.
     */
    protected DownloaderService getDownloaderService() {
        return mService;
    }

    private ServiceConnection mConnection = new ServiceConnection () {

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
    };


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



    /**
     * Called on the activity's thread with resolved strings; subclasses decide how to present the
     * pause or failure.
     */
    public abstract void onDownloadTaskPaused(String title, String message);

}
