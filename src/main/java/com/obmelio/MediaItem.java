package com.obmelio;

/**
 * One item of the library (a song, album, artist, playlist, folder...) held by the native side.
 * Properties are read and written by the keys in {@link MediaItemProperty}.
 */
public class MediaItem {
    static {
        System.loadLibrary("ObmelioLibrary");
    }

    public MediaItem() {
        mNativeContext = jniNew();
    }

    /**
     * Takes over an existing native handle.
     */
    public MediaItem(long context) {
        mNativeContext = context;
    }

    /**
     * Reads the tags of the file at path. Returns an empty item when the file can't be read.
     */
    public static MediaItem createMediaItemFromPath(String path) {
        long context = jniCreateFromPath(path);
        if (context == 0) return new MediaItem();
        return new MediaItem(context);
    }

    public void dispose() {
        if (mNativeContext != 0) {
            jniDispose(mNativeContext);
            mNativeContext = 0;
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

    public boolean getBoolean(int key) {
        return jniGetLong(mNativeContext, key) != 0;
    }

    public long getLong(int key) {
        return jniGetLong(mNativeContext, key);
    }

    public String getString(int key) {
        return jniGetString(mNativeContext, key);
    }

    public byte[] getImageData(int key) {
        return jniGetImageData(mNativeContext, key);
    }

    public void setLong(int key, long value) {
        jniSetLong(mNativeContext, key, value);
    }

    public void setString(int key, String value) {
        jniSetString(mNativeContext, key, value);
    }

    private native long jniNew();
    private static native long jniCreateFromPath(String path);
    private native void jniDispose(long context);
    private native long jniGetLong(long context, int key);
    private native String jniGetString(long context, int key);
    private native byte[] jniGetImageData(long context, int key);
    private native void jniSetLong(long context, int key, long value);
    private native void jniSetString(long context, int key, String value);
    public long mNativeContext = 0L;
}
