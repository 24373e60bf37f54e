/*
 * Holds up to 30 drawables in a process-wide LRU cache keyed by Long, dropping the least recently
 * used. Each method does nothing, or returns null, while the cache is null.
 */
package com.obmelio.ru.musicplayer.util;

import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

public class PlaylistDrawableCache {
    private static LruCache<Long, Drawable> sCache;

    static {
        sCache = new LruCache<Long, Drawable>(30);
    }

    public static void addDrawableToMemoryCache(Long key, Drawable drawable) {
        if (sCache != null) {
            sCache.put(key, drawable);
        }
    }

    public static void clearMemoryCache() {
        if (sCache != null) {
            sCache.evictAll();
        }
    }

    public static Drawable getDrawableFromMemoryCache(Long key) {
        if (sCache != null) {
            return sCache.get(key);
        }
        return null;
    }
}
