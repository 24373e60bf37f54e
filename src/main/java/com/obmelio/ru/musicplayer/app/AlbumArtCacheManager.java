/*
 * Supplies album-art drawables for media items and keeps the last three decoded bitmaps in a small
 * shared LRU cache keyed by the item's file path. getAlbumArtDrawable is the entry point: it
 * checks the cache and, on a miss, tries the embedded image data, then the album-art file path,
 * then the media-provider path. If none of these yields a bitmap, it falls back to the per-size
 * default artwork, which may be run through a caller-supplied converter. Each cache entry records
 * whether it holds converted default art, and that flag decides which bitmap the drawable is built
 * from. getCopyArtWork draws that drawable into a new mutable bitmap scaled to a size type.
 */
package com.obmelio.ru.musicplayer.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;

import com.obmelio.MediaItem;
import com.obmelio.MediaItemProperty;
import com.obmelio.MediaItemUtils;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.graphics.DrawableConvert;
import com.obmelio.ru.musicplayer.util.ArtWorkConstants;
import com.obmelio.ru.musicplayer.util.DefaultArtWorkCache;
import com.obmelio.ru.musicplayer.util.ProcessBitmap;

import unnamed.nolog;

public class AlbumArtCacheManager implements ArtWorkConstants {
    private static final String TAG = "AlbumArtCacheManager";
    private static final boolean DEBUG = false;

    /**
     * Shared by every caller across the process; the synchronized methods of BitmapCache serialize
     * access to it.
     */
    private static BitmapCache sCache = new BitmapCache();
    private static AlbumArtManager.IDrawableConvert sDrawableConvert = DrawableConvert.getInstance();

    private static class BitmapCache {
        private static final int CACHE_MAX = 3;

        /**
         * LruCache counts each entry as 1 by default, so the least recently used key is evicted
         * when a fourth is added.
         */
        private LruCache<String, CacheData> mCache =
            new LruCache<String, CacheData>(CACHE_MAX) {
            @Override
            protected void entryRemoved(boolean evicted, String key,
                                        CacheData oldValue, CacheData newValue) {
                if (oldValue.bitmap != null) {
                    oldValue.bitmap.isRecycled();
                }
                super.entryRemoved(evicted, key, oldValue, newValue);
            }
        };

        /**
         * isDefault is true only for a converted default bitmap stored by createDefaultArtWork;
         * real artwork is stored with false.
         */
        private class CacheData {
            public Bitmap bitmap;
            public boolean isDefault;
        }

        private synchronized void remove(String artKey) {
            debugLog("remove bitmap from cache(" + artKey + ").");

            if (artKey == null) {
                return;
            }

            mCache.remove(artKey);
        }

        /**
         * Returns null for a null key, a miss, or an entry whose bitmap was recycled; a recycled
         * entry is also removed (remove re-enters the same lock).
         */
        @Nullable
        public synchronized Bitmap get(String artKey) {
            debugLog("get bitmap from cache(" + artKey + ").");

            if (artKey == null) {
                return null;
            }

            CacheData data = mCache.get(artKey);

            if (data == null) {
                return null;
            }

            // A recycled bitmap can no longer be drawn, so drop it from the cache
            if ((data.bitmap != null) && data.bitmap.isRecycled()) {
                remove(artKey);
                return null;
            }

            return data.bitmap;
        }

        /**
         * Returns false for a null key or a miss, so uncached default art reads as non-default.
         */
        public synchronized boolean isDefault(String artKey) {
            if (artKey == null) {
                return false;
            }

            CacheData data = mCache.get(artKey);
            if (data != null) {
                return data.isDefault;
            }

            return false;
        }

        /**
         * A null key is ignored, so items without a file path are never cached; an existing key is
         * replaced.
         */
        public synchronized void put(String artKey, Bitmap bitmap, boolean isDefault) {
            debugLog("put bitmap to cache(" + artKey + ", " + bitmap + ", " + isDefault + ").");

            if (artKey == null) {
                return;
            }

            CacheData data = new CacheData();
            data.bitmap = bitmap;
            data.isDefault = isDefault;

            mCache.put(artKey, data);
        }
    }

    private static void debugLog(String msg) {
    }

    private static void errorLog(String msg) {
        nolog.log();
    }

    /**
     * Result depends on the cache: real artwork goes through sDrawableConvert. A cached converted
     * default is returned only for type 3 with a converter, otherwise the stock default bitmap for
     * type. An unconverted default is never cached, so it takes the real-artwork path.
     */
    @Nullable
    public static Drawable getAlbumArtDrawable(
            Context context,
            MediaItem item,
            final int type,
            AlbumArtManager.IDefaultDrawableConvert defaultConvert) {

        debugLog("getAlbumArtDrawable(" + context + ", " + item + ", " + type + ", " + defaultConvert + ")");

        // A null item gives a null key; createArtWork then throws and the default art is used.
        final String artKey = getFilePath(item);
        Bitmap cache = null;
        if (artKey != null) {
            debugLog("cache access key = " + artKey);
            cache = sCache.get(artKey);
        }

        if (cache == null) {
            debugLog("not found bitmap in cache.");
            try {
                cache = createArtWork(context, item);
                if (cache != null) {
                    debugLog("create art work in content(=" + cache + ").");
                    sCache.put(artKey, cache, false);
                } else {
                    nolog.log();
                    cache = null;
                }
            } catch (NotFoundArtWorkException e) {
                // createDefaultArtWork may itself put a converted bitmap under artKey, which
                // isDefault reads below.
                cache = createDefaultArtWork(artKey, context, type, defaultConvert);
                debugLog("create default art work(=" + cache + ").");
            }
        } else {
            debugLog("found bitmap in cache(=" + cache + ").");
        }

        if (cache == null) {
            debugLog("getAlbumArtDrawable() return null.");
            return null;
        }

        if (sCache.isDefault(artKey)) {
            if (defaultConvert != null && type == 3) {
                debugLog("return editing default art work.");
                return new BitmapDrawable(context.getResources(), cache);
            }
            debugLog("return original default art work.");
            return new BitmapDrawable(context.getResources(), DefaultArtWorkCache.getBitmap(context, type));
        }

        debugLog("return art work in content.");
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), cache);
        if (sDrawableConvert != null) {
            return (BitmapDrawable) sDrawableConvert.onConvert(drawable, type);
        }
        return drawable;
    }

    /**
     * Returns a blank ARGB_8888 bitmap that a Canvas can draw into, or null if no mutable copy
     * could be made.
     */
    @Nullable
    private static Bitmap createMutableBitmap(int bitmapWidth, int bitmapHeight) {
        Bitmap copyBitmap = null;
        Bitmap readOnlyBitmap = null;

        copyBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        if(copyBitmap != null) {
            if (!(copyBitmap.isMutable())) {
                // readOnlyBitmapをコピーしてmutableのBitMapを作成
                readOnlyBitmap = copyBitmap;
                copyBitmap = readOnlyBitmap.copy(Bitmap.Config.ARGB_8888, true);
                // readOnlyはもう不要なのでGCに回す
                readOnlyBitmap.recycle();
                if (copyBitmap == null) {
                    nolog.log();
                    // nullリターン
                    return null;
                }

                if (!(copyBitmap.isMutable())) {
                    // 変更不可のまま
                    nolog.log();
                    // nullリターン
                    return null;
                }
            }
        }

        return copyBitmap;
    }

    /**
     * Scales the drawable so its longer side equals getSize(sizeType) and renders it into a fresh
     * mutable bitmap, returning null on any failure.
     */
    public static Bitmap getCopyArtWork(Context context, MediaItem item, int sizeType) {
        debugLog("copyArtWork(" + context + ", " + item + ", " + sizeType + ")");

        Bitmap copy = null;

        Drawable drawable = getAlbumArtDrawable(context, item, sizeType, null);
        if (drawable == null) {
            debugLog("drawable == null");
            return null;
        }

        try {
            int baseLedgth = getSize(context, sizeType);
            float originWidth = drawable.getIntrinsicWidth();
            float originHeight = drawable.getIntrinsicHeight();
            float reduceRatio;

            // For a 400x300 drawable and a base of 200, the ratio is 200/400 = 0.5, giving
            // 200x150; a square uses the width branch.
            if (originWidth < originHeight) {
                reduceRatio = baseLedgth / originHeight;
            } else {
                reduceRatio = baseLedgth / originWidth;
            }

            int width = (int) (originWidth * reduceRatio);
            int height = (int) (originHeight * reduceRatio);

            // Happens when getSize returns 0 for an unknown size type or the scaled side rounds
            // down to 0.
            if (width == 0 || height == 0) {
                String errStr = "could not create bitmap(" +
                        "originWidth=" + originWidth + ", " +
                        "originHeight=" + originHeight + ", " +
                        "width=" + baseLedgth +
                        ").";

                new IllegalArgumentException();
                nolog.log();
                return null;
            }

            copy = createMutableBitmap(width, height);
            if (copy == null) {
                nolog.log();
                return null;
            }

            // Bounds set the area the drawable paints into; without them a drawable draws with
            // empty bounds.
            drawable.setBounds(0, 0, width, height);
            Canvas canvas = new Canvas(copy);
            drawable.draw(canvas);

        } catch (OutOfMemoryError e) {
            e.toString();
            nolog.log();
            copy = null;
        }

        debugLog("copyArtWork = " + copy);
        return copy;
    }

    private static class NotFoundArtWorkException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Turns a missing bitmap into NotFoundArtWorkException, which getAlbumArtDrawable uses to
     * switch to default art.
     */
    @Nullable
    private static Bitmap createArtWork(Context context, @NonNull MediaItem item)
            throws NotFoundArtWorkException {
        Bitmap bmp;

        bmp = getAlbumArtNotDefault(context, item);
        if (bmp == null) {
            throw new NotFoundArtWorkException();
        }
        return bmp;
    }

    /**
     * Maps a size type to a pixel length. Types 0 and 4 share the small skin size, type 3 reads
     * the background album-art dimension, and unknown types log an error and give 0.
     */
    private static int getSize(Context context, int type) {
        Resources res = context.getResources();

        int ret;
        switch (type) {
            case 0:
                ret = SkinManager.getAlbumArtSizeSmall(context);
                break;
            case 1:
                ret = SkinManager.getAlbumArtSizeMedium(context);
                break;
            case 2:
                ret = SkinManager.getAlbumArtSizeLarge();
                break;
            case 3:
                ret = res.getDimensionPixelSize(R.dimen.dap_background_album_art);
                break;
            case 4:
                ret = SkinManager.getAlbumArtSizeSmall(context);
                break;
            default:
                errorLog("unsupport size type(=" + type + ").");
                ret = 0;
                break;
        }

        debugLog("getSize() sizeType[" + type + "] width[" + ret + "]");

        return ret;
    }

    /**
     * When a converter is given, its output is returned and cached as default art under artKey,
     * unless it is null or equals the original default bitmap. Without a converter the stock
     * default is returned uncached.
     */
    private static Bitmap createDefaultArtWork(
            final String artKey,
            Context context,
            int type,
            AlbumArtManager.IDefaultDrawableConvert defaultConvert) {
        Bitmap defaultBmp = DefaultArtWorkCache.getBitmap(context, type);
        Bitmap ret;

        if (defaultConvert != null) {
            ret = defaultConvert.onConvert(defaultBmp, type);
            if (ret != null && !ret.equals(defaultBmp)) {
                sCache.put(artKey, ret, true);
            }
            return ret;
        } else {
            return defaultBmp;
        }
    }

    /**
     * Compares against the stored default bitmap for that size type.
     */
    public static boolean isDefaultBitmap(Bitmap bmp, int type) {
        return DefaultArtWorkCache.equals(bmp, type);
    }

    /**
     * Tries the sources in order and stops at the first that decodes: embedded image data, then
     * the album-art file, then the media-provider file. Each is bounded to a square of the type-3
     * size in RGB_565.
     */
    @Nullable
    private static Bitmap getAlbumArtNotDefault(Context context, MediaItem item) {
        Bitmap bmp = null;

        if (item == null) {
            debugLog("playbackItem == null");
            return null;
        }

        int width = getSize(context, 3);

        bmp = decodeBitmapFromMediaItem(item, width, width);

        String albumArtFilePath = getAlbumArtFilePath(item);
        if ((bmp == null) && (albumArtFilePath != null)) {
            bmp = ProcessBitmap.getBitmapFromPath(context, albumArtFilePath, width, width, Bitmap.Config.RGB_565);
        }

        String mediaProviderAlbumArtFilePath = getMediaProviderAlbumArtFilePath(item);
        if ((bmp == null) && (mediaProviderAlbumArtFilePath != null)) {
            bmp = ProcessBitmap.getBitmapFromPath(context, mediaProviderAlbumArtFilePath, width, width, Bitmap.Config.RGB_565);
        }

        return bmp;
    }

    @Nullable
    private static Bitmap decodeBitmapFromMediaItem(MediaItem item, int reqWidth, int reqHeight) {
        Bitmap bmp = null;
        byte[] buf;

        buf = getImageData(item);
        if (buf != null && buf.length > 0) {
            debugLog("Get Album art from image data(length=" + buf.length + ")");
            bmp = ProcessBitmap.decodeBitmap(
                    buf, reqWidth, reqHeight, Bitmap.Config.RGB_565);
        }

        return bmp;
    }

    private static byte[] getImageData(MediaItem item) {
        if (item == null) {
            debugLog("item == null");
            return null;
        }

        byte[] ret = null;
        // Out-of-memory while reading the embedded data leaves ret null, so decoding falls through
        // to the file-path sources.
        try {
            ret = item.getImageData(MediaItemProperty.AlbumArtImageData);
        } catch (OutOfMemoryError e) {
        }
        return ret;
    }

    /**
     * Gives the cache key for an item: its FilePath, with a vendor-scheme prefix removed.
     */
    @Nullable
    private static String getFilePath(@NonNull MediaItem item) {
        String ret;

        if (item == null) {
            debugLog("playbackItem == null");
            return null;
        }

        ret = item.getString(MediaItemProperty.FilePath);
        if (ret != null && MediaItemUtils.isVendorFileScheme(ret)) {
            String[] uri = ret.split("://");
            if (uri != null && uri.length > 1) {
                ret = uri[1];
            }
        }
        return ret;
    }

    @Nullable
    private static String getAlbumArtFilePath(@NonNull MediaItem item) {
        String ret;

        if (item == null) {
            debugLog("playbackItem == null");
            return null;
        }

        ret = item.getString(MediaItemProperty.AlbumArtFilePath);
        // An empty path counts as absent so getAlbumArtNotDefault skips the file lookup.
        if (ret != null && ret.isEmpty()) {
            ret = null;
        }
        return ret;
    }

    @Nullable
    private static String getMediaProviderAlbumArtFilePath(@NonNull MediaItem item) {
        String ret;

        if (item == null) {
            debugLog("playbackItem == null");
            return null;
        }

        ret = item.getString(MediaItemProperty.MediaProviderAlbumArtFilePath);
        // Empty is treated as absent here too, so the last fallback is skipped rather than tried
        // on an empty path.
        if (ret != null && ret.isEmpty()) {
            ret = null;
        }
        return ret;
    }
}
