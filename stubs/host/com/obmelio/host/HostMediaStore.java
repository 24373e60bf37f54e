/*
 * Imitates the device's audio media store with an in-memory SQLite database. Before each query it
 * walks external storage, re-reads the files whose modification time changed and drops the rows of
 * files that are gone. It then reads from the table or view that the URI path picks.
 */
package com.obmelio.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.obmelio.MediaItemProperty;
import com.obmelio.shadows.AudioFiles;
import com.obmelio.shadows.ShadowMediaItem.Item;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stands in for the device's media store (authority "media") and its media scanner, which
 * Robolectric's own fake lacks for audio: the audio files on the external storage with their tags,
 * and the albums, artists, genres and playlists (with members) made of them. The files are scanned
 * again before each query, so files put or deleted show at once; ids stay with their files. Calls
 * from several threads take turns.
 */
public class HostMediaStore extends ContentProvider {
    private static final String AUDIO = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
            + " _display_name TEXT, _size INTEGER, title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER,"
            + " artist_key TEXT, album TEXT, album_id INTEGER, album_key TEXT, genre TEXT, genre_id INTEGER,"
            + " composer TEXT, year INTEGER, track INTEGER, duration INTEGER, mime_type TEXT, is_music INTEGER,"
            + " date_modified INTEGER";
    private static final String MEMBER_COLUMNS = "a._data, a._display_name, a._size, a.title, a.title_key,"
            + " a.artist, a.artist_id, a.artist_key, a.album, a.album_id, a.album_key, a.composer, a.year,"
            + " a.track, a.duration, a.mime_type, a.is_music";

    private SQLiteDatabase mDb;

    /**
     * Makes a new one the media store of the host's content resolver, where a process starts
     * (NewProcess). Its database is made at the first call, once the host's SQLite is loaded.
     */
    public static void install() {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new HostMediaStore());
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE audio (" + AUDIO + ")");
        mDb.execSQL("CREATE TABLE names (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, name TEXT,"
                + " UNIQUE (kind, name))");
        mDb.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                + " date_added INTEGER, date_modified INTEGER)");
        mDb.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                + " audio_id INTEGER, play_order INTEGER)");
        mDb.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, album_key, artist, artist_id,"
                + " NULL AS album_art, COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear"
                + " FROM audio GROUP BY album_id");
        mDb.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                + " FROM audio GROUP BY artist_id");
        mDb.execSQL("CREATE VIEW genres AS SELECT genre_id AS _id, genre AS name FROM audio WHERE genre != ''"
                + " GROUP BY genre_id");
        mDb.execSQL("CREATE VIEW genre_members AS SELECT *, _id AS audio_id FROM audio");
        mDb.execSQL("CREATE VIEW members AS SELECT m._id, m.audio_id, m.playlist_id, m.play_order, "
                + MEMBER_COLUMNS + " FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
        return true;
    }

    /** The table of a media store URI and, for one row or a list's members, the id it names. */
    private static final class Target {
        String mTable;
        String mIdColumn;
        String mId;
    }

    private static Target target(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 3 || !"audio".equals(path.get(1))) return null;
        Target t = new Target();
        String kind = path.get(2);
        boolean members = path.size() > 4 && "members".equals(path.get(4));
        switch (kind) {
            case "media":
                t.mTable = "audio";
                break;
            case "albums":
                t.mTable = "albums";
                break;
            case "artists":
                t.mTable = "artists";
                break;
            case "genres":
                t.mTable = members ? "genre_members" : "genres";
                break;
            case "playlists":
                t.mTable = members ? "members" : "playlists";
                break;
            default:
                return null;
        }
        if (path.size() > 3) {
            t.mId = path.get(3);
            t.mIdColumn = !members ? "_id" : "genres".equals(kind) ? "genre_id" : "playlist_id";
        }
        return t;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (mDb == null) onCreate();
        Target t = target(uri);
        if (t == null) return null;
        scan();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(t.mTable);
        if (t.mId != null) {
            qb.appendWhere(t.mIdColumn + " = ");
            qb.appendWhereEscapeString(t.mId);
        }
        return qb.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (mDb == null) onCreate();
        Target t = target(uri);
        // Only playlists and their members take inserts here, and any other URI, audio media
        // included, gives null, whereas Android's media store can also insert audio rows.
        if (t == null || !(t.mTable.equals("playlists") || t.mTable.equals("members"))) return null;
        ContentValues v = new ContentValues(values);
        if (t.mTable.equals("members")) {
            v.put("playlist_id", Long.parseLong(t.mId));
            return ContentUris.withAppendedId(uri, mDb.insert("playlist_members", null, v));
        }
        v.put("date_added", System.currentTimeMillis() / 1000);
        return ContentUris.withAppendedId(uri, mDb.insert("playlists", null, v));
    }

    /** The files table (content://media/external/file): rows of deleted files go. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        if (mDb == null) onCreate();
        List<String> path = uri.getPathSegments();
        // Only the files URI deletes here, and only audio rows; Android's media store also deletes
        // through the audio media and playlist URIs, which give 0 here.
        if (path.size() != 2 || !"file".equals(path.get(1))) return 0;
        return mDb.delete("audio", selection, selectionArgs);
    }

    /**
     * Changes nothing and gives 0 for every URI, unlike Android's media store, which updates audio
     * and playlist rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Gives null for every URI, where Android's media store gives a MIME type for its media URIs.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    // ---- the media scanner

    private void scan() {
        List<File> files = new ArrayList<>();
        walk(Environment.getExternalStorageDirectory(), files);
        Set<String> paths = new HashSet<>();
        for (File file : files) {
            paths.add(file.getPath());
            try (Cursor c = mDb.rawQuery("SELECT date_modified FROM audio WHERE _data = ?", new String[]{file.getPath()})) {
                if (c.moveToFirst() && c.getLong(0) == file.lastModified()) continue;
            }
            register(file);
        }
        List<String> gone = new ArrayList<>();
        try (Cursor c = mDb.rawQuery("SELECT _data FROM audio", null)) {
            while (c.moveToNext()) {
                if (!paths.contains(c.getString(0))) gone.add(c.getString(0));
            }
        }
        for (String path : gone) {
            mDb.delete("audio", "_data = ?", new String[]{path});
        }
    }

    private static void walk(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File f : children) {
            if (f.isDirectory()) {
                walk(f, out);
            } else if (AudioFiles.mimeType(f) != null) {
                out.add(f);
            }
        }
    }

    private void register(File file) {
        Item item = AudioFiles.read(file);
        ContentValues v = new ContentValues();
        v.put("_data", file.getPath());
        v.put("_display_name", file.getName());
        v.put("_size", file.length());
        v.put("title", item.getString(MediaItemProperty.ContentTitle));
        v.put("title_key", key(item.getString(MediaItemProperty.ContentTitle)));
        v.put("artist", item.getString(MediaItemProperty.Artist));
        v.put("artist_id", nameId("artist", item.getString(MediaItemProperty.Artist)));
        v.put("artist_key", key(item.getString(MediaItemProperty.Artist)));
        v.put("album", item.getString(MediaItemProperty.Album));
        v.put("album_id", nameId("album", item.getString(MediaItemProperty.Album)));
        v.put("album_key", key(item.getString(MediaItemProperty.Album)));
        v.put("genre", item.getString(MediaItemProperty.Genre));
        v.put("genre_id", nameId("genre", item.getString(MediaItemProperty.Genre)));
        v.put("composer", item.getString(MediaItemProperty.Composer));
        v.put("year", item.getLong(MediaItemProperty.Year));
        v.put("track", item.getLong(MediaItemProperty.Track));
        v.put("duration", item.getLong(MediaItemProperty.Duration) * 1000);
        v.put("mime_type", item.getString(MediaItemProperty.MimeType));
        v.put("is_music", 1);
        // Holds File.lastModified() in milliseconds, unlike Android's media store, whose
        // date_modified is in seconds.
        v.put("date_modified", file.lastModified());
        if (mDb.update("audio", v, "_data = ?", new String[]{file.getPath()}) == 0) {
            mDb.insert("audio", null, v);
        }
    }

    private long nameId(String kind, String name) {
        ContentValues v = new ContentValues();
        v.put("kind", kind);
        v.put("name", name);
        mDb.insertWithOnConflict("names", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        try (Cursor c = mDb.rawQuery("SELECT _id FROM names WHERE kind = ? AND name = ?", new String[]{kind, name})) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private static String key(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }
}
