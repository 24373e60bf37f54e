/*
 * Shows the library's album list and lets the user open, delete, add to a playlist or multi-pick
 * albums. getQueryHandler picks the data source from the getDBType flags: an HDLibrary albums
 * query, or the MediaStore albums table, whose cursor mConvertBlocks turns into a MediaItemList.
 * onCompleteLoadMediaItemList hands the loaded list to the adapter. A row click opens
 * TrackListFragment for that album. The popup menu either stores the album id in the dialog
 * arguments for onSelectedPlaylist, or runs the remove dialog whose confirmation reaches
 * onCommitRemovedAt. In multi-pick mode, set up by multiPicker, the check state of each row is
 * kept in mMultiChoiseContent under an "ALBUM_ID = ?" selection.
 */
package com.obmelio.ru.musicplayer.library;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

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
import com.obmelio.ru.musicplayer.util.Commons;

import unnamed.nolog;

public class AlbumsListFragment extends AbsLibraryListFragment implements AddPlaylistDialogFragment.OnSelectedPlaylist {
    private static final String TAG = AlbumsListFragment.class.getSimpleName();

    /**
     * Reads cursor columns by index 0 to 3, so it depends on the _ID, ARTIST, ALBUM, ALBUM_ART
     * order of ALBUMS_ITEM_PROJECTION; any reorder there must be mirrored here. A null or empty
     * cursor gives null rather than an empty list.
     */
    private ContentQueryHandler.IConvertBlocks mConvertBlocks = new ContentQueryHandler.IConvertBlocks() {
        @Override
        public MediaItemList convertCursor(Cursor cursor) {
            // moveToFirst both detects an empty result and puts the cursor on the first row, which
            // the do/while below needs before its first read.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            MediaItemList mediaItemList = new MediaItemList();
            try {
                do {
                    MediaItem item = new MediaItem();

                    long albumID = cursor.getLong(0);
                    String artist = cursor.getString(1);
                    String albumName = cursor.getString(2);
                    String albumArtFilePath = cursor.getString(3);

                    item.setString(MediaItemProperty.Artist, artist);
                    item.setString(MediaItemProperty.Album, albumName);
                    item.setLong(MediaItemProperty.AlbumId, albumID);
                    item.setString(MediaItemProperty.AlbumArtFilePath, albumArtFilePath);

                    mediaItemList.addItem(item);
                } while (cursor.moveToNext());
            } catch (Exception e) {
                // A failure on any row drops the rows already built, so the caller gets null and
                // never a partial list.
                mediaItemList = null;
            }
            return mediaItemList;
        }
    };

    /**
     * The order of these columns is the index order that convertCursor reads.
     */
    private static final String[] ALBUMS_ITEM_PROJECTION = {
            MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM,
            MediaStore.Audio.Albums.ALBUM_ART
    };

    /**
     * Arguments for the top-level Albums tab: a resource title, not opened from search, and tab id
     * 3, the same tab id that onListItemClick passes on to the track list.
     */
    public static AlbumsListFragment root(Context context) {
        AlbumsListFragment albumsListFragment = new AlbumsListFragment();
        Bundle args = new Bundle();
        args.putString(AbsLibraryListFragment.PARAM_TITLE_KEY, context.getString(R.string.ONKTitleAlbums));
        args.putBoolean(AbsLibraryListFragment.PARAM_FROM_SEARCH_VIEW, false);
        args.putInt(AbsLibraryListFragment.PARAM_TABID_KEY, 3);
        albumsListFragment.setArguments(args);
        return albumsListFragment;
    }

    public static AlbumsListFragment multiPicker(Context context) {
        AlbumsListFragment fragment = AlbumsListFragment.root(context);

        // Copies root's arguments into a new Bundle and adds the MULTI_PICK action;
        // getLibraryListAdapter and isVisibleMenu compare getAction() against this same string.
        Bundle args = new Bundle(fragment.getArguments());
        args.putString("com.obmelio.ru.musicplayer.dap.library.action.KEY",
                "com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getCacheKey() {
        // The same fixed key "0" is returned by ArtistAlbumsListFragment.getCacheKey.
        return "0";
    }

    @Override
    protected AbsLibraryListAdapter getLibraryListAdapter() {
        // Multi-pick rows use the multichoice row layout; otherwise the adapter's default layout
        // is used.
        if ("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(this.getAction())) {
            return new AlbumsListAdapter(this.getListUtility(), R.layout.library_album_list_multichoice_row);
        }
        return new AlbumsListAdapter(this.getListUtility());
    }

    @Override
    protected int getMenuResourceID(int position) {
        // Every row gets the delete popup menu, whatever its position.
        return R.menu.popup_library_list_delete;
    }

    @Override
    protected AbsQueryHandler getQueryHandler() {
        // Flag 1 gives an HDLibrary albums query with no artist, album artist, genre or composer
        // filter and album type 1. Flag 2 gives a MediaStore external albums query with no
        // selection, sorted by ALBUM_KEY. If neither flag matches, null is returned, and if both
        // match, flag 1 is tested first and wins.
        AbsQueryHandler handler = null;
        final int dbType = this.getDBType();
        if (compareFlag(dbType, 1)) {
            Long artistID = null;
            Long albumArtistID = null;
            Long genreID = null;
            Long composerID = null;
            Long albumType = 1L;
            handler = HDLibraryQueryHandler.AlbumsQueryHandler(this, artistID, albumArtistID, genreID, composerID, albumType);
        } else if (compareFlag(dbType, 2)) {
            handler = ContentQueryHandler.Handler(this.getActivity(), 0,
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    ALBUMS_ITEM_PROJECTION,
                    null, null,
                    MediaStore.Audio.Albums.ALBUM_KEY, this, this.mConvertBlocks);
        }
        return handler;
    }

    @Override
    protected boolean isItemChecked(int position) {
        // With no multi-choice store, no row counts as checked.
        if (this.mMultiChoiseContent == null) {
            return false;
        }

        MediaItem item = (MediaItem) this.getListAdapter().getItem(position);
        if (item != null) {
            // The key must match the selection and argument that onItemChecked stores; for album
            // id 42 both use "ALBUM_ID = ?" with ["42"].
            String selection = "ALBUM_ID = ?";
            String[] smap = {String.valueOf(item.getLong(MediaItemProperty.AlbumId))};
            return this.mMultiChoiseContent.isItemChecked(selection, smap);
        }

        return false;
    }

    @Override
    protected boolean isVisibleMenu(int position) {
        // In multi-pick mode no row shows a popup menu.
        if ("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(this.getAction())) {
            return false;
        }

        AbsLibraryListAdapter adapter = (AbsLibraryListAdapter) this.getListAdapter();
        // Before an adapter exists the menu is reported as visible; after that, only rows that
        // have an item show it.
        if (adapter == null) {
            return true;
        }
        return (adapter.getItem(position) != null);
    }

    @Override
    protected void onAddedPlaylist() {

    }

    @Override
    protected void onAllAddButtonClicked(int position) {

    }

    @Override
    protected void onAllDeleteButtonClicked(int position) {

    }

    @Override
    protected void onCheckContents() {
        this.clearMediaItemListCache();

    }

    /**
     * Returns null both when there is no adapter and when the adapter has no item at that
     * position.
     */
    private MediaItem getMediaItem(int position) {
        MediaItem mediaItem = null;
        AbsLibraryListAdapter adapter = (AbsLibraryListAdapter) this.getListAdapter();
        if (adapter != null) {
            mediaItem = (MediaItem) adapter.getItem(position);
        }
        return mediaItem;
    }

    /**
     * Puts the album name into the confirmation message; the actual deletion happens later in
     * onCommitRemovedAt.
     */
    private void showRemoveDialogAt(int position) {
        MediaItem mediaItem = this.getMediaItem(position);
        if (mediaItem == null) {
            return;
        }
        String albumName = mediaItem.getString(MediaItemProperty.Album);
        super.showRemoveDialogAt(position, this.getString(R.string.ONKFileDeleteTitle),
                           this.getString(R.string.ONKAlbumDeleteMessage, albumName));
    }

    @Override
    protected boolean onCommitRemovedAt(int position) {
        MediaItem mediaItem = this.getMediaItem(position);
        if (mediaItem == null) {
            return false;
        }

        Long albumID = mediaItem.getLong(MediaItemProperty.AlbumId);

        // The row leaves the list right away, and the library deletion then starts asynchronously
        // with a null callback, so its completion is not watched here; each path of this method
        // returns false.
        this.removeChildRow(position);
        this.getHDLibrary().deleteAlbumAsync(albumID, null);
        return false;
    }

    @Override
    protected void onCompleteLoadMediaItemList(MediaItemList mediaItemList) {
        AbsLibraryListAdapter adapter = (AbsLibraryListAdapter) this.getListAdapter();
        // Replaces the adapter's list with the loaded one and redraws the rows.
        adapter.setMediaItemList(mediaItemList);
        adapter.notifyDataSetChanged();

    }

    @Override
    public MediaItem onConvertItem(Cursor cursor) {
        // Returns null; album rows here are built by mConvertBlocks instead.
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false, so the fragment framework adds the view to the container itself.
        return inflater.inflate(R.layout.fragment_albums_list, container, false);
    }

    @Override
    protected void onDeleteContents() {
        clearMediaItemListCache();
    }

    @Override
    protected void onFailLoadMediaItemList(int hdLibraryErrorCode) {

    }

    @Override
    protected void onItemChecked(int position, boolean isChecked) {
        if (this.mMultiChoiseContent == null) {
            return;
        }

        MediaItem item = (MediaItem) this.getListAdapter().getItem(position);
        if (item != null) {
            String selection = "ALBUM_ID = ?";
            String[] smap = {String.valueOf(item.getLong(MediaItemProperty.AlbumId))};

            if (isChecked) {
                // Checking stores the album selection with the album playlist order, and
                // unchecking removes it by the same selection and argument, so the strings must
                // stay identical to those used in isItemChecked.
                this.mMultiChoiseContent.putItem(0, selection, AbsLibraryListFragment.ADD_PLAYLIST_ALBUM_ORDER, smap);
            } else {
                this.mMultiChoiseContent.removeItem(0, selection, smap);
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The superclass handler runs first, then this method resolves the album and replaces the
        // fragment with its track list.
        super.onListItemClick(l, v, position, id);
        MediaItem item = (MediaItem) l.getAdapter().getItem(position);
        if (item == null) {
            String message = "cannot get album item from selected position(" + position + ")";
            nolog.log();
            return;
        }

        // アルバムID
        long albumID = item.getLong(MediaItemProperty.AlbumId);

        // Starts from a copy of this fragment's arguments, so keys such as the action carry over,
        // then adds the album id, the compilation flag and tab id 3.
        Bundle bundle = new Bundle(this.getArguments());
        bundle.putLong(AbsLibraryListFragment.PARAM_ALBUM_ID_KEY, albumID);

        bundle.putBoolean(AbsLibraryListFragment.PARAM_IS_COMPILATION, true);

        // An empty album name becomes the localized unknown text before it is used as the track
        // list title.
        String title = Commons.emptyToUnknown(this.getActivity(),
                item.getString(MediaItemProperty.Album));
        bundle.putString(AbsLibraryListFragment.PARAM_TITLE_KEY, title);

        bundle.putInt(AbsLibraryListFragment.PARAM_TABID_KEY, 3);

        this.replaceFragment(TrackListFragment.getInstance(bundle));
    }

    @Override
    protected boolean onMenuItemSelected(int position, MenuItem menuItem) {
        // Returns true only when the row has an item and the menu id is add-to-playlist or delete;
        // any other case returns false.
        int itemID = menuItem.getItemId();
        MediaItem mediaItem = this.getMediaItem(position);
        boolean isEnableAction = true;
        if (mediaItem == null) {
            isEnableAction = false;
        } else if (itemID == R.id.library_list_menu_add_playlist) {
            Bundle args = new Bundle(this.getArguments());
            // The album id travels in the dialog arguments and comes back in onSelectedPlaylist
            // once a playlist is chosen.
            args.putLong(AbsLibraryListFragment.PARAM_ALBUM_ID_KEY, mediaItem.getLong(MediaItemProperty.AlbumId));

            this.showAddToPlayListDialog(args);
        } else if (itemID == R.id.library_list_menu_delete) {
            this.showRemoveDialogAt(position);
        } else {
            isEnableAction = false;
        }
        return isEnableAction;
    }

    @Override
    public AsyncOperation onStartQuery(HDLibrary library, IHDLibraryCallback callback) {
        // The onStartQuery callbacks do no work in this fragment.
        return null;
    }

    @Override
    public void onStartQuery(AsyncQueryHandler handler) {

    }

    @Override
    public void onStartQuery(AsyncTask<Void, Void, MediaItemList> task) {

    }

    @Override
    protected void onUpdatedPlaylist() {

    }

    @Override
    public void onSelectedPlaylist(Long playlistID, String playlistName, Bundle args) {
        // Reads back the album id stored by onMenuItemSelected. Every other filter is null, so the
        // whole album is added in album playlist order, and the completion is reported through
        // AddPlaylistCompletedMessage.
        Long albumID = this.getDBParam(args, AbsLibraryListFragment.PARAM_ALBUM_ID_KEY);
        Long artistID = null;
        Long albumArtistID = null;
        Long genreID = null;
        Long composerID = null;

        AddPlaylistCompletedMessage notification = new AddPlaylistCompletedMessage(this.getContext(), playlistName);
        this.getHDLibrary().addContentsToPlaylist(playlistID, artistID, albumID,
                albumArtistID, genreID, composerID, null,
                AbsLibraryListFragment.ADD_PLAYLIST_ALBUM_ORDER, notification);
    }
}
