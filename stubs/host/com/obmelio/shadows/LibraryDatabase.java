package com.obmelio.shadows;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import com.obmelio.MediaItemProperty;
import com.obmelio.shadows.ShadowMediaItem.Item;
import com.obmelio.shadows.ShadowMediaItemList.Items;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;

/**
 * Stands in for the engine's media database: a SQLite file (hdlibrary.db) in the folder given to
 * initializeDatabaseAsync. Query columns are named kNNN after the MediaItemProperty key they fill.
 */
public final class LibraryDatabase {
    static final String FILE_NAME = "hdlibrary.db";
    private static final String SECTION = "upper(substr(%s, 1, 1))";
    private static final String CONTENT = "c.CONTENT_ID k50, c.CONTENT_TITLE k51, c.CONTENT_TITLE_KEY k52,"
            + " upper(substr(c.CONTENT_TITLE_KEY, 1, 1)) k53, c.ARTIST_ID k60, c.ARTIST_NAME k61, c.ALBUM_ID k70,"
            + " c.ALBUM_TITLE k71, c.GENRE_ID k80, c.GENRE_NAME k81, c.COMPOSER_ID k90, c.COMPOSER_NAME k91,"
            + " c.FORMAT_ID k100, c.MIME_TYPE k101, c.DURATION k120, c.COMPILATION k123, c.TRACK k126, c.YEAR k127,"
            + " c.FILE_PATH k136, c.FILE_SIZE k137, c.ALBUM_ARTIST_NAME k140, c.ALBUM_ARTIST_ID k149, c.ART_PATH k124";
    private static final String ALBUM = "ALBUM_ID k70, ALBUM_TITLE k71, ALBUM_TITLE_KEY k72,"
            + " upper(substr(ALBUM_TITLE_KEY, 1, 1)) k73, ARTIST_ID k60, ARTIST_NAME k61, ALBUM_ARTIST_ID k149,"
            + " ALBUM_ARTIST_NAME k140, MAX(COMPILATION) k123, COUNT(*) k121, MAX(YEAR) k127";
    private static final String PLAYLIST = "PLAYLIST_ID k110, PLAYLIST_NAME k111, lower(PLAYLIST_NAME) k112,"
            + " upper(substr(PLAYLIST_NAME, 1, 1)) k113,"
            + " strftime('%Y/%m/%d %H:%M', CREATE_TIME / 1000, 'unixepoch', 'localtime') k114,"
            + " strftime('%Y/%m/%d %H:%M', MODIFIED_TIME / 1000, 'unixepoch', 'localtime') k115,"
            + " (SELECT COUNT(*) FROM PLAYLIST_CONTENTS pc WHERE pc.PLAYLIST_ID = p.PLAYLIST_ID) k121,"
            + " ART_PATH k144, 0 k148";

    final SQLiteDatabase mDb;
    final File mDir;
    final boolean mCreated;

    LibraryDatabase(File dir) {
        File file = new File(dir, FILE_NAME);
        mCreated = !file.exists();
        mDir = dir;
        dir.mkdirs();
        mDb = SQLiteDatabase.openOrCreateDatabase(file, null);
        mDb.execSQL("CREATE TABLE IF NOT EXISTS CONTENTS (CONTENT_ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " FILE_PATH TEXT UNIQUE, CONTENT_TITLE TEXT, CONTENT_TITLE_KEY TEXT, ARTIST_ID INTEGER,"
                + " ARTIST_NAME TEXT, ARTIST_NAME_KEY TEXT, ALBUM_ID INTEGER, ALBUM_TITLE TEXT, ALBUM_TITLE_KEY TEXT,"
                + " ALBUM_ARTIST_ID INTEGER, ALBUM_ARTIST_NAME TEXT, ALBUM_ARTIST_KEY TEXT, GENRE_ID INTEGER,"
                + " GENRE_NAME TEXT, COMPOSER_ID INTEGER, COMPOSER_NAME TEXT, FORMAT_ID INTEGER, MIME_TYPE TEXT,"
                + " TRACK INTEGER, YEAR INTEGER, DURATION INTEGER, FILE_SIZE INTEGER, COMPILATION INTEGER,"
                + " MODIFIED_TIME INTEGER, ART_PATH TEXT)");
        mDb.execSQL("CREATE TABLE IF NOT EXISTS NAMES (NAME_ID INTEGER PRIMARY KEY AUTOINCREMENT, KIND TEXT,"
                + " NAME TEXT, UNIQUE (KIND, NAME))");
        mDb.execSQL("CREATE TABLE IF NOT EXISTS PLAYLISTS (PLAYLIST_ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " PLAYLIST_NAME TEXT, SORT_ORDER INTEGER, CREATE_TIME INTEGER, MODIFIED_TIME INTEGER, ART_PATH TEXT)");
        mDb.execSQL("CREATE TABLE IF NOT EXISTS PLAYLIST_CONTENTS (PLAYLIST_CONTENT_ID INTEGER PRIMARY KEY"
                + " AUTOINCREMENT, PLAYLIST_ID INTEGER, CONTENT_ID INTEGER, FILE_PATH TEXT, PLAY_ORDER INTEGER)");
        mDb.execSQL("CREATE TABLE IF NOT EXISTS EXTERNAL_PLAYLISTS (FILE_PATH TEXT PRIMARY KEY, NAME TEXT)");
        mDb.execSQL("CREATE TABLE IF NOT EXISTS INFO (INFO_KEY TEXT PRIMARY KEY, VALUE INTEGER)");
    }

    // ---- building blocks

    /** A WHERE clause of "COLUMN = ?" terms for the filters that are set. */
    static final class Where {
        final StringBuilder mSql = new StringBuilder();
        final List<String> mArgs = new ArrayList<>();

        Where add(String term, Object arg) {
            if (arg == null) return this;
            mSql.append(mSql.length() == 0 ? " WHERE " : " AND ").append(term);
            mArgs.add(String.valueOf(arg));
            return this;
        }

        String[] args() {
            return mArgs.toArray(new String[0]);
        }
    }

    /** Runs a query and makes an item of each row, filling key NNN from column kNNN. */
    Items items(String sql, String... args) {
        List<Item> list = new ArrayList<>();
        try (Cursor c = mDb.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Item item = new Item();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String name = c.getColumnName(i);
                    if (!name.startsWith("k") || c.isNull(i)) continue;
                    int key = Integer.parseInt(name.substring(1));
                    item.set(key, c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i) : c.getString(i));
                }
                String path = item.getString(MediaItemProperty.FilePath);
                if (item.getString(MediaItemProperty.ContentTitle) == null && path != null) {
                    Item file = AudioFiles.read(new File(path));
                    file.mProps.putAll(item.mProps);
                    item = file;
                }
                list.add(item);
            }
        }
        return new Items(list);
    }

    List<Long> ids(String sql, String... args) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = mDb.rawQuery(sql, args)) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        }
        return ids;
    }

    static String key(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    /** Sort orders are caller text: only column lists such as "TRACK, FILE_PATH" or "MODIFIED_TIME DESC". */
    static String order(String sortOrder, String fallback) {
        if (sortOrder != null && sortOrder.matches("[A-Z_]+( (ASC|DESC))?(, *[A-Z_]+( (ASC|DESC))?)*")) {
            return " ORDER BY " + sortOrder;
        }
        return " ORDER BY " + fallback;
    }

    private long nameId(String kind, String name) {
        ContentValues v = new ContentValues();
        v.put("KIND", kind);
        v.put("NAME", name);
        mDb.insertWithOnConflict("NAMES", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        return ids("SELECT NAME_ID FROM NAMES WHERE KIND = ? AND NAME = ?", kind, name).get(0);
    }

    int sequenceNumber() {
        List<Long> v = ids("SELECT VALUE FROM INFO WHERE INFO_KEY = 'SEQUENCE'");
        return v.isEmpty() ? 0 : v.get(0).intValue();
    }

    int updateSequenceNumber() {
        mDb.execSQL("INSERT OR REPLACE INTO INFO (INFO_KEY, VALUE) VALUES ('SEQUENCE', ?)",
                new Object[]{sequenceNumber() + 1});
        return sequenceNumber();
    }

    int contentsCount() {
        return ids("SELECT COUNT(*) FROM CONTENTS").get(0).intValue();
    }

    // ---- sync

    /** Registers the audio files under the folders; returns the number of changes. */
    int synchronize(String[] dirs, boolean rebuild, boolean checkRemoved, ShadowAsyncOperation.Op op) {
        int changes = 0;
        for (String dir : dirs) {
            File root = new File(dir);
            List<File> files = new ArrayList<>();
            walk(root, files);
            // a single file (a finished download) is registered by itself
            if (root.isFile() && AudioFiles.mimeType(root) != null) files.add(root);
            for (File file : files) {
                if (op.isCanceled()) return changes;
                if (AudioFiles.isPlaylist(file)) {
                    ContentValues v = new ContentValues();
                    v.put("FILE_PATH", file.getPath());
                    v.put("NAME", file.getName().replaceFirst("\\.[^.]*$", ""));
                    mDb.insertWithOnConflict("EXTERNAL_PLAYLISTS", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                } else if (rebuild || ids("SELECT CONTENT_ID FROM CONTENTS WHERE FILE_PATH = ? AND MODIFIED_TIME = ?",
                        file.getPath(), String.valueOf(file.lastModified())).isEmpty()) {
                    register(file, root.isFile() ? Environment.getExternalStorageDirectory() : root);
                    changes++;
                }
            }
            if (rebuild || checkRemoved) {
                List<String> gone = new ArrayList<>();
                try (Cursor c = mDb.rawQuery("SELECT FILE_PATH FROM CONTENTS WHERE FILE_PATH LIKE ?",
                        new String[]{root.getPath() + "/%"})) {
                    while (c.moveToNext()) {
                        if (!new File(c.getString(0)).exists()) gone.add(c.getString(0));
                    }
                }
                for (String path : gone) {
                    changes += mDb.delete("CONTENTS", "FILE_PATH = ?", new String[]{path});
                }
            }
        }
        if (changes > 0) updateSequenceNumber();
        return changes;
    }

    private static void walk(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File f : children) {
            if (f.isDirectory()) {
                walk(f, out);
            } else if (AudioFiles.mimeType(f) != null || AudioFiles.isPlaylist(f)) {
                out.add(f);
            }
        }
    }

    private void register(File file, File root) {
        Item item = AudioFiles.read(file, root);
        String artist = item.getString(MediaItemProperty.Artist);
        String albumArtist = item.getString(MediaItemProperty.AlbumArtist).isEmpty() ? artist : item.getString(MediaItemProperty.AlbumArtist);
        String album = item.getString(MediaItemProperty.Album);
        ContentValues v = new ContentValues();
        v.put("FILE_PATH", file.getPath());
        v.put("CONTENT_TITLE", item.getString(MediaItemProperty.ContentTitle));
        v.put("CONTENT_TITLE_KEY", key(item.getString(MediaItemProperty.ContentTitle)));
        v.put("ARTIST_ID", nameId("ARTIST", artist));
        v.put("ARTIST_NAME", artist);
        v.put("ARTIST_NAME_KEY", key(artist));
        v.put("ALBUM_ID", nameId("ALBUM", album + "\n" + albumArtist));
        v.put("ALBUM_TITLE", album);
        v.put("ALBUM_TITLE_KEY", key(album));
        v.put("ALBUM_ARTIST_ID", nameId("ALBUM_ARTIST", albumArtist));
        v.put("ALBUM_ARTIST_NAME", albumArtist);
        v.put("ALBUM_ARTIST_KEY", key(albumArtist));
        v.put("GENRE_ID", nameId("GENRE", item.getString(MediaItemProperty.Genre)));
        v.put("GENRE_NAME", item.getString(MediaItemProperty.Genre));
        v.put("COMPOSER_ID", nameId("COMPOSER", item.getString(MediaItemProperty.Composer)));
        v.put("COMPOSER_NAME", item.getString(MediaItemProperty.Composer));
        v.put("FORMAT_ID", nameId("FORMAT", item.getString(MediaItemProperty.MimeType)));
        v.put("MIME_TYPE", item.getString(MediaItemProperty.MimeType));
        v.put("TRACK", item.getLong(MediaItemProperty.Track));
        v.put("YEAR", item.getLong(MediaItemProperty.Year));
        v.put("DURATION", item.getLong(MediaItemProperty.Duration));
        v.put("FILE_SIZE", item.getLong(MediaItemProperty.FileSize));
        v.put("COMPILATION", item.getLong(MediaItemProperty.CompilationFlag));
        v.put("MODIFIED_TIME", file.lastModified());
        v.put("ART_PATH", item.getString(MediaItemProperty.AlbumArtFilePath));
        List<Long> old = ids("SELECT CONTENT_ID FROM CONTENTS WHERE FILE_PATH = ?", file.getPath());
        if (old.isEmpty()) {
            mDb.insert("CONTENTS", null, v);
        } else {
            mDb.update("CONTENTS", v, "CONTENT_ID = ?", new String[]{"" + old.get(0)});
        }
    }

    // ---- queries

    Items contents(Where where, String sortOrder) {
        return items("SELECT " + CONTENT + " FROM CONTENTS c" + where.mSql
                + order(sortOrder, "CONTENT_TITLE_KEY, FILE_PATH"), where.args());
    }

    Items albums(Where where) {
        return items("SELECT " + ALBUM + " FROM CONTENTS" + where.mSql
                + " GROUP BY ALBUM_ID ORDER BY ALBUM_TITLE_KEY", where.args());
    }

    /** Artists, album artists, genres, composers or formats: id, name, sort key and section keys. */
    Items groups(String idColumn, String nameColumn, String keyColumn, int[] keys, Where where) {
        return items("SELECT " + idColumn + " k" + keys[0] + ", " + nameColumn + " k" + keys[1] + ", "
                + keyColumn + " k" + keys[2] + ", " + String.format(SECTION, keyColumn) + " k" + keys[3]
                + ", COUNT(*) k121, COUNT(DISTINCT ALBUM_ID) k122 FROM CONTENTS" + where.mSql
                + " GROUP BY " + idColumn + " ORDER BY " + keyColumn, where.args());
    }

    Items playlists(String keyword, String sortOrder) {
        Where where = new Where().add("PLAYLIST_NAME LIKE ?", keyword == null ? null : "%" + keyword + "%");
        return items("SELECT " + PLAYLIST + " FROM PLAYLISTS p" + where.mSql + order(sortOrder, "SORT_ORDER"),
                where.args());
    }

    Items externalPlaylists() {
        return items("SELECT NAME k111, FILE_PATH k136, 'audio/x-mpegurl' k101, 3 k148 FROM EXTERNAL_PLAYLISTS"
                + " ORDER BY NAME");
    }

    Items playlistContents(long playlistId) {
        return items("SELECT " + CONTENT + ", pc.PLAYLIST_CONTENT_ID k130, pc.PLAYLIST_ID k110, pc.PLAY_ORDER k141,"
                + " coalesce(c.FILE_PATH, pc.FILE_PATH) k136 FROM PLAYLIST_CONTENTS pc"
                + " LEFT JOIN CONTENTS c ON c.CONTENT_ID = pc.CONTENT_ID WHERE pc.PLAYLIST_ID = ?"
                + " ORDER BY pc.PLAY_ORDER", "" + playlistId);
    }

    /** The database's item for a file, or one read from the file when it isn't registered. */
    static Item fileItem(LibraryDatabase db, File file) {
        Items found = db == null ? new Items() : db.contents(new Where().add("c.FILE_PATH = ?", file.getPath()), null);
        return found.length() > 0 ? found.get(0) : AudioFiles.read(file);
    }

    // ---- edits

    int delete(String where, String... args) {
        int n = 0;
        for (Long id : ids("SELECT CONTENT_ID FROM CONTENTS WHERE " + where, args)) {
            Item item = contents(new Where().add("c.CONTENT_ID = ?", id), null).get(0);
            new File(item.getString(MediaItemProperty.FilePath)).delete();
            mDb.delete("PLAYLIST_CONTENTS", "CONTENT_ID = ?", new String[]{"" + id});
            n += mDb.delete("CONTENTS", "CONTENT_ID = ?", new String[]{"" + id});
        }
        return n;
    }

    long createPlaylist(String name) {
        long now = System.currentTimeMillis();
        ContentValues v = new ContentValues();
        v.put("PLAYLIST_NAME", name);
        v.put("SORT_ORDER", ids("SELECT coalesce(MAX(SORT_ORDER), 0) + 1 FROM PLAYLISTS").get(0));
        v.put("CREATE_TIME", now);
        v.put("MODIFIED_TIME", now);
        return mDb.insert("PLAYLISTS", null, v);
    }

    long playlistByName(String name) {
        List<Long> ids = ids("SELECT PLAYLIST_ID FROM PLAYLISTS WHERE PLAYLIST_NAME = ?", name);
        return ids.isEmpty() ? createPlaylist(name) : ids.get(0);
    }

    void touch(long playlistId) {
        mDb.execSQL("UPDATE PLAYLISTS SET MODIFIED_TIME = ? WHERE PLAYLIST_ID = ?",
                new Object[]{System.currentTimeMillis(), playlistId});
    }

    /**
     * Keeps a copy of the image (a file, or a content URI read through the app's resolver) as the
     * playlist's art in the database folder and returns its path; "" leaves the playlist without art.
     */
    String enterArt(long playlistId, String source) throws IOException {
        String path = "";
        if (!source.isEmpty()) {
            File art = new File(mDir, "playlist_arts/" + playlistId + "-" + System.nanoTime());
            art.getParentFile().mkdirs();
            try (InputStream in = source.startsWith("content://")
                    ? RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(source))
                    : Files.newInputStream(new File(source).toPath())) {
                if (in == null) throw new IOException("cannot read " + source);
                Files.copy(in, art.toPath());
            }
            path = art.getPath();
        }
        deleteArt(playlistId);
        mDb.execSQL("UPDATE PLAYLISTS SET ART_PATH = ? WHERE PLAYLIST_ID = ?", new Object[]{path, playlistId});
        return path;
    }

    /** Removes the playlist's art file; the art path is left to the caller. */
    void deleteArt(long playlistId) {
        try (Cursor c = mDb.rawQuery("SELECT ART_PATH FROM PLAYLISTS WHERE PLAYLIST_ID = ?", new String[]{"" + playlistId})) {
            while (c.moveToNext()) {
                if (!c.isNull(0) && !c.getString(0).isEmpty()) new File(c.getString(0)).delete();
            }
        }
    }

    /** Appends a content (by id) or a file (by path) to a playlist. */
    void addToPlaylist(long playlistId, long contentId, String path) {
        ContentValues v = new ContentValues();
        v.put("PLAYLIST_ID", playlistId);
        if (contentId > 0) v.put("CONTENT_ID", contentId);
        v.put("FILE_PATH", path);
        v.put("PLAY_ORDER", ids("SELECT coalesce(MAX(PLAY_ORDER), 0) + 1 FROM PLAYLIST_CONTENTS WHERE PLAYLIST_ID = ?",
                "" + playlistId).get(0));
        mDb.insert("PLAYLIST_CONTENTS", null, v);
        touch(playlistId);
    }

    int addItems(long playlistId, List<Item> items) {
        for (Item item : items) {
            long id = item.getLong(MediaItemProperty.ContentID);
            String path = item.getString(MediaItemProperty.FilePath);
            if (id <= 0 && path != null) {
                List<Long> found = ids("SELECT CONTENT_ID FROM CONTENTS WHERE FILE_PATH = ?", path);
                id = found.isEmpty() ? 0 : found.get(0);
            }
            addToPlaylist(playlistId, id, path);
        }
        return items.size();
    }

    /** Moves the row with id from to the place of the row with id to, renumbering the order column. */
    void move(String table, String idColumn, String orderColumn, String scope, long from, long to, String... args) {
        List<Long> ids = ids("SELECT " + idColumn + " FROM " + table + " WHERE " + scope + " ORDER BY " + orderColumn, args);
        int at = ids.indexOf(to);
        if (!ids.remove(from) || at < 0) return;
        ids.add(at, from);
        for (int i = 0; i < ids.size(); i++) {
            mDb.execSQL("UPDATE " + table + " SET " + orderColumn + " = ? WHERE " + idColumn + " = ?",
                    new Object[]{i + 1, ids.get(i)});
        }
    }

    // ---- backup and restore: one m3u8 file of paths per playlist

    int backup(File dir) throws IOException {
        dir.mkdirs();
        Items lists = playlists(null, null);
        for (Item list : lists.items()) {
            StringBuilder sb = new StringBuilder("#EXTM3U\n");
            for (Item item : playlistContents(list.getLong(MediaItemProperty.PlaylistID)).items()) {
                sb.append(item.getString(MediaItemProperty.FilePath)).append('\n');
            }
            String name = list.getString(MediaItemProperty.Playlist).replaceAll("[/\\\\:*?\"<>|]", "_");
            Files.write(new File(dir, name + ".m3u8").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        return lists.length();
    }

    int restore(File dir, boolean isMove) throws IOException {
        File[] files = dir.listFiles();
        int n = 0;
        if (files == null) return 0;
        for (File file : files) {
            if (!AudioFiles.isPlaylist(file)) continue;
            long id = playlistByName(file.getName().replaceFirst("\\.[^.]*$", ""));
            mDb.delete("PLAYLIST_CONTENTS", "PLAYLIST_ID = ?", new String[]{"" + id});
            addItems(id, readPlaylistFile(this, file));
            if (isMove) file.delete();
            n++;
        }
        return n;
    }

    static List<Item> readPlaylistFile(LibraryDatabase db, File file) throws IOException {
        List<Item> items = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.replace("\uFEFF", "").trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            File entry = new File(line);
            if (!entry.isAbsolute()) entry = new File(file.getParentFile(), line);
            items.add(fileItem(db, entry));
        }
        return items;
    }
}
