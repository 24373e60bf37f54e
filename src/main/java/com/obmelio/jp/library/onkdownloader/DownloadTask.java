/*
 * Java handle on one native download task. The constructor adds a reference to the handle it is
 * given, and finalize drops that reference once through dispose. Task ID, state, progress, track
 * data and file path are all read from native on each call; nothing is cached on this side.
 */
package com.obmelio.jp.library.onkdownloader;

/**
 * ダウンロードタスク毎に生成されるオブジェクトで<br/>
 * ダウンロードタスクキューに登録されているダウンロードタスクの状態を内包します。
 * このオブジェクトを指定して、ダウンロードタスクの状態を確認することができます。
 *
 */
public class DownloadTask {
    private static final String TAG = "DownloadTask";

    public static final int ERROR_LIBRARY = -99999;
    public static final int ERROR_CANNOT_DOWNLOAD = -10001;
    public static final int ERROR_DATA_NOT_FOUND = -10002;
    public static final int ERROR_PARAMETER_ERROR = -10003;
    public static final int ERROR_DATA_ERROR = -10004;
    public static final int ERROR_CANNOT_CREATE_DOWNLOAD_URL = -10005;
    public static final int ERROR_CANNOT_AUTH = -10000;
    public static final int ERROR_MAINTENANCE = -10006;
    public static final int ERROR_CONNECTION = -20000;

    public static final int DOWNLOAD_TASK_STATE_DOING = 0;
    public static final int DOWNLOAD_TASK_STATE_PAUSE = 1;
    public static final int DOWNLOAD_TASK_STATE_CANCELED = 2;
    public static final int DOWNLOAD_TASK_STATE_DONE = 3;
    public static final int DOWNLOAD_TASK_STATE_CREATED = 4;
    public static final int DOWNLOAD_TASK_STATE_FAILED = 5;

    /**
     * Zero means the reference has been released.
     */
    private long mNativeContext = 0L;

    /**
     * Stores the handle first, then adds a reference, so this object shares ownership of the
     * native task until dispose.
     */
    protected DownloadTask(long nativeContext) {
        mNativeContext = nativeContext;
        jniAddRef(mNativeContext);
    }

    /**
     * The zero check and reset make dispose idempotent, so the native reference is dropped exactly
     * once.
     */
    private void dispose() {
        if (mNativeContext != 0L) {
            jniDispose(mNativeContext);
            mNativeContext = 0L;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            dispose();
        } finally {
            super.finalize();
        }
    }

    /**
     * このオブジェクトが記録しているダウンロードタスクのIDを返します。
     * @return ID
     */
    public int getTaskId() {
        return jniGetTaskId(mNativeContext);
    }

    /**
     * このオブジェクトが記録しているダウンロードタスクの状態を返します。
     * @return state
     */
    public int getState() {
        return jniGetState(mNativeContext);
    }

    /**
     * このオブジェクトが記録しているダウンロードタスクのダウンロードの
     * 進行状態を返します。
     * @return 進行状況
     */
    public int getProgress() {
        return jniGetProgress(mNativeContext);
    }

    /**
     * Returns whatever object the native side builds for the task; it is not kept here between
     * calls.
     */
    public TrackData getTrackData() {
        return jniGetTrackData(mNativeContext);
    }

    /**
     * The path string comes straight from native on every call.
     */
    public String getFilePath() {
        return jniGetFilePath(mNativeContext);
    }

    private native void jniAddRef(long nativeContext);
    private native void jniDispose(long nativeContext);
    private native int jniGetTaskId(long nativeContext);
    private native int jniGetState(long nativeContext);
    private native int jniGetProgress(long nativeContext);
    private native TrackData jniGetTrackData(long nativeContext);
    private native String jniGetFilePath(long nativeContext);
}
