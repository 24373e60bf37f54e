package com.obmelio.ru.musicplayer.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * Toast shown for a given time in milliseconds rather than only Toast's short or long length:
 * the long toast is shown again until the time is up, then cancelled. It may be made and shown
 * from any thread; the toast itself lives on the main thread.
 */
public class CustomToast {

    /** Interval between showings, a little under Toast.LENGTH_LONG (3.5 s). */
    private static final long REPEAT_INTERVAL = 3000L;

    private final Context mContext;
    private final int mResId;
    private final long mDuration;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Toast mToast = null;
    private long mEndTime = 0L;

    private CustomToast(Context context, int resId, long duration) {
        mContext = context;
        mResId = resId;
        mDuration = duration;
    }

    public static CustomToast makeText(Context context, int resId, long duration) {
        return new CustomToast(context, resId, duration);
    }

    public void show() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mEndTime = SystemClock.uptimeMillis() + mDuration;
                mToast = Toast.makeText(mContext, mResId, Toast.LENGTH_LONG);
                showAgain();
            }
        });
    }

    private void showAgain() {
        long remain = mEndTime - SystemClock.uptimeMillis();
        if (remain <= 0L) {
            mToast.cancel();
            return;
        }
        mToast.show();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showAgain();
            }
        }, Math.min(remain, REPEAT_INTERVAL));
    }
}
