/*
 * Wraps a native downloader context behind a single process-wide instance. globalInitialize builds
 * a DownloaderServiceV3 and runs init. init creates the native handle, starts the service and
 * registers a user agent built from the product configuration and the installed package's version
 * name. Public commands pass the handle to native methods and return native task objects. Context
 * creation, service start, user agent and download-manager lookup are protected hooks, so the
 * subclass's overrides run both during init and when getURLConnection asks for the user agent.
 */
package com.obmelio;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obmelio.configuration.Configuration;
import com.obmelio.jp.library.onkdownloader.DownloadManager;
import com.obmelio.jp.library.onkdownloader.DownloaderServiceTask;
import com.obmelio.jp.library.onkdownloader.TrackData;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class DownloaderService {

    public static final String AUTH_ONLY_ORDER_ID = "99999999999";

    /**
     * Set only by globalInitialize, so getService and getURLConnection see null until
     * initialization has run.
     */
    private static DownloaderService mStatic = null;

    private DownloadManager mDlManager = null;
    /**
     * Handle returned by jniNewContext in createContext and passed as the first argument to this
     * class's native calls; it stays 0 until createContext runs.
     */
    private long mNativeContext;

    private static final String TAG = "DownloaderService";

    /**
     * Agent names chosen by getAppName from the configured product type and brand; the app version
     * is sent alongside the name.
     */
    private static final String USER_AGENT_DAP_PIONEER = "DAPPioneerMusic";
    private static final String USER_AGENT_DAP_OBMELIO = "DAPObmelioMusic";
    private static final String USER_AGENT_HF = "HF Player";

    /**
     * Package-private, so instances come from inside com.obmelio, as globalInitialize creates them.
     */
    DownloaderService() {
    }

    // Wrapped auth, get download info command...
    public final DownloaderServiceTask auth(String userId, String password, String key) {
        return jniAuth(mNativeContext, userId, password, key);
    }

    public final void clearResponseCache() {
        jniClearResponseCache(mNativeContext);
    }

    protected void createContext() {
        mNativeContext = jniNewContext();
    }

    private String getAppName() {
        // Type and brand come from Configuration, not from the Android package, so the agent name
        // does not depend on the installed app's label.
        int type = Configuration.getProductType();
        int brand = Configuration.getProductBrand();
        // Falls back to the Obmelio DAP agent when type or brand is outside the known values, e.g.
        // type 1 with brand 2.
        String ret = USER_AGENT_DAP_OBMELIO;

        // type: 0 = HF, 1 = DAP / brand: 0 = Pioneer, 1 = Obmelio
        if (type == 1) {
            if (brand == 0) {
                ret = USER_AGENT_DAP_PIONEER;
            } else if (brand == 1) {
                ret = USER_AGENT_DAP_OBMELIO;
            }
        } else if (type == 0) {
            ret = USER_AGENT_HF;
        }

        return ret;
    }

    /**
     * Reads the launcher label of the app; returns "unKnown" when the context or its
     * PackageManager is null.
     */
    @Deprecated
    private String getAppName(Context androidContext) {
        if (androidContext == null) {
            return "unKnown";
        }

        final PackageManager packageManager = androidContext.getPackageManager();
        String appName = "unKnown";
        if (packageManager != null) {
            appName = (String) androidContext.getApplicationInfo().loadLabel(packageManager);
        }
        return appName;
    }

    private String getAppVersion(Context androidContext) {
        // Returns the package's versionName, or "unKnown" for a null context or when the package
        // lookup throws NameNotFoundException.
        if (androidContext == null) {
            return "unKnown";
        }

        try {
            final PackageManager packageManager = androidContext.getPackageManager();
            // Flags 0 asks for basic package info only, which is enough to read versionName.
            final PackageInfo packageInfo = packageManager.getPackageInfo(androidContext.getPackageName(), 0);
            return packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "unKnown";
    }

    /**
     * Reads a fixed TrackData slot by index; DownloaderServiceV3 overrides this and its two
     * siblings to read named DownloaderConstants slots instead.
     */
    public String getAlbumTitle(TrackData td) {
        return td.getString(8);
    }

    public String getArtistName(TrackData td) {
        return td.getString(7);
    }

    // Wrapped get download info command...
    public final DownloaderServiceTask getDlInfo(String userId, String password, String key, String itemId) {
        return jniGetDlInfo(mNativeContext, userId, password, key, itemId);
    }

    /**
     * Lazily fetches the manager once and caches it. Synchronized so two threads racing on the
     * first call cannot each fetch an instance.
     */
    public final synchronized DownloadManager getDownloadManager() {
        if(mDlManager == null){
            // Goes through the overridable hook, so a subclass decides which native handle
            // supplies the manager.
            mDlManager = getDownloadManagerInstance();
        }
        return mDlManager;
    }

    protected DownloadManager getDownloadManagerInstance() {
        return jniGetDownloadManager(mNativeContext);
    }

    /**
     * 静的な唯一のインスタンスを取得する
     */
    public static final DownloaderService getService() {
        return mStatic;
    }

    /**
     * Returns null when the URL is null or the service has not been initialized; otherwise it
     * opens the connection without connecting.
     */
    public static URLConnection getURLConnection(URL url) throws IOException {
        URLConnection conn = null;
        if (url != null && mStatic != null) {
            conn = url.openConnection();
            if (conn != null) {
                // getUserAgent is virtual, so the header comes from the subclass's native context
                // when the singleton is a DownloaderServiceV3.
                conn.setRequestProperty("User-Agent", mStatic.getUserAgent());
            }
        }
        return conn;
    }

    public String getTitle(TrackData td) {
        return td.getString(9);
    }

    /**
     * Overridden by DownloaderServiceV3 to read from its own native handle.
     */
    protected String getUserAgent() {
        return jniGetUserAgent(mNativeContext);
    }

    // Wrapped hello world, just work command...
    public final DownloaderServiceTask helloWorld() {
        return jniHelloWorld(mNativeContext);
    }

    /**
     * Each native method takes the handle produced by jniNewContext as its first argument.
     */
    private native DownloaderServiceTask jniAuth(long nativePointer, String userId, String password, String key);

    private native void jniClearResponseCache(long nativePointer);

    private native void jniDispose(long nativePointer);

    private native DownloaderServiceTask jniGetDlInfo(long nativePointer, String userId, String password, String key, String itemId);

    private native DownloadManager jniGetDownloadManager(long nativePointer);

    private native String jniGetUserAgent(long nativePointer);

    private native DownloaderServiceTask jniHelloWorld(long nativePointer);

    private native long jniNewContext();

    private native void jniSetUserAgent(long nativePointer, String app, String version);

    private native void jniStartService(long nativePointer);

    /**
     * 静的な唯一のインスタンスを生成する
     *
     * @note アプリケーションからの生成は禁止されている
     */
    protected static final void globalInitialize(Context androidContext) {
        // The instance is the V3 subclass, so init dispatches to its createContext, startService
        // and setUserAgent. Calling this again replaces the previous instance.
        mStatic = new DownloaderServiceV3();
        mStatic.init(androidContext.getApplicationContext());
    }

    private void init(Context androidContext) {
        // Must come first: startService and setUserAgent both pass the handle that createContext
        // stores.
        this.createContext();
        this.startService();

        // Uses the Configuration-based name, not the Context label; the context is only needed for
        // the version.
        this.setUserAgent(getAppName(), getAppVersion(androidContext));
    }

    protected void setUserAgent(String appName, String appVersion) {
        // versionName may be null, in which case no user agent is sent to the native side.
        if (appName == null || appVersion == null) {
            return;
        }
        jniSetUserAgent(mNativeContext, appName, appVersion);
    }

    protected void startService() {
        jniStartService(mNativeContext);
    }
}
