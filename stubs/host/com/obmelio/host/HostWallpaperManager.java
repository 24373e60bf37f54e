package com.obmelio.host;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the device's wallpaper service: keeps the wallpaper the app sets. Robolectric's
 * own shadow of WallpaperManager names a class of a later Android than the SDK 35 host has, and
 * can't be loaded there.
 */
@Implements(WallpaperManager.class)
public class HostWallpaperManager {
    private static Bitmap sBitmap;
    private static int sResourceId;

    @Resetter
    public static void reset() {
        sBitmap = null;
        sResourceId = 0;
    }

    @Implementation
    protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
        sBitmap = bitmap;
        sResourceId = 0;
        return 1;
    }

    @Implementation
    protected int setResource(int resid, int which) {
        sResourceId = resid;
        sBitmap = null;
        return 1;
    }

    @Implementation
    protected boolean hasResourceWallpaper(int resid) {
        return sResourceId == resid;
    }

    @Implementation
    protected Drawable peekDrawable() {
        return sBitmap == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), sBitmap);
    }

    @Implementation
    protected Drawable getDrawable() {
        return peekDrawable();
    }
}
