// Stand-in for the Google ads consent SDK (not served by any registry): asks no server. It answers
// as for a new user: status UNKNOWN until setConsentStatus is told otherwise (kept in the app's
// private preferences, so it survives a restart), and the user's location unknown, which counts as
// "in the EEA or unknown".
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static final String PREFS_NAME = "ads_consent";
    private static final String KEY_CONSENT_STATUS = "consent_status";
    private static ConsentInformation sInstance;

    private final SharedPreferences mPrefs;

    private ConsentInformation(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ConsentInformation(context.getApplicationContext());
        }
        return sInstance;
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(mPrefs.getString(KEY_CONSENT_STATUS, ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        mPrefs.edit().putString(KEY_CONSENT_STATUS, consentStatus.name()).apply();
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    /**
     * With no server to ask, the update answers on the main thread with the kept status.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(getConsentStatus());
            }
        });
    }
}
