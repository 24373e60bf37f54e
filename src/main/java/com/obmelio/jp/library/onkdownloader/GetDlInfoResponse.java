/*
 * Java handle on a native download-info response. Construction adds a native reference, and
 * getString and getBoolean read values by an int type key. finalize releases the reference once
 * through dispose, which zeroes the handle.
 */
package com.obmelio.jp.library.onkdownloader;

public class GetDlInfoResponse {

    private long mNativeContext = 0L;

    protected GetDlInfoResponse(long nativeContext) {
        mNativeContext = nativeContext;
        jniAddRef(mNativeContext);
    }

    /**
     * The zero check makes repeated dispose calls a no-op, so the reference is released once.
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

    public String getString(int type) {
        return jniGetString(mNativeContext, type);
    }

    public boolean getBoolean(int type) {
        return jniGetBool(mNativeContext, type);
    }

    private native void jniAddRef(long nativeContext);
    private native void jniDispose(long nativeContext);
    private native String jniGetString(long nativeContext, int type);
    private native boolean jniGetBool(long nativeContext, int type);
}
