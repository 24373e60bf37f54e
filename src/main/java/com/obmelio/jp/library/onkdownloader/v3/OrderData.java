/*
 * Wraps a native order record behind a long handle and offers integer and string lookups by key.
 * The constructor adds a native reference, and finalize releases it through dispose, which zeroes
 * the handle so the release happens at most once.
 */
package com.obmelio.jp.library.onkdownloader.v3;

public class OrderData {

    private static final String TAG = OrderData.class.getSimpleName();
    /**
     * Native handle; zero once released.
     */
    private long mNativeContext;

    protected OrderData(long nativeContext) {
        mNativeContext = nativeContext;
        jniAddRef(mNativeContext);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            dispose();
        } finally {
            super.finalize();
        }
    }

    private void dispose() {
        // Skips the release when the handle is already zero, so repeated disposal does nothing.
        if( mNativeContext != 0 ) {
            jniDispose(mNativeContext);
            mNativeContext = 0;
        }
    }

    /*----------------------------------------------------------------------
        setter/getter

    ----------------------------------------------------------------------*/

    public int getInt(int key) {
        return jniGetInt(mNativeContext, key);
    }

    public String getString(int key) {
        return jniGetString(mNativeContext, key);
    }

    /*----------------------------------------------------------------------
        JNI native methods

    ----------------------------------------------------------------------*/
    private native void jniAddRef(long nativeContext);
    private native void jniDispose(long nativeContext);
    private native int jniGetInt(long nativeContext, int key);
    private native String jniGetString(long nativeContext, int key);

}
