/*
 * Creates the process-wide LRU bitmap cache that LoadBitmap reads and fills, bounded by the total
 * bytes of its bitmaps.
 */
package com.garteto.obmelio.recommend;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class MemoryCacheManager {

    public static LruCache<String, Bitmap> memoryCache;

    static {

        long assignMemorySize = Runtime.getRuntime().maxMemory() / 8;
        // The cache size is an eighth of the heap limit minus 4 MiB. With a 256 MiB limit, that is
        // 33,554,432 − 4,194,304 = 29,360,128 bytes.
        int cacheSize = (int) assignMemorySize - (1024 * 1024 * 2) - (1024 * 1024 * 2);

        memoryCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

}
