/*
 * Lists composers as a library tab (tab id 6) and lets the user open one, add all of a composer's
 * content to a playlist, or tick several in multi-pick mode. root and multiPicker build the
 * arguments, and the MULTI_PICK action chosen there later sets the row layout and hides the popup
 * menu. A tap opens an ArtistAlbumsListFragment filtered by the composer id. An add-playlist
 * request stores the composer id in a copy of the arguments, and onSelectedPlaylist reads it back
 * from the Bundle it receives. Loaded lists reach the adapter through onCompleteLoadMediaItemList.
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

public class ComposersListFragment extends AbsLibraryListFragment
    implements AddPlaylistDialogFragment.OnSelectedPlaylist{

    private static final String TAG = "ComposersListFragment";

    /**
     * Reads straight from the adapter's MediaItemList, so the position must index the list last
     * set in onCompleteLoadMediaItemList.
     */
    private MediaItem getMediaItem(int position) {
        return ((AbsLibraryListAdapter) getListAdapter()).getMediaItemList().get(position);
    }

    /**
     * Built on root so the title, search flag and tab id stay the same; only the action key is
     * added. That MULTI_PICK string must match the one compared in getLibraryListAdapter and
     * isVisibleMenu.
     */
    public static ComposersListFragment multiPicker(Context context) {
        ComposersListFragment clf = root(context);
        Bundle bundle = new Bundle(clf.getArguments());
        bundle.putString("com.obmelio.ru.musicplayer.dap.library.action.KEY",
                "com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK");
        clf.setArguments(bundle);
        return clf;
    }

    public static ComposersListFragment root(Context context) {
        ComposersListFragment clf = new ComposersListFragment();
        Bundle bundle = new Bundle();
        bundle.putString(AbsLibraryListFragment.PARAM_TITLE_KEY, context.getString(R.string.ONKStringComposers));
        bundle.putBoolean(AbsLibraryListFragment.PARAM_FROM_SEARCH_VIEW, false);
        bundle.putInt(AbsLibraryListFragment.PARAM_TABID_KEY, 6);
        clf.setArguments(bundle);
        return clf;
    }

    /**
     * No item is built from a cursor here, and the three onStartQuery hooks do nothing or return
     * null; rows arrive through onCompleteLoadMediaItemList.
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
     * The same key is returned for every instance, root and multi-pick alike.
     */
    @Override
    protected String getCacheKey() {
        return "0";
    }

    @Override
    public AsyncOperation onStartQuery(HDLibrary hdLibrary, IHDLibraryCallback callback) {
        return null;
    }

    /**
     * Only flag 1 yields a handler. Flag 2, and any type with neither flag, returns null.
     */
    @Override
    protected AbsQueryHandler getQueryHandler() {
        AbsQueryHandler qh = null;
        int type = getDBType();
        if( compareFlag( type, 1 ) ) {
            qh = HDLibraryQueryHandler.ComposersQueryHandler(this);
        } else if( compareFlag( type, 2 ) ) {
            // このライブラリ種別にはクエリハンドラが無い
        }
        return qh;
    }

    @Override
    protected AbsLibraryListAdapter getLibraryListAdapter() {
        CommonListAdapter adapter = null;
        // Both modes pass the same three property numbers to CommonListAdapter; multi-pick only
        // adds the multi-choice row layout.
        if ("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction())) {
            adapter = new CommonListAdapter(getListUtility(), 91,
                    90, 93,
                    R.layout.library_common_with_menu_multichoice_row);
        } else {
            adapter = new CommonListAdapter(getListUtility(), 91,
                    90, 93);
        }
        return adapter;
    }

    @Override
    protected int getMenuResourceID(int position) {
        return R.menu.popup_library_list_add_playlist;
    }

    /**
     * Either content change drops the cached media item list.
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
     * Replaces the adapter's list and notifies the ListView to redraw; the cast holds because
     * getLibraryListAdapter returns a CommonListAdapter, which is an AbsLibraryListAdapter.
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

    /**
     * The id is the row position; a null item or any menu item other than add-playlist returns
     * false.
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
            // The composer id stored here is read back in onSelectedPlaylist from the Bundle the
            // dialog receives.
            bundle.putLong(AbsLibraryListFragment.PARAM_COMPOSER_ID_KEY, mediaItem.getLong(MediaItemProperty.ComposerId));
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
     * Does nothing without mMultiChoiseContent. A selection is keyed by the clause "COMPOSER_ID =
     * ?" with the composer id as its single argument, so composer 7 gives whereArgs {"7"}. Adding
     * and removing use the same clause, so an uncheck finds the entry the check added.
     */
    @Override
    protected void onItemChecked(int position, boolean isChecked) {
        if (mMultiChoiseContent != null) {
            MediaItem   targetItem;
            long        targetItemId;
            targetItem      = (MediaItem) getListAdapter().getItem( position );
            targetItemId    = targetItem.getLong(MediaItemProperty.ComposerId);
            String[] whereArgs = new String[1];
            whereArgs[0] = String.valueOf(targetItemId);
            if (isChecked) {
                mMultiChoiseContent.putItem(0, "COMPOSER_ID = ?", ADD_PLAYLIST_COMPOSER_ORDER, whereArgs);
            } else {
                mMultiChoiseContent.removeItem(0, "COMPOSER_ID = ?", whereArgs);
            }
        }
    }

    /**
     * Uses the same clause and argument as onItemChecked, so ticks read back consistently; false
     * when there is no multi-choice content.
     */
    @Override
    protected boolean isItemChecked(int position) {
        if (mMultiChoiseContent != null) {
            MediaItem   targetItem;
            long        targetItemId;
            targetItem      = (MediaItem) getListAdapter().getItem( position );
            targetItemId    = targetItem.getLong(MediaItemProperty.ComposerId);
            String[] whereArgs = new String[1];
            whereArgs[0] = String.valueOf(targetItemId);
            return mMultiChoiseContent.isItemChecked("COMPOSER_ID = ?", whereArgs);
        }
        return false;
    }

    /**
     * When the adapter has no item at the position, it logs and stays on this list.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        MediaItem mItem = (MediaItem) l.getAdapter().getItem(position);
        if (mItem == null) {
            String message = "cannot get genre item from selected position(" + position + ")";
            nolog.log();
            return;
        }
        // Copying the arguments carries the action, and with it multi-pick mode, into the next
        // fragment, along with the composer id and a title passed through Commons.emptyToUnknown.
        Bundle bundle = new Bundle(getArguments());
        bundle.putLong(AbsLibraryListFragment.PARAM_COMPOSER_ID_KEY, mItem.getLong(MediaItemProperty.ComposerId));
        bundle.putSerializable(AbsLibraryListFragment.PARAM_TITLE_KEY,
                Commons.emptyToUnknown(getActivity(),
                        mItem.getString(MediaItemProperty.Composer)));
        replaceFragment(ArtistAlbumsListFragment.getInstance(bundle));
    }

    /**
     * In multi-pick mode the popup menu is hidden on every row.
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
     * The composer id goes in the sixth argument of addContentsToPlaylist with every other filter
     * null, in ADD_PLAYLIST_COMPOSER_ORDER; the completion message carries the playlist title.
     */
    @Override
    public void onSelectedPlaylist(Long playlist, String title, Bundle arg) {
        Long composerId = getDBParam(arg, AbsLibraryListFragment.PARAM_COMPOSER_ID_KEY);
        AddPlaylistCompletedMessage completed = new AddPlaylistCompletedMessage(getContext(), title);

        getHDLibrary().addContentsToPlaylist(playlist.longValue(), null, null, null, null, composerId, null,
                ADD_PLAYLIST_COMPOSER_ORDER, completed);
    }

}
