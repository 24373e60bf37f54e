/*
 * Lists the albums of one artist, optionally narrowed by the genre, composer or album artist ids
 * in the fragment arguments. Above the list sits an "all songs" header row that opens
 * SongsListFragment with the same arguments. getQueryHandler builds either an HDLibrary query with
 * those ids, or a MediaStore media query grouped by album id, whose cursor mConvertBlocks
 * converts. The header is inflated in onCreateView, attached in onActivityCreated and labelled in
 * onCompleteLoadMediaItemList. Because of it, list positions are one ahead of the adapter's item
 * indexes, and getMediaItem shifts them back. Multi-pick state is kept under a compound selection
 * that getSelection builds from the album id plus the active filters.
 */
package com.obmelio.ru.musicplayer.library;

import android.content.AsyncQueryHandler;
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

import java.util.ArrayList;
import java.util.List;

import unnamed.nolog;

public class ArtistAlbumsListFragment extends AbsLibraryListFragment
        implements AddPlaylistDialogFragment.OnSelectedPlaylist {
    private static final String TAG = ArtistAlbumsListFragment.class.getSimpleName();

    /**
     * Header row shared by onCreateView, onActivityCreated and onCompleteLoadMediaItemList; it is
     * null before onCreateView runs.
     */
    private View mHeaderView;

    public static ArtistAlbumsListFragment getInstance(Bundle args) {
        ArtistAlbumsListFragment albumsListFragment = new ArtistAlbumsListFragment();
        albumsListFragment.setArguments(args);
        return albumsListFragment;
    }

    private void onHeaderViewClick(View pParent, int position) {
        // All the filter ids in the arguments carry over to the songs list; only the title is
        // replaced with the Songs title.
        Bundle args = new Bundle(this.getArguments());
        args.putString(AbsLibraryListFragment.PARAM_TITLE_KEY, this.getString(R.string.ONKTitleSongs));

        // 曲リスト画面を表示する
        SongsListFragment fragment = SongsListFragment.getInstance(args);
        this.replaceFragment(fragment);
    }

    /**
     * Reads ALBUM_ID, ALBUM and ARTIST by index in the order both projections list them. Album art
     * is not in the projection, so getAlbumArtFilePath is called once for each row. Returns null
     * for a null or empty cursor, and also when any row throws.
     */
    private ContentQueryHandler.IConvertBlocks mConvertBlocks = new ContentQueryHandler.IConvertBlocks() {
        @Override
        public MediaItemList convertCursor(Cursor cursor) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            MediaItemList mediaItemList = new MediaItemList();
            try {
                do {
                    MediaItem item = new MediaItem();

                    // サブクエリなので、カラム名は異なる
                    long albumID = cursor.getLong(0);
                    String albumName = cursor.getString(1);
                    String artistName = cursor.getString(2);
                    String albumArtFilePath = ArtistAlbumsListFragment.this.getAlbumArtFilePath(albumID);

                    item.setString(MediaItemProperty.Album, albumName);
                    item.setString(MediaItemProperty.Artist, artistName);
                    item.setLong(MediaItemProperty.AlbumId, albumID);
                    item.setString(MediaItemProperty.AlbumArtFilePath, albumArtFilePath);

                    mediaItemList.addItem(item);
                } while (cursor.moveToNext());
            } catch (Exception e) {
                mediaItemList = null;
            }
            return mediaItemList;
        }
    };

    /**
     * Both projections hold the same three columns in the order convertCursor reads; this one is
     * used against the genre members URI.
     */
    private static final String[] GENRE_ARTIST_ALBUMS_ITEM_PROJECTION = {
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST,
    };

    private static final String[] ARTIST_ALBUMS_ITEM_PROJECTION = {
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST,
    };

    @Override
    protected String getCacheKey() {
        return "0";
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The header is added before super.onActivityCreated, because on older platform versions
        // ListView accepts header views only before setAdapter.
        this.getListView().addHeaderView(this.mHeaderView);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected AbsLibraryListAdapter getLibraryListAdapter() {
        if ("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(this.getAction())) {
            return new AlbumsListAdapter(this.getListUtility(), R.layout.library_album_list_multichoice_row);
        }
        return new AlbumsListAdapter(this.getListUtility());
    }

    /**
     * Returns 0 when the position has no item. With a genre or composer filter, rows get the
     * add-to-playlist menu; otherwise they get the delete menu.
     */
    @Override
    protected int getMenuResourceID(int position) {
        MediaItem item = this.getMediaItem(position);
        if (item == null) {
            return 0;
        }

        Long genreID = this.getDBParam(AbsLibraryListFragment.PARAM_GENRE_ID_KEY);
        Long composerID = this.getDBParam(AbsLibraryListFragment.PARAM_COMPOSER_ID_KEY);
        if (genreID != null || composerID != null) {
            return R.menu.popup_library_list_add_playlist;
        }
        return R.menu.popup_library_list_delete;
    }

    @Override
    protected AbsQueryHandler getQueryHandler() {
        AbsQueryHandler handler = null;
        final int dbType = this.getDBType();
        // The HDLibrary path passes all four filter ids as they are, each possibly null, with
        // album type 1 as in the albums tab.
        if (compareFlag(dbType, 1)) {
            Long artistID = this.getDBParam(AbsLibraryListFragment.PARAM_ARTIST_ID_KEY);
            Long albumArtistID = this.getDBParam(AbsLibraryListFragment.PARAM_ALBUM_ARTIST_ID_KEY);
            Long genreID = this.getDBParam(AbsLibraryListFragment.PARAM_GENRE_ID_KEY);
            Long composerID = this.getDBParam(AbsLibraryListFragment.PARAM_COMPOSER_ID_KEY);
            handler = HDLibraryQueryHandler.AlbumsQueryHandler(this, artistID, albumArtistID, genreID, composerID, 1L);
        } else if (compareFlag(dbType, 2)) {
            final Long artistID = this.getDBParam(AbsLibraryListFragment.PARAM_ARTIST_ID_KEY);
            final Long genreID = this.getDBParam(AbsLibraryListFragment.PARAM_GENRE_ID_KEY);
            // With a genre id, the query runs on that genre's members URI; without one, it runs on
            // all external audio media.
            if (genreID != null) {
                handler = ContentQueryHandler.Handler(this.getActivity(), 0,
                        MediaStore.Audio.Genres.Members.getContentUri("external", genreID),
                        GENRE_ARTIST_ALBUMS_ITEM_PROJECTION,
                        ("artist_id=" + artistID + " AND " + " 0=0) " + "GROUP BY ("
                                + MediaStore.Audio.Media.ALBUM_ID),
                        null,
                        MediaStore.Audio.Media.ALBUM_KEY, this, this.mConvertBlocks);
            } else {
                handler = ContentQueryHandler.Handler(this.getActivity(), 0,
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        ARTIST_ALBUMS_ITEM_PROJECTION,
                        ("artist_id=" + artistID + " AND " + "0=0) " + "GROUP BY ("
                                + MediaStore.Audio.Media.ALBUM_ID),
                        null,
                        MediaStore.Audio.Media.ALBUM_KEY, this, this.mConvertBlocks);
            }
        }
        return handler;
    }

    @Override
    protected boolean isItemChecked(int position) {
        if (this.mMultiChoiseContent == null) {
            return false;
        }

        // Builds the same compound key as onItemChecked through getSelection, so a row's check
        // state is found under the same selection and arguments.
        MediaItem item = (MediaItem) this.getListAdapter().getItem(position);
        StringBuilder builder = new StringBuilder();
        List<String> argList = new ArrayList<>();
        this.getSelection(builder, argList, item);

        String selection = builder.toString();
        String[] smap = argList.toArray(new String[]{});
        return this.mMultiChoiseContent.isItemChecked(selection, smap);
    }

    @Override
    protected boolean isVisibleMenu(int position) {
        if ("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(this.getAction())) {
            return false;
        }

        // The popup menu is hidden in multi-pick mode and whenever the MediaStore source flag is
        // set.
        return !compareFlag(this.getDBType(), 2);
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

    private MediaItem getMediaItem(int position) {
        AbsLibraryListAdapter adapter = (AbsLibraryListAdapter) this.getListAdapter();
        // ListView positions count the header row but the adapter's list does not; with one
        // header, position 1 maps to index 0.
        return adapter.getMediaItemList().get(position - this.getListView().getHeaderViewsCount());
    }

    /**
     * Puts the album name into the confirmation message; deletion follows in onCommitRemovedAt.
     */
    private void showRemoveDialogAt(int position) {
        MediaItem mediaItem = this.getMediaItem(position);
        String albumName = mediaItem.getString(MediaItemProperty.Album);
        super.showRemoveDialogAt(position, this.getString(R.string.ONKFileDeleteTitle),
                           this.getString(R.string.ONKAlbumDeleteMessage, albumName));
    }

    @Override
    protected boolean onCommitRemovedAt(int position) {
        boolean canUndo = true;

        MediaItem mediaItem = this.getMediaItem(position);
        Long albumID = mediaItem.getLong(MediaItemProperty.AlbumId);

        // With more than one row, the row is removed at once and false is returned; with one row
        // or none, the list is left as it is and true is returned. In both cases the async album
        // deletion starts with a null callback.
        int listCount = this.getListAdapter().getCount();
        if (listCount > 1) {
            canUndo = false;
            this.removeChildRow(position);
        }
        this.getHDLibrary().deleteAlbumAsync(albumID, null);
        return canUndo;
    }

    @Override
    protected void onCompleteLoadMediaItemList(MediaItemList mediaItemList) {
        AbsLibraryListAdapter adapter = (AbsLibraryListAdapter) this.getListAdapter();
        adapter.setMediaItemList(mediaItemList);

        // The header is relabelled with the all-songs text and -1 on every load, before the
        // adapter redraws.
        this.getListUtility().setCommonListRow(this.mHeaderView, this.getString(R.string.ToBeRenamed_AllSongs), -1);

        adapter.notifyDataSetChanged();
    }

    @Override
    public MediaItem onConvertItem(Cursor cursor) {
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_album_track_list, container, false);
        // Inflated with no parent because it is attached later as a ListView header, not into the
        // fragment layout.
        this.mHeaderView = View.inflate(this.getActivity(), R.layout.library_common_row, null);
        return v;
    }

    @Override
    protected void onDeleteContents() {
        this.clearMediaItemListCache();
    }

    @Override
    protected void onFailLoadMediaItemList(int status) {

    }

    /**
     * Appends conditions in a fixed order: album, then genre, composer and album artist, each only
     * if present. For example, album 5, genre 3, no composer and album artist 9 give "ALBUM_ID = ?
     * AND GENRE_ID = ? AND ALBUM_ARTIST_ID = ?" with ["5", "3", "9"]. The fixed order keeps the
     * key identical for putItem, removeItem and isItemChecked. If the builder or the list is null,
     * nothing is appended.
     */
    private void getSelection(StringBuilder selection, List<String> argList, MediaItem item) {
        if ((selection == null) || (argList == null)) {
            return;
        }

        long albumID = item.getLong(MediaItemProperty.AlbumId);
        selection.append("ALBUM_ID = ?");
        argList.add(String.valueOf(albumID));

        Long id = this.getDBParam(AbsLibraryListFragment.PARAM_GENRE_ID_KEY);
        if (id != null) {
            selection.append(" AND GENRE_ID = ?");
            argList.add(String.valueOf(id));
        }

        id = this.getDBParam(AbsLibraryListFragment.PARAM_COMPOSER_ID_KEY);
        if (id != null) {
            selection.append(" AND COMPOSER_ID = ?");
            argList.add(String.valueOf(id));
        }

        id = this.getDBParam(AbsLibraryListFragment.PARAM_ALBUM_ARTIST_ID_KEY);
        if (id != null) {
            selection.append(" AND ALBUM_ARTIST_ID = ?");
            argList.add(String.valueOf(id));
        }
    }

    @Override
    protected void onItemChecked(int position, boolean isChecked) {
        if (this.mMultiChoiseContent == null) {
            return;
        }

        // Uses the header-adjusted lookup, then stores or removes the compound key with album
        // playlist order.
        MediaItem mediaItem = this.getMediaItem(position);

        StringBuilder builder = new StringBuilder();
        List<String> argList = new ArrayList<>();
        this.getSelection(builder, argList, mediaItem);

        if (isChecked) {
            this.mMultiChoiseContent.putItem(0, builder.toString(),
                    AbsLibraryListFragment.ADD_PLAYLIST_ALBUM_ORDER, argList.toArray(new String[]{}));
        } else {
            this.mMultiChoiseContent.removeItem(0, builder.toString(), argList.toArray(new String[]{}));
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Header rows report an id below zero and go to the songs list instead of an album.
        if (id < 0) {
            this.onHeaderViewClick(v, position);
            return;
        }
        MediaItem item = (MediaItem) l.getAdapter().getItem(position);
        if (item == null) {
            String message = "cannot get album item from selected position(" + position + ")";
            nolog.log();
            return;
        }

        long albumID = item.getLong(MediaItemProperty.AlbumId);

        Bundle bundle = new Bundle(this.getArguments());
        bundle.putLong(AbsLibraryListFragment.PARAM_ALBUM_ID_KEY, albumID);
        String title = Commons.emptyToUnknown(this.getActivity(),
                item.getString(MediaItemProperty.Album));
        bundle.putString(AbsLibraryListFragment.PARAM_TITLE_KEY, title);
        bundle.putBoolean(AbsLibraryListFragment.PARAM_IS_COMPILATION, true);
        // The copied arguments keep any genre, composer or album artist ids, but the artist id is
        // dropped before the track list opens.
        bundle.remove(AbsLibraryListFragment.PARAM_ARTIST_ID_KEY);

        this.replaceFragment(TrackListFragment.getInstance(bundle));
    }

    @Override
    protected boolean onMenuItemSelected(int position, MenuItem menuItem) {
        int itemID = menuItem.getItemId();
        MediaItem mediaItem = this.getMediaItem(position);
        boolean isEnableAction = true;
        if (mediaItem == null) {
            isEnableAction = false;
        } else if (itemID == R.id.library_list_menu_add_playlist) {
            // The copy keeps the current filter ids next to the album id, and onSelectedPlaylist
            // reads all of them back.
            Bundle bundle = new Bundle(this.getArguments());
            bundle.putLong(AbsLibraryListFragment.PARAM_ALBUM_ID_KEY,
                    mediaItem.getLong(MediaItemProperty.AlbumId));
            this.showAddToPlayListDialog(bundle);
        } else if (itemID == R.id.library_list_menu_delete) {
            this.showRemoveDialogAt(position);
        } else {
            isEnableAction = false;
        }

        return isEnableAction;
    }

    @Override
    public AsyncOperation onStartQuery(HDLibrary library, IHDLibraryCallback callback) {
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
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSelectedPlaylist(Long playlistID, String playlistName, Bundle args) {
        // Forwards the album id and the genre, composer and album artist filters from the dialog
        // arguments, while the artist id is passed as null; the completion is reported through
        // AddPlaylistCompletedMessage.
        Long albumID = this.getDBParam(args, AbsLibraryListFragment.PARAM_ALBUM_ID_KEY);
        Long artistID = null;
        Long genreID = this.getDBParam(args, AbsLibraryListFragment.PARAM_GENRE_ID_KEY);
        Long composerID = this.getDBParam(args, AbsLibraryListFragment.PARAM_COMPOSER_ID_KEY);
        Long albumArtistID = this.getDBParam(args, AbsLibraryListFragment.PARAM_ALBUM_ARTIST_ID_KEY);

        AddPlaylistCompletedMessage notification = new AddPlaylistCompletedMessage(this.getContext(), playlistName);
        this.getHDLibrary().addContentsToPlaylist(playlistID, artistID, albumID, null, albumArtistID,
                genreID, composerID, null, AbsLibraryListFragment.ADD_PLAYLIST_ALBUM_ORDER, notification);
    }
}
