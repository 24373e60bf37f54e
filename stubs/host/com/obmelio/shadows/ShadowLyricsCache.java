package com.obmelio.shadows;

import android.os.Bundle;

import com.obmelio.jp.library.hdlibrary.LyricsCache;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

/**
 * Stands in for the native lyrics cache of {@link LyricsCache}: the lyrics id found for a song,
 * keyed by its title, artist, album and duration, kept in a file in the cache's folder. A song
 * with nothing cached answers "".
 */
@Implements(LyricsCache.class)
public class ShadowLyricsCache {
    static final String FILE = "lyrics_cache.properties";

    /** One cache: its file and the ids in it. */
    static final class Cache {
        File mFile;
        final Properties mIds = new Properties();
    }

    private static String key(Bundle b) {
        return b.getString("key_title") + "\u0001" + b.getString("key_artist") + "\u0001"
                + b.getString("key_album") + "\u0001" + b.getString("key_duration");
    }

    @Implementation
    protected long jniNewContext() {
        return Handles.put(new Cache());
    }

    @Implementation
    protected void jniInit(long nativeContext, String lyricsDirectory) {
        Cache cache = Handles.get(nativeContext);
        cache.mFile = new File(lyricsDirectory, FILE);
        if (!cache.mFile.isFile()) return;
        try (Reader in = new FileReader(cache.mFile)) {
            synchronized (cache) {
                cache.mIds.load(in);
            }
        } catch (IOException e) {
            // an unreadable cache starts empty
        }
    }

    @Implementation
    protected void jniRelease(long nativeContext) {
        Handles.drop(nativeContext);
    }

    @Implementation
    protected String jniGetLyricsId(long nativeContext, Bundle bundle) {
        Cache cache = Handles.get(nativeContext);
        synchronized (cache) {
            return cache.mIds.getProperty(key(bundle), "");
        }
    }

    @Implementation
    protected void jniInsertLyricsId(long nativeContext, String lyricsId, Bundle bundle) {
        Cache cache = Handles.get(nativeContext);
        if (lyricsId == null || lyricsId.isEmpty()) return;
        synchronized (cache) {
            cache.mIds.setProperty(key(bundle), lyricsId);
            try (Writer out = new FileWriter(cache.mFile)) {
                cache.mIds.store(out, null);
            } catch (IOException e) {
                // the id stays in memory only
            }
        }
    }
}
