/*
 * Java view of a native auth response. The constructor takes a reference on the handle it is
 * given. Typed getters read values by an int type key, and purchase entries are read by count and
 * index. finalize drops the reference through dispose, which zeroes the handle so the release
 * happens only once.
 */
package com.obmelio.jp.library.onkdownloader;

public class AuthResponse {
    private static final String TAG = "AuthResponse";

    /**
     * Zero means no native object is held; dispose resets it to zero.
     */
    private long mNativeContext = 0L;

    protected AuthResponse(long nativeContext) {
        mNativeContext = nativeContext;
        jniAddRef(mNativeContext);
    }

    /**
     * The zero check makes a second dispose a no-op.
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

    public int getInt(int type) {
        return jniGetInt(mNativeContext, type);
    }

    public boolean getBoolean(int type) {
        return jniGetBool(mNativeContext, type);
    }

    public int getPurchaseCount() {
        return jniGetPurchaseCount(mNativeContext);
    }

    /**
     * The index goes straight to native with no range check here. Valid indexes run from 0 to
     * getPurchaseCount() - 1.
     */
    public PurchaseData getPurchaseData(int index) {
        return jniGetPurchaseData(mNativeContext, index);
    }

    public void clearCache() {
        jniClearCache(mNativeContext);
    }

    private native void jniAddRef(long nativeContext);
    private native void jniDispose(long nativeContext);
    private native String jniGetString(long nativeContext, int type);
    private native int jniGetInt(long nativeContext, int type);
    private native boolean jniGetBool(long nativeContext, int type);
    private native int jniGetPurchaseCount(long nativeContext);
    private native PurchaseData jniGetPurchaseData(long nativeContext, int index);
    private native void jniClearCache(long nativeContext);
}
