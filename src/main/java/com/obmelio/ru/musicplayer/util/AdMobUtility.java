/*
 * Thin wrappers around the Mobile Ads SDK: initialization with the app id below, and device id
 * lookup delegated to AdUtility.
 */
package com.obmelio.ru.musicplayer.util;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.obmelio.ru.musicplayer.ads.util.AdUtility;

public class AdMobUtility {
    private static final String TAG = "AdMobUtility_HfPlayer";
    private static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";

    /**
     * The body is empty, so every log message is discarded.
     */
    private static void debugLog(String tag, String msg) {
    }

    public static String getDeviceId(Context context) {
        String deviceId = AdUtility.getDeviceId(context);
        debugLog("getDeviceId", "device id = " + deviceId);
        return deviceId;
    }

    public static void initAdMob(Context context) {
        MobileAds.initialize(context, ADMOB_APP_ID);
        debugLog("initAdMob()", "MobileAds.initialize called.");
    }
}
