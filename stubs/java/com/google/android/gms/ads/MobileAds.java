// Stand-in for the Google Mobile Ads SDK (not served by any registry): shows no ads and calls no
// server; it keeps the app id it was initialized with.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static String sApplicationId;

    public static synchronized void initialize(Context context, String applicationId) {
        sApplicationId = applicationId;
    }

    // What it was told, for tests.
    public static synchronized String getApplicationId() {
        return sApplicationId;
    }
}
