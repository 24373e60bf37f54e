/*
 * Wraps a native goods record reached through a long handle and exposes its integer and string
 * fields and its list of tracks. The constructor adds one native reference, and finalization
 * releases it through dispose, so each wrapper holds a single reference for its lifetime.
 * getTotalRemainingFilesize walks the tracks to total the bytes still to fetch.
 */
package com.obmelio.jp.library.onkdownloader.v3;

import com.obmelio.DownloaderService;
import com.obmelio.jp.library.onkdownloader.TrackData;

public class GoodsData {

    private static final String TAG = GoodsData.class.getSimpleName();
    /**
     * Native handle; zero means it has already been released.
     */
    private long mNativeContext;

    protected GoodsData(long nativeContext) {
        mNativeContext = nativeContext;
        // Adds a native reference so the record stays alive while this wrapper exists.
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
        // The zero check plus the reset make dispose idempotent, so a second call releases
        // nothing.
        if( mNativeContext != 0 ) {
            jniDispose(mNativeContext);
            mNativeContext = 0;
        }
    }

    /*----------------------------------------------------------------------
        public

    ----------------------------------------------------------------------*/

    public int getTotalRemainingFilesize() {
        DownloaderService ds = DownloaderService.getService();
        String rootDirectory = ds.getDownloadManager().getRootDirectory();
        // Sums the sizes of tracks that are missing under the download root and also marked
        // downloadable. For example, tracks of 100, 200 and 300 with the second already downloaded
        // give 400, and a record with no tracks gives 0.
        int totalFilesize = 0;
        int itemCount = getItemCount();

        for (int i = 0; i < itemCount; i++) {
            TrackData data = getItemData(i);
            // 21: boolean flag of the track, 14: file size of the track
            if(! data.isDownloaded(rootDirectory) && data.getBoolean(DownloaderConstants.TrackDataDownloadable) ){
                totalFilesize += data.getInt(DownloaderConstants.TrackDataFileSize);
            }
        }

        return totalFilesize;
    }

    /*----------------------------------------------------------------------
        getter/setter

    ----------------------------------------------------------------------*/

    public int getInt(int key) {
        return jniGetInt(mNativeContext, key);
    }

    public String getString(int key) {
        return jniGetString(mNativeContext, key);
    }

    public int getItemCount() {
        return jniGetItemCount(mNativeContext);
    }

    public TrackData getItemData(int index) {
        return jniGetItemData(mNativeContext, index);
    }

    /*----------------------------------------------------------------------
        JNI native methods

    ----------------------------------------------------------------------*/
    private native void jniAddRef(long nativeContext);
    private native void jniDispose(long nativeContext);
    private native int jniGetInt(long nativeContext, int key);
    private native String jniGetString(long nativeContext, int key);
    private native int jniGetItemCount(long nativeContext);
    private native TrackData jniGetItemData(long nativeContext, int index);
}
