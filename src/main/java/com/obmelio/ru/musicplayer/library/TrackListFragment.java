/*
 * Lists the tracks of one album, optionally narrowed by artist, genre or composer, loading them
 * from the HD library or from the device MediaStore according to flags in the DB type. The base
 * fragment asks this class for an adapter, a query handler, menus and cache keys. MediaStore
 * cursors are turned into MediaItems by mConvertBlocks, and on completion the adapter and an album
 * header row are filled. Row and header clicks start playback, toggle multi-pick selections, or
 * open popup menus that queue, play next, add to a playlist or delete. Every position lookup
 * subtracts the ListView header count, because mHeaderView is added as a header.
 */
package com.obmelio.ru.musicplayer.library;

import android.content.AsyncQueryHandler;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.obmelio.AsyncOperation;
import com.obmelio.HDLibrary;
import com.obmelio.IHDLibraryCallback;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MediaItemProperty;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.library.query.AbsQueryHandler;
import com.obmelio.ru.musicplayer.library.query.ContentQueryHandler;
import com.obmelio.ru.musicplayer.library.query.HDLibraryQueryHandler;
import com.obmelio.ru.musicplayer.playlist.AddPlaylistCompletedMessage;
import com.obmelio.ru.musicplayer.playlist.AddPlaylistDialogFragment;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;

import java.util.ArrayList;
import java.util.List;

public class TrackListFragment extends AbsLibraryListFragment
        implements AddPlaylistDialogFragment.OnSelectedPlaylist {

    /**
     * Column order matters: mConvertBlocks reads each value by its index in this array, so adding,
     * removing or reordering a column means updating those cursor indexes too.
     */
    private static final String[] TRACK_ITEM_PROJECTION = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.TITLE_KEY,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.DATA,
            MediaStore.Video.Media.SIZE,
            MediaStore.Audio.Media.COMPOSER,
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.ALBUM_ID,
    };


    /**
     * The arguments carry the action and the DB parameters that getAction and getDBParam read
     * later.
     */
    public static TrackListFragment getInstance(Bundle args) {
        TrackListFragment f = new TrackListFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Album summary row placed above the tracks. It is inflated in onCreateView, added to the list
     * in onActivityCreated and filled by setTrackListAlbumRow when a load completes.
     */
    private View mHeaderView;

    @Override
    protected AbsLibraryListAdapter getLibraryListAdapter() {
        // The multi-pick action selects a row layout with a check mark; every other action uses
        // the adapter's default row.
        String action = getAction();
        AbsLibraryListAdapter adapter;
        if ("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(action)) {
            adapter = new TrackListAdapter(getListUtility(), R.layout.library_track_list_song_multichoice_row);
        } else {
            adapter = new TrackListAdapter(getListUtility());
        }
        return adapter;
    }

    @Override
    protected int getMenuResourceID(final int position) {
        // A position with no item, such as one past the end of the loaded list, yields 0, which
        // means no menu.
        MediaItem mediaItem = getMediaItem(position);
        if (mediaItem == null) return 0;

        int dbType = getDBType();
        int menuResourceID;
        // Only the HD source offers delete; the device source only offers queue actions; any other
        // flag yields no menu.
        if (compareFlag(dbType, 1)) { // HD
            menuResourceID = R.menu.popup_library_list_add_queue_and_delete;
        } else if (compareFlag(dbType, 2)) { // 本体
            menuResourceID = R.menu.popup_library_list_add_queue;
        } else {
            menuResourceID = 0;
        }
        return menuResourceID;
    }

    @Override
    protected AbsQueryHandler getQueryHandler() {
        AbsQueryHandler queryHandler;
        int dbType = getDBType();
        // HD source: every filter id is handed to the handler as read from the arguments, present
        // or not.
        if (compareFlag(dbType, 1)) { // HD
            queryHandler = HDLibraryQueryHandler.ContentsQueryHandler(
                    TrackListFragment.this,
                    getDBParam(AbsLibraryListFragment.PARAM_ALBUM_ID_KEY),
                    getDBParam(AbsLibraryListFragment.PARAM_GENRE_ID_KEY),
                    getDBParam(AbsLibraryListFragment.PARAM_COMPOSER_ID_KEY),
                    getDBParam(AbsLibraryListFragment.PARAM_FORMAT_ID_KEY),
                    getDBParam(AbsLibraryListFragment.PARAM_ARTIST_ID_KEY),
                    getDBParam(AbsLibraryListFragment.PARAM_ALBUM_ARTIST_ID_KEY),
                    1L);
        } else if (compareFlag(dbType, 2)) { // 本体
            // Device source: the ids are concatenated into the selection as plain text, so artist
            // 5 and album 12 give "artist_id=5 AND album_id=12".
            Long artistId = getDBParam(AbsLibraryListFragment.PARAM_ARTIST_ID_KEY);
            Long albumId = getDBParam(AbsLibraryListFragment.PARAM_ALBUM_ID_KEY);
            Long genreId = getDBParam(AbsLibraryListFragment.PARAM_GENRE_ID_KEY);
            String selection;
            if (genreId != null) {
                // With a genre, the query runs against that genre's members URI so only tracks of
                // the genre are returned, still filtered by artist and album and sorted by track
                // number.
                Uri uri = MediaStore.Audio.Genres.Members
                        .getContentUri("external", genreId);
                selection = "artist_id=" + artistId + " AND album_id=" + albumId;
                queryHandler = ContentQueryHandler.Handler(getActivity(),
                        0, uri,
                        TRACK_ITEM_PROJECTION, selection, null,
                        MediaStore.Audio.Genres.Members.TRACK, this, mConvertBlocks);
            } else {
                // Without a genre, the artist filter is added only when an artist id is present;
                // both cases sort by track number.
                if (artistId == null) {
                    selection = "album_id=" + albumId;
                    queryHandler = ContentQueryHandler.Handler(getActivity(),
                            0,
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            TRACK_ITEM_PROJECTION, selection, null,
                            MediaStore.Audio.Media.TRACK, this, mConvertBlocks);
                } else {
                    selection = "artist_id=" + artistId + " AND album_id=" + albumId;
                    queryHandler = ContentQueryHandler.Handler(getActivity(),
                            0,
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            TRACK_ITEM_PROJECTION, selection, null,
                            MediaStore.Audio.Media.TRACK, this, mConvertBlocks);
                }
            }
        } else {
            // An unrecognised DB type gives no handler.
            queryHandler = null;
        }
        return queryHandler;
    }

    @Override
    public void onStartQuery(AsyncQueryHandler queryHandler) {
    }

    @Override
    public void onStartQuery(AsyncTask<Void, Void, MediaItemList> asyncTask) {
    }

    @Override
    protected void onCompleteLoadMediaItemList(MediaItemList list) {
        // The list is set first so the compilation check and the header both see the new items;
        // notifyDataSetChanged then redraws the rows.
        AbsLibraryListAdapter adapter = (AbsLibraryListAdapter) getListAdapter();
        adapter.setMediaItemList(list);
        TrackListAdapter trackListAdapter = (TrackListAdapter)adapter;
        //　コンピレーションアルバムの場合はアーティスト名を表示する
        trackListAdapter.checkVisibleCompilationArtistName(list);

        getListUtility().setTrackListAlbumRow(mHeaderView, list);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onFailLoadMediaItemList(int token) {
    }

    @Override
    public AsyncOperation onStartQuery(HDLibrary hdLibrary, IHDLibraryCallback callback) {
        return null;
    }

    @Override
    protected String getCacheKey() {
        // The key is only the album id as text ("null" when absent), so lists of the same album
        // with different artist or genre filters share a key.
        return String.valueOf(getDBParam(AbsLibraryListFragment.PARAM_ALBUM_ID_KEY));
    }

    @Override
    public MediaItem onConvertItem(Cursor cursor) {
        // MediaStore rows are converted by mConvertBlocks, which is passed to the content handler,
        // so this per-row hook returns nothing.
        return null;
    }

    @Override
    protected void onDeleteContents() {
        // Dropping the cached list after a delete or check forces the next load to query again
        // instead of showing stale tracks.
        clearMediaItemListCache();

    }

    @Override
    protected void onCheckContents() {
        clearMediaItemListCache();

    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_album_track_list, container, false);
        // The header is inflated without a parent; it only becomes part of the list in
        // onActivityCreated, so it must exist before that call.
        mHeaderView = View.inflate(getActivity(), R.layout.library_track_list_album_row, null);

        return layout;

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        ListView listView = getListView();
        // The header is added before the superclass call so it is already in place while the base
        // class continues setting up the list.
        listView.addHeaderView(mHeaderView);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // ListView reports id -1 for header views, so a negative id means the album header was
        // clicked.
        if (id >= 0) {
            if ("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction())) {
                // The raw position is passed on because onItemChecked subtracts the header count
                // itself through getMediaItem.
                onItemChecked(position, l.getCheckedItemPositions().get(position));
            } else {
                int headerViewsCount = l.getHeaderViewsCount();
                // Converts a list position to a track index: with one header, clicking position 3
                // plays track index 2.
                position -= headerViewsCount;
                MediaItemList mediaItemList = getMediaItemList();
                startPlayerActivity(mediaItemList, position);
            }
        } else {
            onHeaderViewClick(v, position);
        }
    }

    @Override
    protected boolean onMenuItemSelected(int position, MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        MediaItem mediaItem = getMediaItem(position);
        // A missing item means the menu action is ignored and reported as unhandled.
        if (mediaItem == null) return false;
        switch (itemId) {
            case R.id.library_list_menu_add_playlist:
                // The fragment arguments are copied and the clicked track's content id is added,
                // so onSelectedPlaylist adds just this track.
                Bundle param = new Bundle(getArguments());
                param.putLong(AbsLibraryListFragment.PARAM_CONTENT_ID_KEY, mediaItem.getLong(MediaItemProperty.ContentID));
                showAddToPlayListDialog(param);
                break;
            case R.id.library_list_menu_delete:
                showRemoveDialogAt(position);
                break;
            case R.id.library_list_menu_replace_queue:
                replaceQueueList(mediaItem);
                break;
            case R.id.library_list_menu_play_next:
                insertItemToPlayNext(mediaItem);
                break;
            case R.id.library_list_menu_add_queue:
                addItem(mediaItem);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    protected void onItemChecked(int position, boolean checked) {
        MediaItem mediaItem = getMediaItem(position);
        Long id = mediaItem.getLong(MediaItemProperty.ContentID);
        // Records a single-song selection keyed by its CONTENT_ID, using type 0 and the song
        // order.
        onItemChecked(0, "CONTENT_ID = ?", ADD_PLAYLIST_SONG_ORDER,
                new String[]{String.valueOf(id)}, checked);
    }

    private MediaItem getMediaItem(int position) {
        MediaItemList mediaItemList = getMediaItemList();
        // Positions include the header rows: with one header, position 1 maps to item 0.
        return mediaItemList.get(position - getListView().getHeaderViewsCount());
    }

    private MediaItemList getMediaItemList() {
        AbsLibraryListAdapter adapter = (AbsLibraryListAdapter) getListAdapter();
        return adapter.getMediaItemList();
    }

    @Override
    protected boolean isItemChecked(int position) {
        // Without a multi-choice store nothing is checked. Otherwise it asks whether a selection
        // on this item's CONTENT_ID has been recorded, looking the item up through the adapter's
        // getItem at the given position.
        if (mMultiChoiseContent != null) {
            MediaItem mediaItem = (MediaItem) getListAdapter().getItem(position);
            Long id = mediaItem.getLong(MediaItemProperty.ContentID);
            return mMultiChoiseContent.isItemChecked("CONTENT_ID = ?",
                    new String[]{String.valueOf(id)});
        }
        return false;
    }

    @Override
    protected boolean isVisibleMenu(int position) {
        // Row menus are hidden while multi-picking, since a row click then toggles selection.
        return !"com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction());
    }

    @Override
    protected void onAllAddButtonClicked(int position) {
    }

    @Override
    protected void onAllDeleteButtonClicked(int position) {
    }

    @Override
    protected boolean onCommitRemovedAt(int position) {
        AbsLibraryListAdapter listAdapter = (AbsLibraryListAdapter) getListAdapter();
        // A count of one or less means this is the last track. The row is then left in place, and
        // true tells the caller the list is now empty.
        final boolean isDataEmpty = listAdapter.getCount() <= 1;
        // The content id is read before removeChildRow, because removing the row changes which
        // item sits at this position.
        Long contentId = getMediaItem(position).getLong(MediaItemProperty.ContentID);
        HDLibrary hdLibrary = getHDLibrary();
        if (!isDataEmpty) {
            removeChildRow(position);
        }
        // The library deletion runs asynchronously with no callback, so the list update above does
        // not wait for it.
        hdLibrary.deleteContentAsync(contentId, null);
        return isDataEmpty;
    }

    @Override
    protected void onAddedPlaylist() {

    }

    @Override
    protected void onUpdatedPlaylist() {

    }

    /**
     * Builds a parameterised selection for the whole album. Album 12 with genre 3 gives "ALBUM_ID
     * = ? AND GENRE_ID = ?" with params ["12", "3"]. Artist, genre and composer are appended only
     * when present, and nothing happens when either output is null.
     */
    private void getSelection(StringBuilder selection, List<String> param) {
        if (selection == null || param == null) return;
        final String and = " AND ";
        Long id = getDBParam(AbsLibraryListFragment.PARAM_ALBUM_ID_KEY);
        String columName = "ALBUM_ID";
        selection.append(columName).append(" = ?");
        param.add(String.valueOf(id.longValue()));
        // アーティスト
        id = getDBParam(AbsLibraryListFragment.PARAM_ARTIST_ID_KEY);
        if (id != null) {
            columName = "ARTIST_ID";
            selection.append(and).append(columName).append(" = ?");
            param.add(String.valueOf(id));
        }
        // ジャンル
        id = getDBParam(AbsLibraryListFragment.PARAM_GENRE_ID_KEY);
        if (id != null) {
            columName = "GENRE_ID";
            selection.append(and).append(columName).append(" = ?");
            param.add(String.valueOf(id));
        }
        // 作曲家
        id = getDBParam(AbsLibraryListFragment.PARAM_COMPOSER_ID_KEY);
        if (id != null) {
            columName = "COMPOSER_ID";
            selection.append(and).append(columName).append(" = ?");
            param.add(String.valueOf(id));
        }
    }

    @Override
    public void onSelectedPlaylist(Long id, String name, Bundle args) {
        // The ids come from the dialog's args. A row menu adds a content id; the header menu
        // passes only the fragment arguments, so the album, artist, genre and composer filters
        // describe what is added.
        Long albumId, artistId, genreId, composerId, rowId;
        albumId = getDBParam(args, AbsLibraryListFragment.PARAM_ALBUM_ID_KEY);
        artistId = getDBParam(args, AbsLibraryListFragment.PARAM_ARTIST_ID_KEY);
        genreId = getDBParam(args, AbsLibraryListFragment.PARAM_GENRE_ID_KEY);
        composerId = getDBParam(args, AbsLibraryListFragment.PARAM_COMPOSER_ID_KEY);
        rowId = getDBParam(args, AbsLibraryListFragment.PARAM_CONTENT_ID_KEY);
        // The completion message gets the playlist name so it can report the result once the
        // asynchronous add finishes.
        AddPlaylistCompletedMessage callback = new AddPlaylistCompletedMessage(getContext(), name);
        getHDLibrary().addContentsToPlaylist(id, rowId, albumId, artistId, genreId, composerId, null,
                ADD_PLAYLIST_ALBUM_ORDER, callback);
    }

    private void onHeaderViewClick(final View target, final int position) {
        final ListView listView = getListView();
        // The header is marked checked so it appears selected while the action runs; each branch
        // unchecks it afterwards.
        listView.setItemChecked(position, true);
        final View anchor = target.findViewById(android.R.id.text1);
        if ("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction())) {
            StringBuilder selection = new StringBuilder();
            List<String> param = new ArrayList<>();
            getSelection(selection, param);
            // In multi-pick, a header click records the whole filtered album with the album order,
            // then unchecks the header and requests a layout so the highlight is cleared at once.
            onItemChecked(0, selection.toString(), ADD_PLAYLIST_ALBUM_ORDER,
                    param.toArray(new String[0]), true);
            listView.setItemChecked(position, false);
            listView.requestLayout();
        } else {
            // The popup is anchored on the header's text1 view. It holds the HD menu with playlist
            // add, the device queue menu, or nothing when neither flag is set.
            PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
            int dbType = getDBType();
            if (compareFlag(dbType, 1)) {
                popupMenu.inflate(R.menu.popup_library_list_add_queue_and_add_playlist);
            } else if (compareFlag(dbType, 2)) {
                popupMenu.inflate(R.menu.popup_library_list_add_queue);
            }
            popupMenu.setOnMenuItemClickListener(mHeaderViewMenuItemClickListener);
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu popupMenu) {
                    // Clearing the check on dismiss covers both a chosen item and a cancelled
                    // popup.
                    listView.setItemChecked(position, false);
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Unlike the row menu, the header menu acts on the entire loaded track list rather than one
     * item.
     */
    private final PopupMenu.OnMenuItemClickListener mHeaderViewMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {

                switch (menuItem.getItemId()) {
                    case R.id.library_list_menu_replace_queue:
                        IPlaylistPlayer playlistPlayer = getPlaylistPlayer();
                        // Without a player nothing can be replaced, so the click is reported as
                        // unhandled.
                        if (playlistPlayer == null) return false;
                        // If the current queue is being edited, the user must confirm before it is
                        // overwritten; otherwise it is replaced at once.
                        if (playlistPlayer.isCurrentQueueEditing()) {
                            showOverwriteQueueConfirmationDialog(
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            replaceQueueList(getMediaItemList());
                                        }
                                    });
                        } else {
                            replaceQueueList(getMediaItemList());
                        }
                        break;
                    case R.id.library_list_menu_add_playlist:
                        // No content id is added, so the playlist receives the album as filtered
                        // by the fragment arguments.
                        Bundle param = new Bundle(getArguments());
                        showAddToPlayListDialog(param);
                        break;
                    case R.id.library_list_menu_play_next:
                        insertItemToPlayNext(getMediaItemList());
                        break;
                    case R.id.library_list_menu_add_queue:
                        addItem(getMediaItemList());
                        break;
                    default:
                        return false;
                }
                return true;
        }
    };

    /**
     * Selections are stored as type, selection, order and parameters; removal matches on type,
     * selection and parameters. Both are skipped when no multi-choice store exists.
     */
    private void onItemChecked(int type, String selection, String order, String[] param, boolean checked) {
        if (mMultiChoiseContent != null) {
            if (checked) {
                mMultiChoiseContent.putItem(type, selection, order, param);
            } else {
                mMultiChoiseContent.removeItem(type, selection, param);
            }
        }
    }
    private ContentQueryHandler.IConvertBlocks mConvertBlocks = new ContentQueryHandler.IConvertBlocks() {
        @Override
        public MediaItemList convertCursor(Cursor cursor) {
            // A null or empty cursor yields null instead of an empty list.
            if (cursor == null || !cursor.moveToFirst()) return null;
            MediaItemList result = null;
            try {
                result = new MediaItemList();
                do {
                    // Columns are read by their index in TRACK_ITEM_PROJECTION
                    long id = cursor.getLong(0);
                    String title = cursor.getString(1);
                    String artist = cursor.getString(2);
                    String album = cursor.getString(3);
                    String titleKey = cursor.getString(4);
                    long duration = cursor.getLong(5);
                    String mimeType = cursor.getString(6);
                    String data = cursor.getString(7);
                    long size = cursor.getLong(8);
                    String composer = cursor.getString(9);
                    int year = cursor.getInt(10);
                    int track = cursor.getInt(11);
                    long albumId = cursor.getLong(12);

                    MediaItem mediaItem = new MediaItem();
                    mediaItem.setString(MediaItemProperty.ContentTitle, title);
                    mediaItem.setString(MediaItemProperty.ContentTitleSection, titleKey);
                    // The title doubles as the alias, since the projection has no separate alias
                    // column.
                    mediaItem.setString(MediaItemProperty.Alias, title);
                    mediaItem.setString(MediaItemProperty.Artist, artist);
                    mediaItem.setString(MediaItemProperty.Album, album);
                    // MediaStore durations are in milliseconds and are stored here in seconds, so
                    // 215000 becomes 215.
                    mediaItem.setLong(MediaItemProperty.Duration, duration / 1000);
                    mediaItem.setString(MediaItemProperty.MimeType, mimeType);
                    mediaItem.setString(MediaItemProperty.FilePath, data);
                    // Album art is looked up by album id, not read from the cursor.
                    mediaItem.setString(MediaItemProperty.AlbumArtFilePath, getAlbumArtFilePath(albumId));
                    mediaItem.setLong(MediaItemProperty.FileSize, size);
                    mediaItem.setString(MediaItemProperty.Composer, composer);
                    mediaItem.setLong(MediaItemProperty.Year, year);
                    // Start and stop of 0 are set for each track.
                    mediaItem.setLong(MediaItemProperty.StartTime, 0);
                    mediaItem.setLong(MediaItemProperty.StopTime, 0);

                    mediaItem.setLong(MediaItemProperty.ContentID, id);
                    mediaItem.setLong(MediaItemProperty.Track, track);
                    mediaItem.setLong(MediaItemProperty.AlbumId, albumId);
                    result.addItem(mediaItem);
                } while (cursor.moveToNext());
            } catch (Exception ignore) {
                // Any failure while reading discards the partially built list, so callers see
                // null, the same as for an empty cursor.
                result = null;
            }
            return result;
        }
    };

    private void showRemoveDialogAt(int position) {
        // Supplies the content-delete title and message; the base overload shows the dialog for
        // this position.
        String title = getString(R.string.ONKFileDeleteTitle);
        String message = getString(R.string.ONKContentDeleteMessage);
        showRemoveDialogAt(position,
                title, message);
    }
}
