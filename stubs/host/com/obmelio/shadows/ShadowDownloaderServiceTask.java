/*
 * Each call's user agent, operation and form live in a Call kept in Handles; execute posts it on a
 * daemon thread and reports back by invoking the task's receive methods reflectively, while cancel
 * before completion reports a cancel at once and makes the thread drop its later answer.
 */
package com.obmelio.shadows;

import com.obmelio.jp.library.onkdownloader.v3.AuthResponse;
import com.obmelio.jp.library.onkdownloader.v3.DownloaderServiceTask;
import com.obmelio.jp.library.onkdownloader.v3.GetOrderInfoResponse;
import com.obmelio.jp.library.onkdownloader.v3.GetOrderListResponse;
import com.obmelio.shadows.DownloaderEngine.Answer;
import com.obmelio.shadows.DownloaderEngine.Record;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the native side of the v3 {@link DownloaderServiceTask}: execute calls the
 * stand-in web service on a thread of its own and hands the answer (or the connection error, or
 * the cancel) to the task's receive methods, as the native side calls them back.
 */
@Implements(DownloaderServiceTask.class)
public class ShadowDownloaderServiceTask {
    @RealObject
    private DownloaderServiceTask mTask;

    /** One web-service call. */
    static final class Call {
        final String mUserAgent;
        final String mOperation;
        final String[] mForm;
        volatile boolean mCancelled;
        volatile boolean mDone;

        Call(String userAgent, String operation, String[] form) {
            mUserAgent = userAgent;
            mOperation = operation;
            mForm = form;
        }
    }

    @Implementation
    protected void jniAddRef(long context) {
    }

    @Implementation
    protected void jniDispose(long context) {
    }

    @Implementation
    protected void jniSetCallback(long context) {
    }

    @Implementation
    protected void jniCancel(long context) {
        Call call = Handles.get(context);
        if (call == null || call.mDone || call.mCancelled) return;
        call.mCancelled = true;
        receive("onReceiveTaskCanceled");
    }

    @Implementation
    protected void jniExecute(long context) {
        final Call call = Handles.get(context);
        Thread thread = new Thread(() -> {
            Answer answer = DownloaderEngine.post(call.mUserAgent, call.mOperation, call.mForm);
            call.mDone = true;
            if (call.mCancelled) return;
            if (answer.mJson == null) {
                receive("onReceiveConnectionError", ClassParameter.from(int.class, answer.mCode),
                        ClassParameter.from(String.class, answer.mReason));
                return;
            }
            Record records = DownloaderEngine.records(call.mOperation, answer.mJson);
            @SuppressWarnings("unchecked")
            Class<Object> type = (Class<Object>) (call.mOperation.equals("auth") ? AuthResponse.class
                    : call.mOperation.equals("orders") ? GetOrderListResponse.class : GetOrderInfoResponse.class);
            receive("onReceiveResponse", ClassParameter.from(type, DownloaderEngine.wrap(type, records.mHandle)));
        }, "store-downloader-call");
        thread.setDaemon(true);
        thread.start();
    }

    private void receive(String method, ClassParameter<?>... args) {
        ReflectionHelpers.callInstanceMethod(mTask, method, args);
    }
}
