/*
 * Fragment that lists album artists. It is created through root, or through multiPicker, which
 * adds the MULTI_PICK action to root's arguments. That action decides the adapter's row layout and
 * hides popup menus. A loaded MediaItemList arrives in onCompleteLoadMediaItemList and is pushed
 * into the adapter. Tapping a row opens ArtistAlbumsListFragment for that album artist. The popup
 * menu offers add-to-playlist in the search view and delete elsewhere. Multi-choice state is kept
 * in mMultiChoiseContent as an ALBUM_ARTIST_ID selection.
 */
package com.obmelio.ru.musicplayer.library;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obmelio.AsyncOperation;
import com.obmelio.HDLibrary;
import com.obmelio.IHDLibraryCallback;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MediaItemProperty;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.library.query.AbsQueryHandler;
import com.obmelio.ru.musicplayer.library.query.HDLibraryQueryHandler;
import com.obmelio.ru.musicplayer.playlist.AddPlaylistCompletedMessage;
import com.obmelio.ru.musicplayer.playlist.AddPlaylistDialogFragment;

import unnamed.nolog;

public final class AlbumArtistsListFragment extends AbsLibraryListFragment implements AddPlaylistDialogFragment.OnSelectedPlaylist {

    private static final String TAG = "AlbumArtistsFragment";


    @Nullable
    private MediaItem getMediaItem(int position) {
    
        // In the search view the position counts header views, so they are subtracted before
        // indexing the list. Example: with one header, position 3 reads item 2. Elsewhere the
        // adapter is asked with the raw position.
        if (isSearchListView()) {
            MediaItemList list = ((AbsLibraryListAdapter)getListAdapter()).getMediaItemList();
            return list.get(position - getListView().getHeaderViewsCount());
        }

        AbsLibraryListAdapter adapter = (AbsLibraryListAdapter)getListAdapter();
        if (adapter != null) {
            return (MediaItem)adapter.getItem(position);
        }

        return null;
    }


    public static AlbumArtistsListFragment multiPicker(Context context) {

        AlbumArtistsListFragment fragment = root(context);
        // Copies root's arguments so the title, layout and tab settings carry over, then adds the
        // action.
        Bundle arguments = new Bundle(fragment.getArguments());
        arguments.putString("com.obmelio.ru.musicplayer.dap.library.action.KEY",
                "com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK");
        fragment.setArguments(arguments);
        return fragment;
    }


    public static AlbumArtistsListFragment root(Context context) {

        AlbumArtistsListFragment fragment = new AlbumArtistsListFragment();
        Bundle args = new Bundle();
        
        // Sets the title, marks this as not coming from the search view, and picks the layout
        // onCreateView inflates and the tab id.
        args.putString(AbsLibraryListFragment.PARAM_TITLE_KEY, context.getString(R.string.ONKTitleAlbumArtists));
        args.putBoolean(AbsLibraryListFragment.PARAM_FROM_SEARCH_VIEW, false);
        args.putInt(AbsLibraryListFragment.PARAM_VIEW_ID_KEY, R.layout.fragment_albums_list);
        args.putInt(AbsLibraryListFragment.PARAM_TABID_KEY, 9);
        fragment.setArguments(args);
        return fragment;
    }


    private void showRemoveDialogAt(int postion) {

        MediaItem item = getMediaItem(postion);
        if (item == null) {
            return;
        }

        // The message names the album artist; nothing is shown when the position has no item.
        String title = getString(R.string.ONKFileDeleteTitle);
        String messeage = getString(R.string.ONKAlbumDeleteMessage, item.getString(MediaItemProperty.AlbumArtist));

        showRemoveDialogAt(postion, title, messeage);
    }


    @Override
    protected String getCacheKey() {
        return "0";
    }


    @Override
    protected AbsLibraryListAdapter getLibraryListAdapter() {
        String action = getAction();
        // In multi-pick mode, rows use the multichoice layout.
        if ("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(action)) {
            return new AlbumArtistsListAdapter(getListUtility(), R.layout.library_artist_list_multichoice_row); 
        }
        return new AlbumArtistsListAdapter(getListUtility());
    }


    @Override
    protected int getMenuResourceID(int postion) {

        if (isSearchListView()) {
            return R.menu.popup_library_list_add_playlist;
        }
        return R.menu.popup_library_list_delete;
    }


    @Override
    protected AbsQueryHandler getQueryHandler() {
        // A query handler is returned only when flag 1 is set in the database type; otherwise null
        // is returned.
        if (compareFlag(getDBType(), 1)) {
            return HDLibraryQueryHandler.AlbumArtistsQueryHandler(this);
        }
        return null;
    }


    @Override
    protected boolean isItemChecked(int postion) {
    
        String selection;
        String[] selectionArgs;

        // Without multi-choice content, nothing counts as checked.
        if (mMultiChoiseContent == null) {
            return false;
        }

        ListAdapter adapter = getListAdapter();
        MediaItem item = (MediaItem)adapter.getItem(postion);
        if (item == null) {
            return false;
        }

        // Built the same way as in onItemChecked, so the lookup matches entries stored there.
        selection = "ALBUM_ARTIST_ID = ?";
        selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(item.getLong(MediaItemProperty.AlbumArtistId));

        return mMultiChoiseContent.isItemChecked(selection, selectionArgs);
    }


    @Override
    protected boolean isVisibleMenu(int postion) {
        // Menus are hidden in multi-pick mode and for positions without an item.
        String action = getAction();
        if ("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(action)) {
            return false;
        }

        AbsLibraryListAdapter adapter = (AbsLibraryListAdapter)getListAdapter();
        if (adapter != null && adapter.getItem(postion) == null) {
            return false;
        }
        return true;
    }


    @Override
    protected void onAddedPlaylist() {
        
    }


    @Override
    protected void onAllAddButtonClicked(int flag) {
    
    }


    @Override
    protected void onAllDeleteButtonClicked(int flag) {
    
    }


    @Override
    protected void onCheckContents() {
    
        // Dropping the cached list makes the next load query again; onDeleteContents does the
        // same.
        clearMediaItemListCache();
    }


    @Override
    protected boolean onCommitRemovedAt(int postion) {
        
        MediaItem item = getMediaItem(postion);
        if (item == null) {
            return false;
        }

        Long artistId =  item.getLong(MediaItemProperty.AlbumArtistId);

        // The row is removed from the view before the asynchronous delete starts, and the delete
        // is given no callback.
        removeChildRow(postion);

        getHDLibrary().deleteAlbumArtistAsync(artistId, null);

        return false;
    }


    @Override
    protected void onCompleteLoadMediaItemList(MediaItemList list) {

        // Sections are rebuilt only on the next getSections call.
        AbsLibraryListAdapter adapter = (AbsLibraryListAdapter)getListAdapter();
        adapter.setMediaItemList(list);
        adapter.notifyDataSetChanged();
    }


    @Override
    public MediaItem onConvertItem(Cursor cursor) {
        return null;
    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view;

        Bundle args = new Bundle(getArguments());
        
        // Falls back to the albums list layout when the arguments carry no layout id.
        int layoutId = args.getInt(AbsLibraryListFragment.PARAM_VIEW_ID_KEY, R.layout.fragment_albums_list);
        view = inflater.inflate(layoutId, container, false);

        return view;
    }


    @Override
    protected void onDeleteContents() {
    
        clearMediaItemListCache();
    }


    @Override
    protected void onFailLoadMediaItemList(int id) {
    }


    @Override
    protected void onItemChecked(int postion, boolean checked) {

        String selection;
        String[] selectionArgs;

        if (mMultiChoiseContent == null) {
            return;
        }

        final MediaItem item = getMediaItem(postion);
        if (item == null) {
            return;
        }

        selection = "ALBUM_ARTIST_ID = ?";
        selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(item.getLong(MediaItemProperty.AlbumArtistId));

        // A checked row stores its selection under group 0 with the album-artist order. An
        // unchecked row removes the same selection, so both must build identical arguments.
        if (checked) {
            mMultiChoiseContent.putItem(0, selection, ADD_PLAYLIST_ALBUM_ARTIST_ORDER, selectionArgs);
        } else {
            mMultiChoiseContent.removeItem(0, selection, selectionArgs);
        }   
    }


    @Override
    public void onListItemClick(ListView listView, View view, int postion, long id) {
        // The base class handles the click first; a position without an item only logs and stops.
        super.onListItemClick(listView, view, postion, id);

        MediaItem item = (MediaItem)listView.getAdapter().getItem(postion);
        if (item == null) {
            String message = "cannot get artist item from selected position(" + postion + ")";
            nolog.log();
            return;
        }

        // Copies this fragment's arguments and adds the album artist id, which the child fragment
        // uses to show that artist's albums.
        Bundle args = new Bundle(getArguments());
        args.putLong(AbsLibraryListFragment.PARAM_ALBUM_ARTIST_ID_KEY, item.getLong(MediaItemProperty.AlbumArtistId));
        
        replaceFragment(ArtistAlbumsListFragment.getInstance(args));
    }


    @Override
    protected boolean onMenuItemSelected(int position, MenuItem menuItem) {

        int id = menuItem.getItemId();

        MediaItem item = getMediaItem(position);
        if (item == null) {
            // Returning false leaves the menu event unhandled.
            return false;
        }

        switch (id) {
            case R.id.library_list_menu_add_playlist:
                // The id travels with the dialog and returns in onSelectedPlaylist's args.
                Bundle args = new Bundle(getArguments());
                args.putLong(AbsLibraryListFragment.PARAM_ALBUM_ARTIST_ID_KEY, Long.valueOf(item.getLong(MediaItemProperty.AlbumArtistId)));
                showAddToPlayListDialog(args);
                break;
            case R.id.library_list_menu_delete:
                showRemoveDialogAt(position);
                break;
            default:
                return false;
        }

        return true;
    }


    @Override
    protected void onUpdatedPlaylist() {
        
    }


    @Override
    public AsyncOperation onStartQuery(HDLibrary library, IHDLibraryCallback callback) {
        return null;
    }


    @Override
    public void onSelectedPlaylist(Long playlistId, String playlistName, Bundle args) {

        // Reads back the id stored in onMenuItemSelected. The id goes into the album-artist
        // argument of addContentsToPlaylist, and every other filter is null.
        Long albumArtistId = getDBParam(args, AbsLibraryListFragment.PARAM_ALBUM_ARTIST_ID_KEY);
        AddPlaylistCompletedMessage callback = new AddPlaylistCompletedMessage(getContext(), playlistName);

        
        getHDLibrary().addContentsToPlaylist(playlistId,
                                            null,
                                            null,
                                            null,
                                            albumArtistId,
                                            null,
                                            null,
                                            null,
                                            ADD_PLAYLIST_ALBUM_ARTIST_ORDER,
                                            callback);
    }


    @Override
    public void onStartQuery(AsyncQueryHandler queryHandler) {
        
    }


    @Override
    public void onStartQuery(AsyncTask<Void, Void, MediaItemList> asyncTask) {
        
    }
}
