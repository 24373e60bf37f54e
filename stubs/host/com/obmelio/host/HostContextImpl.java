package com.obmelio.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the part of Android's activity manager that runs the app's own services, which
 * Robolectric leaves undone: a started service is created and gets onStartCommand, a bound one is
 * created and its binder handed to the connection, on the main looper as on a device. Services of
 * other apps keep Robolectric's behaviour. A service of another process (ScanService in
 * ":remote") runs with that process's own core library (HostDevice.inProcess).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {
    private static final Map<ComponentName, ServiceController<? extends Service>> sRunning = new HashMap<>();
    /** The services each connection is bound to: one connection may bind several, as on Android. */
    private static final Map<ServiceConnection, Set<ComponentName>> sBound = new HashMap<>();
    private static final Map<ComponentName, Boolean> sStarted = new HashMap<>();
    private static int sStartId = 0;
    private static Application sApp;

    @Resetter
    public static void reset() {
        sRunning.clear();
        sBound.clear();
        sStarted.clear();
        sStartId = 0;
    }

    // Robolectric calls no @Resetter of a shadow from the config: a test's new Application
    // starts with none of the services that ran for the one before.
    private static void sameApp() {
        Application app = RuntimeEnvironment.getApplication();
        if (sApp == app) return;
        reset();
        sApp = app;
    }

    @Implementation
    protected ComponentName startService(Intent intent) {
        sameApp();
        ServiceInfo info = own(intent);
        if (info == null) return super.startService(intent);
        post(() -> start(info, intent));
        return new ComponentName(info.packageName, info.name);
    }

    @Implementation
    protected ComponentName startForegroundService(Intent intent) {
        ServiceInfo info = own(intent);
        if (info == null) return super.startForegroundService(intent);
        return startService(intent);
    }

    @Implementation
    protected boolean stopService(Intent intent) {
        sameApp();
        ServiceInfo info = own(intent);
        if (info == null) return super.stopService(intent);
        ComponentName name = new ComponentName(info.packageName, info.name);
        sStarted.remove(name);
        post(() -> destroyIfUnused(name));
        return sRunning.containsKey(name);
    }

    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        sameApp();
        ServiceInfo info = own(intent);
        if (info == null) return super.bindService(intent, connection, flags);
        ComponentName name = new ComponentName(info.packageName, info.name);
        sBound.computeIfAbsent(connection, c -> new HashSet<>()).add(name);
        post(() -> {
            if (!sBound.getOrDefault(connection, Collections.emptySet()).contains(name)) return;
            ServiceController<? extends Service> service = running(info, intent);
            IBinder binder = service.get().onBind(intent);
            connection.onServiceConnected(name, binder);
        });
        return true;
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        sameApp();
        Set<ComponentName> names = sBound.remove(connection);
        if (names == null) {
            super.unbindService(connection);
            return;
        }
        post(() -> names.forEach(HostContextImpl::destroyIfUnused));
    }

    /** How many connections are bound to the app's own services. */
    public static int boundConnections() {
        sameApp();
        return sBound.size();
    }

    /** The app's own service of this class while it runs, or null. */
    public static <T extends Service> T runningService(Class<T> type) {
        sameApp();
        for (ServiceController<? extends Service> service : sRunning.values()) {
            if (type.isInstance(service.get())) return type.cast(service.get());
        }
        return null;
    }

    /** The app's own service that the intent names, or null. */
    private static ServiceInfo own(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
        if (resolved == null || !app.getPackageName().equals(resolved.serviceInfo.packageName)) return null;
        try {
            // The resolved entry lacks the process name that the manifest gives.
            return app.getPackageManager().getServiceInfo(
                    new ComponentName(resolved.serviceInfo.packageName, resolved.serviceInfo.name), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static void start(ServiceInfo info, Intent intent) {
        ComponentName name = new ComponentName(info.packageName, info.name);
        sStarted.put(name, true);
        ServiceController<? extends Service> service = running(info, intent);
        HostDevice.inProcess(info.processName, () -> service.withIntent(intent).startCommand(0, ++sStartId));
    }

    private static ServiceController<? extends Service> running(ServiceInfo info, Intent intent) {
        ComponentName name = new ComponentName(info.packageName, info.name);
        ServiceController<? extends Service> service = sRunning.get(name);
        if (service == null) {
            try {
                Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
                ServiceController<? extends Service> created = Robolectric.buildService(type, intent);
                // Known before onCreate runs, as a service that binds to itself finds itself.
                sRunning.put(name, created);
                HostDevice.inProcess(info.processName, created::create);
                service = created;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return service;
    }

    private static void destroyIfUnused(ComponentName name) {
        if (sStarted.containsKey(name) || sBound.values().stream().anyMatch(names -> names.contains(name))) return;
        ServiceController<? extends Service> service = sRunning.remove(name);
        if (service != null) service.destroy();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
