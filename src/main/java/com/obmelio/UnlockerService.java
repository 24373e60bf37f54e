package com.obmelio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The purchase check of the paid functions. They are unlocked only while the unlocker app, sold
 * in the store that PurchaseActivity links to, is installed on the device. A change of the state
 * is sent as the local broadcast ACTION_CHANGE_LOCKED_STATE with INTENT_CHANGE_LOCKED_STATE
 * (1 unlocked, 0 locked).
 */
public class UnlockerService {
    public static final String ACTION_CHANGE_LOCKED_STATE = "UnlockerService.ACTION_CHANGE_LOCKED_STATE";
    public static final String INTENT_CHANGE_LOCKED_STATE = "UnlockerService.INTENT_CHANGE_LOCKED_STATE";
    static final String UNLOCKER_PACKAGE = "com.obmelio.jp.hfplayer_unlocker";

    private static Context mContext;
    private static boolean mIsUnlocked = false;

    public static void globalInitialize(Context context, boolean isDAP) {
        mContext = context.getApplicationContext();
        mIsUnlocked = isUnlockerInstalled();
    }

    /**
     * Checks the device again; a change since the last check is broadcast.
     */
    public static boolean isUnlocked() {
        boolean unlocked = isUnlockerInstalled();
        if (unlocked != mIsUnlocked) {
            mIsUnlocked = unlocked;
            Intent intent = new Intent(ACTION_CHANGE_LOCKED_STATE);
            intent.putExtra(INTENT_CHANGE_LOCKED_STATE, unlocked ? 1 : 0);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
        return unlocked;
    }

    /**
     * 1 when the functions are unlocked, 0 while they stay locked.
     */
    public static int getChangeLockedState() {
        return isUnlocked() ? 1 : 0;
    }

    private static boolean isUnlockerInstalled() {
        if (mContext == null) return false;
        try {
            mContext.getPackageManager().getPackageInfo(UNLOCKER_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
