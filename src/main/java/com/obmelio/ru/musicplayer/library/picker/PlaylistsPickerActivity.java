/*
 * Serves two launch modes. With ACTION_VIEW, as sent by a playlist shortcut, it loads the
 * playlist's tracks into mItemList from the media store, the shared library or an external
 * playlist file, chosen by the intent's MIME type. It then starts and binds the player service,
 * and once connected hands the list to the player, opens the player screen and finishes. With any
 * other action it shows a playlist list, and a pick builds a shortcut result carrying the id, path
 * and type that ACTION_VIEW mode reads back. mItemList and mIsBound are shared by loading, the
 * service callback and onDestroy.
 */
package com.obmelio.ru.musicplayer.library.picker;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obmelio.AsyncOperation;
import com.obmelio.HDLibrary;
import com.obmelio.HDLibraryMP;
import com.obmelio.IHDLibraryCallback;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MediaItemProperty;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.library.AbsLibraryListFragment;
import com.obmelio.ru.musicplayer.library.PlaylistsListFragment;
import com.obmelio.ru.musicplayer.player.PlayerConst;
import com.obmelio.ru.musicplayer.service.IPlayerService;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.MusicPlayerServiceFactory;
import com.obmelio.ru.musicplayer.service.util.BindServiceUtil;
import com.obmelio.ru.musicplayer.util.ApplicationUiUtility;

import unnamed.nolog;

public class PlaylistsPickerActivity extends FragmentActivity implements
        AbsLibraryListFragment.OnPickItemListener {
    private static final String CLASS_NAME =
            "com.obmelio.ru.musicplayer.dap.library.picker.PlaylistsPickerActivity";
    private static final String TAG = "PlaylistsPickerActivity";
    /**
     * Extra keys written by setupShortcut into the shortcut intent and read back in onCreate; both
     * sides must use the same names.
     */
    private static final String PLAYLIST_ID = TAG + "_PlaylistId";
    private static final String EXTERNAL_PATH = TAG + "_ExternalPath";

    /**
     * Initial id until onCreate reads the shortcut extra; picker mode never changes it.
     */
    private static final long UNKNOWN_ID = -1;
    private long mPlaylistID = UNKNOWN_ID;
    private IPlaylistPlayer mBinder;
    private boolean mIsBound = false;
    /**
     * Filled by setPlayList, either directly or from a library callback; while it is null,
     * startMediaPlayActivity loads it first.
     */
    private MediaItemList mItemList = null;
    private Button mCancelButton = null;
    private String mExternalPath = null;
    private AsyncOperation mAsyncOperation = null;

    // Intent Type
    private static final String MIME_TYPE_HD_PLAYLIST = "com.obmelio.hdlibrary/playlist";
    /**
     * Shortcut intent types; setupShortcut sets one per playlist and setPlayList switches on them
     * to choose the loading source.
     */
    private static final String MIME_TYPE_EXTERNAL_PLAYLIST = "audio/x-mpegurl";
    private static final String MIME_TYPE_ANDROID_PLAYLIST = "vnd.android.cursor.dir/playlist";

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder that is not an IPlayerService leaves mBinder unset and the activity open.
            if ((service == null) || !(service instanceof IPlayerService)) {
                String msg = "cannot connect(" + name.toShortString() + ").";
                nolog.isLoggingEnabled();
            } else {
                IPlayerService srv = (IPlayerService) service;
                mBinder = srv.getPlaylistPlayer();
                // mIsBound is set before startMediaPlayActivity because that method hands the list
                // to the player only when bound.
                mIsBound = true;
                startMediaPlayActivity(mPlaylistID);
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Sets the result for the shortcut-creation caller without finishing; onPickItemListener
     * finishes afterwards. The inner intent reopens this activity with ACTION_VIEW and carries
     * what onCreate needs to reload the playlist.
     */
    private void setupShortcut(MediaItem item) {
        Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
        shortcutIntent.setComponent(new ComponentName(this, CLASS_NAME));

        // 110: playlist id
        long playlistId = item.getLong(MediaItemProperty.PlaylistID);
        shortcutIntent.putExtra(PLAYLIST_ID, playlistId);
        // Nonzero only when the id's top bit is set.
        long hdMask = playlistId & 0x8000000000000000L;
        // 148: playlist kind, 3: external playlist file
        if (item.getLong(MediaItemProperty.PlaylistType) == 3L) {
            // 136: file path
            shortcutIntent.putExtra(EXTERNAL_PATH, item.getString(MediaItemProperty.FilePath));
            // An external file keeps the raw id put above, since onCreate loads it by path.
            shortcutIntent.setType(MIME_TYPE_EXTERNAL_PLAYLIST);
        } else if (hdMask != 0) {
            // Clears the top bit and overwrites the extra put above, so 0x8000000000000005 is
            // stored as 5 with the Android playlist type.
            shortcutIntent.putExtra(PLAYLIST_ID, playlistId & 0x7fffffffffffffffL);
            shortcutIntent.setType(MIME_TYPE_ANDROID_PLAYLIST);
        } else {
            // Ids without the top bit are stored unchanged with the library's own playlist type.
            shortcutIntent.putExtra(PLAYLIST_ID, playlistId);
            shortcutIntent.setType(MIME_TYPE_HD_PLAYLIST);
        }

        Intent shortcutResultIntent = new Intent();
        // Standard launcher-shortcut extras: the inner intent, the playlist name as label and a
        // fixed icon resource.
        shortcutResultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        // 111: playlist name
        shortcutResultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                item.getString(MediaItemProperty.Playlist));
        shortcutResultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_playlist_shortcut));

        setResult(RESULT_OK, shortcutResultIntent);

    }

    /**
     * MusicPlayerActivityの起動
     *
     * @param plId プレイリストのID
     */
    private void startMediaPlayActivity(long plId) {
        // Loads the list here if the service connects before anything was loaded; with no intent
        // nothing can be loaded, so neither the player nor its screen is touched.
        if (mItemList == null) {
            Intent it = getIntent();
            if (it == null) {
                return;
            }
            setPlayList(plId, it, mExternalPath);
        }

        MediaItemList listNode = null;
        listNode = mItemList;
        // The list is handed over, starting at index 0, only when bound and non-empty; otherwise
        // the player screen still opens but no list is given to the player.
        if (mIsBound && listNode != null && listNode.getLength() > 0) {
            mBinder.getPlayer().setPlaylist(listNode, 0);
        }

        Intent intent = ApplicationUiUtility.getInstance(this).getPlayerActivityClass();
        // Clears any activities stacked above an existing player activity in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(PlayerConst.IS_LIST_SELECT, true);
        startActivity(intent);
    }

    /**
     * Starts the player service and, when the shared library is an HDLibraryMP, reconnects it
     * before binding.
     */
    private void bindMusicPlayerService() {
        Context cx = getApplicationContext();
        if (cx != null) {
            MusicPlayerServiceFactory.startService(cx, null, false);
            HDLibrary dbInstance = HDLibrary.getSharedLibrary();
            if (dbInstance instanceof HDLibraryMP) {
                ((HDLibraryMP) dbInstance).reconnectToService();
            }
        }
        // The bind result sets mIsBound so that onDestroy unbinds only after a successful bind;
        // onServiceConnected sets it again once connected.
        mIsBound = BindServiceUtil.bindToService(getApplicationContext(), mConnection);
    }

    /**
     * Column order here must match the positional reads in convertItem; adding or reordering a
     * column shifts every field read after it.
     */
    private static final String[] kPlaylistContentItemProjection = {
            MediaStore.Audio.Media._ID,                         // Id
            MediaStore.Audio.Media.TITLE,                       // Track Name
            MediaStore.Audio.Media.ARTIST,                      // Artist Name
            MediaStore.Audio.Media.ALBUM,                       // Album Name
            MediaStore.Audio.Media.TITLE_KEY,                   // Title(Key)
            MediaStore.Audio.Media.DURATION,                    // ms
            MediaStore.Audio.Media.MIME_TYPE,                   // mimeType
            MediaStore.Audio.Media.DATA,                        // path
            MediaStore.Audio.Media.SIZE,                        // file size
            MediaStore.Audio.Media.COMPOSER,                    // composer
            MediaStore.Audio.Media.YEAR                         // year
    };

    /**
     * プレイリスト取得
     * Intent からプレイリストIDや拡張子、ファイルパスなどから指定のプレイリストを取得します。
     */
    private void setPlayList(long plId, Intent data, String externalPath) {
        HDLibrary dbInstance = null;
        // Chooses the source by the intent's type; a type not listed here leaves mItemList
        // unchanged.
        switch (data.getType()) {
            case MIME_TYPE_ANDROID_PLAYLIST: {
                Cursor cursor = null;
                MediaItem myItem = null;
                MediaItemList retVal = new MediaItemList();
                ContentResolver resolver = getContentResolver();
                if (resolver == null) {
                    break;
                }
                // Members of the given playlist in the external media store, sorted by the members
                // table's default order.
                Uri uri = MediaStore.Audio.Playlists.Members
                        .getContentUri("external", plId);
                try {
                    cursor = resolver.query(uri, kPlaylistContentItemProjection, null,
                            null, MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);
                    // An empty query still sets mItemList to an empty list below, which onCreate
                    // treats as no data.
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            myItem = convertItem(cursor);
                            retVal.addItem(myItem);
                            myItem = null;
                        } while (cursor.moveToNext());
                    }
                } catch (SQLiteDiskIOException ex) {
                    // Query failures are swallowed, so rows read before the failure are kept and
                    // still assigned below.
                    nolog.isLoggingEnabled();
                } catch (Exception ex) {
                    nolog.isLoggingEnabled();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                mItemList = retVal;
                break;
            }

            case MIME_TYPE_HD_PLAYLIST: {
                dbInstance = HDLibrary.getSharedLibrary();
                // Without a shared library, mItemList stays as it was.
                if (dbInstance == null) {
                    break;
                }
                IHDLibraryCallback callback = new IHDLibraryCallback() {
                    @Override
                    public void callback(int result, MediaItemList list) {
                        MediaItemList retVal = new MediaItemList();
                        // Null items and items with an empty file path are dropped; the source
                        // list is read under its read lock, which finally releases even on an
                        // exception.
                        if (list != null && list.getLength() != 0) {
                            try {
                                list.rdLock();
                                int tmpMax = list.getLength();
                                MediaItem item;
                                String filePath;
                                for (int tmpNum = 0; tmpNum < tmpMax; tmpNum++) {
                                    item = list.get(tmpNum);
                                    filePath = "";
                                    if (item != null) {
                                        filePath = item
                                                .getString(MediaItemProperty.FilePath);
                                    }
                                    if (!filePath.isEmpty()) {
                                        retVal.addItem(item);
                                    }
                                }
                            } finally {
                                list.unlock();
                            }
                        }
                        mItemList = retVal;
                    }
                };
                // The callback writes mItemList; waiting on the returned operation lets onCreate
                // check the list right after setPlayList returns.
                AsyncOperation res = dbInstance.getPlaylistContentsAsync(plId, callback);
                res.waitForCompletion();
                break;
            }

            case MIME_TYPE_EXTERNAL_PLAYLIST: {
                dbInstance = HDLibrary.getSharedLibrary();
                // Without a library or a path there is nothing to read, so mItemList stays as it
                // was.
                if ((dbInstance == null) || (externalPath == null)) {
                    break;
                }
                IHDLibraryCallback callback = new IHDLibraryCallback() {
                    @Override
                    public void callback(int result, MediaItemList list) {
                        // The listing of the external file is taken as is, without the file-path
                        // filtering used for library playlists.
                        mItemList = list;
                    }
                };
                AsyncOperation res = dbInstance.readDirectoryAsync(externalPath, 1, callback);
                res.waitForCompletion();
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Cursorからアイテム生成
     * プレイリストに格納されているプレイリスト・カーソルを使用しアイテムを生成します。
     *
     * @param cursor カーソル
     * @return MediaItem
     */
    public MediaItem convertItem(Cursor cursor) {
        int column = 0;
        long mediaId;
        String title;
        String artist;
        String album;
        String titleKey;
        long duration;
        String mimeType;
        String filePath;
        long fileSize;
        String composer;
        int year;

        // Reads each column by position and advances the index, so the reads must follow
        // kPlaylistContentItemProjection's order.
        mediaId = cursor.getLong(column++);
        title = cursor.getString(column++);
        artist = cursor.getString(column++);
        album = cursor.getString(column++);
        titleKey = cursor.getString(column++);
        duration = cursor.getLong(column++);
        mimeType = cursor.getString(column++);
        filePath = cursor.getString(column++);
        fileSize = cursor.getLong(column++);
        composer = cursor.getString(column++);
        year = cursor.getInt(column++);

        MediaItem item = new MediaItem();

        item.setString(MediaItemProperty.ContentTitle, title);
        item.setString(MediaItemProperty.ContentTitleSection, titleKey);
        // The title doubles as the alias.
        item.setString(MediaItemProperty.Alias, title);
        item.setString(MediaItemProperty.Artist, artist);
        item.setString(MediaItemProperty.Album, album);
        // The store gives milliseconds and the item stores whole seconds, truncated, so 245678 ms
        // becomes 245.
        item.setLong(MediaItemProperty.Duration, (duration / 1000));
        item.setString(MediaItemProperty.MimeType, mimeType);
        item.setString(MediaItemProperty.FilePath, filePath);
        item.setLong(MediaItemProperty.FileSize, fileSize);
        item.setString(MediaItemProperty.Composer, composer);
        item.setLong(MediaItemProperty.Year, year);
        // Start and stop times are zero for every item read from the store.
        item.setLong(MediaItemProperty.StartTime, 0);
        item.setLong(MediaItemProperty.StopTime, 0);
        item.setLong(MediaItemProperty.ContentID, mediaId);

        return item;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing intent or action leaves neither mode to run, so the activity closes without
        // setting a result.
        if (intent == null) {
            nolog.isLoggingEnabled();
            finish();
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            nolog.isLoggingEnabled();
            finish();
            return;
        }
        // このActivity生成はPlayListShortcutからの指示。
        if (Intent.ACTION_VIEW.compareTo(action) == 0) {
            // A missing id extra gives 0, not UNKNOWN_ID.
            mPlaylistID = intent.getLongExtra(PLAYLIST_ID, 0L);
            // A shortcut without a type is treated as a media-store playlist, which also keeps
            // setPlayList's switch from getting a null type.
            if (intent.getType() == null) {
                intent.setType(MIME_TYPE_ANDROID_PLAYLIST);
            }
            mExternalPath = intent.getStringExtra(EXTERNAL_PATH);
            // Loads before binding, so an empty playlist is reported and the activity closes
            // without starting the service.
            setPlayList(mPlaylistID, intent, mExternalPath);
            if (mItemList != null && mItemList.getLength() > 0) {
                // The activity stays open until onServiceConnected opens the player screen and
                // finishes it.
                bindMusicPlayerService();
            } else { //データなし
                Toast.makeText(getApplicationContext(), getString(R.string.str_playlist_dialog_nodata), Toast.LENGTH_LONG).show();
                finish();
            }
        }
        // このActivity生成はPlayListショートカット作成からの指示。
        else {
            // Picker mode: the list fragment reports the chosen playlist through
            // onPickItemListener.
            setContentView(R.layout.activity_playlists_picker);
            //ユーザーが選択していない＆キャンセルを押したときの処理
            mCancelButton = (Button) findViewById(R.id.button_cancel);
            if (mCancelButton != null) {
                mCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
            }

            // On recreation the fragment manager restores the existing fragment, so one is added
            // only on first creation.
            if (savedInstanceState == null) {
                PlaylistsListFragment fragment = PlaylistsListFragment.selectPlaylist(this, 2);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment, "TEST PICKER").commit();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinds only when a bind succeeded, and clears the flag so the unbind is not repeated.
        if (mIsBound) {
            BindServiceUtil.unbindFromService(getApplicationContext(), mConnection);
            mIsBound = false;
        }
        super.onDestroy();
    }

    @Override
    public void onPickItemListener(AbsLibraryListFragment fragment, MediaItem mediaItem) {
        // The shortcut result is set before finishing so that the caller receives it.
        setupShortcut(mediaItem);
        this.finish();
    }

    /**
     * 共通表示の切替
     */
    public void shortcutAlert() {
        // Hides the playlist list, shows the message text and relabels Cancel as OK; it does
        // nothing if any of the three views is missing, and the button still returns
        // RESULT_CANCELED.
        FrameLayout ll = (FrameLayout) findViewById(R.id.content_fragment);
        TextView tv = (TextView) findViewById(R.id.text_view_dialog_message);
        if ((ll == null) || (tv == null) || (mCancelButton == null)) {
            return;
        }
        ll.setVisibility(View.GONE);
        tv.setVisibility(View.VISIBLE);
        mCancelButton.setText(getString(android.R.string.ok));
    }
}
