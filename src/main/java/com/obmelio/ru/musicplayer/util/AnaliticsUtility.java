/*
 * Decides whether usage analytics are allowed by reading a disclaimer content provider, whose
 * authority depends on the device model. isEnabled caches the answer in static fields and re-reads
 * the provider only on every fifth call.
 */
package com.obmelio.ru.musicplayer.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.obmelio.ObmelioLibrary;
import com.obmelio.reborn.DeviceInfo;

import unnamed.nolog;

public class AnaliticsUtility {
    private final static String TAG = "AnaliticsUtility";

    private static boolean mState = false;
    private static int mCount = 0;
    private final static int RECHECK_COUNT = 5;
    private final static int YES = 2;

    /**
     * The provider is read when the counter was 0, which is the 1st call, then the 6th, the 11th
     * and so on; calls in between return the cached value.
     */
    public static boolean isEnabled(@Nullable Context context) {
        int count = mCount;
        mCount = (mCount + 1) % RECHECK_COUNT;
        if (count == 0) {
            mState = isEnabledImple(context);
        }
        return mState;
    }

    /**
     * Queries row id 1 and returns true only when COLUMN_direction equals 2. A null context or
     * device info, a null or empty cursor, or a read error all yield false. Exceptions thrown by
     * the query itself are not caught.
     */
    private static boolean isEnabledImple(@Nullable Context context) {
        if(context == null){
            return false;
        }

        DeviceInfo info = ObmelioLibrary.getDeviceInfo();
        if (info == null) {
            return false;
        }
        String url = "content://com.garteto.obmelio.disclaimer/TBL_UsageInfo";
        // A model of "Pioneer" switches the query to the other authority.
        if (info.getModel().equals("Pioneer")){
            url = "content://com.garteto.pioneer.disclaimer/TBL_UsageInfo";
        }

        nolog.isLoggingEnabled();

        ContentResolver cr;
        Cursor c = null;
        try {
            Uri lc_uri1 = Uri.parse(url);
            cr = context.getContentResolver();
            lc_uri1 = ContentUris.withAppendedId(lc_uri1, 1);
            c = cr.query(lc_uri1, null, null, null, null);
            try {
                c.moveToNext();
                int analistics = c.getInt(c.getColumnIndex("COLUMN_direction"));
                return (analistics == YES);
            }
            catch (Exception e) {
                nolog.isLoggingEnabled();
                return false;
            }

        }  finally {
            // Cursorオブジェクトは不要になったらすぐにcloseメソッドで閉じてあげる
            if (c != null) {
                c.close();
            }
        }
    }
}
