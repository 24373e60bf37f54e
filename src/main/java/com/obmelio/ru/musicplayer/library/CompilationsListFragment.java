/*
 * Lists compilation albums as a library tab and lets the user open one, add it to a playlist, or
 * tick several in multi-pick mode. The factories build the argument Bundle with the title, the
 * search flag, tab id 5 and an optional MULTI_PICK action. getAction reads that action back, and
 * it selects the row layout and whether the popup menu shows. Loaded lists reach the adapter
 * through onCompleteLoadMediaItemList. A playlist addition stores the album id in a copy of the
 * arguments, opens the dialog, and onSelectedPlaylist reads the id back from the Bundle it
 * receives.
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
import com.obmelio.ru.musicplayer.util.Commons;

import unnamed.nolog;

public class CompilationsListFragment extends AbsLibraryListFragment
        implements AddPlaylistDialogFragment.OnSelectedPlaylist{

    private static final String TAG = "CompilationsListFragment";

    /**
     * Reads straight from the adapter's MediaItemList, so the position must index the list last
     * set in onCompleteLoadMediaItemList.
     */
    private MediaItem getMediaItem(int position) {
        return ((AbsLibraryListAdapter) getListAdapter()).getMediaItemList().get(position);
    }

    /**
     * Starts from root so the picker keeps the same title, search flag and tab id, then adds the
     * action. The same MULTI_PICK string is compared in getLibraryListAdapter and isVisibleMenu,
     * so all three must stay identical.
     */
    public static CompilationsListFragment multiPicker(Context context) {
        CompilationsListFragment cfl = root(context);
        Bundle bundle = new Bundle(cfl.getArguments());
        bundle.putString("com.obmelio.ru.musicplayer.dap.library.action.KEY",
                "com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK");
        cfl.setArguments(bundle);
        return cfl;
    }

    public static CompilationsListFragment root(Context context) {
        CompilationsListFragment cfl = new CompilationsListFragment();
        Bundle bundle = new Bundle();
        bundle.putString(AbsLibraryListFragment.PARAM_TITLE_KEY, context.getString(R.string.ONKStringCompilations));
        bundle.putBoolean(AbsLibraryListFragment.PARAM_FROM_SEARCH_VIEW, false);
        bundle.putInt(AbsLibraryListFragment.PARAM_TABID_KEY, 5);
        cfl.setArguments(bundle);
        return cfl;
    }

    /**
     * No item is built from a cursor here, and the AsyncQueryHandler, AsyncTask and HDLibrary
     * start hooks below do nothing or return null; rows come in through
     * onCompleteLoadMediaItemList.
     */
    @Override
    public MediaItem onConvertItem(Cursor cursor) {
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_albums_list, container, false);
    }

    @Override
    public void onStartQuery(AsyncQueryHandler queryHandler) {

    }

    @Override
    public void onStartQuery(AsyncTask<Void, Void, MediaItemList> task) {

    }

    /**
     * Every instance returns the same key, root and multi-pick alike.
     */
    @Override
    protected String getCacheKey() {
        return "0";
    }

    @Override
    public AsyncOperation onStartQuery(HDLibrary hdLibrary, IHDLibraryCallback callback) {
        return null;
    }

    @Override
    protected AbsLibraryListAdapter getLibraryListAdapter() {
        AbsLibraryListAdapter adapter = null;

        // The multi-choice row layout is used only when the arguments carry MULTI_PICK; otherwise
        // the adapter's default row is used.
        if ("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction())) {
            adapter = new AlbumsListAdapter(getListUtility(), R.layout.library_album_list_multichoice_row);
        } else {
            adapter = new AlbumsListAdapter(getListUtility());
        }
        return adapter;
    }

    @Override
    protected AbsQueryHandler getQueryHandler() {
        // A handler is built only when the database type has flag 1 set; for any other type no
        // handler is returned.
        if( compareFlag( getDBType(), 1 ) ) {
            return HDLibraryQueryHandler.CompilationsQueryHandler( this );
        }
        return null;
    }

    /**
     * Both content changes drop the cached media item list.
     */
    @Override
    protected void onCheckContents() {
        clearMediaItemListCache();
    }

    @Override
    protected void onDeleteContents() {
        clearMediaItemListCache();
    }

    @Override
    protected void onAllAddButtonClicked(int listId) {
    }

    @Override
    protected void onAllDeleteButtonClicked(int listId) {
    }

    /**
     * Swaps in the new list and notifies the ListView so rows are redrawn; the cast holds because
     * getLibraryListAdapter always creates an AbsLibraryListAdapter.
     */
    @Override
    protected void onCompleteLoadMediaItemList(MediaItemList newMediaItemList) {
        AbsLibraryListAdapter adapter = (AbsLibraryListAdapter) getListAdapter();
        adapter.setMediaItemList(newMediaItemList);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onFailLoadMediaItemList(int oldPositon) {
    }

    @Override
    protected int getMenuResourceID(int position) {
        return R.menu.popup_library_list_add_playlist;
    }

    /**
     * The id is the row position; a null item or any menu item other than add-playlist returns
     * false, meaning not handled.
     */
    @Override
    protected boolean onMenuItemSelected(int id, MenuItem item) {
        int rid = item.getItemId();
        MediaItem mediaItem = getMediaItem(id);
        if (mediaItem == null) {
            return false;
        }
        if (rid == R.id.library_list_menu_add_playlist) {
            // 追加
            Bundle bundle = new Bundle(getArguments());
            // This Bundle is the one that later arrives at onSelectedPlaylist, which reads the
            // album id back from it.
            bundle.putLong(AbsLibraryListFragment.PARAM_ALBUM_ID_KEY, mediaItem.getLong(MediaItemProperty.AlbumId));
            showAddToPlayListDialog(bundle);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onCommitRemovedAt(int item) {
        return false;
    }

    /**
     * Opens the selected compilation's track list; if the adapter has no item at that position, it
     * logs and stays on this list.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        MediaItem mItem = (MediaItem) l.getAdapter().getItem(position);
        if (mItem == null) {
            String message = "cannot get album item from selected position(" + position + ")";
            nolog.log();
            return;
        }

        // Copying the arguments carries the action and other keys into the track list. The title
        // passes through Commons.emptyToUnknown, and the compilation flag is set to true.
        Bundle bundle = new Bundle( getArguments() );
        bundle.putLong(AbsLibraryListFragment.PARAM_ALBUM_ID_KEY, mItem.getLong(MediaItemProperty.AlbumId));
        bundle.putString(AbsLibraryListFragment.PARAM_TITLE_KEY,
                Commons.emptyToUnknown(getActivity(), mItem.getString(MediaItemProperty.Album)));
        bundle.putBoolean(AbsLibraryListFragment.PARAM_IS_COMPILATION, true);

        replaceFragment(TrackListFragment.getInstance(bundle));

    }

    /**
     * Does nothing without mMultiChoiseContent. A selection is recorded as the clause "ALBUM_ID =
     * ?" with the album id as its only argument, so album 42 gives whereArgs {"42"}. Checking and
     * unchecking use the same clause and argument, so they address the same entry.
     */
    @Override
    protected void onItemChecked(int position, boolean isChecked) {
        if (mMultiChoiseContent != null) {
            MediaItem   targetItem;
            long        targetItemId;
            targetItem      = (MediaItem) getListAdapter().getItem( position );
            targetItemId    = targetItem.getLong(MediaItemProperty.AlbumId);
            String[] whereArgs = new String[1];
            whereArgs[0] = String.valueOf(targetItemId);
            if (isChecked) {
                mMultiChoiseContent.putItem(0, "ALBUM_ID = ?", ADD_PLAYLIST_ALBUM_ORDER, whereArgs);
            } else {
                mMultiChoiseContent.removeItem(0, "ALBUM_ID = ?", whereArgs);
            }
        }
    }

    /**
     * Queries the same clause and argument as onItemChecked, so a ticked row reads back as
     * checked; false when there is no multi-choice content.
     */
    @Override
    protected boolean isItemChecked(int position) {
        if (mMultiChoiseContent != null) {
            MediaItem   targetItem;
            long        targetItemId;
            targetItem      = (MediaItem) getListAdapter().getItem(position);
            targetItemId    = targetItem.getLong(MediaItemProperty.AlbumId);
            String[] whereArgs = new String[1];
            whereArgs[0] = String.valueOf(targetItemId);
            return mMultiChoiseContent.isItemChecked("ALBUM_ID = ?", whereArgs);
        }
        return false;
    }
    /**
     * In multi-pick mode the popup menu is hidden for every row.
     */
    @Override
    protected boolean isVisibleMenu(int position) {
        return !"com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction());
    }

    @Override
    protected void onAddedPlaylist() {

    }

    @Override
    protected void onUpdatedPlaylist() {

    }

    /**
     * The album id goes in the album slot of addContentsToPlaylist with every other filter null,
     * in ADD_PLAYLIST_ALBUM_ORDER; the completion message is built with the playlist title.
     */
    @Override
    public void onSelectedPlaylist(Long playlist, String title, Bundle arg) {
        Long albumId = getDBParam(arg, AbsLibraryListFragment.PARAM_ALBUM_ID_KEY);
        AddPlaylistCompletedMessage completed = new AddPlaylistCompletedMessage(getContext(), title);

        getHDLibrary().addContentsToPlaylist(playlist.longValue(), null, albumId, null, null, null, null,
                ADD_PLAYLIST_ALBUM_ORDER, completed);
    }

}
