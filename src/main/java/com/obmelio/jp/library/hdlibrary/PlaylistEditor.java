/*
 * Thin Java handle over a native playlist editor, obtained through getEditor, which asks the
 * HDLibrary for it. The constructor stores the given native context and adds a reference to it.
 * Each public method forwards its arguments, with that handle, to the matching native call and
 * returns the native result unchanged. All checks and state live on the native side. Nothing here
 * enforces an order between init, the put and remove calls, commit and release.
 */
package com.obmelio.jp.library.hdlibrary;

import com.obmelio.HDLibrary;

import unnamed.nolog;

public class PlaylistEditor {

    public static final int TYPE = 0;
    public static final int FILE_TYPE = 1;
    public static final int PLAYLIST_TYPE = 2;

    private static String TAG = "PlaylistEditor";
    /**
     * Package-private handle. It is set only in the constructor and passed unchanged to every
     * native method.
     */
    long mNativeContext;

    /**
     * Protected, so only this package or a subclass can build one. The handle is stored before
     * nativeAddRef, so the reference is taken on the same value every later call uses.
     */
    protected PlaylistEditor(long nativeContext) {
        String tag = TAG;
        String message = "PlaylistEditor(" + nativeContext + ")";
        nolog.isLoggingEnabled();
        mNativeContext = nativeContext;
        nativeAddRef(mNativeContext);
    }

    @Override
    protected void finalize() throws Throwable {
        String tag = TAG;
        String message = "finalize(" + mNativeContext + ")";
        nolog.isLoggingEnabled();

        super.finalize();
    }

    /**
     * Delegates entirely to the library; a null library throws NullPointerException.
     */
    public static PlaylistEditor getEditor(HDLibrary library) {
        return library.getPlaylistEditor();
    }

    public void init() {
        nativeInit(mNativeContext);
    }

    public void release() {
        nativeRelease(mNativeContext);
    }

    public boolean isFileChecked(String localPath) {
        return nativeIsFileChecked(mNativeContext, localPath);
    }

    /**
     * The int result comes straight from native. The copy-file array is passed as given, including
     * null.
     */
    public int put(int srcType, String playlistId, String localPath, String[] copyFileArray) {
        return nativePut(mNativeContext, srcType, playlistId, localPath, copyFileArray);
    }

    public int putFilePath(long trackId, String playlistId) {
        return nativePutFilePath(mNativeContext, trackId, playlistId);
    }

    public int remove(int srcType, String playlistId, String[] copyFileArray) {
        return nativeRemove(mNativeContext, srcType, playlistId, copyFileArray);
    }

    public int removeFilePath(long trackId, String playlistId) {
        return nativeRemoveFilePath(mNativeContext, trackId, playlistId);
    }

    /**
     * The boolean answer is computed natively from the playlist id and the array; nothing is
     * checked on the Java side.
     */
    public boolean areAllMusicContained(String playlistId, String[] copyFileArray) {
        return nativeAreAllMusicContained(mNativeContext, playlistId, copyFileArray);
    }

    /**
     * The id is forwarded unchanged and the native status code is returned as is.
     */
    public int commit(long id) {
        return nativeCommit(mNativeContext, id);
    }

    private native void nativeAddRef(long nativeContext);
    private native void nativeInit(long nativeContext);
    private native void nativeRelease(long nativeContext);
    private native boolean nativeIsFileChecked(long nativeContext, String localPath);
    private native int nativePut(long nativeContext, int srcType,
                                String playlistId, String localPath, String[] copyFileArray);
    private native int nativePutFilePath(long nativeContext, long trackId, String playlistId);
    private native int nativeRemove(long nativeContext, int srcType,
                                    String playlistId, String[] copyFileArray);
    private native int nativeRemoveFilePath(long nativeContext, long trackId, String playlistId);
    private native boolean nativeAreAllMusicContained(long nativeContext, String playlistId,
                                                      String[] copyFileArray);
    private native int nativeCommit(long nativeContext, long id);
}
