/*
 * Shows the library's audio formats as a list and lets the user open one, add one to a playlist,
 * or check it in multi-pick mode. root builds the default arguments and multiPicker adds the
 * multi-pick action on top of them. Those arguments are copied forward to the songs list on click
 * and to the add-to-playlist dialog from the row menu. Rows live in the adapter's MediaItemList,
 * which onCompleteLoadMediaItemList fills, and each action identifies a row by its FormatID. In
 * multi-pick mode the row menu is hidden and checks are kept in mMultiChoiseContent under a
 * FORMAT_ID selection.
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
import com.obmelio.ru.musicplayer.app.MimeTypeManager;
import com.obmelio.ru.musicplayer.library.query.AbsQueryHandler;
import com.obmelio.ru.musicplayer.library.query.HDLibraryQueryHandler;
import com.obmelio.ru.musicplayer.playlist.AddPlaylistCompletedMessage;
import com.obmelio.ru.musicplayer.playlist.AddPlaylistDialogFragment;

/**
 * [Lib] FormatList画面.
 *
 */
public class FormatsListFragment extends AbsLibraryListFragment implements AddPlaylistDialogFragment.OnSelectedPlaylist {
    /** ログ用TAG */
    private static final String TAG = FormatsListFragment.class.getSimpleName();

    /**
     * Rootインスタンスの生成
     */
    public static FormatsListFragment root(Context context) {
        // Every format list starts from these arguments: a title from a string resource, the
        // not-from-search-view flag, and tab ID 7.
        FormatsListFragment fragment = new FormatsListFragment();

        Bundle args = new Bundle();
        args.putString(AbsLibraryListFragment.PARAM_TITLE_KEY, context.getString(R.string.ONKTitleFormat));
        args.putBoolean(AbsLibraryListFragment.PARAM_FROM_SEARCH_VIEW, false);
        args.putInt(AbsLibraryListFragment.PARAM_TABID_KEY, 7);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Starts from root, so the title, search flag and tab ID stay the same. It then copies that
     * bundle and adds the multi-pick action under the action key. isVisibleMenu and
     * getLibraryListAdapter compare against this same action string.
     */
    public static FormatsListFragment multiPicker(Context context) {
        FormatsListFragment fragment = root(context);

        Bundle args = new Bundle(fragment.getArguments());
        args.putString("com.obmelio.ru.musicplayer.dap.library.action.KEY",
                "com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK");
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Reads from the adapter's MediaItemList rather than through the ListView, so position must be
     * a valid index into the list set by onCompleteLoadMediaItemList.
     */
    private MediaItem getMediaItem(int position) {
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

        // SongListFragmentを作成して画面遷移。パラメータも準備
        Bundle args2 = new Bundle(getArguments());
        // Copying the current arguments carries the tab ID and any multi-pick action into
        // SongsListFragment, with the chosen FormatID added on top.
        args2.putLong(AbsLibraryListFragment.PARAM_FORMAT_ID_KEY, item.getLong(MediaItemProperty.FormatID));
        // The next screen's title is the format name that MimeTypeManager.getFormat derives from
        // the item's MIME type, not a stored name.
        String artist = MimeTypeManager.getFormat(item.getString(MediaItemProperty.MimeType));
        args2.putString(AbsLibraryListFragment.PARAM_TITLE_KEY, artist);

        replaceFragment(SongsListFragment.getInstance(args2));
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
        MediaItem mediaItem = getMediaItem(position);
        // A missing item returns false, so the menu selection is reported as not handled.
        if (mediaItem == null) {
            return false;
        }

        // リストへ追加が選択された時の処理
        if (id == R.id.library_list_menu_add_playlist) {
            Bundle lBundle = new Bundle(getArguments());
            // The FormatID stored under PARAM_FORMAT_ID_KEY is the value onSelectedPlaylist reads
            // from its args with getDBParam under the same key. It is then passed to
            // addContentsToPlaylist in the format filter slot, with the other filters null.
            lBundle.putLong(AbsLibraryListFragment.PARAM_FORMAT_ID_KEY, mediaItem.getLong(MediaItemProperty.FormatID));
            showAddToPlayListDialog(lBundle);
            return true;
        }
        // 他のアイテム選択動作を追加したい場合は、ここへ

        return false;
    }
    // AddPlaylistDialogFragmentコールバック、再生リスト選択時
    // 事前パラメータ引数をbundleに持つ
    @Override
    public void onSelectedPlaylist(Long playlistId, String playlistName, Bundle args) {

        // フォーマットIDを取得
        Long formatId = getDBParam(args, AbsLibraryListFragment.PARAM_FORMAT_ID_KEY);
        // 取り込みコンプリートメッセージを作成
        AddPlaylistCompletedMessage addCompletedMessage = new AddPlaylistCompletedMessage(getContext(), playlistName);
        // 再生リストに曲を追加
        getHDLibrary().addContentsToPlaylist(playlistId, null, null, null, null, null, formatId, ADD_PLAYLIST_FORMAT_ORDER, addCompletedMessage);
    }

    /**
     * A handler is built only when getDBType() has flag 1 according to compareFlag. For any other
     * type this returns null and the list has no query source.
     */
    @Override
    protected AbsQueryHandler getQueryHandler() {
        int type = getDBType();
        if (compareFlag(type, 1)) {
            return HDLibraryQueryHandler.FormatsQueryHandler(this);
        }
        return null;
    }

    @Override
    protected void onCompleteLoadMediaItemList(MediaItemList mediaItemList) {
        // The loaded list replaces the adapter's contents, and notifyDataSetChanged makes the
        // ListView redraw from it. getMediaItem and the check methods index into this same list.
        AbsLibraryListAdapter adapter = (AbsLibraryListAdapter)getListAdapter();
        adapter.setMediaItemList(mediaItemList);
        adapter.notifyDataSetChanged();
    }

    /**
     * A failed load changes nothing, so the adapter keeps whatever list it already had.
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
        // Without mMultiChoiseContent no row counts as checked. The lookup uses the same
        // "FORMAT_ID = ?" selection and string argument that onItemChecked stores; for example,
        // FormatID 12 becomes the argument array {"12"}.
        if (mMultiChoiseContent != null) {
            CharSequence id = String.valueOf(((MediaItem) getListAdapter().getItem(targetIndex)).getLong(MediaItemProperty.FormatID));
            return mMultiChoiseContent.isItemChecked("FORMAT_ID = ?", new String[] { id.toString() });
        }

        return false;
    }

    @Override
    protected void onItemChecked(int targetIndex, boolean targetItem) {

        // Checking a row stores its FormatID selection with ADD_PLAYLIST_FORMAT_ORDER, and
        // unchecking removes the entry with the identical selection and argument, so isItemChecked
        // sees the change. With no mMultiChoiseContent the call does nothing.
        if (mMultiChoiseContent != null) {
            CharSequence id = String.valueOf(((MediaItem) getListAdapter().getItem(targetIndex)).getLong(MediaItemProperty.FormatID));
            if (targetItem) {
                mMultiChoiseContent.putItem(0, "FORMAT_ID = ?", ADD_PLAYLIST_FORMAT_ORDER, new String[] { id.toString() });
            } else {
                mMultiChoiseContent.removeItem(0, "FORMAT_ID = ?", new String[] { id.toString() });
            }
        }
    }

    @Override
    protected AbsLibraryListAdapter getLibraryListAdapter() {
        // Multi-pick mode differs only in the extra multichoice row layout; the other constructor
        // arguments match the normal adapter.
        if ("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction())) {
            return new CommonListAdapter(getListUtility()
                    , 101
                    , 100
                    , -1
                    , R.layout.library_common_with_menu_multichoice_row);
        } else {
            return new CommonListAdapter(getListUtility(), 101, 100, -1);
        }
    }

    @Override
    protected boolean onCommitRemovedAt(int position) {
        return false;
    }
}
