/*
 * Extends the downloader wrapper with a second native API that keeps its own handle in a private
 * field of the same name. The creation, start, user-agent and download-manager hooks are
 * overridden, so the base init sequence and getURLConnection run against this handle. It adds
 * two-argument auth, order info, order list and web service version commands. It also reads track
 * metadata through named constants. dispose releases the handle once, and finalize calls dispose.
 */
package com.obmelio;

import android.os.Build;

import com.obmelio.jp.library.onkdownloader.DownloadManager;
import com.obmelio.jp.library.onkdownloader.TrackData;
import com.obmelio.jp.library.onkdownloader.v3.DownloaderConstants;
import com.obmelio.jp.library.onkdownloader.v3.DownloaderServiceTask;

public class DownloaderServiceV3 extends DownloaderService {
    private static final String TAG = "DownloaderServiceV3";

    /**
     * Separate from the base class's private field; the methods in this class read this one, set
     * by the overridden createContext.
     */
    private long mNativeContext;

    /**
     * Overloads rather than overrides the base three-argument auth, and returns the v3 task type.
     */
    public final DownloaderServiceTask auth(String userId, String password) {
        return jniAuth(mNativeContext, userId, password);
    }

    protected void createContext() {
        mNativeContext = jniNewContext();
        // Called once, right after the handle is created and before startService or setUserAgent
        // use it.
        jniAddRef(mNativeContext);
    }

    protected void dispose() {
        // 0 means the handle was never created or was already disposed, so an explicit dispose
        // followed by finalize releases it only once.
        if (mNativeContext == 0)
            return;
        jniDispose(mNativeContext);
        mNativeContext = 0;
    }

    protected void finalize() throws Throwable {
        try {
            // super.finalize runs in the finally block even if dispose throws.
            dispose();
        } finally {
            super.finalize();
        }
    }

    public String getAlbumTitle(TrackData td) {
        // Named constant replaces the numeric index used by the base class.
        return td.getString(DownloaderConstants.TrackDataAlbumTitle);
    }

    public String getArtistName(TrackData td) {
        return td.getString(DownloaderConstants.TrackDataAlbumArtist);
    }

    protected DownloadManager getDownloadManagerInstance() {
        return jniGetDownloadManager(mNativeContext);
    }

    public final com.obmelio.jp.library.onkdownloader.v3.DownloaderServiceTask getOrderInfo(String orderId, String userId, String password) {
        return jniGetOrderInfo(mNativeContext, orderId, userId,
                               password);
    }

    public final com.obmelio.jp.library.onkdownloader.v3.DownloaderServiceTask getOrderList(String userId, String password, String type) {
        return jniGetOrderList(mNativeContext, userId, password,
                               type);
    }

    public String getTitle(TrackData td) {
        return td.getString(DownloaderConstants.TrackDataTrackTitle);
    }

    protected String getUserAgent() {
        return jniGetUserAgent(mNativeContext);
    }

    /**
     * Queries the native context directly and returns its int result.
     */
    public final int getWebServiceVersion() {
        return jniGetWebServiceVersion(mNativeContext);
    }

    private native void jniAddRef(long nativePointer);

    private native com.obmelio.jp.library.onkdownloader.v3.DownloaderServiceTask jniAuth(long nativePointer, String userId, String password);

    private native void jniDispose(long nativePointer);

    private native com.obmelio.jp.library.onkdownloader.v3.DownloaderServiceTask jniGetDlInfo(long nativePointer, String orderId, String userId, String password, String itemId);

    private native DownloadManager jniGetDownloadManager(long nativePointer);

    private native com.obmelio.jp.library.onkdownloader.v3.DownloaderServiceTask jniGetOrderInfo(long nativePointer, String orderId, String userId, String password);

    private native com.obmelio.jp.library.onkdownloader.v3.DownloaderServiceTask jniGetOrderList(long nativePointer, String userId, String password, String type);

    private native String jniGetUserAgent(long nativePointer);

    private native int jniGetWebServiceVersion(long nativePointer);

    private native long jniNewContext();

    private native void jniSetTestMode(long nativePointer, boolean testMode);

    private native void jniSetUserAgent(long nativePointer, String app, String version, String model);

    private native void jniStartService(long nativePointer);

    protected void setUserAgent(String appName, String appVersion) {
        if (appName == null || appVersion == null) {
            return;
        }
        // Unlike the base class, this version also passes the device model string as a third
        // user-agent part.
        jniSetUserAgent(mNativeContext, appName, appVersion, Build.MODEL);
    }

    protected void startService() {
        jniStartService(mNativeContext);
    }

    /**
     * Package-private; created by DownloaderService.globalInitialize.
     */
    DownloaderServiceV3() {
    }
}
