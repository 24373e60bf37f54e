/*
 * Remembers a single MediaItemList under a string key and treats it as stale once the shared
 * HDLibrary's sequence number differs from the one recorded at the last put. Call containsKey
 * before get, because get does not check the sequence.
 */
package com.obmelio.ru.musicplayer.util;

import android.util.LruCache;

import com.obmelio.HDLibrary;
import com.obmelio.MediaItemList;

public final class MediaItemListCache {
    /**
     * Capacity 1, so putting a second key evicts the first.
     */
    private LruCache<String, MediaItemList> mCache
        = new LruCache<String, MediaItemList>(1);

    private int mDBSequenceNumber = 0;

    public void clear() {
        this.mCache.evictAll();
    }

    public boolean containsKey(String key) {
        final HDLibrary library = HDLibrary.getSharedLibrary();
        // Example: after a put at sequence 7, once the library moves to 8, containsKey returns
        // false until the next put. With no library, only the key is checked.
        if (library != null && this.mDBSequenceNumber != library.getSequenceNumber()) {
            return false;
        }

        return (this.mCache.get(key) != null) ? true : false;
    }

    public MediaItemList get(String key) {
        return this.mCache.get(key);
    }

    public void put(String key, MediaItemList items) {
        final HDLibrary library = HDLibrary.getSharedLibrary();
        if (library != null) {
            this.mDBSequenceNumber = library.getSequenceNumber();
        }

        this.mCache.put(key, items);
    }
}
