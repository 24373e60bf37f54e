package com.obmelio.host;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Stands in for the device's per-process memory figures (ActivityManager.getProcessMemoryInfo),
 * which Robolectric leaves empty: the host JVM's heap in use counts as the process's Java heap.
 */
@Implements(ActivityManager.class)
public class HostActivityManager extends ShadowActivityManager {

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Runtime runtime = Runtime.getRuntime();
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            infos[i].dalvikPss = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);
            infos[i].dalvikPrivateDirty = infos[i].dalvikPss;
        }
        return infos;
    }
}
