/*
 * Keeps a Service per context in Handles with a user agent joined from app, version and model; the
 * download manager is made on first request with the user agent of that moment, and auth, order
 * list and order info each wrap a new Call.
 */
package com.obmelio.shadows;

import com.obmelio.DownloaderServiceV3;
import com.obmelio.jp.library.onkdownloader.DownloadManager;
import com.obmelio.jp.library.onkdownloader.v3.DownloaderServiceTask;
import com.obmelio.shadows.DownloaderEngine.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of {@link DownloaderServiceV3}: its context keeps the user agent
 * and the one download manager; auth, order list and order info give tasks that call the stand-in
 * web service when executed (see DownloaderEngine for the service used instead of the hidden one).
 */
@Implements(DownloaderServiceV3.class)
public class ShadowDownloaderServiceV3 {

    @Implementation
    protected long jniNewContext() {
        return Handles.put(new Service());
    }

    @Implementation
    protected void jniAddRef(long context) {
    }

    @Implementation
    protected void jniDispose(long context) {
    }

    @Implementation
    protected void jniStartService(long context) {
    }

    @Implementation
    protected void jniSetUserAgent(long context, String app, String version, String model) {
        Service service = Handles.get(context);
        service.mUserAgent = app + "/" + version + " (" + model + ")";
    }

    @Implementation
    protected String jniGetUserAgent(long context) {
        Service service = Handles.get(context);
        return service == null ? null : service.mUserAgent;
    }

    @Implementation
    protected synchronized DownloadManager jniGetDownloadManager(long context) {
        Service service = Handles.get(context);
        if (service.mDownloadManager == null) {
            service.mDownloadManager = DownloaderEngine.wrap(DownloadManager.class, context);
            ShadowDownloadManager.manager(service.mDownloadManager).mUserAgent = service.mUserAgent;
        }
        return service.mDownloadManager;
    }

    @Implementation
    protected DownloaderServiceTask jniAuth(long context, String userId, String password) {
        return task(context, "auth", "user_id", userId, "password", password);
    }

    @Implementation
    protected DownloaderServiceTask jniGetOrderList(long context, String userId, String password, String type) {
        return task(context, "orders", "user_id", userId, "password", password, "type", type);
    }

    @Implementation
    protected DownloaderServiceTask jniGetOrderInfo(long context, String orderId, String userId, String password) {
        return task(context, "order", "user_id", userId, "password", password, "order_id", orderId);
    }

    private static DownloaderServiceTask task(long context, String operation, String... form) {
        Service service = Handles.get(context);
        ShadowDownloaderServiceTask.Call call = new ShadowDownloaderServiceTask.Call(service.mUserAgent, operation, form);
        return DownloaderEngine.wrap(DownloaderServiceTask.class, Handles.put(call));
    }
}
