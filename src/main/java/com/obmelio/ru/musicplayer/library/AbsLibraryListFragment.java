/*
 * Base class for library list screens: it loads a MediaItemList through the subclass's query
 * handler or the HDLibrary callback, caches it under the subclass's cache key, and hands it to the
 * subclass on the main thread. onAttach picks the playlist player source or the multi-choice
 * listener from the action argument. onCreate marks the create phase and registers local
 * broadcasts, onViewCreated builds the adapter, onActivityCreated attaches it, onResume replays
 * the cache or starts a query, and onPause ends the create phase. The same base wires long-press
 * popup menus, drag-to-remove, fling-to-pop navigation between nested lists, and queue or player
 * operations through IPlaylistPlayer.
 */
package com.obmelio.ru.musicplayer.library;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.mobeta.android.dslv.DragSortListView;
import com.obmelio.HDLibrary;
import com.obmelio.IHDLibraryCallback;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.analytics.AbsAppAnalytics;
import com.obmelio.ru.musicplayer.app.IPlaylistPlayerAvailable;
import com.obmelio.ru.musicplayer.app.IStartPlayerActivity;
import com.obmelio.ru.musicplayer.app.LoadProgressDialog;
import com.obmelio.ru.musicplayer.app.MusicAddQueueDialog;
import com.obmelio.ru.musicplayer.library.query.AbsQueryHandler;
import com.obmelio.ru.musicplayer.library.query.IQueryListener;
import com.obmelio.ru.musicplayer.player.PlayerConst;
import com.obmelio.ru.musicplayer.playlist.AddPlaylistDialogFragment;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.util.MediaItemListCache;
import com.obmelio.ru.musicplayer.widget.FlickableLayout;

import unnamed.nolog;

/**
 * ライブラリの一覧Fragmentの親クラス. <br>
 * ListViewのListAdapterとHD_LibraryからのMdeiaItemListが1 つに対応するように作成する.
 * 
 */
public abstract class AbsLibraryListFragment extends ListFragment implements
        AdapterView.OnItemLongClickListener, IHDLibraryCallback,
        IQueryListener {

    /** Log用タグ */
    private static final String TAG = "AbsLibraryListFragment";

    /* Intent Extra Key名称 */
    /** 引数.タイトル指定 */
    protected static final String PARAM_TITLE_KEY = "AbsLibraryListFragment.PARAM_TITLE_KEY";
    /** 引数.ファイルパス指定 */
    protected static final String PARAM_FILE_PATH_KEY = "AbsLibraryListFragment.PARAM_FILE_PATH_KEY";
    /** 引数.ビューIDキー名 */
    protected static final String PARAM_VIEW_ID_KEY = "AbsLibraryListFragment.PARAM_VIEW_ID_KEY";
    /** 引数.コンテンツURIキー名 */
    public static final String PARAM_CONTENT_URI_KEY = "AbsLibraryListFragment.PARAM_CONTENT_URI_KEY";
    /** 引数.サーチ元キー名 */
    protected static final String PARAM_FROM_SEARCH_VIEW = "AbsLibraryListFragment.PARAM_FROM_SEARCH_VIEW";
    /** 引数.コンテンツピッカーIDキー名 */
    public static final String PARAM_FROM_CONYTENTS_PICKER_KEY = "AbsLibraryListFragment.PARAM_FROM_CONYTENTS_PICKER_KEY";
    /** 引数.外部プレイリストキー名 */
    protected static final String PARAM_IS_EXPLAYLIST_KEY = "AbsLibraryListFragment.PARAM_IS_EXPLAYLIST_KEY";
    /** 引数.プレイリストID . */
    protected static final String PARAM_PLAYLIST_ID_KEY = "AbsLibraryListFragment.PARAM_PLAYLIST_ID_KEY";
    /** 引数.プレイリストアートファイルパス */
    protected static final String PARAM_PLAYLIST_ARTS_FILE_PATH_KEY = "AbsLibraryListFragment.PARAM_PLAYLIST_ARTS_FILE_PATH_KEY";
    /** 引数.作成フラグ */
    protected static final String PARAM_IS_CREATE = "AbsLibraryListFragment.PARAM_IS_CREATE";
    /** 引数.アルバムID */
    protected static final String PARAM_ALBUM_ID_KEY = "AbsLibraryListFragment.PARAM_ALBUM_ID_KEY";
    /** 引数.アルバムアーティストID */
    protected static final String PARAM_ALBUM_ARTIST_ID_KEY = "AbsLibraryListFragment.PARAM_ALBUM_ARTIST_ID_KEY";
    /** 引数.アーティストID */
    protected static final String PARAM_ARTIST_ID_KEY = "AbsLibraryListFragment.PARAM_ARTIST_ID_KEY";
    /** 引数.作曲家ID */
    protected static final String PARAM_COMPOSER_ID_KEY = "AbsLibraryListFragment.PARAM_COMPOSER_ID_KEY";
    /** 引数.ジャンルID */
    protected static final String PARAM_GENRE_ID_KEY = "AbsLibraryListFragment.PARAM_GENRE_ID_KEY";
    /** 引数.ファイルフォーマットID */
    protected static final String PARAM_FORMAT_ID_KEY = "AbsLibraryListFragment.PARAM_FORMAT_ID_KEY";
    /** プレイリスト画像編集フラグ */
    protected static final String PARAM_IS_ENTRY_PLAYLIST_IMAGE = "AbsLibraryListFragment.PARAM_IS_ENTRY_PLAYLIST_IMAGE";
    /** プレイリスト編集(新規作成)フラグ */
    protected static final String PARAM_IS_EDIT_NEW_PLAYLIST = "AbsLibraryListFragment.PARAM_IS_EDIT_NEW_PLAYLIST";
    /** プレイリスト編集(名称変更)フラグ */
    protected static final String PARAM_IS_EDIT_PLAYLIST_NAME = "AbsLibraryListFragment.PARAM_IS_EDIT_PLAYLIST_NAME";
    /** プレイリストの編集ボタンが押された場合に設定するキー */
    protected static final String PARAM_PLAYLIST_EDIT_MODE_KEY = "AbsLibraryListFragment.PARAM_PLAYLIST_EDIT_MODE_KEY";
    /** 引数.編集中か */
    protected static final String PARAM_IS_EDITABLE = "AbsLibraryListFragment.PARAM_IS_EDITABLE";
    /** コンテンツID */
    protected static final String PARAM_CONTENT_ID_KEY = "AbsLibraryListFragment.PARAM_CONTENT_ID_KEY";
    /** 引数.コンピレーションフラグ */
    protected static final String PARAM_IS_COMPILATION = "AbsLibraryListFragment.PARAM_IS_COMPILATION";
    /** 引数.TabID */
    protected static final String PARAM_TABID_KEY = "AbsLibraryListFragment.PARAM_TABID_KEY";

    /** 引数.MimeType */
    protected static final String PARAM_MIMETYPE_KEY = "AbsLibraryListFragment.PARAM_MIMETYPE_KEY";

    /**
     * Local broadcast actions, each dispatched by the receiver below to one abstract hook.
     * ACTION_CHECKED_CONTENTS reaches a fragment only when its action is multi-pick, because only
     * then is it added to the receiver's filter.
     */
    public static final String ACTION_ADDED_PLAYLIST = "AbsLibraryListFragment.ACTION_ADDED_PLAYLIST";
    public static final String ACTION_UPDATED_PLAYLIST = "AbsLibraryListFragment.ACTION_UPDATED_PLAYLIST";
    public static final String ACTION_DELETED_CONTENTS = "AbsLibraryListFragment.ACTION_DELETED_CONTENTS";
    public static final String ACTION_CHECKED_CONTENTS = "AbsLibraryListFragment.ACTION_CHECKED_CONTENTS";

    /* static */

    /** アーティスト: アルバム->トラック */
    public static final String ADD_PLAYLIST_ARTIST_ORDER = orderKey("ALBUM_TITLE_KEY",
            "TRACK", "FILE_PATH", "CONTENT_TITLE_KEY");

    /** アルバム->トラック */
    public static final String ADD_PLAYLIST_ALBUM_ORDER = orderKey("TRACK",
            "FILE_PATH", "CONTENT_TITLE_KEY");

    /** ジャンル->アーティスト->アルバム->トラック */
    public static final String ADD_PLAYLIST_GENRE_ORDER = orderKey("ARTIST_NAME_KEY",
            "ALBUM_TITLE_KEY", "TRACK", "FILE_PATH",
            "CONTENT_TITLE_KEY");

    /** 作曲者->アルバム->トラック */
    public static final String ADD_PLAYLIST_COMPOSER_ORDER = ADD_PLAYLIST_ARTIST_ORDER;

    /** フォーマット */
    public static final String ADD_PLAYLIST_FORMAT_ORDER = orderKey("CONTENT_TITLE_KEY");

    /** 曲のみ */
    public static final String ADD_PLAYLIST_SONG_ORDER = ADD_PLAYLIST_FORMAT_ORDER;

    /** アルバムアーティスト->アルバム->トラック */
    public static final String ADD_PLAYLIST_ALBUM_ARTIST_ORDER = orderKey(
            "ALBUM_TITLE_KEY", "TRACK", "FILE_PATH",
            "CONTENT_TITLE_KEY");

    /**
     * リスト要素のlongtap選択時のmultiShoice用のインターフェース
     */
    public interface AddedToPlaylistMultiChoiceListener {
        /**
         * Implemented by the parent fragment or host context when the action is multi-pick;
         * onAttach casts to it and stores the result in mMultiChoiseContent.
         */
        boolean isItemChecked(String tableName, String[] keys);

        void putItem(int position, String tableName, String key, String[] keys);

        void removeItem(int position, String tableName, String[] keys);

        void putFilePath(long id, String filepath);

        void removeFilePath(long id, String filepath);

        boolean isFileItemChecked(String filepath);
    }

    /**
     * Activityによって実装し、選択時のリスナー処理を行う.
     */
    public interface OnPickItemListener {

        /**
         * 選択されたアイテムのコールバック.
         * 
         * @param fragment
         *            選択された要素を含むFragment
         * @param item
         *            選択されたアイテム
         */
        void onPickItemListener(AbsLibraryListFragment fragment, MediaItem item);
    }

    /**
     * ライブラリ一覧のIntentの定数クラス.
     * 
     */
    public interface LibraryListIntent {

        /** 検索 */
        String ACTION_SEARCH = "com.obmelio.ru.musicplayer.dap.library.action.SEARCH";
        /** Key */
        String ACTION_KEY = "com.obmelio.ru.musicplayer.dap.library.action.KEY";
        /** 参照 */
        String ACTION_VIEW = "com.obmelio.ru.musicplayer.dap.library.action.VIEW";
        /** 選択 */
        String ACTION_PICK = "com.obmelio.ru.musicplayer.dap.library.action.PICK";
        /** 複数選択 */
        String ACTION_MULTI_PICK = "com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK";
        /** DBschemeのキー */
        String FLAG_DB_TYPE_KEY = "com.obmelio.ru.musicplayer.dap.library.dbtype.KEY";
        /** DBschemeが .hdlibr である */
        int FLAG_DB_TYPE_HD_LIBRARY = 0x01;
        /** DBschemeが .db である */
        int FLAG_DB_TYPE_CONTENTS_PROVIDER = 0x02;

    }

    /** HD_Library. */
    private final HDLibrary mHdLibrary = HDLibrary.getSharedLibrary();
    /** MediaItemListのキャッシュ. */
    private MediaItemListCache mMediaItemListCache = new MediaItemListCache();
    /** ListViewのアダプタ. */
    private AbsLibraryListAdapter mAdapter;
    /** マルチ選択時のインターフェース. */
    protected AddedToPlaylistMultiChoiceListener mMultiChoiseContent = null;
    /** PlaylistListener. */
    private IPlaylistPlayerAvailable mPlaylistListener;
    /** ロードプログレスダイアログ. */
    private LoadProgressDialog mLoadProgressDialog = null;
    /** フリングによりポップされたかのフラグ. */
    private boolean mIsPopFragmentByFling = false;
    /**
     * Adapter再作成時に、前に設定していたMediaItemListを保持しておき、復帰時に入れ替えるための保存用のオブジェクト.
     */
    private MediaItemList mPreMediaItemList = null;

    /** フリングによるポップを通知するリスナー. */
    private LibraryListUtility.IOnPopFragmentByFlingListener mPopFragmentListener = null;

    /** リストのアイテムを削除するリスナー. */
    private final DragSortListView.RemoveListener mRemoveRowListener = new DragSortListView.RemoveListener() {
        // Called by DragSortListView with the row index to drop; the adapter is edited directly
        // and then notified so the list redraws without the row.
        @Override
        public void remove(int i) {
            ((AbsLibraryListAdapter) getListAdapter()).removeItemAt(i);
            ((AbsLibraryListAdapter) getListAdapter()).notifyDataSetChanged();
        }
    };

    /** ローカルブロードキャストリシーバ. */
    private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        // Dispatches each known action to its abstract hook. The first three actions are matched
        // case-insensitively, while the checked-contents action needs an exact match.
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent carries no action, so it is ignored.
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (ACTION_ADDED_PLAYLIST.equalsIgnoreCase(action)) {
                onAddedPlaylist();
            } else if (ACTION_UPDATED_PLAYLIST.equalsIgnoreCase(action)) {
                onUpdatedPlaylist();
            } else if (ACTION_DELETED_CONTENTS.equalsIgnoreCase(action)) {
                onDeleteContents();
            } else if (ACTION_CHECKED_CONTENTS.equals(action)) {
                onCheckContents();
            } else {
                // Any other action is only logged; no hook runs.
                String message = "unsupported action(" + action + ")";
                nolog.isLoggingEnabled();
            }
        }
    };

    /** ListViewのアイテム Check時のインターフェースの処理. */
    private final LibraryListUtility.ILibraryListUtility mLibraryListUtilityImple = new LibraryListUtility.ILibraryListUtility() {
        // Asks the subclass whether the data row is checked, then mirrors that state onto the
        // ListView row, which is shifted by the header count. With one header, data position 0 is
        // ListView row 1.
        @Override
        public boolean isItemChecked(int position) {
            String message = "isItemChecked(position = " + position + ")";
            nolog.isLoggingEnabled();

            // Without a content view, getListView would have no list to return, so the row counts
            // as unchecked.
            if (getView() == null) {
                // Viewが未生成の場合は処理しない
                nolog.isLoggingEnabled();
                return false;
            }

            ListView listView = getListView();

            if (listView != null) {
                boolean isChecked = AbsLibraryListFragment.this.isItemChecked(position);
                int headerCount = listView.getHeaderViewsCount();
                String header = "Header Count  = " + headerCount;
                nolog.isLoggingEnabled();
                String listCount = "ListView Count  = " + listView.getCount();
                nolog.isLoggingEnabled();
                listView.setItemChecked(position + headerCount, isChecked);
                return isChecked;
            }
            return false;
        }

        @Override
        public boolean isMenuVisble(int position) {
            // Visibility is decided by the subclass for the given position.
            return isVisibleMenu(position);
        }

        @Override
        public void onAllAddClick(View view) {
            // getPositionForView returns the ListView position, headers included, and that value
            // goes to the subclass unchanged; no header offset is subtracted here, unlike in
            // isItemChecked.
            ListView listView = getListView();
            if (listView != null) {
                int position = listView.getPositionForView(view);
                String message = "PlaylistEditor: onAllAddClick(position = " + position;
                nolog.isLoggingEnabled();
                AbsLibraryListFragment.this.onAllAddButtonClicked(position);
            }
        }

        @Override
        public void onAllDeleteClick(View view) {
            // Same lookup as the all-add button: the raw ListView position of the clicked view
            // goes to the subclass's all-delete handler.
            ListView listView = getListView();
            if (listView != null) {
                int position = listView.getPositionForView(view);
                String message = "PlaylistEditor: onAllAddClick(position = " + position;
                nolog.isLoggingEnabled();
                AbsLibraryListFragment.this.onAllDeleteButtonClicked(position);
            }
        }

        @Override
        public void onItemChecked(View compoundButton, boolean isChecked) {
            ListView listView = getListView();
            if (listView != null) {
                // The subclass hook and the ListView both receive the same raw position, so the
                // row's check state matches the compound button that was toggled.
                int position = listView.getPositionForView(compoundButton);
                String message = "onItemChecked(position = " + position + ", isChecked = "
                        + isChecked + ")";
                nolog.isLoggingEnabled();
                AbsLibraryListFragment.this.onItemChecked(position, isChecked);
                listView.setItemChecked(position, isChecked);
            }
        }

        @Override
        public void onMenuClick(View anchor) {
            // Routes the row's menu button to onMenuButtonClick, which checks state and position
            // before showing a popup.
            onMenuButtonClick(anchor);
        }
    };

    /** ListViewのアイテム Check時のインターフェースの処理. */
    private final LibraryListUtility mUtility = new LibraryListUtility(mLibraryListUtilityImple);

    /** リストフリングのリスナー. */
    private FlickableLayout.IOnFlingListener mOnFlingListener = new FlickableLayout.IOnFlingListener() {
        @Override
        public void onFling() {
            // The flag is set before popping, so popListFragment tells the parent listener, and
            // onCreateAnimation picks the slide animations for this exit.
            mIsPopFragmentByFling = true;
            popListFragment();
        }
    };

    /**
     * ポップフラグメントのリスナ. <br>
     * 子リストのFragmentに設定し、子リストがフリングでポップされた時に通知を受ける.
     */
    private final LibraryListUtility.IOnPopFragmentByFlingListener mOnPopFragmentByFlingListener = new LibraryListUtility.IOnPopFragmentByFlingListener() {
        @Override
        public void onPopFragmentByFling() {
            // Runs in the parent when a child it pushed was popped by a fling, so the parent's
            // re-entry also uses the slide animation.
            mIsPopFragmentByFling = true;
            // ライブラリ一覧のルートフラグメントの場合は、TabViewPagerのフラグメントもmPopFlgをtrueに設定しておく
            if (isRootListFragment()) {
                FragmentActivity activity = getActivity();
                FragmentManager fm = activity.getSupportFragmentManager();
                if (activity instanceof LibraryListActivity) {
                    Fragment tabFragment = fm.findFragmentByTag(TabViewPagerFragment.class
                            .getSimpleName());
                    if (tabFragment != null && tabFragment instanceof TabViewPagerFragment) {
                        ((TabViewPagerFragment) tabFragment)
                                .setIsPopFragmentByFling(true);
                    }
                }
            }
        }
    };

    /**
     * Subclasses supply their parameters through setArguments; the constructor sets no state.
     */
    protected AbsLibraryListFragment() {}

    /**
     * 文字配列からキーデータ文字列への変換.
     * 
     * @param keys
     *            項目音配列
     * @return SQLORDER BY項目の作成
     */
    private static String orderKey(String... keys) {
        // Joins the column names with ", " to form an ORDER BY list. For example,
        // orderKey("TRACK", "FILE_PATH", "CONTENT_TITLE_KEY") gives "TRACK, FILE_PATH,
        // CONTENT_TITLE_KEY", and no arguments give an empty string.
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(key);
        }
        return sb.toString();
    }

    /**
     * 選択されたContentsを通知する.
     * 
     * @param context コンテキスト
     */
    public static void notifyCheckedContents(Context context) {
        // Only fragments whose action is multi-pick have this action in their filter, so only they
        // react to the broadcast.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        if (manager != null) {
            Intent intent = new Intent(ACTION_CHECKED_CONTENTS);
            manager.sendBroadcast(intent);
        }
    }

    /**
     * プレイリストが更新されたことを通知する.
     * 
     * @param context コンテキスト
     */
    public static void notifyUpdatedPlaylist(Context context) {
        // Every registered library list fragment receives this and runs its onUpdatedPlaylist
        // hook.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        if (manager != null) {
            Intent intent = new Intent(ACTION_UPDATED_PLAYLIST);
            manager.sendBroadcast(intent);
        }
    }

    /**
     * チェック.
     * 
     * @param flag
     *            元
     * @param checkFlag
     *            比べ
     * @return はい、いいえ
     */
    protected static final boolean compareFlag(int flag, int checkFlag) {
        // True when every bit of checkFlag is set in flag. For example, flag 0x03 with checkFlag
        // 0x02 gives true, flag 0x01 with checkFlag 0x03 gives false, and checkFlag 0 gives true
        // for any flag.
        return ((flag & checkFlag) == checkFlag);
    }

    /**
     * DBのChildFragment用のパラメータ.
     * 
     * @param bundle
     *            object
     * @param key
     *            キー
     * @return parameter
     */
    protected static String getAlbumArtistDBParam(Bundle bundle, String key) {
        // A null bundle gives null rather than throwing, so callers must handle null for a missing
        // parameter.
        if (bundle != null) {
            return bundle.getString(key);
        }
        return null;
    }

    /**
     * DBの全コンテンツ用のパラメータ.
     * 
     * @param bundle
     *            object
     * @param key
     *            キー
     * @return パラメータ
     */
    protected static Long getDBParam(Bundle bundle, String key) {
        if (bundle != null) {
            // -1 is the default for an absent key, so an absent key and a stored -1 both come back
            // as null. For example, a stored 42 returns 42L and a missing key returns null.
            Long id = bundle.getLong(key, -1);
            String string = "id = " + id;
            nolog.isLoggingEnabled();
            return ((id == -1) ? null : id);
        }
        return null;
    }

    /**
     * ロード中表示を非表示にする.
     */
    private void hideLoadProgressDialog() {
        // Takes the progress overlay out of the list's parent and shows the empty view again. The
        // finally block nulls the field even if removal throws, so the next showLoadProgressDialog
        // creates a fresh overlay.
        if (mLoadProgressDialog != null) {
            try {
                ListView listView = getListView();
                if (listView != null) {
                    ViewParent vp = listView.getParent();
                    if (vp != null) {
                        ((ViewGroup) vp).removeView(mLoadProgressDialog);
                        View emptyView = listView.getEmptyView();
                        if (emptyView != null) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mLoadProgressDialog = null;
            }
        }
    }

    /**
     * プレイリスト追加のブロードキャストを設定する.
     */
    private void registerLibraryListReceiver() {
        // The filter always holds the added, updated and deleted actions, and adds the checked
        // action only for multi-pick. Registration happens in onCreate, onPause and onResume, so
        // onResume unregisters first: that removes every filter this receiver holds before it
        // registers again.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        if (lbm != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_ADDED_PLAYLIST);
            filter.addAction(ACTION_UPDATED_PLAYLIST);
            filter.addAction(ACTION_DELETED_CONTENTS);
            String action = getAction();
            if (action != null && LibraryListIntent.ACTION_MULTI_PICK.equals(action)) {
                filter.addAction(ACTION_CHECKED_CONTENTS);
            }
            lbm.registerReceiver(mLocalBroadcastReceiver, filter);
        }
    }

    /**
     * 全プレイリストを設定する.
     * 
     * @param mediaItemList
     *            全プレイリスト
     * @param position
     *            再生するコンテンツが  プレイリスト内でのindex
     */
    private void setPlaylist(MediaItemList mediaItemList, int position) {
        // Plain playlist setting, without the directory variant.
        setPlaylist(mediaItemList, position, false);
    }

    /**
     * プレイリストを設定する.
     * 
     * @param mediaItemList
     *            MediaItemList
     * @param positionForPlayList
     *            再生するコンテンツの QueueList内でのposition
     * @param isIncludeDirectory
     *            trueの場合はsetPlaylistExで設定する
     */
    private void setPlaylist(MediaItemList mediaItemList, int positionForPlayList, boolean isIncludeDirectory) {
        // mPlaylistListener is assigned in onAttach only when the action is view. When the player
        // it reports is null, nothing is set.
        IPlaylistPlayer listAccessible = mPlaylistListener.getPlaylistPlayer();
        if (listAccessible == null) {
            return;
        }
        // false uses setPlaylist; true uses setPlaylistEx with a third argument of 1.
        if (!isIncludeDirectory) {
            listAccessible.setPlaylist(mediaItemList, positionForPlayList);
        } else {
            listAccessible.setPlaylistEx(mediaItemList, positionForPlayList, 1);
        }
    }

    /**
     * リストから選択されたメニュー.
     * 
     * @param position
     *            位置
     * @param menuId
     *            選択されたメニュー
     * @param list
     *            リスト
     * @param anchor
     *            anchor
     */
    private void showListPopupMenu(final int position, int menuId,
            final ListView list, final View anchor) {
        // Without a list and an anchor there is nothing to attach the popup to or highlight, so no
        // menu is shown.
        if (list == null || anchor == null) {
            nolog.isLoggingEnabled();
            return;
        }

        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        popupMenu.inflate(menuId);
        // Dismissing the popup clears the highlight that is set just before show, whichever way
        // the menu closed.
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                list.setItemChecked(position, false);
            }
        });

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // A null player consumes nothing and returns false. Choosing replace-queue while
                // the current queue is being edited opens a confirmation dialog that runs the
                // selection from its click listener, and returns true at once. Every other item
                // goes straight to the subclass.
                final int itemId = item.getItemId();
                IPlaylistPlayer playlist = mPlaylistListener.getPlaylistPlayer();
                if (playlist == null) {
                    // PlaylistPlayerがnullの場合は処理しない.
                    return false;
                }
                // 現在の再生リストの編集キューにより再生中の場合、都度ポップアップを出す.
                if (itemId == R.id.library_list_menu_replace_queue
                        && playlist.isCurrentQueueEditing()) {
                    // 再生キューが編集中の場合は再生するかのダイアログを出す
                    showOverwriteQueueConfirmationDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onMenuItemSelected(position, item);
                        }
                    });
                    return true;
                } else {
                    return onMenuItemSelected(position, item);
                }
            }
        });

        // Highlights the row while the menu is open. The position is the ListView position passed
        // in by the caller, with headers included.
        list.setItemChecked(position, true);

        popupMenu.show();
    }

    /**
     * ロード中表示を表示する.
     * @see LoadProgressDialog
     */
    private void showLoadProgressDialog() {
        // The field is assigned before the overlay is added, so a second call while one exists
        // does nothing. On an exception the field is reset, so a later call tries again.
        if (mLoadProgressDialog == null) {
            try {
                mLoadProgressDialog = new LoadProgressDialog(getActivity());
                ListView listView = getListView();
                if (listView == null) {
                    return;
                }
                ViewParent vp = listView.getParent();
                if (vp != null) {
                    ((ViewGroup) vp).addView(mLoadProgressDialog);
                    View emptyView = listView.getEmptyView();
                    if (emptyView != null) {
                        emptyView.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                mLoadProgressDialog = null;
            }
        }
    }

    /**
     * プレイヤーアクティビティ起動.
     */
    private void startPlayerActivity() {
        // ListViewの表示状態のクリア
        clearListItemChecked();

        // The player intent comes from the context when it implements IStartPlayerActivity.
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing player activity in the task and finishes the
        // activities above it, and IS_LIST_SELECT marks the launch as coming from a list.
        Context context = getContext();
        Intent intent = (context instanceof IStartPlayerActivity) ? ((IStartPlayerActivity) context).getPlayerActivityIntent()
                : null;
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(PlayerConst.IS_LIST_SELECT, true);

        startActivity(intent);

        // 解析データ送信
        int tabId = getArguments().getInt(AbsLibraryListFragment.PARAM_TABID_KEY, -1);
        // The tab id is read from the arguments with -1 as the default and sent with the player
        // transition event.
        AbsAppAnalytics.analyticsInstance(getContext()).logEventTranslationToPlayer(tabId);
    }

    /**
     * プレイリスト追加のブロードキャストを解除する.
     */
    private void unregisterLibraryListReceiver() {
        // Removes every filter held by the receiver, however many registrations were made.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        if (lbm != null) {
            lbm.unregisterReceiver(mLocalBroadcastReceiver);
        }
    }

    /**
     * メディアアイテムを追加する.
     * 
     * @param item
     *            メディアアイテム
     */
    protected final void addItem(MediaItem item) {
        // Appends the item to the end of the queue; when no player is available the call does
        // nothing.
        IPlaylistPlayer listAccessible = mPlaylistListener.getPlaylistPlayer();
        if (listAccessible != null) {
            listAccessible.addLastQueue(item);
        }
    }

    /**
     * アイテムを追加する.
     * 
     * @param list
     *            アイテムのリスト
     */
    protected final void addItem(MediaItemList list) {
        // Appends the whole list to the end of the queue; when no player is available the call
        // does nothing.
        IPlaylistPlayer listAccessible = mPlaylistListener.getPlaylistPlayer();
        if (listAccessible != null) {
            listAccessible.addLastQueue(list);
        }
    }

    /**
     * HDリブラリの読み込み時のコールバック. <br>
     * キャッシュに設定した後、メインスレッドでListViewへの反映を行う.
     * 
     * @param action
     *            action
     * @param item
     *            item
     */
    @Override
    public final void callback(int action, MediaItemList item) {
        // The cache is filled on the calling thread, and all UI work is posted to the main looper.
        // The posted task hides the overlay before the attachment check, so the overlay field is
        // reset even when the fragment has been detached.
        nolog.isLoggingEnabled();

        String string = "list count = " + item.getLength();
        nolog.isLoggingEnabled();

        // キャッシュ設定.
        mMediaItemListCache.put(getCacheKey(), item);

        // メインスレッドでadapterの再読み込みとProgress非表示の処理.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 進捗ダイアログ表示の終了
                hideLoadProgressDialog();

                // アタッチされていない場合は何もしない
                if (getActivity() == null || !isAdded()) {
                    return;
                }

                // Data is handed to the subclass only while visible. Otherwise it stays in the
                // cache and is delivered from loadMediaItemListOnResume. The loaded list itself is
                // handed on: a broadcast may have cleared the cache since the put above.
                if (isVisible()) {
                    onCompleteLoadMediaItemList(item);
                }

                // isCreate is true from onCreate or replaceFragment until the first onPause. An
                // empty result therefore pops back only once the fragment has been paused at least
                // once, for example on returning to a list whose items were all removed.
                if (!isCreate() && isEmptyItem()) {
                    // 空の場合は親のフラグメントに戻る
                    popListFragment();
                }
            }
        });
    }

    /**
     * List上のChecked処理のクリア.
     */
    protected void clearListItemChecked() {
        // Viewが未生成の場合は処理しない
        if (getView() == null) {
            // Without a view there is no ListView to clear.
            nolog.isLoggingEnabled();
            return;
        }

        ListView listView = getListView();
        if (listView != null) {
            // Only runs when something is checked. It empties the checked-position array directly,
            // then calls setItemChecked with INVALID_POSITION rather than with a real row.
            if (listView.getCheckedItemCount() > 0) {
                listView.getCheckedItemPositions().clear();
                listView.setItemChecked(AdapterView.INVALID_POSITION, true);
            }
        }
    }

    /**
     * MediaItemListをキャッシュをからにする.
     */
    protected final void clearMediaItemListCache() {
        // Clears every key in this fragment's cache, not only the current cache key.
        if (mMediaItemListCache != null) {
            mMediaItemListCache.clear();
        }
    }

    /**
     * AbsLibraryListActivityのすべての画面遷移Intentで使用される実行するアクション.
     * 
     * @return アクションキー
     */
    protected String getAction() {
        // When arguments exist but lack the key, the action defaults to view; with no arguments it
        // is null. onCreate always creates arguments, but onAttach runs before it, so getAction
        // there can return null.
        Bundle args = getArguments();
        if (args != null) {
            return args.getString(LibraryListIntent.ACTION_KEY,
                    LibraryListIntent.ACTION_VIEW);
        }
        return null;
    }

    /**
     * アルバムのアートワークのファイルパスを取得する.
     * 
     * @param id
     *            ID
     * @return アートワークのパス
     */
    @Deprecated
    protected String getAlbumArtFilePath(long id) {
        // Queries the media store album art URI for the id and reads column index 1 of the first
        // row. An empty string is returned when there is no cursor, no row or any exception, and
        // the cursor is always closed.
        String filePath = "";

        Uri uri = Uri.parse("content://media/external/audio/albumart/" + id);
        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                filePath = cursor.getString(1);
            }
        } catch (Exception e) {
            // 取得できない場合は空文字を返す
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return filePath;
    }

    /**
     * ChildFragment以下の場合のActionarguments
     * 
     * @param key
     *            key
     * @return nullableなString
     */
    protected final String getAlbumArtistDBParam(String key) {
        // Reads a string parameter from this fragment's arguments; a missing key or missing
        // arguments give null.
        return getAlbumArtistDBParam(getArguments(), key);
    }

    /**
     * キャッシュ用のキーを取得する.
     * 
     * @return キャッシュ用のキー
     */
    protected abstract String getCacheKey();

    /**
     * DBの全コンテンツ用のIntent
     * 
     * @param key
     *            key
     * @return null-able Long
     */
    protected final Long getDBParam(String key) {
        // Reads a long parameter from this fragment's arguments, mapping absent keys and -1 to
        // null.
        return getDBParam(getArguments(), key);
    }

    /**
     * .hdlibr or.in.dbか取得する.
     * 
     * @return DBのスキーマタイプ
     */
    protected int getDBType() {
        // With arguments but no key, the HD library type is assumed; with no arguments the result
        // is 0, which matches neither type flag.
        Bundle args = getArguments();
        if (args != null) {
            return args
                    .getInt(LibraryListIntent.FLAG_DB_TYPE_KEY,
                            LibraryListIntent.FLAG_DB_TYPE_HD_LIBRARY);
        }
        return 0;
    }

    /**
     * HD_Libraryを取得する.
     * 
     * @return HD_Library
     */
    protected final HDLibrary getHDLibrary() {
        return mHdLibrary;
    }

    /**
     * 各ライブラリ一覧のAdapterを取得する.
     * 
     * @return AbsLibraryListAdapter
     */
    protected abstract AbsLibraryListAdapter getLibraryListAdapter();

    /**
     * リストユーティリティを取得する.
     * 
     * @return ListUtility
     */
    protected final LibraryListUtility getListUtility() {
        return mUtility;
    }

    /**
     * メニューIDの取得.
     * 
     * @param position
     *            ID取得するポジション
     * @return メニューID
     */
    protected abstract int getMenuResourceID(int position);

    /**
     * プレイリストのPlayerを取得する.
     * 
     * @return IPlaylistPlayer シャッフルや再生等コントロール用のPlayerオブジェクト
     */
    @Nullable
    protected final IPlaylistPlayer getPlaylistPlayer() {
        // May return null when the listener has no player. The listener itself is assigned only
        // for the view action.
        return mPlaylistListener.getPlaylistPlayer();
    }

    /**
     * DBのクエリハンドラーを取得.
     * 
     * @return ハンドラ
     */
    protected abstract AbsQueryHandler getQueryHandler();

    /**
     * Fragmentのタイトルを取得する.
     * 
     * @return Fragmentタイトル
     */
    public final String getTitle() {
        // The title comes straight from the arguments; it is null when there are no arguments or
        // no title key.
        Bundle args = getArguments();
        if (args != null) {
            return args.getString(PARAM_TITLE_KEY);
        }
        return null;
    }

    /**
     * アイテムの次へ移動.
     * 
     * @param item
     *            メディアアイテム
     */
    protected final void insertItemToPlayNext(MediaItem item) {
        // Inserts the item right after the current track; when no player is available the call
        // does nothing.
        IPlaylistPlayer listAccessible = mPlaylistListener.getPlaylistPlayer();
        if (listAccessible != null) {
            listAccessible.insertPlayNext(item);
        }
    }

    /**
     * アイテムの次へ移動する.
     * 
     * @param list
     *            MediaItemList
     */
    protected final void insertItemToPlayNext(MediaItemList list) {
        // Inserts the list right after the current track; when no player is available the call
        // does nothing.
        IPlaylistPlayer listAccessible = mPlaylistListener.getPlaylistPlayer();
        if (listAccessible != null) {
            listAccessible.insertPlayNext(list);
        }
    }

    /**
     * 指定のコンテンツはコンピレーションか.
     * 
     * @return 1:正 0:否
     */
    protected final Long isCompilation() {
        // Maps the boolean argument to 1L or 0L; with no arguments the result is 0L.
        Bundle args = getArguments();
        if (args != null) {
            return args.getBoolean(PARAM_IS_COMPILATION, false) ? 1L : 0L;
        }
        return 0L;
    }

    /**
     * コンテンツピッカーのリストか.
     * 
     * @return 正 否
     */
    protected final boolean isContentsPickerListView() {
        // Reads the contents-picker flag; false when absent.
        Bundle args = getArguments();
        if (args != null) {
            return args.getBoolean(PARAM_FROM_CONYTENTS_PICKER_KEY, false);
        }
        return false;
    }

    /**
     * 作成中か.
     * 
     * @return 正否
     */
    protected final boolean isCreate() {
        // True from onCreate, and for a child from replaceFragment, until onPause clears it.
        Bundle args = getArguments();
        if (args != null) {
            return args.getBoolean(PARAM_IS_CREATE, false);
        }
        return false;
    }

    /**
     * Playlist編集フラグ.
     * 
     * @return 正 否
     */
    protected final boolean isEditable() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getBoolean(PARAM_IS_EDITABLE, false);
        }
        return false;
    }

    /**
     * Empttyの確認.
     * 
     * @return 正 否
     */
    protected final boolean isEmptyItem() {
        // Reads the count from the adapter currently set on the list, so it depends on
        // setListAdapter having run.
        return ((AbsLibraryListAdapter) getListAdapter()).getCount() <= 0;
    }

    /**
     * 外部プレイリスト確認.
     * 
     * @return 正 否
     */
    protected final boolean isExternal() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getBoolean(PARAM_IS_EXPLAYLIST_KEY, false);
        }
        return false;
    }

    /**
     * 選択状態か.
     * 
     * @param position 対象のポジション
     * @return 正 否
     */
    protected abstract boolean isItemChecked(int position);

    /**
     * ライブラリ一覧のルートFragmentか否かを判定する. <br>
     * 標準では呼び出し元のFragmentを持っているか否かで判定.
     * 
     * @return true:ルートFragment false:ChildのFragment
     */
    protected final boolean isRootListFragment() {
        // Returns true exactly when this fragment sits inside a parent fragment. Receiver
        // registration, flick handling, fling animation and fling notification in this class all
        // branch on this result.
        return getParentFragment() != null;
    }

    /**
     * Serchのリストか.
     * 
     * @return 正 のものList
     */
    protected final boolean isSearchListView() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getBoolean(PARAM_FROM_SEARCH_VIEW, false);
        }
        return false;
    }

    /**
     * メニューの可視性.
     * 
     * @param position
     *            position
     * @return true 可視 false 不可視
     */
    protected abstract boolean isVisibleMenu(int position);

    /**
     * MediaItemListキャッシュを作成する.
     */
    protected final void loadMediaItemList() {
        // A missing key starts a query with the progress overlay, and the result arrives in
        // onQueryComplete. A present key delivers nothing here; it only pops back when past the
        // create phase and the adapter is empty.
        String cacheKey = getCacheKey();
        // キャッシュにデータが残っているかを判定し、なければ読み込み開始.
        if (!mMediaItemListCache.containsKey(cacheKey)) {
            nolog.isLoggingEnabled();

            AbsQueryHandler handler = getQueryHandler();
            if (handler != null) {
                showLoadProgressDialog();
                handler.execute(true);
            }
        } else {
            nolog.isLoggingEnabled();
            // すでに読み込まれているが、0件だった場合は、PopしてRootドキュメンに処理を渡す
            if (!isCreate() && isEmptyItem()) {
                popListFragment();
            }
        }
    }

    /**
     * MediaItemListをキャッシュにもとづき取得する.
     */
    protected final void loadMediaItemListOnResume() {
        String cacheKey = getCacheKey();
        // キャッシュにデータが残っているかを判定し、なければ読み込み開始.
        if (!mMediaItemListCache.containsKey(cacheKey)) {
            // Puts the list saved in onViewCreated back into the new adapter so the view is not
            // blank while the query reloads. mAdapter is non-null here because onViewCreated runs
            // before onResume.
            if (mPreMediaItemList != null) {
                mAdapter.setMediaItemList(mPreMediaItemList);
                mAdapter.notifyDataSetChanged();
            }

            nolog.isLoggingEnabled();

            AbsQueryHandler handler = getQueryHandler();
            if (handler != null) {
                showLoadProgressDialog();
                handler.execute(true);
            }
        } else {
            nolog.isLoggingEnabled();
            // A cached list is handed to the subclass again on every resume, including lists
            // loaded while the fragment was hidden.
            onCompleteLoadMediaItemList(mMediaItemListCache.get(cacheKey));
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The adapter built in onViewCreated is attached before super.onActivityCreated runs.
        nolog.isLoggingEnabled();

        setListAdapter(mAdapter);
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * プレイリスト追加ダイアログからの通知を受け取る. <br>
     * Activity全体にブロードキャストでLocalBroadcastManager経由で通知される.
     * 
     * @see LocalBroadcastManager
     */
    protected abstract void onAddedPlaylist();

    /**
     * 全追加ボタン.
     * 
     * @param position ボタン押下位置
     */
    protected abstract void onAllAddButtonClicked(int position);

    /**
     * 全削除ボタン.
     * 
     * @param position ボタン押下位置
     */
    protected abstract void onAllDeleteButtonClicked(int position);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // For the view action, the playlist player source is the parent fragment when there is
        // one, otherwise the host context. For multi-pick, the multi-choice listener is taken the
        // same way. The pick action assigns neither, and a failed cast is rethrown as a
        // ClassCastException naming the context.
        try {
            if (LibraryListIntent.ACTION_VIEW.equals(getAction())) {
                Fragment fragment = getParentFragment();
                if (fragment != null) {
                    mPlaylistListener = (IPlaylistPlayerAvailable) fragment;
                } else {
                    mPlaylistListener = (IPlaylistPlayerAvailable) context;
                }
            }

            if (LibraryListIntent.ACTION_MULTI_PICK.equals(getAction())) {
                Fragment fragment = getParentFragment();
                if (fragment != null) {
                    mMultiChoiseContent = (AddedToPlaylistMultiChoiceListener) fragment;
                } else {
                    mMultiChoiseContent = (AddedToPlaylistMultiChoiceListener) context;
                }
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement IPlaylistPlayerAvailable");
        }
    }

    /**
     * コンテンツ選択のLocalBroadcastを受信した時のコールバック.
     * 
     * @see LocalBroadcastManager
     */
    protected abstract void onCheckContents();

    /**
     * ユーザのアクションによるItemの削除処理. <br>
     * 削除確認ダイアログでOKが押された時に呼ばれる.
     * オーバライドして処理を提供することを想定する.
     * 
     * @see DragSortListView.RemoveListener
     * @param position
     * @return 正 true 否 false
     */
    protected abstract boolean onCommitRemovedAt(int position);

    /**
     * MediaItemListの読み込み完了時のコールバック. <br>
     * 読み込み完了時のコールバック.
     * 
     * @param mediaItemList
     *            読み込み完了したデータ
     */
    protected abstract void onCompleteLoadMediaItemList(@Nullable MediaItemList mediaItemList);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // LocalBroadcastReceiverの設定
        registerLibraryListReceiver();
        // The receiver is registered before super.onCreate. The create flag is then set to true,
        // and an arguments bundle is created when none exists, so getAction returns the view
        // default from here on.
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            args.putBoolean(PARAM_IS_CREATE, true);
        } else {
            args = new Bundle();
            args.putBoolean(PARAM_IS_CREATE, true);
            setArguments(args);
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // タブビューフラグメントへ戻る場合は処理を変更

        TabViewPagerFragment fragment = (TabViewPagerFragment) getActivity()
                .getSupportFragmentManager()
                .findFragmentByTag(TabViewPagerFragment.class.getSimpleName());

        if (fragment != null) {
            if (fragment.getSelectedFragment() == null) {
                return super.onCreateAnimation(transit, enter, nextAnim);
            }
            if (fragment.getSelectedFragment().getClass().getSimpleName()
                    .equals(getClass().getSimpleName())) {
                if (enter) {
                    if (nextAnim == 0) {
                        return AnimationUtils.loadAnimation(getActivity(),
                                R.anim.tabview_fragment_enter);
                    }
                } else {
                    if (nextAnim == 0) {
                        return AnimationUtils.loadAnimation(getActivity(),
                                R.anim.tabview_fragment_exit);
                    }
                }
            }
        }

        // Flingイベントを検知した場合のみ、アニメーションを行う
        if (mIsPopFragmentByFling && !isRootListFragment()) {
            if (enter) {
                return AnimationUtils
                        .loadAnimation(getActivity(), R.anim.slide_left_enter);
            } else {
                return AnimationUtils
                        .loadAnimation(getActivity(), R.anim.slide_right_exit);
            }
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * ライブラリ一覧からのContents削除完了LocalBroadcastManagerを送信のコールバック.
     * 
     * @see LocalBroadcastManager
     */
    protected abstract void onDeleteContents();

    @Override
    public void onDestroy() {
        // LocalBroadcastReceiverの解除.
        unregisterLibraryListReceiver();
        super.onDestroy();
    }

    /**
     * MediaItemListの読み込み失敗時のコールバック.
     * 
     * @param result
     *            読み込み失敗のデータ
     */
    protected abstract void onFailLoadMediaItemList(int result);

    /**
     * 選択された時のコールバック.
     * 
     * @param position 対象のポジション
     * @param isChecked フラグ
     */
    protected abstract void onItemChecked(int position, boolean isChecked);

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        // The menu-visibility check gets the header-adjusted position, but getMenuResourceID and
        // the popup get the raw ListView position. For example, with one header, long-pressing the
        // first data row calls isVisibleMenu(0) and getMenuResourceID(1).
        ListView listView = (ListView) parent;
        boolean isVisibleMenu = isVisibleMenu(position
                - listView.getHeaderViewsCount());

        // パラメータにより、メニューを変化させる
        int menuId = getMenuResourceID(position);

        // A hidden menu or a menu id of 0 leaves the long press unconsumed.
        if (!isVisibleMenu || menuId == 0) {
            return false;
        }
        // メニューの表示位置となるViewを取得する.
        View clickView = view.findViewById(R.id.image_button_more);

        // The popup is anchored to the row's more button when the row has one, otherwise to the
        // whole row.
        if (clickView == null) {
            clickView = view;
        }
        showListPopupMenu(position, menuId, listView, clickView);

        if (parent != null) {
            // Asks the parent not to take over the touch stream while the popup is open, and
            // returning true keeps the press from also counting as a click.
            parent.requestDisallowInterceptTouchEvent(true);
        }

        return true;
    }

    /**
     * メニューボタン本体をクリックした場合の処理.
     * 
     * @param anchor anchor
     */
    protected void onMenuButtonClick(View anchor) {
        // Clicks that arrive when the fragment is not resumed are ignored.
        if (!isResumed()) {
            /* デタッチ後にコールされた */
            new Throwable();
            nolog.isLoggingEnabled();
            return;
        }

        ListView list = getListView();
        if (list == null) {
            /* リストを取得できなかった */
            new Throwable();
            nolog.isLoggingEnabled();
            return;
        }

        /* Anchorのpositionが取得できない場合は中断する */
        int position = list.getPositionForView(anchor);
        // Anchors that are no longer in the list, for example rows that were scrolled out and
        // recycled, give INVALID_POSITION and are ignored. A menu id of 0 shows nothing.
        if (position == AdapterView.INVALID_POSITION) {
            nolog.isLoggingEnabled();
            return;
        }
        final int menuResource = getMenuResourceID(position);
        if (menuResource != 0) {
            showListPopupMenu(position, menuResource, list, anchor);
        }
    }

    /**
     * メニューアイテムの項目が選択された時の処理.
     * 
     * @param position
     *            position
     * @param item
     *            Menu
     * @return boolean
     */
    protected abstract boolean onMenuItemSelected(int position, MenuItem item);

    @Override
    public void onPause() {
        // ルートでない場合はLocalBroadcastReceiverを登録する.
        if (!isRootListFragment()) {
            registerLibraryListReceiver();
        }
        Bundle args = getArguments();
        if (args != null) {
            args.putBoolean(PARAM_IS_CREATE, false);
        }
        super.onPause();
    }

    /**
     * MdeiaItemList読み込み完了のコールバック. <br>
     * IQueryListenerのコールバックそのままかつ、バックグランドで実行されるため、MainThread上の処理を可能にするため、Handler経由にて処理を持ってくる形で実装.
     * 
     * @param item
     *            ItemList
     */
    @Override
    public void onQueryComplete(MediaItemList item) {
        // キャッシュ設定.
        mMediaItemListCache.put(getCacheKey(), item);

        // メインスレッドでadapterの再読み込みとProgress非表示の処理.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 進捗ダイアログ表示の終了
                hideLoadProgressDialog();

                // アタッチされていない場合は何もしない
                if (getActivity() == null || !isAdded()) {
                    return;
                }

                // The loaded list itself: a broadcast may have cleared the cache since the put.
                if (isVisible()) {
                    onCompleteLoadMediaItemList(item);
                }

                if (!isCreate() && isEmptyItem()) {

                    if (isResumed()) {
                        // 空の場合は親のフラグメントに戻る
                        popListFragment();

                    } else {
                        clearMediaItemListCache();
                    }
                }
            }
        });
    }

    /**
     * MediaItemList読み込み失敗のコールバック.
     * 
     * @param result
     *            読み込み失敗時のクエリの実行時のエラーコード.
     */
    @Override
    public void onQueryFail(final int result) {
        // Forwarded directly on the calling thread; unlike a completed query, it is not posted to
        // the main looper.
        onFailLoadMediaItemList(result);
    }

    @Override
    public void onResume() {
        // MediaItemListCacheの状態を判定し、キャッシュがなければ再読み込みする
        loadMediaItemListOnResume();
        if (!isRootListFragment()) {
            unregisterLibraryListReceiver();
        } else {
            // 子階層の親となるシーンとしてLocalBroadcastReceiverの登録を続ける.
            unregisterLibraryListReceiver();
            registerLibraryListReceiver();
        }
        super.onResume();
    }

    /**
     * プレイリスト更新の通知を受け取った時のコールバック.
     * 
     */
    protected abstract void onUpdatedPlaylist();

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // 前のMediaItemListを保持する.
        if (mAdapter != null) {
            mPreMediaItemList = mAdapter.getMediaItemList();
        }
        // KitKat未満ではアダプタを一旦外す.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            setListAdapter(null);
        }
        // The new adapter is only stored here; onActivityCreated attaches it.
        mAdapter = getLibraryListAdapter();

        ListView listView = getListView();

        // Only a DragSortListView gets the remove listener; other list types never remove rows by
        // drag.
        if (listView instanceof DragSortListView) {
            // remove listenerのセット
            ((DragSortListView) listView).setRemoveListener(mRemoveRowListener);
        }

        // Choice mode depends on the action: multi-pick lists allow several checks and other
        // actions allow one.
        setChoiceMode(getAction(), listView);

        View wrapper = view.findViewById(R.id.base_layout);
        if (wrapper != null && wrapper instanceof FlickableLayout) {
            FlickableLayout layout = (FlickableLayout) wrapper;
            // When isRootListFragment is true, flicks are not caught; otherwise a fling pops this
            // fragment through mOnFlingListener.
            if (isRootListFragment()) {
                // 親階層の場合はフリック動作しない
                layout.setIsCatchFlick(false);
            } else {
                // フリック時のリスナー設定
                layout.setOnFlingListener(mOnFlingListener);
            }
        }
        listView.setOnItemLongClickListener(this);

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * 前のFragmentに戻る.
     * 
     */
    protected final void popListFragment() {

        // Uses the activity's fragment manager and pops only when the back stack is not empty. The
        // parent listener hears about a fling pop before the stack changes.
        FragmentManager manager = getActivity().getSupportFragmentManager();

        if (manager != null) {
            if (manager.getBackStackEntryCount() > 0) {
                if (mIsPopFragmentByFling && mPopFragmentListener != null) {
                    mPopFragmentListener.onPopFragmentByFling();
                }
                manager.popBackStack();
            }
        }
    }

    /**
     * Notify Adapter Realtime
     */
    protected void refreshAdapter() {
        // 前のMediaItemListを保持する.
        if (mAdapter != null) {
            // Repeats the adapter rebuild from onViewCreated, but attaches the new adapter at once
            // instead of waiting for onActivityCreated.
            mPreMediaItemList = mAdapter.getMediaItemList();
        }
        // KitKat未満ではアダプタを一旦外す.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            setListAdapter(null);
        }

        mAdapter = getLibraryListAdapter();
        setListAdapter(mAdapter);
    }

    /**
     * 再読込.
     * 
     */
    protected final void reloadMediaItemList() {
        // With the whole cache cleared, loadMediaItemList always runs the query when a handler
        // exists.
        clearMediaItemListCache();
        loadMediaItemList();
    }

    /**
     * 指定位置の行の削除.
     * 
     */
    protected final void removeChildRow(int position) {
        // The position includes headers and is shifted to an adapter index. For example, with one
        // header, position 3 removes index 2.
        String string = "removeChildRow(" + position + ")";
        nolog.isLoggingEnabled();

        ListView listView = getListView();
        int offset = position - getListView().getHeaderViewsCount();

        // A DragSortListView does the removal itself; any other list edits the adapter and
        // notifies it.
        if (listView instanceof DragSortListView) {
            ((DragSortListView) listView).removeItem(offset);
        } else {
            ((AbsLibraryListAdapter) getListAdapter()).removeItemAt(offset);
            ((AbsLibraryListAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * フラグメントを置き換える.
     * 
     * @param fragment
     *            置き換え先
     */
    protected final void replaceFragment(AbsLibraryListFragment fragment) {
        // ListViewの表示状態のクリア
        clearListItemChecked();

        // Checked rows are cleared even when the call is ignored. Committing a transaction after
        // the state is saved would throw, so the fragment must be resumed to continue.
        if (!isResumed()) {
            /* デタッチ後にコールされた */
            new Exception();
            nolog.isLoggingEnabled();
            return;
        }

        String filePath = "";

        // The flag is reset so this fragment's next entry animation counts as a fling only if the
        // child reports one.
        mIsPopFragmentByFling = false;

        fragment.setPopFragmentByFlingListener(mOnPopFragmentByFlingListener);

        // The child starts in the create phase, so an empty first result does not pop it. Its file
        // path, or null when absent, names the back stack entry.
        Bundle args = fragment.getArguments();
        if (args != null) {
            args.putBoolean(PARAM_IS_CREATE, true);
            filePath = args.getString(PARAM_FILE_PATH_KEY);
        }

        // The child replaces the content_fragment container in the activity's manager and is added
        // to the back stack, so popListFragment returns to this fragment.
        getActivity()
                .getSupportFragmentManager()
                .beginTransaction().setCustomAnimations(R.anim.fragment_push_enter,
                        R.anim.fragment_push_exit, R.anim.fragment_pop_enter,
                        R.anim.fragment_pop_exit)

                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(filePath).replace(R.id.content_fragment, fragment)
                .commit();
    }

    /**
     * キューの入替.
     * 
     * @param item
     *            メディアアイテム
     */
    protected final void replaceQueueList(MediaItem item) {
        // Replaces the queue with this item; when no player is available the call does nothing.
        IPlaylistPlayer listAccessible = mPlaylistListener.getPlaylistPlayer();
        if (listAccessible != null) {
            listAccessible.replaceQueue(item);
        }
    }

    /**
     * キューの入替.
     * 
     * @param list
     *            複数アイテムリスト
     */
    protected final void replaceQueueList(MediaItemList list) {
        // Replaces the queue with this list; when no player is available the call does nothing.
        IPlaylistPlayer listAccessible = mPlaylistListener.getPlaylistPlayer();
        if (listAccessible != null) {
            listAccessible.replaceQueue(list);
        }
    }

    /**
     * フリングでポップされたとき通知を受け取るオブジェクトをセット.
     * 
     * @param listener リスナ
     */
    public void setPopFragmentByFlingListener(LibraryListUtility.IOnPopFragmentByFlingListener listener) {
        // Set by the parent in replaceFragment; popListFragment calls it only after a fling.
        mPopFragmentListener = listener;
    }

    /**
     * プレイリスト追加ダイアログを表示する.
     * @param bundle ダイアログに渡す引数
     */
    protected final void showAddToPlayListDialog(Bundle bundle) {
        // The transaction goes on the child back stack before show commits it, so dismissing the
        // dialog pops that entry.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        ft.addToBackStack("PopbackStack_FirstDialog");
        // The dialog is built from the bundle passed in and shown under its class name as tag.
        AddPlaylistDialogFragment df = (AddPlaylistDialogFragment) AddPlaylistDialogFragment.get(bundle);
        df.show(ft, "AddPlaylistDialogFragment");
    }

    /**
     * キューを編集しているかの確認ダイアログ.
     * @param listener ボタンクリックのリスナ
     */
    protected final void showOverwriteQueueConfirmationDialog(DialogInterface.OnClickListener listener) {
        // Shown on the activity with no dismiss handler.
        MusicAddQueueDialog.OverwriteQueueConfirmationDialog.create(
                getActivity(), listener).show();
    }

    /**
     * キューを編集しているかの確認ダイアログ.
     *
     * @param listener     ボタンクリックのリスナ
     * @param dismissListener ダイアログが閉じた時のリスナ
     */
    protected final void showOverwriteQueueConfirmationDialog(DialogInterface.OnClickListener listener,
                                                              DialogInterface.OnDismissListener dismissListener) {
        // The dismiss listener runs whichever way the dialog closes; the player methods use it to
        // clear checked rows.
        MusicAddQueueDialog.OverwriteQueueConfirmationDialog.create(
                getActivity(), listener, dismissListener).show();
    }

    /**
     * リストとの削除確認ダイアログ.
     * @param position   削除対象の位置
     * @param title   ダイアログのタイトル
     * @param message ダイアログのメッセージ
     */
    protected final void showRemoveDialogAt(final int position, String title, String message) {
        // Defaults to popping back after a confirmed removal.
        showRemoveDialogAt(position, title, message, true);
    }

    /**
     * リストとの削除確認ダイアログ.
     * @param position   削除対象の位置
     * @param title   ダイアログのタイトル
     * @param message ダイアログのメッセージ
     * @param popFlag ダイアログを閉じたとき、ひとつ上位の階層になる
     */
    protected final void showRemoveDialogAt(final int position, String title, String message, final boolean popFlag) {
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The deletion broadcast is sent whatever onCommitRemovedAt
                                // returns. sendBroadcastSync runs every registered receiver before
                                // returning, so their hooks finish before any pop. The pop happens
                                // only when the subclass returns true and popFlag is set.
                                boolean isCanceled = onCommitRemovedAt(position);
                                // 削除通知はOKの場合のみ
                                Intent intent = new Intent(ACTION_DELETED_CONTENTS);
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcastSync(intent);
                                if (isCanceled && popFlag) {
                                    popListFragment();
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    /**
     * Player画面に遷移.
     * @param items 再生する曲
     * @param playIndex      再生する曲のindex
     */
    protected final void startPlayerActivity(final MediaItemList items, final int playIndex) {
        // While the current queue is being edited, the playlist is set and the player opened only
        // from the confirmation dialog's click listener, and dismissing the dialog clears checked
        // rows. Otherwise both happen at once.
        final IPlaylistPlayer listAccessible = mPlaylistListener.getPlaylistPlayer();
        if (listAccessible == null) {
            return;
        }
        if (listAccessible.isCurrentQueueEditing()) {
            showOverwriteQueueConfirmationDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setPlaylist(items, playIndex);
                            startPlayerActivity();
                        }
                    },
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            clearListItemChecked();
                        }
                    });

        } else {
            setPlaylist(items, playIndex);
            startPlayerActivity();
        }
    }

    /**
     * Player画面に遷移.
     * @param items 再生する曲
     * @param playIndex      再生する曲のindex
     * @param isIncludeDirectory trueの場合はsetPlaylistExで設定する
     */
    protected final void startPlayerActivity(final MediaItemList items, final int playIndex,
                                             final boolean isIncludeDirectory) {
        // Same flow as the two-argument version, with the directory flag passed on to setPlaylist.
        IPlaylistPlayer listAccessible = getPlaylistPlayer();
        if (listAccessible == null) {
            nolog.isLoggingEnabled();
            return;
        }
        if (listAccessible.isCurrentQueueEditing()) {
            showOverwriteQueueConfirmationDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setPlaylist(items, playIndex, isIncludeDirectory);
                            startPlayerActivity();
                        }
                    },
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            clearListItemChecked();
                        }
                    });

        } else {
            setPlaylist(items, playIndex, isIncludeDirectory);
            startPlayerActivity();
        }
    }

    /**
     * ListViewのチェックリスナの設定.
     * 
     * @param action
     *            action
     * @param listView
     *            listView
     */
    private void setChoiceMode(String action, AbsListView listView) {
        // With no list there is nothing to configure.
        if (listView == null) {
            return;
        }

        // Multi-pick allows several checked rows only in the track, song, playlist contents and
        // directory entry lists; other multi-pick lists allow none. Every other action uses single
        // choice, so the popup highlight marks one row at a time.
        if (LibraryListIntent.ACTION_MULTI_PICK.equals(action)) {
            if (this instanceof TrackListFragment
                    || this instanceof SongsListFragment
                    || this instanceof PlaylistContentsFragment
                    || this instanceof DirectoryEntryListFragment) {
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            } else {
                listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            }
        } else {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
    }
}
