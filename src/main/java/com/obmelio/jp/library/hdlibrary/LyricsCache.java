/*
 * Wraps a native lyrics-ID cache as one shared instance per process. The first getLyricsCache call
 * builds it: a native context is created, then initialised with the app's internal files
 * directory. Later calls return the same instance. Lookups and inserts pass a Bundle to the native
 * side together with that handle, and finalize releases the handle.
 */
package com.obmelio.jp.library.hdlibrary;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

public class LyricsCache {
    /**
     * Created lazily under the class lock in getLyricsCache and never replaced afterwards.
     */
    private static LyricsCache sInstance;

    /**
     * Handle returned by jniNewContext and passed to every native call. The constructor assigns it
     * before calling init, so jniInit receives the real handle rather than zero.
     */
    private long mNativeContext = 0L;

    private LyricsCache(@NonNull Context context) {
        mNativeContext = jniNewContext();
        String directoryPath = getDirectoryPath(context);
        init(directoryPath);
    }

    private String getDirectoryPath(@NonNull Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public interface LyricsCacheCallback {
        void lyricsCacheCallback(int result, String lyricsId);
    }

    public interface ResultParam {
        int INVALID_CACHE = 0;
        int VALID_CACHE = 1;
        int NO_CACHE = 2;
        int CANCEL = 3;
    }

    /**
     * A null context is rejected before locking. Only the first call's context chooses the cache
     * directory; the contexts of later calls are ignored.
     */
    public static LyricsCache getLyricsCache(Context context){
        if (null == context){
            throw new IllegalArgumentException();
        }

        synchronized (LyricsCache.class) {
            if (null == sInstance) {
                sInstance = new LyricsCache(context);
            }
        }

        return sInstance;
    }

    private void init(String directoryPath) {
        jniInit(mNativeContext, directoryPath);
    }

    @Override
    protected void finalize() throws Throwable {
        jniRelease(mNativeContext);
        super.finalize();
    }

    public String getLyricsId(Bundle bundle) {
        return jniGetLyricsId(mNativeContext, bundle);
    }

    public void insertLyricsId(String lyricsId, Bundle bundle) {
        jniInsertLyricsId(mNativeContext, lyricsId, bundle);
    }

    private native long jniNewContext();
    private native void jniInit(long nativeContext, String lyricsDirectory);
    private native void jniRelease(long nativeContext);
    private native String jniGetLyricsId(long nativeContext, Bundle bundle);
    private native void jniInsertLyricsId(long nativeContext, String lyricsId, Bundle bundle);
}
