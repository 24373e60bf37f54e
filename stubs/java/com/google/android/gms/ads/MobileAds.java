// Stand-in for the Google Mobile Ads SDK's MobileAds, which no registry serves: it keeps the
// application id it is given and loads no ads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static String mApplicationId;

    public static void initialize(Context context, String applicationId) {
        mApplicationId = applicationId;
    }
}
