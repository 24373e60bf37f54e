/*
 * Java side of a native key-value record: the constructor obtains a native handle from jniNew,
 * every getter and setter forwards that handle with an int key, and dispose frees it. Getters
 * return boxed values so null can come back from the native side. dispose runs only from finalize,
 * so the native memory is released when the garbage collector finalizes the object, and after that
 * the handle is 0.
 */
package com.obmelio;

import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;

import java.io.IOException;

@SuppressWarnings({"unused", "unused"})
public class MetaData {

    // Native handle; 0 means not allocated or already freed.
    long mNativeContext;

    public MetaData() {
        mNativeContext = jniNew();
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
        // The zero check and reset make a second dispose a no-op rather than a second free.
        if (mNativeContext != 0) {
            jniDispose(mNativeContext);
            mNativeContext = 0;
        }
    }

    @Nullable
    public Boolean getBoolean(int key) {
        return jniGetBoolean(mNativeContext, key);
    }

    @Nullable
    public ParcelFileDescriptor getFileDescriptor(int key) {
        // A null from native ends here; otherwise the raw descriptor is wrapped.
        // ParcelFileDescriptor.fromFd duplicates it, so the caller owns and must close the
        // returned copy, and an IOException from that step yields null.
        Integer fd = jniGetFileDescriptor(mNativeContext, key);
        if (fd == null) {return null;}
        try {
            return ParcelFileDescriptor.fromFd(fd);
        } catch (IOException e) {
            return null;
        }
    }

    @Nullable
    public Float getFloat32(int key) {
        return jniGetFloat32(mNativeContext, key);
    }

    @Nullable
    public Integer getInt32(int key) {
        return jniGetInt32(mNativeContext, key);
    }

    @Nullable
    public String getString(int key) {
        return jniGetString(mNativeContext, key);
    }

    public void setBoolean(int key, boolean as) {
        jniSetBoolean(mNativeContext, key, as);
    }

    public void setFileDescriptor(int key, int fd) {
        jniSetFileDescriptor(mNativeContext, key, fd);
    }

    public void setFileDescriptor(int key, @Nullable ParcelFileDescriptor pfd) {
        // A null descriptor leaves the record unchanged. Only the raw int is passed; pfd is not
        // closed here and keeps ownership of it.
        if (pfd == null) {return;}
        jniSetFileDescriptor(mNativeContext, key, pfd.getFd());
    }

    public void setFloat32(int key, float as) {
        jniSetFloat32(mNativeContext, key, as);
    }

    public void setInt32(int key, int as) {
        jniSetInt32(mNativeContext, key, as);
    }

    public void setString(int key, @Nullable String as) {
        jniSetString(mNativeContext, key, as);
    }

    private native long jniNew();
    private native void jniDispose(long nativeContext);
    private native Boolean jniGetBoolean(long nativeContext, int key);
    private native Integer jniGetFileDescriptor(long nativeContext, int key);
    private native Float jniGetFloat32(long nativeContext, int key);
    private native Integer jniGetInt32(long nativeContext, int key);
    private native String jniGetString(long nativeContext, int key);
    private native void jniSetBoolean(long nativeContext, int key, boolean as);
    private native void jniSetFileDescriptor(long nativeContext, int key, int fd);
    private native void jniSetFloat32(long nativeContext, int key, float as);
    private native void jniSetInt32(long nativeContext, int key, int as);
    private native void jniSetString(long nativeContext, int key, String as);

}
