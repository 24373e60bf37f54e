package com.obmelio.ru.musicplayer.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.util.AnaliticsUtility;

/**
 * This class is the base class for logging.
 */
public class AnalyticsBase {

    /**
     * Compile-time false, so debugLog prints nothing and its string building is the only cost.
     */
    private static final boolean DEBUG = false;

    @SuppressWarnings({"all"})
    private static final String TAG = AnalyticsBase.class.getSimpleName();

   /**
     * Determine whether to collect data.
     *
     * @return true: Data collection is enabled
     */
    static boolean isCollectionEnabled(Context ctx) {
        // The literals are always equal, so collection always follows the saved app setting and
        // the Firebase flag is not written here.
        if ("hfplayer".equals("hfplayer")) {
            return SettingManager.getSharedManager(ctx).getIsAnalyticsEnabled();
        } else {
            boolean isEnabled = AnaliticsUtility.isEnabled(ctx);
            setCollectionEnabled(ctx, isEnabled);
            return isEnabled;
        }
    }

    /**
     * Set the log acquisition for sending analytics data.
     *
     * @param enabled true:Data collection enabled
     *                false:Data collection stopped
     */
    static void setCollectionEnabled(Context ctx, boolean enabled) {
        debugLog("setCollectionEnabled() enabled[" + enabled + "]");
        // The Firebase instance is process-wide, so this flag affects every logger in the app.
        FirebaseAnalytics.getInstance(ctx).setAnalyticsCollectionEnabled(enabled);
    }

    /**
     * Send user properties.
     *
     * @param key   Property Key
     * @param value Property value
     */
    static void setUserProperty(Context ctx, String key, String value) {
        // Consent is read again on every call, so a setting change takes effect on the next
        // property or event.
        if (!isCollectionEnabled(ctx)) {
            debugLog("Not user consent is not obtained.");
            return;
        }
        FirebaseAnalytics.getInstance(ctx).setUserProperty(key, value);
        debugLog("Property key[" + key + "] value[" + value + "]");
    }

    /**
     * Log events.
     *
     * @param key The name of the event
     * @param params The value of the event
     */
    static void logEvent(Context ctx, String key, Bundle params) {
        if (!isCollectionEnabled(ctx)) {
            debugLog("Not user consent is not obtained.");
            return;
        }

        FirebaseAnalytics.getInstance(ctx).logEvent(key, params);
        debugLog("logEvent key[" + key + "]");
        if (params != null) {
            debugLog("  params[" + params.toString() + "]");
        }
    }

    /**
     * Displays logs for debugging.
     *
     * @param message Messages to display
     */
    static void debugLog(String message) {
        // Logging goes through this flag so messages can stay in place without reaching logcat.
        if (DEBUG) {
            Log.d(TAG, message);
        }
    }
}
