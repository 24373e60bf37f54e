/*
 * Each context handle resolves through Handles to a Lib, and a handle that resolves to none gets a
 * fresh Lib that is never registered and has no database, so its queries answer empty lists and
 * its edits report failure. Reads go through query, which hands the Items both to the operation
 * and to the callback. Edits go through execute, which passes the changed count to the callback as
 * success when it is not negative and only then moves the sequence number on.
 */
package com.obmelio.shadows;

import com.obmelio.AsyncOperation;
import com.obmelio.HDLibrary;
import com.obmelio.ICreatePlaylistCallback;
import com.obmelio.IEnterPlaylistArtCalllback;
import com.obmelio.IHDLibraryCallback;
import com.obmelio.IHDLibraryExecuteCallback;
import com.obmelio.IHDLibraryInitializeCallback;
import com.obmelio.IHDLibraryRunnable;
import com.obmelio.MediaItemProperty;
import com.obmelio.jp.library.hdlibrary.PlaylistEditor;
import com.obmelio.shadows.LibraryDatabase.Where;
import com.obmelio.shadows.ShadowMediaItem.Item;
import com.obmelio.shadows.ShadowMediaItemList.Items;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the native side of {@link HDLibrary} (the media database engine): each library
 * context has one worker thread that runs its operations in order, and the database of
 * {@link LibraryDatabase} once initializeDatabaseAsync (or initializeForRemote) has opened it.
 * Results go to the callback on the worker thread, then the operation finishes. Every change to
 * the database moves its sequence number on, which the screens' list caches watch. A database
 * that can't be opened is tried again at each call; a rebuild removes it and makes it anew.
 */
@Implements(HDLibrary.class)
public class ShadowHDLibrary {

    /** A library context. */
    static final class Lib {
        final ExecutorService mWorker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "HDLibrary");
            t.setDaemon(true);
            return t;
        });
        volatile LibraryDatabase mDb;
        volatile File mPath;
        final ShadowPlaylistEditor.Editor mEditor = new ShadowPlaylistEditor.Editor(this);
    }

    private interface Query {
        Items run(LibraryDatabase db) throws Exception;
    }

    private interface Edit {
        int run(LibraryDatabase db) throws Exception;
    }

    private static Lib lib(long context) {
        Lib lib = Handles.get(context);
        if (lib != null && lib.mDb == null && lib.mPath != null) lib.mDb = open(lib.mPath, false);
        return lib != null ? lib : new Lib();
    }

    /** The database in the folder, or null when it can't be opened and this is no rebuild. */
    private static LibraryDatabase open(File dir, boolean rebuild) {
        try {
            return new LibraryDatabase(dir);
        } catch (RuntimeException e) {
            if (!rebuild) return null;
            new File(dir, LibraryDatabase.FILE_NAME).delete();
            return new LibraryDatabase(dir);
        }
    }

    private static AsyncOperation query(long context, final IHDLibraryCallback callback, final Query query) {
        final Lib lib = lib(context);
        return ShadowAsyncOperation.start(lib.mWorker, (op, operation) -> {
            Items items = new Items();
            // 1: the answer's first (and only) delivery, which the downloaders check for
            int status = 1;
            try {
                if (lib.mDb != null) items = query.run(lib.mDb);
            } catch (Exception e) {
                status = -1;
            }
            op.setValue(items);
            if (callback != null) callback.callback(status, ShadowMediaItemList.wrap(items));
        });
    }

    private static AsyncOperation execute(long context, final IHDLibraryExecuteCallback callback, final Edit edit) {
        final Lib lib = lib(context);
        return ShadowAsyncOperation.start(lib.mWorker, (op, operation) -> {
            int n = -1;
            try {
                if (lib.mDb != null) n = edit.run(lib.mDb);
                if (n >= 0) lib.mDb.updateSequenceNumber();
            } catch (Exception e) {
                n = -1;
            }
            if (callback != null) callback.callback(n >= 0, Math.max(n, 0));
        });
    }

    private static String like(String keyword) {
        return keyword == null ? null : "%" + keyword + "%";
    }

    @Implementation
    protected long jniNewContext() {
        return Handles.put(new Lib());
    }

    @Implementation
    protected void jniDispose(long nativeContext) {
        Handles.drop(nativeContext);
    }

    @Implementation
    protected AsyncOperation postAsync(long nativeContext, final IHDLibraryRunnable runnable) {
        return ShadowAsyncOperation.start(lib(nativeContext).mWorker, (op, operation) -> runnable.run(operation));
    }

    @Implementation
    protected void initializeForRemote(long nativeContext, String path) {
        Lib lib = lib(nativeContext);
        if (lib.mDb == null) lib.mDb = open(lib.mPath = new File(path), false);
    }

    @Implementation
    protected AsyncOperation initializeDatabaseAsync(long nativeContext, final String path,
                                                     final IHDLibraryInitializeCallback callback) {
        final Lib lib = lib(nativeContext);
        return ShadowAsyncOperation.start(lib.mWorker, (op, operation) -> {
            lib.mDb = open(lib.mPath = new File(path), false);
            if (callback != null) callback.callback(lib.mDb == null ? -1 : 0, lib.mDb != null && lib.mDb.mCreated, 1);
        });
    }

    @Implementation
    protected AsyncOperation synchronizeContentsAsyncEx(long nativeContext, final String[] paths, final boolean rebuild,
                                                        final int flags, final IHDLibraryExecuteCallback callback) {
        final Lib lib = lib(nativeContext);
        return ShadowAsyncOperation.start(lib.mWorker, (op, operation) -> {
            boolean ok = false;
            if (lib.mDb == null && rebuild && lib.mPath != null) lib.mDb = open(lib.mPath, true);
            if (lib.mDb != null && paths != null) {
                lib.mDb.synchronize(paths, rebuild, (flags & HDLibrary.kSyncOperationFlagCheckRemovedFiles) != 0, op);
                ok = !op.isCanceled();
            }
            // 1 reports the end of the scan, as the callers expect of a finished sync.
            if (callback != null) callback.callback(ok, ok ? 1 : 0);
        });
    }

    @Implementation
    protected int getContentsCount(long nativeContext) {
        LibraryDatabase db = lib(nativeContext).mDb;
        return db == null ? 0 : db.contentsCount();
    }

    @Implementation
    protected int sequenceNumber(long nativeContext) {
        LibraryDatabase db = lib(nativeContext).mDb;
        return db == null ? 0 : db.sequenceNumber();
    }

    @Implementation
    protected int updateSequenceNumber(long nativeContext) {
        LibraryDatabase db = lib(nativeContext).mDb;
        return db == null ? 0 : db.updateSequenceNumber();
    }

    /**
     * Flag 2 lists the folder's subfolders (and playlist files) before its audio files; flag 1
     * adds the audio files of every subfolder. A playlist file reads as its entries.
     */
    /**
     * Flag 2 lists the folder's subfolders (and playlist files) before its audio files; flag 1
     * adds the audio files of every subfolder. A playlist file reads as its entries. Files are
     * read with or without a database; registered ones come as the database has them.
     */
    @Implementation
    protected AsyncOperation readDirectoryAsync(long nativeContext, final String path, final int flags,
                                                final IHDLibraryCallback callback) {
        final Lib lib = lib(nativeContext);
        return ShadowAsyncOperation.start(lib.mWorker, (op, operation) -> {
            File file = new File(path == null ? "" : path);
            List<Item> out = new ArrayList<>();
            try {
                if (file.isFile() && AudioFiles.isPlaylist(file)) {
                    out = LibraryDatabase.readPlaylistFile(lib.mDb, file);
                } else {
                    readDirectory(lib.mDb, file, flags, out);
                }
            } catch (Exception ignored) {
                // an unreadable playlist gives an empty list
            }
            Items items = new Items(out);
            op.setValue(items);
            if (callback != null) callback.callback(0, ShadowMediaItemList.wrap(items));
        });
    }

    private static void readDirectory(LibraryDatabase db, File dir, int flags, List<Item> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        if ((flags & HDLibrary.kFileReaderOptionUseDirectory) != 0) {
            for (File f : children) {
                if (f.isDirectory() || AudioFiles.isPlaylist(f)) {
                    out.add(new Item().set(MediaItemProperty.ContentTitle, f.getName()).set(MediaItemProperty.FilePath, f.getPath())
                            .set(MediaItemProperty.MimeType, f.isDirectory() ? "text/directory" : "audio/x-mpegurl"));
                }
            }
        }
        for (File f : children) {
            if (f.isFile() && AudioFiles.mimeType(f) != null) out.add(LibraryDatabase.fileItem(db, f));
        }
        if ((flags & HDLibrary.kFileReaderOptionRecursiveScan) != 0) {
            for (File f : children) {
                if (f.isDirectory()) readDirectory(db, f, flags & ~HDLibrary.kFileReaderOptionUseDirectory, out);
            }
        }
    }

    // Callers pass their filters in these places whatever the Java parameter names say.

    @Implementation
    protected AsyncOperation artistsAsync(long nativeContext, String sortOrder, Long genreId, Long unused,
                                          Long type, IHDLibraryCallback callback) {
        return query(nativeContext, callback, db -> db.groups("ARTIST_ID", "ARTIST_NAME", "ARTIST_NAME_KEY",
                new int[]{60, 61, 62, 63}, new Where().add("GENRE_ID = ?", genreId)));
    }

    @Implementation
    protected AsyncOperation searchArtistsAsync(long nativeContext, String keyword, IHDLibraryCallback callback) {
        return query(nativeContext, callback, db -> db.groups("ARTIST_ID", "ARTIST_NAME", "ARTIST_NAME_KEY",
                new int[]{60, 61, 62, 63}, new Where().add("ARTIST_NAME LIKE ?", like(keyword))));
    }

    @Implementation
    protected AsyncOperation albumArtistsAsync(long nativeContext, String sortOrder, IHDLibraryCallback callback) {
        return searchAlbumArtistsAsync(nativeContext, null, callback);
    }

    @Implementation
    protected AsyncOperation searchAlbumArtistsAsync(long nativeContext, String keyword, IHDLibraryCallback callback) {
        return query(nativeContext, callback, db -> db.groups("ALBUM_ARTIST_ID", "ALBUM_ARTIST_NAME",
                "ALBUM_ARTIST_KEY", new int[]{149, 140, 150, 151},
                new Where().add("ALBUM_ARTIST_NAME LIKE ?", like(keyword))));
    }

    @Implementation
    protected AsyncOperation genresAsync(long nativeContext, String sortOrder, IHDLibraryCallback callback) {
        return searchGenresAsync(nativeContext, null, callback);
    }

    @Implementation
    protected AsyncOperation searchGenresAsync(long nativeContext, String keyword, IHDLibraryCallback callback) {
        return query(nativeContext, callback, db -> db.groups("GENRE_ID", "GENRE_NAME", "lower(GENRE_NAME)",
                new int[]{80, 81, 82, 83}, new Where().add("GENRE_NAME LIKE ?", like(keyword))));
    }

    @Implementation
    protected AsyncOperation composersAsync(long nativeContext, String sortOrder, IHDLibraryCallback callback) {
        return searchComposersAsync(nativeContext, null, callback);
    }

    @Implementation
    protected AsyncOperation searchComposersAsync(long nativeContext, String keyword, IHDLibraryCallback callback) {
        return query(nativeContext, callback, db -> db.groups("COMPOSER_ID", "COMPOSER_NAME", "lower(COMPOSER_NAME)",
                new int[]{90, 91, 92, 93}, new Where().add("COMPOSER_NAME LIKE ?", like(keyword))));
    }

    @Implementation
    protected AsyncOperation formatsAsync(long nativeContext, String sortOrder, IHDLibraryCallback callback) {
        return query(nativeContext, callback, db -> db.groups("FORMAT_ID", "MIME_TYPE", "MIME_TYPE",
                new int[]{100, 101, 102, 103}, new Where()));
    }

    @Implementation
    protected AsyncOperation albumsAsync(long nativeContext, String sortOrder, Long offset, IHDLibraryCallback callback) {
        return query(nativeContext, callback, db -> db.albums(new Where()));
    }

    @Implementation
    protected AsyncOperation artistAlbumsAsync(long nativeContext, Long artistId, Long albumArtistId, Long genreId,
                                               Long composerId, Long type, IHDLibraryCallback callback) {
        return query(nativeContext, callback, db -> db.albums(new Where().add("ARTIST_ID = ?", artistId)
                .add("ALBUM_ARTIST_ID = ?", albumArtistId).add("GENRE_ID = ?", genreId)
                .add("COMPOSER_ID = ?", composerId)));
    }

    @Implementation
    protected AsyncOperation searchAlbumsAsync(long nativeContext, String keyword, IHDLibraryCallback callback) {
        return query(nativeContext, callback, db -> db.albums(new Where().add("ALBUM_TITLE LIKE ?", like(keyword))));
    }

    @Implementation
    protected AsyncOperation compilationsAsync(long nativeContext, String sortOrder, IHDLibraryCallback callback) {
        return searchCompilationsAsync(nativeContext, null, callback);
    }

    @Implementation
    protected AsyncOperation searchCompilationsAsync(long nativeContext, String keyword, IHDLibraryCallback callback) {
        return query(nativeContext, callback, db -> db.albums(new Where().add("COMPILATION = ?", 1)
                .add("ALBUM_TITLE LIKE ?", like(keyword))));
    }

    @Implementation
    protected AsyncOperation albumContentsAsync(long nativeContext, Long albumId, Long genreId, Long composerId,
                                                Long formatId, Long artistId, Long albumArtistId, String sortOrder,
                                                Long type, IHDLibraryCallback callback) {
        return query(nativeContext, callback, db -> db.contents(new Where().add("c.ALBUM_ID = ?", albumId)
                        .add("c.GENRE_ID = ?", genreId).add("c.COMPOSER_ID = ?", composerId)
                        .add("c.FORMAT_ID = ?", formatId).add("c.ARTIST_ID = ?", artistId)
                        .add("c.ALBUM_ARTIST_ID = ?", albumArtistId),
                sortOrder != null ? sortOrder : albumId != null ? "TRACK, FILE_PATH" : null));
    }

    @Implementation
    protected AsyncOperation searchAlbumContentsAsync(long nativeContext, String keyword, String sortOrder,
                                                      IHDLibraryCallback callback) {
        // the downloaders ask with a file's path in place of the order: the contents of that file
        if (sortOrder != null && sortOrder.startsWith("/")) {
            return query(nativeContext, callback, db -> db.contents(new Where().add("c.FILE_PATH = ?", sortOrder), null));
        }
        return query(nativeContext, callback, db -> db.contents(
                new Where().add("c.CONTENT_TITLE LIKE ?", like(keyword)), sortOrder));
    }

    @Implementation
    protected AsyncOperation playlistsAsync(long nativeContext, String keyword, String sortOrder,
                                            IHDLibraryCallback callback) {
        return query(nativeContext, callback, db -> db.playlists(keyword, sortOrder));
    }

    @Implementation
    protected AsyncOperation searchPlaylistsAsync(long nativeContext, String keyword, IHDLibraryCallback callback) {
        return query(nativeContext, callback, db -> db.playlists(keyword, null));
    }

    @Implementation
    protected AsyncOperation externalPlaylistsAsync(long nativeContext, String sortOrder, IHDLibraryCallback callback) {
        return query(nativeContext, callback, db -> db.externalPlaylists());
    }

    @Implementation
    protected AsyncOperation playlistContentsAsync(long nativeContext, Long playlistId, IHDLibraryCallback callback) {
        return query(nativeContext, callback, db -> db.playlistContents(playlistId == null ? 0 : playlistId));
    }

    /** The first four tracks of the playlist, whose album art makes its picture. */
    @Implementation
    protected AsyncOperation getPlaylistContentsArtWork(long nativeContext, Long playlistId, long reqBits,
                                                        IHDLibraryCallback callback) {
        return query(nativeContext, callback, db -> {
            List<Item> items = db.playlistContents(playlistId == null ? 0 : playlistId).items();
            return new Items(items.subList(0, Math.min(4, items.size())));
        });
    }

    // ---- deletes

    @Implementation
    protected AsyncOperation deleteContentAsync(long nativeContext, long contentId, IHDLibraryExecuteCallback cb) {
        return execute(nativeContext, cb, db -> db.delete("CONTENT_ID = ?", "" + contentId));
    }

    @Implementation
    protected AsyncOperation deleteAlbumContentAsync(long nativeContext, long contentId, long albumId,
                                                     IHDLibraryExecuteCallback cb) {
        return execute(nativeContext, cb, db -> db.delete("CONTENT_ID = ? AND ALBUM_ID = ?", "" + contentId, "" + albumId));
    }

    @Implementation
    protected AsyncOperation deleteAlbumAsync(long nativeContext, long albumId, IHDLibraryExecuteCallback cb) {
        return execute(nativeContext, cb, db -> db.delete("ALBUM_ID = ?", "" + albumId));
    }

    @Implementation
    protected AsyncOperation deleteArtistAsync(long nativeContext, long artistId, IHDLibraryExecuteCallback cb) {
        return execute(nativeContext, cb, db -> db.delete("ARTIST_ID = ?", "" + artistId));
    }

    @Implementation
    protected AsyncOperation deleteAlbumArtistAsync(long nativeContext, long artistId, IHDLibraryExecuteCallback cb) {
        return execute(nativeContext, cb, db -> db.delete("ALBUM_ARTIST_ID = ?", "" + artistId));
    }

    // ---- playlists

    @Implementation
    protected AsyncOperation createPlaylist(long nativeContext, String name, ICreatePlaylistCallback callback) {
        final Lib lib = lib(nativeContext);
        return ShadowAsyncOperation.start(lib.mWorker, (op, operation) -> {
            long id = lib.mDb == null ? -1 : lib.mDb.createPlaylist(name);
            if (id > 0) lib.mDb.updateSequenceNumber();
            if (callback != null) callback.callback(id > 0, id);
        });
    }

    @Implementation
    protected AsyncOperation editPlaylistNameAsync(long nativeContext, long playlistId, String name,
                                                   IHDLibraryExecuteCallback cb) {
        return execute(nativeContext, cb, db -> {
            db.mDb.execSQL("UPDATE PLAYLISTS SET PLAYLIST_NAME = ? WHERE PLAYLIST_ID = ?", new Object[]{name, playlistId});
            db.touch(playlistId);
            return 1;
        });
    }

    @Implementation
    protected AsyncOperation deletePlaylistAsync(long nativeContext, long playlistId, IHDLibraryExecuteCallback cb) {
        return execute(nativeContext, cb, db -> {
            db.deleteArt(playlistId);
            db.mDb.delete("PLAYLIST_CONTENTS", "PLAYLIST_ID = ?", new String[]{"" + playlistId});
            return db.mDb.delete("PLAYLISTS", "PLAYLIST_ID = ?", new String[]{"" + playlistId});
        });
    }

    @Implementation
    protected AsyncOperation deletePlaylistContentAsync(long nativeContext, long playlistContentId,
                                                        IHDLibraryExecuteCallback cb) {
        return execute(nativeContext, cb, db -> db.mDb.delete("PLAYLIST_CONTENTS", "PLAYLIST_CONTENT_ID = ?",
                new String[]{"" + playlistContentId}));
    }

    @Implementation
    protected AsyncOperation deletePlaylistArtAsync(long nativeContext, long playlistId, IHDLibraryExecuteCallback cb) {
        return execute(nativeContext, cb, db -> {
            db.deleteArt(playlistId);
            db.mDb.execSQL("UPDATE PLAYLISTS SET ART_PATH = NULL WHERE PLAYLIST_ID = ?", new Object[]{playlistId});
            return 1;
        });
    }

    /** The image is copied into the database folder; the callback gets the copy's path. */
    @Implementation
    protected AsyncOperation enterPlaylistArts(long nativeContext, long playlistId, String imageFilePath,
                                               IEnterPlaylistArtCalllback callback) {
        final Lib lib = lib(nativeContext);
        return ShadowAsyncOperation.start(lib.mWorker, (op, operation) -> {
            String path = null;
            try {
                if (lib.mDb != null && imageFilePath != null) path = lib.mDb.enterArt(playlistId, imageFilePath);
            } catch (Exception e) {
                path = null;
            }
            if (path != null) lib.mDb.updateSequenceNumber();
            if (callback != null) callback.callback(path != null, path);
        });
    }

    @Implementation
    protected AsyncOperation movePlaylistContentPlayOrderAsync(long nativeContext, long fromId, long toId,
                                                               IHDLibraryExecuteCallback cb) {
        return execute(nativeContext, cb, db -> {
            List<Long> list = db.ids("SELECT PLAYLIST_ID FROM PLAYLIST_CONTENTS WHERE PLAYLIST_CONTENT_ID = ?", "" + fromId);
            if (list.isEmpty()) return -1;
            db.move("PLAYLIST_CONTENTS", "PLAYLIST_CONTENT_ID", "PLAY_ORDER", "PLAYLIST_ID = ?", fromId, toId, "" + list.get(0));
            return 1;
        });
    }

    @Implementation
    protected AsyncOperation movePlaylistSortOrderAsync(long nativeContext, long fromId, long toId,
                                                        IHDLibraryExecuteCallback cb) {
        return execute(nativeContext, cb, db -> {
            db.move("PLAYLISTS", "PLAYLIST_ID", "SORT_ORDER", "1 = 1", fromId, toId);
            return 1;
        });
    }

    @Implementation
    protected AsyncOperation addContentToPlaylist(long nativeContext, long playlistId, long list,
                                                  IHDLibraryExecuteCallback cb) {
        final Items items = Handles.get(list);
        return execute(nativeContext, cb, db -> db.addItems(playlistId, items == null ? new ArrayList<>() : items.items()));
    }

    /** The seven filters, in the order the callers pass them. */
    @Implementation
    protected AsyncOperation addContentsToPlaylist(long nativeContext, long playlistId, Long contentId, Long albumId,
                                                   Long artistId, Long albumArtistId, Long genreId, Long composerId,
                                                   Long formatId, String order, IHDLibraryExecuteCallback cb) {
        return execute(nativeContext, cb, db -> db.addItems(playlistId, db.contents(new Where()
                .add("c.CONTENT_ID = ?", contentId).add("c.ALBUM_ID = ?", albumId).add("c.ARTIST_ID = ?", artistId)
                .add("c.ALBUM_ARTIST_ID = ?", albumArtistId).add("c.GENRE_ID = ?", genreId)
                .add("c.COMPOSER_ID = ?", composerId).add("c.FORMAT_ID = ?", formatId), order).items()));
    }

    @Implementation
    protected AsyncOperation addPlaylistToPlaylist(long nativeContext, long targetId, long sourceId,
                                                   IHDLibraryExecuteCallback cb) {
        return execute(nativeContext, cb, db -> db.addItems(targetId, db.playlistContents(sourceId).items()));
    }

    @Implementation
    protected AsyncOperation addPlaylistContentToPlaylist(long nativeContext, long playlistId, Long playlistContentId,
                                                          IHDLibraryExecuteCallback cb) {
        return execute(nativeContext, cb, db -> {
            List<Long> from = db.ids("SELECT PLAYLIST_ID FROM PLAYLIST_CONTENTS WHERE PLAYLIST_CONTENT_ID = ?",
                    "" + playlistContentId);
            List<Item> items = new ArrayList<>();
            if (!from.isEmpty()) {
                for (Item item : db.playlistContents(from.get(0)).items()) {
                    if (item.getLong(MediaItemProperty.PlaylistContentsID) == playlistContentId) items.add(item);
                }
            }
            return db.addItems(playlistId, items);
        });
    }

    /** Adds the list to the playlist of that name, made first if there is none. */
    @Implementation
    protected AsyncOperation enterPlaylistAync(long nativeContext, String playlistName, boolean finalOperation,
                                               long list, IHDLibraryExecuteCallback cb) {
        final Items items = Handles.get(list);
        return execute(nativeContext, cb, db -> db.addItems(db.playlistByName(playlistName),
                items == null ? new ArrayList<>() : items.items()));
    }

    @Implementation
    protected AsyncOperation backupPlaylistAsync(long nativeContext, String path, String model,
                                                 IHDLibraryExecuteCallback cb) {
        return execute(nativeContext, cb, db -> db.backup(new File(path)));
    }

    @Implementation
    protected AsyncOperation restorePlaylistAsync(long nativeContext, String dirName, boolean isMove,
                                                  IHDLibraryExecuteCallback cb) {
        return execute(nativeContext, cb, db -> db.restore(new File(dirName), isMove));
    }

    @Implementation
    protected PlaylistEditor jniGetPlaylistEditor(long nativeContext) {
        long handle = Handles.put(lib(nativeContext).mEditor);
        return ReflectionHelpers.callConstructor(PlaylistEditor.class, ClassParameter.from(long.class, handle));
    }
}
