// Stand-in for Firebase Analytics (not served by any registry): sends nothing. One instance per
// process keeps what it is told, so a test can read it: events (dropped while collection is off)
// and user properties. resetAnalyticsData forgets all of it.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    private boolean mCollectionEnabled = true;
    private final List<Pair<String, Bundle>> mEvents = new ArrayList<>();
    private final Map<String, String> mUserProperties = new HashMap<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (!mCollectionEnabled) {
            return;
        }
        mEvents.add(new Pair<>(name, params == null ? null : new Bundle(params)));
    }

    public synchronized void setUserProperty(String name, String value) {
        if (value == null) {
            mUserProperties.remove(name);
        } else {
            mUserProperties.put(name, value);
        }
    }

    public synchronized void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public synchronized void resetAnalyticsData() {
        mEvents.clear();
        mUserProperties.clear();
    }

    // What it was told, for tests.
    public synchronized List<Pair<String, Bundle>> getLoggedEvents() {
        return new ArrayList<>(mEvents);
    }

    public synchronized String getUserProperty(String name) {
        return mUserProperties.get(name);
    }
}
