/*
 * Runs library content synchronization through ScanService when that service is not remote. The
 * constructor registers a receiver for the service's result broadcasts. Each sync request gets a
 * fresh opId and stores a wrapper callback in mSyncCtx before sending the intent. The receiver
 * routes ACTION_SYNC_RESULT to that wrapper, which refreshes the sequence number, calls the
 * caller's callback, finishes the AsyncOperation and removes itself. Cancelling sends
 * ACTION_CANCEL with the same opId. In remote mode the request goes to HDLibrary unchanged.
 * dispose releases the directory watcher and unregisters the receiver.
 */
package com.obmelio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import java.util.concurrent.atomic.AtomicInteger;

import unnamed.nolog;

/**
 * {@link HDLibrary} クラス<br>
 * Multi Process対応.
 */
@SuppressWarnings("deprecation")
public class HDLibraryMP extends HDLibrary {

    private static final String TAG = "HDLibraryMP";

    /**
     * Paths from the most recent remote-mode sync request.
     */
    private String[] mLastContentDirectoryPath;

    /**
     * 0 means no directory watcher; dispose releases a non-zero handle and resets it to 0.
     */
    private long mDirWatcherCtx = 0;
    /**
     * Ids start at 1, while the receiver and startServiceImpl read a missing opId extra as 0, so
     * such an intent never matches a registered callback.
     */
    private final AtomicInteger mOpId = new AtomicInteger(1);
    /**
     * Init callbacks by opId; the receiver removes each entry after it fires once.
     */
    private final SparseArray<IScanServiceOnInitCallback> mInitCtx = new SparseArray<IScanServiceOnInitCallback>();
    /**
     * Entries are added per sync request and removed by the wrapper callback after it runs,
     * whether or not the operation was cancelled.
     */
    private final SparseArray<IHDLibraryExecuteCallback> mSyncCtx = new SparseArray<IHDLibraryExecuteCallback>();
    /**
     * Bound to the Looper of the thread that constructs this object; connectToService posts onto
     * it.
     */
    private Handler mHandler = new Handler();

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts without an action or a "cmd" extra are dropped; the command extra, not
            // the action, selects the branch.
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            int opId = intent.getIntExtra("opId", 0);
            String csmCmd = intent.getStringExtra("cmd");
            if (csmCmd == null) {
                return;
            }

            String logStr = "cmd=" + action + " opId=" + opId;
            nolog.isLoggingEnabled();

            switch (csmCmd) {
            case "ACTION_INIT_RESULT": {
                // The entry is removed after the call even if onInitFinished throws
                // RemoteException, so each init callback fires at most once.
                IScanServiceOnInitCallback callback = mInitCtx.get(opId);
                if (callback != null) {
                    try {
                        callback.onInitFinished();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    mInitCtx.remove(opId);
                }
            }
                break;
            case "ACTION_SYNC_RESULT": {
                IHDLibraryExecuteCallback callback = mSyncCtx.get(opId);
                if (callback != null) {
                    // Missing extras default to success with 1 change. The entry is not removed
                    // here, because the wrapper removes itself.
                    callback.callback(intent.getBooleanExtra("isSuccess", true), intent.getIntExtra("changes", 1));
                }
            }
                break;
            }
        }
    };

    /**
     * {@link HDLibraryMP} クラスコンストラクタ.
     *
     * @param context Context
     */
    public HDLibraryMP(Context context) {
        super(context);
        // The receiver is registered only for a local service; the remote path gets its results
        // through HDLibrary.
        if (!ScanService.isRemoteService()) {
            IntentFilter filter = new IntentFilter("com.obmelio.ScanService.ACTION_RESULT");
            // Not exported where the platform has the flag; before that, only senders holding this
            // app's signature permission reach it. Either way only this app's broadcasts arrive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(mReceiver, filter,
                        "com.obmelio.ru.musicplayer.permission.SCAN_RESULT", null);
            }
        }
    }

    private native void jniDirectoryWatcherAddRecursively(long nativePointer, String path);

    private native void jniDirectoryWatcherRemoveAll(long nativePointer);

    private native void jniDirectoryWatcherStart(long nativePointer, long contentPtr);

    private native void jniDirectoryWatcherUpdateRecursively(long nativePointer, String path);

    private native void jniDisposeDirectoryWatcher(long nativePointer);

    private native long jniNewDirectoryWatcher();

    /**
     * The callback runs later on mHandler, never inside this call. A null callback is ignored and
     * a RemoteException is dropped.
     */
    public void connectToService(String serviceName, boolean lookup, final IScanServiceOnInitCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                try {
                    callback.onInitFinished();
                } catch (RemoteException e) {
                }
            }
        });
    }

    @Override
    public void dispose() {

        // dispose can run twice, explicitly and from finalize; the 0 check and the caught
        // IllegalArgumentException make the second pass do nothing.
        if (mDirWatcherCtx != 0) {
            jniDisposeDirectoryWatcher(mDirWatcherCtx);
            mDirWatcherCtx = 0;
        }
        Context context = ObmelioLibrary.getContext();
        if (context != null) {
            try {
                context.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                // Not registered in this process, or already unregistered.
            }
        }

        // Subclass resources are released before the base class disposes its own.
        super.dispose();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            dispose();
        } finally {
            super.finalize();
        }
    }

    public void reconnectToService() {
    }

    @Override
    public AsyncOperation synchronizeContentsAsync(String[] contentDirectoryPath, boolean rebuild, final int operationFlags, final IHDLibraryExecuteCallback myCallback) {
        // Remote mode records the paths and lets HDLibrary handle the whole request.
        if (ScanService.isRemoteService()) {
            nolog.isLoggingEnabled();
            mLastContentDirectoryPath = contentDirectoryPath;
            return super.synchronizeContentsAsync(contentDirectoryPath, rebuild, operationFlags, myCallback);
        }

        nolog.isLoggingEnabled();

        // A rebuild bumps the sequence number before the scan starts, and the finish callback
        // bumps it again.
        if (rebuild) {
            updateSequenceNumber();
        }

        // Only one sync is tracked. A previous operation still running is cancelled, which also
        // sends ACTION_CANCEL for its opId.
        AsyncOperation current = mSyncOp.get();

        // 実行中かどうかのチェック
        if (current != null && current.getState() == AsyncOperation.Doing) {
            current.cancel();
        }

        final int opId = mOpId.getAndIncrement();

        // 終了通知を受けるようにする。
        final AsyncOperation op = new AsyncOperation() {
            @Override
            public void cancel() {
                // The stop intent goes out only while the callback is still registered, that is,
                // before the scan has reported a result.
                super.cancel();

                // 実行中の可能性があるのでstop命令を送る。
                IHDLibraryExecuteCallback callback = mSyncCtx.get(opId);

                if (callback != null) {
                    Context context = ObmelioLibrary.getContext();

                    if (context == null) {
                        return;
                    }
                    Intent svcIntent = new Intent(context, ScanService.class);
                    svcIntent.setAction("com.obmelio.ScanService.ACTION_CANCEL");
                    svcIntent.putExtra("opId", opId);
                    startServiceImpl(context, svcIntent);
                }
            }
        };

        Context context = ObmelioLibrary.getContext();
        if (context == null) {
            // エラー終了
            op.cancel();
            return op;
        }

        final IHDLibraryExecuteCallback callback = new IHDLibraryExecuteCallback() {
            @Override
            public void callback(boolean isSuccess, int changes) {
                String logText = "onScanFinished is called, isSuccess=" + isSuccess + ", changes=" + changes + ", update cache!!";
                nolog.isLoggingEnabled();

                // キャッシュの更新
                updateSequenceNumber();

                // キャンセルされている場合は登録を削除して終了する。
                if (op.getState() == AsyncOperation.Canceled) {
                    nolog.isLoggingEnabled();
                    mSyncCtx.remove(opId);
                    return;
                }

                // 変更されていない。
                if (changes == 0) {
                    nolog.isLoggingEnabled();
                }

                // The caller is told before op.finish changes the operation's state.
                if (myCallback != null) {
                    myCallback.callback(isSuccess, changes);
                }
                // 終了通知を行う
                op.finish();

                mSyncCtx.remove(opId);
            }

        };
        // Registered before the intent is sent so that both the receiver and a failed start in
        // startServiceImpl can find it.
        mSyncCtx.put(opId, callback);

        Intent svcIntent = new Intent(context, ScanService.class);
        svcIntent.setAction("com.obmelio.ScanService.ACTION_SYNC");
        svcIntent.putExtra("contentDirectoryPath", contentDirectoryPath);
        svcIntent.putExtra("isRebuild", rebuild);
        svcIntent.putExtra("operationFlags", operationFlags);
        svcIntent.putExtra("opId", opId);

        startServiceImpl(context, svcIntent);

        // Stored even when the start failed. In that case the wrapper has already run with (false,
        // 0), called the caller's callback and finished the op.
        mSyncOp.set(op);

        return op;
    }

    @Override
    @Deprecated
    public AsyncOperation synchronizeContentsAsync(String[] contentDirectoryPath, boolean rebuild, IHDLibraryExecuteCallback callback) {
        // Forwards with operationFlags 0.
        return synchronizeContentsAsync(contentDirectoryPath, rebuild, 0, callback);
    }

    private void startServiceImpl(@NonNull Context context, @NonNull Intent svcIntent) {
        try {
            // From API 26 a background start needs startForegroundService. An
            // IllegalStateException from a refused start is reported as a failure to the callback
            // registered for the intent's opId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(svcIntent);
            } else {
                context.startService(svcIntent);
            }
        } catch (IllegalStateException e) {
            // For a cancel intent a refused start reaches the same wrapper; the op is then
            // Canceled, so the wrapper only removes its entry.
            IHDLibraryExecuteCallback callback = mSyncCtx.get(svcIntent.getIntExtra("opId", 0));
            if (callback != null) {
                callback.callback(false, 0);
            }
        }
    }

}
