/*
 * Caches album-art file paths read from the MediaStore albums table and answers lookups by album
 * id or album title. load queries every album row, fills two fresh maps locally and then publishes
 * them through the AtomicReference fields, so lookups on other threads read either the previous
 * maps or fully built new ones. loadAsync runs load on an AsyncTask background thread. Until a
 * load has published rows, every lookup returns an empty string, and each lookup returns "" rather
 * than null when nothing matches.
 */
package com.obmelio;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.LongSparseArray;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.nolog;

public class AlbumartFinder {
    /**
     * Album title to art path; starts empty and is only replaced as a whole by load.
     */
    private static AtomicReference<HashMap<String, String>> mUriMap =
            new AtomicReference<HashMap<String, String>>(new HashMap<String, String>());
    /**
     * Album id to art path, holding the same String instances that load puts in the title map for
     * the same row.
     */
    private static AtomicReference<LongSparseArray<String>> mAlbumIdMap =
            new AtomicReference<LongSparseArray<String>>(new LongSparseArray<String>());

    /**
     * LongSparseArray.get yields null for an absent id, which is turned into "".
     */
    @NonNull
    public static String findAlbumartUri(long album_id) {
        String uri = mAlbumIdMap.get().get(album_id);
        if(uri != null) return uri;
        return "";
    }

    @NonNull
    public static String findAlbumartUri(String album) {
        String uri = mUriMap.get().get(album);
        LongSparseArray<String> albumIdMap = mAlbumIdMap.get();
        int idx = albumIdMap.indexOfValue(uri);
        if(idx != -1) {
            long album_id = albumIdMap.keyAt(idx);
            return "content://media/external/audio/albumart/" + album_id;
        }
        return "";
    }

    /**
     * The artist argument is not used, so two albums with the same title share whichever path load
     * stored last.
     */
    @NonNull
    public static String findAlbumartUri(String artist, String album) {
        String uri = mUriMap.get().get(album);
        if(uri != null) return uri;
        return "";
    }

    protected static void load(@Nullable Context context) {
        if(context == null) return;
        ContentResolver resolver = context.getContentResolver();
        if(resolver == null) {
            nolog.isLoggingEnabled();
            return;
        }
        try {
            Cursor c = resolver.query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    kAlbumProjection, null, null, null
            );
            if(c != null) {
                try {
                    // An empty cursor skips building, so an empty table never clears maps from an
                    // earlier load.
                    if(c.moveToFirst()) {
                        // Indices follow the order of kAlbumProjection; column 0 (artist) is
                        // fetched but not read.
                        final int kAlbumIndex = 1;
                        final int kAlbumArtIndex = 2;
                        final int kAlbumIdIndex = 3;
                        HashMap<String, String> map = new HashMap<String, String>();
                        LongSparseArray<String> albumId_map = new LongSparseArray<String>();
                        do {
                            String albumArt = c.getString(kAlbumArtIndex);
                            // Rows without art are left out of both maps; rows with an empty or
                            // null title still go into the id map.
                            if(albumArt != null) {
                                String album = c.getString(kAlbumIndex);
                                if (album != null && !album.isEmpty()) {
                                    // For duplicate titles the later row overwrites the earlier
                                    // one.
                                    map.put(album, albumArt);
                                }
                                albumId_map.put(c.getLong(kAlbumIdIndex), albumArt);
                            }
                        } while (c.moveToNext());
                        AlbumartFinder.mUriMap.set(map);
                        AlbumartFinder.mAlbumIdMap.set(albumId_map);
                    }
                } finally {
                    c.close();
                }
            }
        } catch (SQLiteDiskIOException e) {
            nolog.isLoggingEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the application context so the task does not hold the caller's Activity; a null context
     * starts no task.
     */
    public static void loadAsync(@Nullable Context context) {
        if(context == null) return;
        new AsyncLoad(context.getApplicationContext()).execute(null, null);
    }

    /**
     * Column order here defines the indices used in load: 0 artist, 1 album, 2 album art, 3 id.
     */
    private static final String[] kAlbumProjection = new String[]{
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums._ID
        };

    /**
     * Holds the context weakly; if it has been collected before the background run, the load is
     * skipped.
     */
    static class AsyncLoad extends AsyncTask<Void, Void, Void> {
        private WeakReference<Context> mWeakContext;
        AsyncLoad(@NonNull Context context) {
            mWeakContext = new WeakReference<>(context);
        }
        @Override
        protected Void doInBackground(Void... params) {
            Context context = mWeakContext.get();
            if(context == null) return null;
            AlbumartFinder.load(context);
            return null;
        }
    }
}
