/*
 * Broadcast receiver that forwards each network state change broadcast to listeners held in a
 * static list, so every instance, including the one LocalDownloaderService registers, notifies the
 * same set. Registration skips duplicates, and all access to the list is guarded by sLock.
 */
package com.obmelio.ru.musicplayer.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

public class WifiStateObserver extends BroadcastReceiver {
    private static ArrayList<OnWifiStateChangedListener> listeners = new ArrayList<>();
    private static final Object sLock = new Object();

    public static void registerWifiStateChangedListener(OnWifiStateChangedListener observer) {
        synchronized (sLock) {
            if (!listeners.contains(observer)) {
                listeners.add(observer);
            }
        }
    }

    public static void removeWifiStateChangedListener(OnWifiStateChangedListener observer) {
        synchronized (sLock) {
            listeners.remove(observer);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            synchronized (sLock) {
                // Iterates over a copy so a listener can register or remove itself during its
                // callback without disturbing the loop; sLock is reentrant, so such a call does
                // not block.
                ArrayList<OnWifiStateChangedListener> snapshot = new ArrayList<>(listeners);
                for (int i = 0; i < snapshot.size(); i ++) {
                     snapshot.get(i).onWifiStateChanged();
                }
            }
        }
    }

    public interface OnWifiStateChangedListener {
        public void onWifiStateChanged();
    }
}
