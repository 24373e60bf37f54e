/*
 * Keeps one decoded default-artwork bitmap per size type in a process-wide cache. getBitmap checks
 * the size type and calls get(context, size), which reuses a cached bitmap that has not been
 * recycled, or decodes the matching drawable and stores it. equals lets callers test whether a
 * bitmap is the cached default for a size without decoding anything.
 */
package com.obmelio.ru.musicplayer.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.util.LruCache;

import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SkinManager;

import java.io.BufferedInputStream;
import java.io.IOException;

import unnamed.nolog;

public final class DefaultArtWorkCache implements ArtWorkConstants{

    static private final boolean            DEBUG       = false;
    static private final String             TAG         = "DefaultArtWorkCache";

    /**
     * Capacity 5 with the default entry size of one, so all five size types fit at once.
     */
    static private LruCache<Integer, Bitmap>    sImageCache     = new LruCache<Integer, Bitmap>(ART_WORK_SIZE_TYPE_MAX);
    /**
     * Indexed by the ArtWorkConstants size values, so the order must match: index 3 is the
     * background image for ART_WORK_BG_SIZE.
     */
    static private int[]                        sResources      = {
                                        R.drawable.default_art_work_small
                                        ,R.drawable.default_art_work_medium
                                        ,R.drawable.default_art_work_large
                                        ,R.drawable.defalut_art_work_background
                                        ,R.drawable.default_art_work_action_bar
    };

    /**
     * Returns false when bitmap is null or when nothing is cached yet for that size; it never
     * starts a decode.
     */
    public static boolean equals(Bitmap bitmap, int size) {
        if(bitmap == null) {
            return false;
        }
        Bitmap bmp = get(size);
        if(bmp == null) {
            return false;
        }else {
            return bmp.equals(bitmap);
        }
    }

    @Nullable
    static private Bitmap get(int size) {
        return sImageCache.get(size);
    }

    @Nullable
    static private Bitmap get(Context context, int size) {
        Bitmap ret = null;
        int pictureId;

        ret = sImageCache.get(size);
        // A recycled bitmap cannot be drawn, so it is replaced by a fresh decode.
        if(ret != null && !ret.isRecycled()) {
            return ret;
        }

        pictureId = sResources[size];
        ret = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only pass fills inDensity from the resource folder. Copying that into
            // inTargetDensity makes the real decode skip density scaling, so the bitmap keeps the
            // stored pixel size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), pictureId, options);
            options.inTargetDensity = options.inDensity;
            options.inJustDecodeBounds = false;

            try {
                ret = BitmapFactory.decodeResource(context.getResources(), pictureId, options);

            }catch (Resources.NotFoundException notFoundE) {
                // XX: デバッグ用
                String exMsg = notFoundE.getMessage();
                nolog.log();

                // A missing resource falls back to the blank album-art asset; an IOException from
                // that path is caught below and yields null.
                ret = getDebug(context);
            }

            if(ret != null) {
                sImageCache.put(size, ret);
            }else {
                String exMsg = "cannot decode bitmap(res id = "+pictureId+")";
                nolog.log();
            }

        }catch (IOException e) {
            e.printStackTrace();

        } catch (OutOfMemoryError e) {
            // Running out of memory is caught, and null is returned instead of the error
            // propagating.
            e.printStackTrace();
        }
        return ret;
    }

    @Nullable
    public static Bitmap getBitmap(Context context, int size) {
        if(context == null) {
            throw new IllegalArgumentException("context == null.");
        }
        // Accepts 0 through 4; ART_WORK_SIZE_TYPE_MAX (5) is rejected.
        if(size < ART_WORK_SMALL_SIZE || ART_WORK_ACTION_BAR_SIZE < size) {
            throw new IllegalArgumentException("invalid size type(= "+size+").");
        }

        return get(context, size);
    }

    @SuppressWarnings("resource")
    @Nullable
    static private Bitmap getDebug(Context context) throws IOException {
        String path = SkinManager.getPathForAssert(context, "jct_blank_album_art_930");
        AssetManager assets = context.getResources().getAssets();
        BufferedInputStream bis = new BufferedInputStream(assets.open(path));
        Bitmap bmp = BitmapFactory.decodeStream(bis);
        bis.close();
        return bmp;
    }
}
