/*
 * Wraps a native service task and turns its callbacks into listener calls on the main thread.
 * setCallback stores the listener and then calls jniSetCallback; execute and cancel forward to
 * native. The protected onReceive methods post Runnables to a Handler on the main Looper. Each
 * Runnable reads the current listener under the reference's lock only when it runs, so a listener
 * replaced or cleared before then is not called. When boolean field 0 of an auth response is
 * false, the calling thread first sleeps for int field 3 seconds before posting.
 */
package com.obmelio.jp.library.onkdownloader;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

public class DownloaderServiceTask {
    private static final String TAG = "DownloaderServiceTask";
    /**
     * Bound to the main Looper, so every listener call runs on the main thread whichever thread
     * delivered the event.
     */
    private final Handler mHandler;
    private long mNativeContext;
    /**
     * An AtomicReference, so a listener set from any thread is visible to the posted Runnables,
     * which also synchronize on it.
     */
    private AtomicReference<IDownloaderServiceTaskListener> mListener = new AtomicReference<>();

    protected DownloaderServiceTask(long nativeContext) {
        mHandler = new Handler(Looper.getMainLooper());
        jniAddRef(nativeContext);
        mNativeContext = nativeContext;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            dispose();
        } finally {
            super.finalize();
        }
    }

    public boolean isCancel() {
        return jniIsCancelled(mNativeContext);
    }

    public boolean isDone() {
        return jniIsDone(mNativeContext);
    }

    /**
     * The listener is stored before jniSetCallback, so events posted afterwards find it.
     */
    public void setCallback(IDownloaderServiceTaskListener listener) {
        mListener.set(listener);
        jniSetCallback(mNativeContext);
    }

    public void execute() {
        jniExecute(mNativeContext);
    }

    public void cancel() {
        jniCancel(mNativeContext);
    }

    /**
     * If getBoolean(0) is false, the calling thread sleeps getInt(3) seconds before posting; a
     * value of 3 waits 3000 ms. An interruption is printed and the post still happens.
     */
    protected void onReceiveResponse(AuthResponse response, boolean isCache) {
        if (!response.getBoolean(0)) {
            int second = response.getInt(3);

            try {
                Thread.sleep(second * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        mHandler.post(new PerformOnResponseAuth(response, isCache));
    }

    protected void onReceiveResponse(String response) {

    }

    protected void onReceiveConnectionError(int responseCode, String errorMessage) {
        // The response code and message are handed to the main thread unchanged.
        mHandler.post(new PerformOnConnectionError(responseCode, errorMessage));
    }

    protected void onReceiveTaskCanceled() {
        mHandler.post(new PerformOnTaskCanceled());
    }

    /**
     * Releases the native reference and zeroes the handle; later calls pass 0 to native.
     */
    private void dispose() {
        jniDispose(mNativeContext);
        mNativeContext = 0L;
    }

    private native void jniAddRef(long nativeContext);
    private native void jniDispose(long nativeContext);
    private native boolean jniIsCancelled(long nativeContext);
    private native boolean jniIsDone(long nativeContext);
    private native void jniSetCallback(long nativeContext);
    private native void jniExecute(long nativeContext);
    private native void jniCancel(long nativeContext);

    /**
     * Captures the response and cache flag at post time; the listener is looked up only when the
     * main thread runs it, and nothing happens if none is set.
     */
    private final class PerformOnResponseAuth implements Runnable {
        AuthResponse mAuthResponse;
        boolean mIsCache;

        PerformOnResponseAuth(AuthResponse authResponse, boolean isCache) {
            this.mAuthResponse = authResponse;
            this.mIsCache = isCache;
        }

        @Override
        public void run() {
            synchronized (mListener) {
                IDownloaderServiceTaskListener listener = mListener.get();
                if (listener != null) {
                    listener.onResponseAuth(mAuthResponse, mIsCache);
                }
            }
        }
    }

    /**
     * Carries the code and reason to the main thread. Like the other Runnables, it skips the call
     * when no listener is set.
     */
    private final class PerformOnConnectionError implements Runnable {
        int mResponseCode;
        String mReason;

        PerformOnConnectionError(int responseCode, String reason) {
            this.mResponseCode = responseCode;
            this.mReason = reason;
        }

        @Override
        public void run() {
            synchronized (mListener) {
                IDownloaderServiceTaskListener listener = mListener.get();
                if (listener != null) {
                    listener.onConnectionError(mResponseCode, mReason);
                }
            }
        }
    }

    /**
     * Has no data; it only forwards the cancellation to the current listener, if any.
     */
    private final class PerformOnTaskCanceled implements Runnable {
        @Override
        public void run() {
            synchronized (mListener) {
                IDownloaderServiceTaskListener listener = mListener.get();
                if (listener != null) {
                    listener.onTaskCanceled();
                }
            }
        }
    }

    /**
     * All three methods are invoked on the main thread through mHandler.
     */
    public interface IDownloaderServiceTaskListener {
        void onResponseAuth(AuthResponse response, boolean isCache);
        void onConnectionError(int responseCode, String reason);
        void onTaskCanceled(); // キャンセルされた時に呼び出される
    }
}
