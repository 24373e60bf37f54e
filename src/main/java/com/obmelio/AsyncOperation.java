/*
 * Wraps a native asynchronous operation referenced by the long in mNativeContext, loading the
 * ObmelioLibrary native library when the class is first initialised. cancel, finish, getState and
 * the untimed wait pass the handle to native code, while the timed wait polls getState. dispose
 * releases the handle once and zeroes it, and finalize calls dispose as a fallback.
 */
package com.obmelio;

public class AsyncOperation {
    static {
        System.loadLibrary("ObmelioLibrary");
    }
    /**
     * State codes compared with getState's result; only Finished and FinishedByCancellation end a
     * timed wait early.
     */
    public static int Canceled = 1;
    public static int FinishedByCancellation = 3;
    public static int Doing                  = 0;
    public static int Finished               = 2;

    public AsyncOperation() {
        mNativeContext = jniNew();
    }
    public void cancel() {
        jniCancel(mNativeContext);
    }

    public void dispose() {
        if(mNativeContext != 0) {
            jniDispose(mNativeContext);
            mNativeContext = 0;
        }
    }

    @Override
    public void finalize() throws Throwable {
        try {
            dispose();
        } finally {
            super.finalize();
        }
    }

    public void finish() {
        jniFinish(mNativeContext);
    }

    public int getState() {
        return jniGetState(mNativeContext);
    }

    /**
     * A zero native result gives null; any other value is wrapped in a new MediaItemList.
     */
    public MediaItemList getValue() {
        long list_context = jniGetValue(mNativeContext);
        if(list_context == 0) return null;
        return new MediaItemList(list_context);
    }
    /**
     * Polls every 50 ms for at most ms / 50 ticks and returns true if a finished state was seen
     * before the ticks ran out. Example: ms = 120 gives 2 ticks, about 100 ms; any ms below 50
     * gives 0 ticks and returns false without reading the state. An interrupted sleep still counts
     * as a tick.
     */
    protected boolean waitForCancellation(int ms) {
        int timeout = 0;
        int total = (int)(ms / 50);
        while(true) {
            if(timeout >= total)
                break;
            int state = getState();
            if(state == Finished || state == FinishedByCancellation)
                break;
            try {
                Thread.sleep(50, 0);
            } catch (InterruptedException ignored) {
            } finally {
                ++timeout;
            }
        }
        return timeout < total;
    }

    public int waitForCompletion() {
        return jniWait(mNativeContext);
    }

    public boolean waitForCompletion(int ms) {
        return waitForCancellation(ms);
    }

    /**
     * Adopts an existing native handle, which dispose will then release.
     */
    public AsyncOperation(long context) { mNativeContext = context; }

    private native void jniCancel(long context);
    private native void jniDispose(long context);
    private native void jniFinish(long context);
    private native int jniGetState(long context);
    private native long jniGetValue(long context);
    private native long jniNew();
    private native int jniWait(long context);
    public long mNativeContext = 0L;
}
