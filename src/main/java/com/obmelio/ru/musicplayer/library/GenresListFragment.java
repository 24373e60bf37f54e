/*
 * Shows music genres as a list, loaded either from HDLibrary or from the platform MediaStore
 * depending on getDBType(). For MediaStore, mConvertBlocks turns the cursor into a MediaItemList
 * of genre names and IDs. Either way, the list reaches the adapter through
 * onCompleteLoadMediaItemList. Clicking a genre opens ArtistsListFragment with its GenreId. The
 * row menu sends the GenreId to the add-to-playlist dialog, and onSelectedPlaylist adds that
 * genre's contents to the chosen playlist. In multi-pick mode, set by multiPicker, row menus are
 * hidden and checks are tracked in mMultiChoiseContent under a GENRE_ID selection.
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

/**
 * [Lib] Genre List画面.
 *
 */
public class GenresListFragment extends AbsLibraryListFragment implements AddPlaylistDialogFragment.OnSelectedPlaylist {
    /** ログ用TAG */
    private static final String TAG = GenresListFragment.class.getSimpleName();

    /**
     * Column order is fixed: convertCursor reads the ID at index 0 and the name at index 1, so
     * reordering these entries swaps the values it stores.
     */
    private static final String[] GENRE_ITEM_PROJECTION = {
            MediaStore.Audio.Genres._ID,                                  // ID
            MediaStore.Audio.Genres.NAME                                  // GENRE
    };

    /**
     * Rootインスタンスの生成
     */
    public static GenresListFragment root(Context context) {
        // Every genre list starts from these arguments: the genres title resource, the
        // not-from-search-view flag, and tab ID 4.
        GenresListFragment fragment = new GenresListFragment();

        Bundle args = new Bundle();
        args.putString(AbsLibraryListFragment.PARAM_TITLE_KEY, context.getString(R.string.ONKStringGenres));
        args.putBoolean(AbsLibraryListFragment.PARAM_FROM_SEARCH_VIEW, false);
        args.putInt(AbsLibraryListFragment.PARAM_TABID_KEY, 4);
        fragment.setArguments(args);

        return fragment;
    }

    public static GenresListFragment multiPicker(Context context) {
        // Keeps root's title, search flag and tab ID, and adds the multi-pick action to a copy of
        // that bundle. isVisibleMenu and getLibraryListAdapter test this same action string.
        GenresListFragment fragment = root(context);

        Bundle args = new Bundle(fragment.getArguments());
        args.putString("com.obmelio.ru.musicplayer.dap.library.action.KEY",
                "com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK");
        fragment.setArguments(args);

        return fragment;
    }


    private MediaItem getMediaItem(int position) {
        // Reads from the adapter's MediaItemList rather than through the ListView, so position
        // must index into the list set by onCompleteLoadMediaItemList.
        return ((AbsLibraryListAdapter) getListAdapter()).getMediaItemList().get(position);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_albums_list, container, false);
    }

    // ListItemクリック
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        MediaItem item = (MediaItem)l.getAdapter().getItem(position);

        if (item == null) {
            return;
        }

        // ArtistsListFragmentを作成して画面遷移。パラメータも準備
        Bundle args2 = new Bundle(getArguments());
        // The copied arguments carry the tab ID and any multi-pick action into
        // ArtistsListFragment, with the chosen GenreId added on top.
        args2.putLong(AbsLibraryListFragment.PARAM_GENRE_ID_KEY, item.getLong(MediaItemProperty.GenreId));
        // The genre name passes through Commons.emptyToUnknown, with the activity as context,
        // before it becomes the next screen's title.
        args2.putString(AbsLibraryListFragment.PARAM_TITLE_KEY, Commons.emptyToUnknown(getActivity(), item.getString(MediaItemProperty.Genre)));

        replaceFragment(ArtistsListFragment.getInstance(args2));
    }

    // オプションメニュー生成、add_playlistもここで追加
    @Override
    protected int getMenuResourceID(int position) {
        return R.menu.popup_library_list_add_playlist;
    }

    // 選択時の動作処理 add_playlistもここで
    @Override
    protected boolean onMenuItemSelected(int position, MenuItem item) {
        int id = item.getItemId();
        MediaItem data = getMediaItem(position);
        // A missing item returns false, so the menu selection is reported as not handled.
        if (data == null) {
            return false;
        }

        // リストへ追加が選択された時の処理
        if (id == R.id.library_list_menu_add_playlist) {
            Bundle lBundle = new Bundle(getArguments());
            // onSelectedPlaylist reads this GenreId from its args with getDBParam under the same
            // key.
            lBundle.putLong(AbsLibraryListFragment.PARAM_GENRE_ID_KEY, data.getLong(MediaItemProperty.GenreId));
            showAddToPlayListDialog(lBundle);
            return true;
        }
        // 他のアイテム選択動作を追加したい場合は、ここへ

        return false;
    }

    @Override
    protected AbsQueryHandler getQueryHandler() {
        // Flag 1 is tested first, so if both flags are set, HDLibrary is used. When neither flag 1
        // nor flag 2 is set, null is returned and nothing is queried.
        int type = getDBType();
        if (compareFlag(type, 1)) {
            return HDLibraryQueryHandler.GenresQueryHandler(this);
        } else if (compareFlag(type, 2)) {
            // Queries every row of the external genres URI with no selection, sorted by genre
            // name. This fragment is the listener, and mConvertBlocks turns the cursor into the
            // list. That field is set by its initializer when the fragment is constructed, so it
            // is already non-null here.
            return ContentQueryHandler.Handler(getActivity(), 0, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, GENRE_ITEM_PROJECTION, null, null, MediaStore.Audio.Genres.NAME, this, mConvertBlocks);
        }
        return null;
    }

    @Override
    protected void onCompleteLoadMediaItemList(MediaItemList mediaItemList) {
        // The loaded list replaces the adapter's contents, and notifyDataSetChanged redraws the
        // ListView. getMediaItem and the check methods index into this list.
        AbsLibraryListAdapter adapter = (AbsLibraryListAdapter)getListAdapter();
        adapter.setMediaItemList(mediaItemList);
        adapter.notifyDataSetChanged();
    }

    /**
     * A failed load changes nothing, so the adapter keeps its previous list.
     */
    @Override
    protected void onFailLoadMediaItemList(int result) {
    }

    @Override
    public MediaItem onConvertItem(Cursor cursor) {
        return null;
    }

    @Override
    public AsyncOperation onStartQuery(HDLibrary library, IHDLibraryCallback hdLibraryCallback) {
        return null;
    }

    @Override
    public void onStartQuery(AsyncTask<Void, Void, MediaItemList> task) {

    }

    @Override
    public void onStartQuery(AsyncQueryHandler asyncQueryHandler) {

    }

    @Override
    protected String getCacheKey() {
        return "0";
    }

    @Override
    protected boolean isVisibleMenu(int pos) {
        // Row menus appear only when the action stored by multiPicker is absent.
        return !"com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction());
    }

    @Override
    protected void onAllAddButtonClicked(int playBackMode) {}
    @Override
    protected void onAllDeleteButtonClicked(int playBackMode) {}
    @Override
    protected void onCheckContents() {
        // Both content checks and deletions drop the cached media item list through the base
        // class.
        clearMediaItemListCache();
    }
    @Override
    protected void onDeleteContents() {
        clearMediaItemListCache();
    }
    @Override
    protected void onUpdatedPlaylist() {}
    @Override
    protected void onAddedPlaylist() {}

    @Override
    protected boolean isItemChecked(int targetIndex) {
        // Without mMultiChoiseContent no row counts as checked. The lookup matches the "GENRE_ID =
        // ?" selection and string argument that onItemChecked stores; for example, GenreId 7
        // becomes {"7"}.
        if (mMultiChoiseContent != null) {
            CharSequence id = String.valueOf(((MediaItem) getListAdapter().getItem(targetIndex)).getLong(MediaItemProperty.GenreId));
            return mMultiChoiseContent.isItemChecked("GENRE_ID = ?", new String[] { id.toString() });
        }

        return false;
    }

    @Override
    protected void onItemChecked(int targetIndex, boolean targetItem) {

        // Checking stores the GenreId selection with ADD_PLAYLIST_GENRE_ORDER, and unchecking
        // removes the entry with the same selection and argument, so isItemChecked sees the
        // change. With no mMultiChoiseContent the call does nothing.
        if (mMultiChoiseContent != null) {
            CharSequence id = String.valueOf(((MediaItem) getListAdapter().getItem(targetIndex)).getLong(MediaItemProperty.GenreId));
            if (targetItem) {
                mMultiChoiseContent.putItem(0, "GENRE_ID = ?", ADD_PLAYLIST_GENRE_ORDER, new String[] { id.toString() });
            } else {
                mMultiChoiseContent.removeItem(0, "GENRE_ID = ?", new String[] { id.toString() });
            }
        }
    }

    @Override
    protected AbsLibraryListAdapter getLibraryListAdapter() {
        // Multi-pick mode differs only in the added multichoice row layout; the other constructor
        // arguments match the normal adapter.
        if ("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction())) {
            return new CommonListAdapter(getListUtility()
                    , 81
                    , 80
                    , 83
                    , R.layout.library_common_with_menu_multichoice_row);
        } else {
            return new CommonListAdapter(getListUtility(), 81, 80, 83);
        }
    }

    /**
     * The genre ID goes in the fifth filter slot of addContentsToPlaylist, with every other filter
     * null, ordered by ADD_PLAYLIST_GENRE_ORDER. AddPlaylistCompletedMessage carries the playlist
     * name for the completion message.
     */
    @Override
    public void onSelectedPlaylist(Long playlistId, String playlistName, Bundle args) {
        // ジャンルIDを取得
        Long genreId = getDBParam(args, AbsLibraryListFragment.PARAM_GENRE_ID_KEY);
        // 取り込みコンプリートメッセージを作成
        AddPlaylistCompletedMessage addCompletedMessage = new AddPlaylistCompletedMessage(getContext(), playlistName);
        // 再生リストに曲を追加
        getHDLibrary().addContentsToPlaylist(playlistId, null, null, null, genreId, null, null, ADD_PLAYLIST_GENRE_ORDER, addCompletedMessage);
    }
    @Override
    protected boolean onCommitRemovedAt(int position) {
        return false;
    }

    /**
     * Passed to ContentQueryHandler only on the MediaStore path, where it builds the list from the
     * projection's two columns.
     */
    private ContentQueryHandler.IConvertBlocks mConvertBlocks = new ContentQueryHandler.IConvertBlocks() {
        @Override
        public MediaItemList convertCursor(Cursor cursor) {
            // A null cursor or one with no rows yields null, not an empty list.
            if ((cursor != null) && (cursor.moveToFirst())) {
                MediaItemList list = new MediaItemList();
                try {
                    do {
                        // ジャンルデータを格納
                        long id = cursor.getLong(0);
                        // The name is read at index 1 and the ID at index 0, matching
                        // GENRE_ITEM_PROJECTION.
                        String name = cursor.getString(1);
                        MediaItem item = new MediaItem();

                        item.setString(MediaItemProperty.Genre, name);
                        item.setLong(MediaItemProperty.GenreId, id);

                        list.addItem(item);
                    } while (cursor.moveToNext());
                } catch (Exception e) {
                    // Any exception while reading rows discards the items gathered so far and
                    // returns null.
                    return null;
                }
                // For example, rows (5, "Rock") and (9, "Jazz") give a two-item list in cursor
                // order, which the query sorted by name.
                return list;
            }
            return null;
        }
    };
}
