/*
 * Wraps a native media-library engine, held as a long handle created in the constructor, behind a
 * Java API. Its query, edit, sync and backup methods mostly forward that handle to native calls
 * that return an AsyncOperation. Read queries first check external-storage read permission; when
 * it is denied, they answer through a posted operation that delivers an empty list. Playlists from
 * the Android media store are merged into playlist listings with the top bit of their ID set, so a
 * later contents request routes them back to the media store instead of the native engine. One
 * process-wide instance lives in a static field set by globalInitialize, and backup and restore
 * use fixed folders under external storage, scanning written files so the media store lists them.
 */
package com.obmelio;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.obmelio.jp.library.hdlibrary.PlaylistEditor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.nolog;

public class HDLibrary {

    private static final String TAG = "HDLibrary";

    /**
     * Both folder paths are relative to the external storage root and begin with a slash, because
     * callers append them directly to that root's absolute path.
     */
    private static String PLAYLIST_BACKUP_DIR;
    private static String PLAYLIST_RESTORE_DIR;
    static {
        if ("hfplayer".equals("hfplayer")) {
            PLAYLIST_BACKUP_DIR = "/HFPlayer/backup/playlist-backup";
            PLAYLIST_RESTORE_DIR = "/HFPlayer/backup/playlist-restore";
        } else {
            PLAYLIST_BACKUP_DIR = "/xdaplink/playlist-backup";
            PLAYLIST_RESTORE_DIR = "/xdaplink/playlist-restore";
        }
    }

    /**
     * Column order is part of the contract: loadPlaylistItems reads each row by position, from the
     * member ID at index 0 to the album ID at index 10, so reordering or inserting a column here
     * shifts every value read there.
     */
    private static final String[] kPlaylistItemProjection = new String[]{
            MediaStore.Audio.Playlists.Members._ID,
            MediaStore.Audio.Playlists.Members.TITLE,
            MediaStore.Audio.Playlists.Members.ARTIST,
            MediaStore.Audio.Playlists.Members.ALBUM,
            MediaStore.Audio.Playlists.Members.DURATION,
            MediaStore.Audio.Playlists.Members.MIME_TYPE,
            MediaStore.Audio.Playlists.Members.DATA,
            MediaStore.Audio.Playlists.Members.SIZE,
            MediaStore.Audio.Playlists.Members.COMPOSER,
            MediaStore.Audio.Playlists.Members.YEAR,
            MediaStore.Audio.Playlists.Members.ALBUM_ID
    };

    /**
     * Only the sign bit is set, so a tagged ID is negative as a signed long; media-store playlist
     * 5 becomes 0x8000000000000005, and getPlaylistContentsAsync tests and clears this bit to get
     * 5 back.
     */
    public static final long kAndroidPlaylistIDMask = 0x8000000000000000L;
    /**
     * Media-store playlist members whose MIME type equals this string exactly are dropped when a
     * playlist's contents are loaded.
     */
    private static final String mimeTypeAmr = "audio/amr";
    /**
     * Read by position in loadAndroidPlaylist: index 0 is the playlist ID, 1 its name and 2 its
     * file path.
     */
    private static final String[] kPlaylistProjection = new String[]{
            MediaStore.Audio.Playlists._ID,
            MediaStore.Audio.Playlists.NAME,
            MediaStore.Audio.Playlists.DATA
    };

    /**
     * For several keys the string value differs from the constant's name; for example, TITLE_KEY
     * holds CONTENT_TITLE_KEY. Code that names a column must use the value, not the identifier.
     */
    public interface Columns {
        /**
         * file path string.
         */
        String FILE_PATH = "FILE_PATH";

        /**
         * track number column.
         */
        String TRACK = "TRACK";

        /**
         * content title reading column.
         */
        String TITLE_KEY = "CONTENT_TITLE_KEY";

        /**
         * album title reading column.
         */
        String ALBUM_KEY = "ALBUM_TITLE_KEY";

        /**
         * artist title reading column.
         */
        String ARTIST_KEY = "ARTIST_NAME_KEY";

        /**
         * modification time column.
         */
        String MODIFIED_DATE = "MODIFIED_TIME";

        /**
         * playlist sort order column.
         */
        String SORT_ORDER = "SORT_ORDER";
    }

    /**
     * Source-only marker for the reader option flags; it carries no IntDef, so it documents the
     * parameter but lint does not check the values passed.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface FILE_READER_OPTION_FLAG_TYPE {
    }

    /**
     * The two options are distinct bits and can be combined with a bitwise OR; passing both gives
     * 3.
     */
    public static final int kFileReaderOptionRecursiveScan = 1;
    public static final int kFileReaderOptionUseDirectory = 2;

    /**
     * Returns false for a null type and for an exact, case-sensitive match with audio/amr; any
     * other non-null string counts as supported.
     */
    private boolean isSupportedMimeType(@Nullable String mimeType) {
        boolean support = mimeType != null && !mimeTypeAmr.equals(mimeType);
        return support;
    }

    /**
     * Creates the backup folder only when it is missing, then puts an empty file in it and asks
     * the media scanner to index that file. An early return when there is no external storage
     * directory, or when mkdir fails, leaves no folder and starts no scan.
     */
    private void makeBackupFolder() {
        File sd = Environment.getExternalStorageDirectory();
        if (sd == null) {
            return;
        }
        // The folder path is the storage root's absolute path followed directly by the relative
        // backup path.
        File dir = new File(sd.getAbsolutePath() + PLAYLIST_BACKUP_DIR);
        if (!dir.exists()) {
            if (!dir.setExecutable(true)) {
                String format = "couldn't make executable " + dir;
                nolog.log();
            }
            if (!dir.setReadable(true)) {
                String format = "couldn't make readable " + dir;
                nolog.log();
            }
            if (!dir.setWritable(true)) {
                String format = "couldn't make writable " + dir;
                nolog.log();
            }
            if (!dir.mkdir()) {
                String format = "couldn't make " + dir;
                nolog.log();
                return;
            }

            // Opening and closing a stream creates tmp.dat as an empty file; failures are only
            // printed, and the scan below still runs with its path.
            File dummy = new File(dir, "tmp.dat");
            try {
                FileOutputStream fout = new FileOutputStream(dummy);
                fout.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String paths[] = new String[1];
            paths[0] = dummy.getAbsolutePath();
            // Scanning needs a Context; without the shared one, the folder and file exist but are
            // not scanned.
            Context context = ObmelioLibrary.getContext();
            if (context != null) {
                MediaScannerConnection.scanFile(context,
                        paths,
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                String format = "onScanCompleted: path=" + path + ", uri=" + uri;
                                nolog.log();
                            }
                        });
            }
        }
    }

    /**
     * Appends the device's media-store playlists to list, skipping any whose file path equals the
     * FilePath of an entry in androidItemList. Nothing is added when context or resolver is null
     * or read permission is missing. Each added item gets the playlist name, its path, a tagged ID
     * and a content count of 0.
     */
    private void loadAndroidPlaylist(@Nullable Context context, MediaItemList list, MediaItemList androidItemList) {
        if (context == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            return;
        }

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // No selection and no sort order, so every media-store playlist is read in the provider's
        // default order, and items are appended in that order.
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, kPlaylistProjection, null, null, null);
        if (cursor != null) {
            try {
                String title;
                String filePath;
                // moveToFirst is false for an empty result, so no rows means nothing is appended.
                if (cursor.moveToFirst()) {
                    do {
                        boolean isFound = false;
                        MediaItem item;
                        long playlistID = cursor.getLong(0);
                        title = cursor.getString(1);
                        filePath = cursor.getString(2);
                        // A null or empty path never matches, so such a playlist is appended; the
                        // same happens for every row when androidItemList is null.
                        if (filePath != null && !filePath.isEmpty() && androidItemList != null) {
                            int length = androidItemList.getLength();
                            // This is a linear search for each media-store row, so the cost grows
                            // with both list sizes; the first matching path ends the search.
                            for (int i = 0; i < length; i++) {
                                item = androidItemList.get(i);
                                if (item != null) {
                                    String path = item.getString(MediaItemProperty.FilePath);
                                    if (filePath.equals(path)) {
                                        String log = "path=" + filePath;
                                        nolog.log();
                                        isFound = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (!isFound) {
                            item = new MediaItem();
                            item.setString(MediaItemProperty.Playlist, title);
                            // Setting the mask bit lets the ID be told apart from native playlist
                            // IDs later; media-store ID 12 is stored as 0x800000000000000C.
                            item.setLong(MediaItemProperty.PlaylistID, kAndroidPlaylistIDMask | playlistID);
                            item.setLong(MediaItemProperty.NumberOfContents, 0);
                            item.setString(MediaItemProperty.FilePath, filePath);
                            list.add(item);
                        }

                    } while (cursor.moveToNext());
                }
            } finally {
                // Runs even if reading a row throws, so the cursor is always closed.
                cursor.close();
            }
        }
    }

    /**
     * Loads the members of one media-store playlist, in play order, into mediaItemList. Returns
     * silently, adding nothing, when context, resolver or read permission is missing. Rows with an
     * unsupported MIME type are skipped.
     */
    private void loadPlaylistItems(@Nullable Context context, long playlistId, MediaItemList mediaItemList) {
        if (context == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            return;
        }

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Builds the members URI of this playlist on the external volume; sorting by PLAY_ORDER
        // keeps the playlist's own sequence.
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        String sortOrder = android.provider.MediaStore.Audio.Playlists.Members.PLAY_ORDER;
        Cursor cursor = resolver.query(uri, kPlaylistItemProjection, null, null, sortOrder);
        if (cursor != null) {
            // Any exception thrown while reading rows is caught and ignored: the loop stops, items
            // added before the failure stay in the list, and the caller sees no error.
            try {
                if (cursor.moveToFirst()) {
                    boolean hasTail;
                    do {
                        // Each index follows kPlaylistItemProjection exactly.
                        long id = cursor.getLong(0);
                        String title = cursor.getString(1);
                        String artist = cursor.getString(2);
                        String album = cursor.getString(3);
                        long duration = cursor.getLong(4);
                        String mimeType = cursor.getString(5);
                        String data = cursor.getString(6);
                        long size = cursor.getLong(7);
                        String composer = cursor.getString(8);
                        int year = cursor.getInt(9);
                        long albumId = cursor.getLong(10);

                        String log = "mimeType=" + mimeType;
                        nolog.log();

                        // Null and audio/amr rows are skipped here, so the result can be shorter
                        // than the playlist.
                        if (isSupportedMimeType(mimeType)) {
                            MediaItem item = new MediaItem();
                            item.setLong(MediaItemProperty.PlaylistContentsID, id);
                            item.setString(MediaItemProperty.ContentTitle, title);
                            // The alias starts out as the title.
                            item.setString(MediaItemProperty.Alias, title);
                            item.setString(MediaItemProperty.Artist, artist);
                            item.setString(MediaItemProperty.Album, album);
                            // Media-store duration is in milliseconds and is stored here in whole
                            // seconds, truncated; 215999 ms becomes 215.
                            item.setLong(MediaItemProperty.Duration, duration / 1000);
                            item.setString(MediaItemProperty.MimeType, mimeType);
                            item.setString(MediaItemProperty.FilePath, data);
                            item.setLong(MediaItemProperty.FileSize, size);
                            item.setString(MediaItemProperty.Composer, composer);
                            item.setLong(MediaItemProperty.Year, year);
                            item.setLong(MediaItemProperty.StartTime, 0);
                            item.setLong(MediaItemProperty.StopTime, 0);

                            // Album art comes from AlbumartFinder's lookup by the row's album ID;
                            // startService begins loading that finder on its background thread.
                            String uriAlbumart=AlbumartFinder.findAlbumartUri(albumId);
                            item.setString(MediaItemProperty.AlbumArtFilePath, uriAlbumart);
                            item.setLong(MediaItemProperty.ContentID, 0);
                            mediaItemList.add(item);
                        }
                        hasTail = cursor.moveToNext();
                    } while (hasTail);
                }
            } catch (Exception e) {
                // ignored
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Creates the native handle first, because startService returns early while the handle is 0.
     * It then prepares the backup folder and queues the service start on the background thread;
     * both steps use the shared context from ObmelioLibrary.
     */
    public HDLibrary(Context context) {
        mNativeContext = jniNewContext();
        makeBackupFolder();
        startService();
    }

    /**
     * Returns the instance set by globalInitialize, or null if neither overload has run yet.
     */
    static public HDLibrary getSharedLibrary() {
        return mLib;
    }

    /**
     * Stores a new plain instance as the shared one.
     */
    private static void globalInitialize(Context context) {
        mLib = new HDLibrary(context);
    }

    /**
     * Creates the HDLibraryMP variant when the flag is true and a plain HDLibrary otherwise;
     * either way the result becomes the shared instance returned by getSharedLibrary.
     */
    static void globalInitialize(Context context, boolean mpHDLibrary)
    {
        if (mpHDLibrary) {
            mLib = new HDLibraryMP(context);
        }
        else {
            HDLibrary.globalInitialize(context);
        }
    }

    /**
     * Native engine handle. It is 0 before jniNewContext returns and after dispose, and
     * startService and dispose both test for 0.
     */
    protected long mNativeContext = 0;

    /**
     * Set once the service start has been queued; it is read and written only under mLock, so
     * concurrent startService calls queue at most one start.
     */
    private boolean mIsActive = false;
    private final Object mLock = new Object();
    /**
     * The most recent synchronization operation, or null before the first one; each
     * synchronizeContentsAsync call replaces it.
     */
    protected AtomicReference<AsyncOperation> mSyncOp = new AtomicReference<>();
    /**
     * A single background thread, so queued service-start tasks run one at a time in submission
     * order; dispose shuts it down.
     */
    private ExecutorService mTask = Executors.newSingleThreadExecutor();

    private static HDLibrary mLib;

    /**
     * True only while the latest sync operation reports Doing; a null, finished or cancelled
     * operation gives false.
     */
    public boolean isSynchronizing() {
        AsyncOperation op = mSyncOp.get();
        if (op == null) {
            return false;
        }

        if (op.getState() == AsyncOperation.Doing) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requests cancellation of the latest sync operation, then blocks the calling thread while
     * polling its state for about one second at most. Returns at once when there is no operation
     * or it is not in the Doing state.
     */
    public void synchronizeOperationCancel() {
        nolog.log();
        AsyncOperation op = mSyncOp.get();
        if (op == null) {
            return;
        }

        if (op.getState() != AsyncOperation.Doing) {
            return;
        }

        op.cancel();
        // 最大１秒間待つ
        try {
            int state = op.getState();
            // Ten polls 100 ms apart give the one-second limit. The loop stops early on Finished
            // or FinishedByCancellation; after the tenth sleep it returns whatever state was
            // reached.
            for (int i = 0; i < 10; i++) {
                if (state == AsyncOperation.Finished) {
                    break;
                }
                if (state == AsyncOperation.FinishedByCancellation) {
                    break;
                }
                Thread.sleep(100);
                state = op.getState();
                String log = "state = " + state;
                nolog.log();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag set allowed for sync flags; flag = true lets values be combined bitwise.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true, value = {
            kSyncOperationFlagCheckRemovedFiles
    })
    @interface SYNC_OPERATION_FLAG_TYPE{
    }

    /**
     * Bit 0 of the sync flags.
     */
    public static final int kSyncOperationFlagCheckRemovedFiles = 0x01;

    /**
     * Starts a sync of the given folders with the given flags and records it, so isSynchronizing
     * and synchronizeOperationCancel see the new operation.
     */
    public AsyncOperation synchronizeContentsAsync(String[] dirs, boolean recursive, int flags, IHDLibraryExecuteCallback callback) {
        AsyncOperation op = mSyncOp.get();
        // A running sync is cancelled without waiting for it to stop; an operation in any other
        // state is simply replaced.
        if (op != null && op.getState() == AsyncOperation.Doing) {
            op.cancel();
        }
        op = synchronizeContentsAsyncEx(mNativeContext, dirs, recursive, flags, callback);
        mSyncOp.set(op);
        return op;
    }

    /**
     * Same as the four-argument form with flags 0, so kSyncOperationFlagCheckRemovedFiles is not
     * set.
     */
    @Deprecated
    public AsyncOperation synchronizeContentsAsync(String[] dirs, boolean recursive, IHDLibraryExecuteCallback callback) {
        return synchronizeContentsAsync(dirs, recursive, 0, callback);
    }

    public AsyncOperation initializeDatabaseAsync(String dim, IHDLibraryInitializeCallback callback) {
        return initializeDatabaseAsync(mNativeContext, dim, callback);
    }

    public int getContentsCount() {
        return getContentsCount(mNativeContext);
    }

    public int getSequenceNumber() {
        return sequenceNumber(mNativeContext);
    }

    public int updateSequenceNumber() {
        return updateSequenceNumber(mNativeContext);
    }

    /**
     * Like the other read queries, it answers a denied storage permission with a posted dummy
     * operation, so the callback still runs once, with status 0 and an empty list.
     */
    public AsyncOperation readDirectoryAsync(String filePath, @FILE_READER_OPTION_FLAG_TYPE int flags, IHDLibraryCallback callback) {
        if (canReadExternalStorage() == false)
            return startDummyOperation(callback);

        return readDirectoryAsync(mNativeContext, filePath, flags, callback);
    }

    /**
     * limit, offset and cacheMaxAge are boxed, so callers may pass null; the values go to native
     * unchanged.
     */
    public AsyncOperation getArtistsAsync(String sortOrder, Long limit, Long offset, Long cacheMaxAge, IHDLibraryCallback callback) {
        if (canReadExternalStorage() == false)
            return startDummyOperation(callback);

        return artistsAsync(mNativeContext, sortOrder, limit, offset, cacheMaxAge, callback);
    }

    public AsyncOperation getSearchArtistsAsync(String keyword, IHDLibraryCallback callback) {
        if (canReadExternalStorage() == false)
            return startDummyOperation(callback);

        return searchArtistsAsync(mNativeContext, keyword, callback);
    }

    public AsyncOperation getAlbumArtistsAsync(String sortOrder, IHDLibraryCallback callback) {
        if (canReadExternalStorage() == false)
            return startDummyOperation(callback);
        return albumArtistsAsync(mNativeContext, sortOrder, callback);
    }

    public AsyncOperation getSearchAlbumArtistsAsync(String keyword, IHDLibraryCallback callback) {
        if (canReadExternalStorage() == false)
            return startDummyOperation(callback);

        return searchAlbumArtistsAsync(mNativeContext, keyword, callback);
    }

    /**
     * These results are also what getPlaylistsAsync compares against media-store playlist paths.
     */
    public AsyncOperation getExternalPlaylistsAsync(String sortOrder, IHDLibraryCallback callback) {
        if (canReadExternalStorage() == false)
            return startDummyOperation(callback);

        return externalPlaylistsAsync(mNativeContext, sortOrder, callback);
    }

    /*
     * 再生リストを読み込む。 orgCallback
     * は、実際にデータを取得した後に呼ばれるコールバック。
     */
    public AsyncOperation getPlaylistsAsync(String keyword, final String sortOrder, final IHDLibraryCallback orgCallback) {
        // When permission is denied, orgCallback gets an empty list and none of the three steps
        // below runs.
        if (canReadExternalStorage() == false)
            return startDummyOperation(orgCallback);

        // list0 collects results from every step and is the list orgCallback receives; the status
        // from the first step is not passed on.
        final MediaItemList list0 = new MediaItemList();

        IHDLibraryCallback callback = new IHDLibraryCallback() {
            public void callback(int status, MediaItemList mediaItemList) {

                list0.add(mediaItemList);

                // The second query starts from inside the first query's callback, so the steps run
                // in sequence.
                getExternalPlaylistsAsync(sortOrder, new IHDLibraryCallback() {
                    @Override
                    public void callback(int status, MediaItemList mediaItemList) {
                        list0.add(mediaItemList);

                        // Android内部の再生リストを末尾に追加する
                        Context sharedContext = ObmelioLibrary.getContext();
                        // Passing the external list as the exclusion set drops media-store
                        // playlists with the same file path, so a playlist file already known
                        // there is not listed twice.
                        loadAndroidPlaylist(sharedContext, list0, mediaItemList);

                        // 呼び出し元のオリジナルコールバックを呼び出す
                        orgCallback.callback(status, list0);
                    }
                });
            }
        };

        // The returned operation is the first native query's; the later steps are started from
        // callbacks and are not returned to the caller.
        return playlistsAsync(mNativeContext, keyword, sortOrder, callback);
    }

    /**
     * The same native playlist query without the external and media-store steps; results go
     * straight to orgCallback.
     */
    public AsyncOperation getPlaylistsWithoutAndroidPlaylistAsync(String keyword, final String sortOrder,
                                                                  final IHDLibraryCallback orgCallback) {
        if (canReadExternalStorage() == false)
            return startDummyOperation(orgCallback);
        return playlistsAsync(mNativeContext, keyword, sortOrder, orgCallback);
    }

    public AsyncOperation getSearchPlaylistsAsync(String keyword, final IHDLibraryCallback callback) {
        if (canReadExternalStorage() == false)
            return startDummyOperation(callback);

        return searchPlaylistsAsync(mNativeContext, keyword, callback);
    }

    /**
     * IDs with the top bit set came from loadAndroidPlaylist and are served from the media store
     * on a posted operation. All others, including null, go to the native contents query.
     */
    public AsyncOperation getPlaylistContentsAsync(final Long playlistId, IHDLibraryCallback callbackObj) {
        if (canReadExternalStorage() == false)
            return startDummyOperation(callbackObj);

        final IHDLibraryCallback callback = callbackObj;
        if ((playlistId != null) && ((playlistId.longValue() & kAndroidPlaylistIDMask) != 0)) {
            // Clears the tag bit: 0x8000000000000005 becomes 5, the media-store playlist ID.
            final long id = playlistId &~ kAndroidPlaylistIDMask;
            return postAsync(new IHDLibraryRunnable() {
                public void run(AsyncOperation operation) {
                    String log = "id=" + id;
                    nolog.log();
                    MediaItemList list = new MediaItemList();

                    Context sharedContext = ObmelioLibrary.getContext();
                    loadPlaylistItems(sharedContext, id, list);

                    // Status is 0 whether or not members were found, because loadPlaylistItems
                    // reports no failures; an empty list can also come from a read error.
                    callback.callback(0, list);
                }
            });
        }

        return playlistContentsAsync(mNativeContext, playlistId, callback);
    }

    public AsyncOperation getPlaylistContentsArtWork(final Long contentId, long albumId, IHDLibraryCallback callback) {
        return getPlaylistContentsArtWork(mNativeContext, contentId, albumId, callback);
    }

    public AsyncOperation getAlbumsAsync(String sortOrder, Long limit, IHDLibraryCallback callback) {
        if (canReadExternalStorage() == false)
            return startDummyOperation(callback);

        return albumsAsync(mNativeContext, sortOrder, limit, callback);
    }

    /**
     * Same as the fuller overload with sortFieldId null.
     */
    public AsyncOperation getArtistAlbumsAsync(Long artistId, Long limit, Long offset, Long cacheMaxAge, IHDLibraryCallback callback) {
        return getArtistAlbumsAsync(artistId, null, limit, offset, cacheMaxAge, callback);
    }

    public AsyncOperation getArtistAlbumsAsync(Long artistId, Long sortFieldId, Long limit, Long offset, Long cacheMaxAge, IHDLibraryCallback callback) {
        if (canReadExternalStorage() == false)
            return startDummyOperation(callback);

        return artistAlbumsAsync(mNativeContext, artistId, sortFieldId, limit, offset, cacheMaxAge, callback);
    }

    public AsyncOperation getSearchAlbumsAsync(String keyword, IHDLibraryCallback callback) {
        if (canReadExternalStorage() == false)
            return startDummyOperation(callback);

        return searchAlbumsAsync(mNativeContext, keyword, callback);
    }

    /**
     * Same as the fuller overload with filterId null.
     */
    public AsyncOperation getAlbumContentsAsync(Long id, Long artistId, Long cacheMaxAge, Long limit, Long offset, String sortOrder, Long sortDirection,
                                                IHDLibraryCallback callback) {

        return getAlbumContentsAsync(id, artistId, cacheMaxAge, limit, offset, null, sortOrder, sortDirection, callback);
    }

    public AsyncOperation getAlbumContentsAsync(Long id, Long artistId, Long cacheMaxAge, Long limit, Long offset, Long filterId, String sortOrder,
                                                Long sortDirection, IHDLibraryCallback callback) {
        if (canReadExternalStorage() == false)
            return startDummyOperation(callback);

        return albumContentsAsync(mNativeContext, id, artistId, cacheMaxAge, limit, offset, filterId, sortOrder, sortDirection, callback);
    }

    public AsyncOperation getSearchAlbumContentsAsync(String filterKeyword, String sortOrder, IHDLibraryCallback callback) {
        if (canReadExternalStorage() == false)
            return startDummyOperation(callback);

        return searchAlbumContentsAsync(mNativeContext, filterKeyword, sortOrder, callback);
    }

    public AsyncOperation getGenresAsync(final String sortOrder, IHDLibraryCallback orgCallback) {

        if (canReadExternalStorage() == false)
            return startDummyOperation(orgCallback);

        return genresAsync(mNativeContext, sortOrder, orgCallback);
    }

    public AsyncOperation getSearchGenresAsync(final String keyword, IHDLibraryCallback callback) {
        if (canReadExternalStorage() == false)
            return startDummyOperation(callback);
        return searchGenresAsync(mNativeContext, keyword, callback);
    }

    public AsyncOperation getComposersAsync(final String sortOrder, IHDLibraryCallback orgCallback) {

        if (canReadExternalStorage() == false)
            return startDummyOperation(orgCallback);
        return composersAsync(mNativeContext, sortOrder, orgCallback);
    }

    public AsyncOperation getSearchComposersAsync(final String keyword, IHDLibraryCallback callback) {
        if (canReadExternalStorage() == false)
            return startDummyOperation(callback);
        return searchComposersAsync(mNativeContext, keyword, callback);
    }

    public AsyncOperation getFormatsAsync(final String sortOrder, IHDLibraryCallback orgCallback) {

        if (canReadExternalStorage() == false)
            return startDummyOperation(orgCallback);
        return formatsAsync(mNativeContext, sortOrder, orgCallback);
    }

    public AsyncOperation getCompilationsAsync(String sortOrder, IHDLibraryCallback callback) {

        if (canReadExternalStorage() == false)
            return startDummyOperation(callback);
        return compilationsAsync(mNativeContext, sortOrder, callback);
    }

    public AsyncOperation getSearchCompilationsAsync(final String keyword, IHDLibraryCallback callback) {
        if (canReadExternalStorage() == false)
            return startDummyOperation(callback);
        return searchCompilationsAsync(mNativeContext, keyword, callback);
    }

    /**
     * This and the following delete and edit methods forward to native without the
     * storage-permission check used by the read queries.
     */
    public AsyncOperation deleteContentAsync(final long contentId, IHDLibraryExecuteCallback callback) {
        return deleteContentAsync(mNativeContext, contentId, callback);
    }

    public AsyncOperation deleteAlbumAsync(final long albumId, IHDLibraryExecuteCallback callback) {
        return deleteAlbumAsync(mNativeContext, albumId, callback);
    }

    public AsyncOperation deleteAlbumContentAsync(long contentId, long albumId, IHDLibraryExecuteCallback callback) {
        return deleteAlbumContentAsync(mNativeContext, contentId, albumId, callback);
    }

    public AsyncOperation deleteArtistAsync(long artistId, IHDLibraryExecuteCallback callback) {
        return deleteArtistAsync(mNativeContext, artistId, callback);
    }

    public AsyncOperation deleteAlbumArtistAsync(long artistId, IHDLibraryExecuteCallback callback) {
        return deleteAlbumArtistAsync(mNativeContext, artistId, callback);
    }

    public AsyncOperation deletePlaylistAsync(final long playlistId, IHDLibraryExecuteCallback callback) {
        return deletePlaylistAsync(mNativeContext, playlistId, callback);
    }

    public AsyncOperation deletePlaylistContentAsync(final long playlistId, IHDLibraryExecuteCallback callback) {
        return deletePlaylistContentAsync(mNativeContext, playlistId, callback);
    }

    public AsyncOperation deletePlaylistArtAsync(long artId, IHDLibraryExecuteCallback callback) {
        return deletePlaylistArtAsync(mNativeContext, artId, callback);
    }

    public AsyncOperation editPlaylistNameAsync(long playlistId, String name, IHDLibraryExecuteCallback callback) {
        return editPlaylistNameAsync(mNativeContext, playlistId, name, callback);
    }


    /**
     * Changes the play order in the play list.
     */
    public AsyncOperation movePlaylistContentPlayOrderAsync(long playlistContentId, long position, IHDLibraryExecuteCallback callback) {
        return movePlaylistContentPlayOrderAsync(mNativeContext, playlistContentId, position, callback);
    }


    /**
     * Changes the sort order in the play list.
     */
    public AsyncOperation movePlaylistSortOrderAsync(long playlistId, long position, IHDLibraryExecuteCallback callback) {
        return movePlaylistSortOrderAsync(mNativeContext, playlistId, position, callback);
    }

    /**
     * Returns the editor object the native layer provides for the current handle.
     */
    public PlaylistEditor getPlaylistEditor() {
        return jniGetPlaylistEditor(mNativeContext);
    }

    /**
     * Passes the list's native handle rather than the Java list; this overload sends false as the
     * last-operation flag.
     */
    public AsyncOperation setPlaylistAsync(final String playlistName, MediaItemList mediaItemList, IHDLibraryExecuteCallback callback) {
        return enterPlaylistAync(mNativeContext, playlistName, false, mediaItemList.mNativeContext, callback);
    }

    public AsyncOperation setPlaylistAsync(final String playlistName, boolean lastOperation, MediaItemList mediaItemList, IHDLibraryExecuteCallback callback) {
        return enterPlaylistAync(mNativeContext, playlistName, lastOperation, mediaItemList.mNativeContext, callback);
    }

    public AsyncOperation addContentsToPlaylist(long targetPlaylistId, long sourcePlaylistId, IHDLibraryExecuteCallback callback) {
        return addPlaylistToPlaylist(mNativeContext, targetPlaylistId, sourcePlaylistId, callback);
    }

    /**
     * Wraps the single item in a new one-element list and reuses the list overload.
     */
    public AsyncOperation addContentsToPlaylist(long playlistId, MediaItem mediaItemToBeAdded, IHDLibraryExecuteCallback callback) {
        MediaItemList list = new MediaItemList();
        list.add(mediaItemToBeAdded);
        return addContentsToPlaylist(playlistId, list, callback);
    }

    public AsyncOperation addContentsToPlaylist(long playlistId, MediaItemList mediaItemListToBeAdded, IHDLibraryExecuteCallback callback) {
        return addContentToPlaylist(mNativeContext, playlistId, mediaItemListToBeAdded.mNativeContext, callback);
    }

    /**
     * The boxed IDs may be null; they reach native unchanged, together with the settings string.
     */
    public AsyncOperation addContentsToPlaylist(long playlistId, Long contentId,
                                                Long albumId, Long artistId, Long albumArtistId, Long genreId,
                                                Long composerId, Long formatId, String playlistAdditionSettings,
                                                IHDLibraryExecuteCallback callback) {
        return addContentsToPlaylist(mNativeContext, playlistId, contentId, albumId, artistId, albumArtistId, genreId, composerId, formatId,
                playlistAdditionSettings, callback);
    }

    /**
     * Same as the fuller overload with albumArtistId null.
     */
    public AsyncOperation addContentsToPlaylist(long playlistId, Long contentId,
                                                Long albumId, Long artistId, Long genreId, Long composerId, Long formatId,
                                                String playlistAdditionSettings, IHDLibraryExecuteCallback callback) {
        return addContentsToPlaylist(playlistId, contentId, albumId, artistId, null, genreId, composerId, formatId,
                playlistAdditionSettings, callback);
    }

    public AsyncOperation addPlaylistContentToPlaylist(long playlistId, Long playlistContentId, IHDLibraryExecuteCallback callback) {
        return addPlaylistContentToPlaylist(mNativeContext, playlistId, playlistContentId, callback);
    }


    public AsyncOperation createPlaylist(String playlistName, ICreatePlaylistCallback callback) {
        return createPlaylist(mNativeContext, playlistName, callback);
    }

    public AsyncOperation enterPlaylistArts(long playlistId, String filePath, IEnterPlaylistArtCalllback callback) {
        return enterPlaylistArts(mNativeContext, playlistId, filePath, callback);
    }

    /**
     * Queues a one-time background start on the single executor thread: album-art loading begins,
     * then the native service starts. Later calls return at once. A call made while the handle is
     * 0 returns without marking the service active, so a later call can still start it.
     */
    public void startService() {
        synchronized (mLock) {
            if (mIsActive == true)
                return;

            if (mNativeContext == 0)
                return;

            mTask.execute(new Runnable() {

                @Override
                public void run() {
                    Context sharedContext = ObmelioLibrary.getContext();
                    AlbumartFinder.loadAsync(sharedContext);
                    jniStartService(mNativeContext);
                }
            });
            // The flag is set when the task is queued, before it runs.
            mIsActive = true;
        }
    }

    /**
     * Gives permission-denied callers the same asynchronous shape as a real query: on the posted
     * operation the callback gets status 0 and a new empty list, and then the operation is marked
     * finished.
     */
    private AsyncOperation startDummyOperation(IHDLibraryCallback callback) {
        final IHDLibraryCallback originalCallback = callback;
        return postAsync(new IHDLibraryRunnable() {
            @Override
            public void run(AsyncOperation operation) {
                originalCallback.callback(0, new MediaItemList());
                operation.finish();
            }
        });
    }

    /**
     * Without a shared context the check cannot run, so reading is allowed; otherwise the result
     * follows the READ_EXTERNAL_STORAGE grant.
     */
    private boolean canReadExternalStorage() {
        Context sharedContext = ObmelioLibrary.getContext();
        if (sharedContext == null) {
            return true;
        } else {
            int r = ContextCompat.checkSelfPermission(sharedContext, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            if (r != PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Returns null and starts nothing when there is no external storage directory. Otherwise the
     * native backup writes into the backup folder and receives the device model. The wrapper
     * callback then scans every entry in that folder so the media store lists it, and afterwards
     * calls the caller's callback.
     */
    @Nullable
    public AsyncOperation backupPlaylistAsync(@Nullable IHDLibraryExecuteCallback executeCallback) {
        File sd = Environment.getExternalStorageDirectory();
        if (sd == null) {
            return null;
        }
        final String outputDir = sd.getAbsolutePath() + PLAYLIST_BACKUP_DIR;
        return backupPlaylistAsync(mNativeContext, outputDir, Build.MODEL,
                new IHDLibraryExecuteCallback() {
                    public void callback(boolean success, int statusCode) {
                        // The do/while(false) lets each missing prerequisite break out of the scan
                        // step while still reaching the caller's callback below.
                        do {
                            Context sharedContext = ObmelioLibrary.getContext();
                            if (sharedContext == null) {
                                break;
                            }
                            if (sharedContext.getContentResolver() == null) {
                                break;
                            }

                            File backupDir = new File(outputDir);
                            File[] files = backupDir.listFiles();
                            if (files == null) {
                                break;
                            }

                            // Holds one path per folder entry; listFiles returns subfolders as
                            // well as files, so both are scanned.
                            String paths[] = new String[files.length];
                            for (int index = 0; index < files.length; ++index) {
                                paths[index] = files[index].getAbsolutePath();
                            }
                            MediaScannerConnection.scanFile(sharedContext,
                                    paths,
                                    null,
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                            String format = "onScanCompleted: path=" + path + ", uri=" + uri;
                                            nolog.log();
                                        }
                                    });
                        } while (false);

                        // The caller learns the native backup result whether or not the scan ran;
                        // the scan itself finishes later, on its own callback.
                        if (executeCallback != null) {
                            executeCallback.callback(success, statusCode);
                        }
                    }
                });
    }

    /**
     * Restores from the restore folder when it holds any entry and from the backup folder
     * otherwise; returns null when there is no external storage directory.
     */
    @Nullable
    public AsyncOperation restorePlaylistAsync(@Nullable IHDLibraryExecuteCallback executeCallback) {
        File sd = Environment.getExternalStorageDirectory();
        if (sd == null) {
            return null;
        }
        File restoreFolder = new File(sd.getAbsolutePath() + PLAYLIST_RESTORE_DIR);
        File[] restoreFiles = restoreFolder.listFiles();
        // A missing folder gives null from listFiles and an empty one a zero-length array. Both
        // fall back to the backup folder with the move flag false and forward the restore result
        // directly.
        if ((restoreFiles == null)||(restoreFiles.length == 0)) {
            File backupFolder = new File(sd.getAbsolutePath() + PLAYLIST_BACKUP_DIR);
            return restorePlaylistAsync(mNativeContext, backupFolder.getAbsolutePath(), false, new IHDLibraryExecuteCallback() {
                public void callback(boolean b, int i) {
                    if (executeCallback != null) {
                        executeCallback.callback(b, i);
                    }
                }
            });
        }
        // With the move flag true, the restore's own success and status are dropped: on completion
        // a fresh backup starts, and the caller's callback receives that backup's result instead.
        // If that backup returns null because storage is gone, the caller's callback is not
        // called.
        return restorePlaylistAsync(mNativeContext, restoreFolder.getAbsolutePath(), true, new IHDLibraryExecuteCallback() {
            public void callback(boolean b, int i) {
                backupPlaylistAsync(executeCallback);
            }
        });
    }

    /**
     * Returns the newest modification time among entries in the backup folder, or null when
     * storage, folder or entries are missing. For entries modified at 1000 and 5000 ms it returns
     * a Date of 5000; if every entry reports 0, the result is the epoch.
     */
    @Nullable
    public Date getLastBackupDate() {
        File sd = Environment.getExternalStorageDirectory();
        if (sd == null) {
            return null;
        }
        File backupFolder = new File(sd.getAbsolutePath() + PLAYLIST_BACKUP_DIR);
        File[] backupFiles = backupFolder.listFiles();
        if (backupFiles == null) {
            return null;
        }
        if (backupFiles.length == 0) {
            return null;
        }

        long lastModified = 0L;
        for (File file : backupFiles) {
            long modified = file.lastModified();
            if (modified > lastModified) {
                lastModified = modified;
            }
        }

        return new Date(lastModified);
    }

    /**
     * Releases the native handle at collection time if dispose was never called; because dispose
     * zeroes the handle, an earlier explicit call means nothing is released twice.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            dispose();
        } finally {
            super.finalize();
        }
    }

    /**
     * Zeroing the handle after jniDispose makes repeated calls skip the native release, and
     * startService returns early afterwards because the handle is 0. The executor shutdown lets an
     * already queued start finish.
     */
    public void dispose() {
        if (mNativeContext != 0) {
            jniDispose(mNativeContext);
            mNativeContext = 0;
        }
        mTask.shutdown();
    }


    /**
     * Runs a Java task through the native engine's queue and returns its operation; the
     * media-store reads and the dummy operations both use it.
     */
    protected AsyncOperation postAsync(IHDLibraryRunnable runnable) {
        return postAsync(mNativeContext, runnable);
    }

    /**
     * Initialize for remote usage
     */
    void initializeForRemote(String path) {
        initializeForRemote(mNativeContext, path);
    }

    // native implements
    private native long jniNewContext();

    /**
     * Expects a live handle; dispose guards this by skipping the call once the handle is 0.
     */
    private native void jniDispose(long nativeContext);

    private native void jniStartService(long nativeContext);

    private native AsyncOperation postAsync(long nativeContext, IHDLibraryRunnable runnable);

    private native void initializeForRemote(long nativeContext, String path);

    private native AsyncOperation readDirectoryAsync(long nativeContext, String path, @FILE_READER_OPTION_FLAG_TYPE int flags, IHDLibraryCallback callback);

    private native AsyncOperation synchronizeContentsAsync(long nativeContext, String path, boolean recursive, IHDLibraryExecuteCallback callback);

    /**
     * Takes several folders and a flag set, unlike the single-path form above.
     */
    private native AsyncOperation synchronizeContentsAsyncEx(long nativeContext, String[] path, boolean isEnabledRecursive, int flag,
                                                             IHDLibraryExecuteCallback callback);

    private native AsyncOperation initializeDatabaseAsync(long nativeContext, String path, IHDLibraryInitializeCallback callback);

    private native int getContentsCount(long nativeContext);

    private native int sequenceNumber(long nativeContext);

    private native int updateSequenceNumber(long nativeContext);

    private native AsyncOperation artistsAsync(long nativeContext, String sortOrder, Long limit, Long offset, Long cacheMaxAge, IHDLibraryCallback callback);

    private native AsyncOperation searchArtistsAsync(long nativeContext, String keyword, IHDLibraryCallback callback);

    private native AsyncOperation albumArtistsAsync(long nativeContext, String sortOrder, IHDLibraryCallback callback);

    private native AsyncOperation searchAlbumArtistsAsync(long nativeContext, String keyword, IHDLibraryCallback callback);

    private native AsyncOperation externalPlaylistsAsync(long nativeContext, String sortOrder, IHDLibraryCallback callback);

    private native AsyncOperation playlistsAsync(long nativeContext, String keyword, String sortOrder, IHDLibraryCallback callback);

    private native AsyncOperation searchPlaylistsAsync(long nativeContext, String keyword, IHDLibraryCallback callback);

    private native AsyncOperation playlistContentsAsync(long nativeContext, Long playlistId, IHDLibraryCallback callback);

    /**
     * model receives Build.MODEL from backupPlaylistAsync.
     */
    private native AsyncOperation backupPlaylistAsync(long nativeContext, String path, String model, IHDLibraryExecuteCallback callback);

    private native AsyncOperation addContentToPlaylist(long nativeContext, long playlistId, long mediaItemListObject,
                                                       IHDLibraryExecuteCallback callback);

    private native AsyncOperation addContentsToPlaylist(long nativeContext, long playlistId, Long contentId, Long albumId,
                                                        Long artistId, Long albumArtistId, Long genreId, Long composerId, Long formatId,
                                                        String playlistAdditionSettings, IHDLibraryExecuteCallback callback);

    private native AsyncOperation addPlaylistToPlaylist(long nativeContext, long targetPlaylistId,
                                                        long sourcePlaylistId, IHDLibraryExecuteCallback callback);

    private native AsyncOperation addPlaylistContentToPlaylist(long nativeContext, long playlistId,
                                                               Long playlistContentId, IHDLibraryExecuteCallback callback);

    private native AsyncOperation albumsAsync(long nativeContext, String sortOrder, Long offset, IHDLibraryCallback callback);

    private native AsyncOperation artistAlbumsAsync(long nativeContext, Long artistId, Long sortFieldId, Long limit, Long offset, Long sortType, IHDLibraryCallback callback);

    private native AsyncOperation albumContentsAsync(long nativeContext, Long id, Long artistId, Long cacheMaxAge, Long limit, Long offset,
                                                     Long filterId, String sortOrder, Long sortType, IHDLibraryCallback callback);

    private native AsyncOperation searchAlbumsAsync(long nativeContext, String keyword, IHDLibraryCallback callback);

    private native AsyncOperation searchAlbumContentsAsync(long nativeContext, String keyword, String sortOrder, IHDLibraryCallback callback);

    private native AsyncOperation genresAsync(long nativeContext, String sortOrder, IHDLibraryCallback callback);

    private native AsyncOperation searchGenresAsync(long nativeContext, String keyword, IHDLibraryCallback callback);

    private native AsyncOperation composersAsync(long nativeContext, String sortOrder, IHDLibraryCallback callback);

    private native AsyncOperation searchComposersAsync(long nativeContext, String keyword, IHDLibraryCallback callback);

    private native AsyncOperation formatsAsync(long nativeContext, String sortOrder, IHDLibraryCallback callback);

    private native AsyncOperation compilationsAsync(long nativeContext, String sortOrder, IHDLibraryCallback callback);

    private native AsyncOperation searchCompilationsAsync(long nativeContext, String keyword, IHDLibraryCallback callback);

    private native AsyncOperation getPlaylistContentsArtWork(long nativeContext, Long ContentsID, long ReqBits, IHDLibraryCallback callback);

    private native AsyncOperation deleteContentAsync(long nativeContext, long contentId, IHDLibraryExecuteCallback callback);

    private native AsyncOperation deleteAlbumAsync(long nativeContext, long albumId, IHDLibraryExecuteCallback callback);

    private native AsyncOperation deleteArtistAsync(long nativeContext, long artistId, IHDLibraryExecuteCallback callback);

    private native AsyncOperation deleteAlbumArtistAsync(long nativeContext, long artistId, IHDLibraryExecuteCallback callback);

    private native AsyncOperation deletePlaylistAsync(long nativeContext, long playlistId, IHDLibraryExecuteCallback callback);

    private native AsyncOperation deletePlaylistContentAsync(long nativeContext, long contentId, IHDLibraryExecuteCallback callback);

    private native AsyncOperation deletePlaylistArtAsync(long nativeContext, long artId, IHDLibraryExecuteCallback callback);

    private native AsyncOperation editPlaylistNameAsync(long nativeContext, long playlistId, String playlistName, IHDLibraryExecuteCallback callback);

    private native AsyncOperation deleteAlbumContentAsync(long nativeContext, long contentId, long ids0, IHDLibraryExecuteCallback callback);

    private native AsyncOperation movePlaylistContentPlayOrderAsync(long nativeContext, long playlistId, long position,
                                                                    IHDLibraryExecuteCallback callback);

    private native AsyncOperation movePlaylistSortOrderAsync(long nativeContext, long playlistId, long position,
                                                             IHDLibraryExecuteCallback callback);

    private native PlaylistEditor jniGetPlaylistEditor(long nativeContext);

    /**
     * The list handle comes from MediaItemList.mNativeContext, and finalOperation carries the
     * caller's lastOperation flag, or false from the shorter overload.
     */
    private native AsyncOperation enterPlaylistAync(long nativeContext, String playlistName,
                                                    boolean finalOperation, long mediaItemListObject, IHDLibraryExecuteCallback callback);

    private native AsyncOperation createPlaylist(long nativeContext, String playlistName,
                                                 ICreatePlaylistCallback callback);

    private native AsyncOperation enterPlaylistArts(long nativeContext, long targetPlaylistId,
                                                    String imageFilePath, IEnterPlaylistArtCalllback callback);

    /**
     * isMove is true for the restore folder and false for the backup-folder fallback in
     * restorePlaylistAsync.
     */
    private native AsyncOperation restorePlaylistAsync(
            long nativeContext, String dirName, boolean isMove, IHDLibraryExecuteCallback callback);
}
