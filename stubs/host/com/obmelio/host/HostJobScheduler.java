package com.obmelio.host;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the part of Android's job scheduler that runs the work enqueued for the app's own
 * job services (JobIntentService.enqueueWork on API 26+), which Robolectric only records: the
 * service is created, its onHandleWork gets the work's intent, then it is destroyed, on the main
 * looper. Jobs of other apps and scheduled jobs keep Robolectric's behaviour.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class HostJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        int result = super.enqueue(job, work);
        Application app = RuntimeEnvironment.getApplication();
        if (!app.getPackageName().equals(job.getService().getPackageName())) return result;
        final Intent intent = work.getIntent();
        new Handler(Looper.getMainLooper()).post(() -> {
            cancel(job.getId());
            try {
                Class<? extends Service> type = Class.forName(job.getService().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> service = Robolectric.buildService(type).create();
                ReflectionHelpers.callInstanceMethod(service.get(), "onHandleWork",
                        ClassParameter.from(Intent.class, intent));
                service.destroy();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return result;
    }
}
