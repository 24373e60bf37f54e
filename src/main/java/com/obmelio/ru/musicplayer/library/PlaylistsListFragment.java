/*
 * Lists the device's playlists, either from the app's own library, from the Android MediaStore, or
 * from both, and turns row taps, popup-menu choices and drag gestures into library calls. A query
 * handler chosen from the stored database type loads the rows, onCompleteLoadMediaItemList hands
 * them to the adapter, and taps then open PlaylistContentsFragment or rename and copy dialogs.
 * Menu actions that need a playlist's contents fetch them asynchronously and then act in a
 * callback, posting UI work to the main looper. The arguments bundle built by root, multiPicker or
 * selectPlaylist decides the action, layout, row style and whether menus show.
 */
package com.obmelio.ru.musicplayer.library;

import android.annotation.SuppressLint;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortItemView;
import com.mobeta.android.dslv.DragSortListView;
import com.obmelio.AsyncOperation;
import com.obmelio.HDLibrary;
import com.obmelio.IEnterPlaylistArtCalllback;
import com.obmelio.IHDLibraryCallback;
import com.obmelio.IHDLibraryExecuteCallback;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MediaItemProperty;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.LoadProgressDialog;
import com.obmelio.ru.musicplayer.library.picker.PlaylistsPickerActivity;
import com.obmelio.ru.musicplayer.library.query.AbsQueryHandler;
import com.obmelio.ru.musicplayer.library.query.ContentQueryHandler;
import com.obmelio.ru.musicplayer.library.query.HDLibraryQueryHandler;
import com.obmelio.ru.musicplayer.playlist.AddPlaylistCompletedMessage;
import com.obmelio.ru.musicplayer.playlist.AddPlaylistDialogFragment;
import com.obmelio.ru.musicplayer.playlist.CopyPlaylistCompletedMessage;
import com.obmelio.ru.musicplayer.playlist.InputPlaylistNameDialogFragment;
import com.obmelio.ru.musicplayer.playlist.LoadingProgressDialogFragment;
import com.obmelio.ru.musicplayer.util.PlaylistDrawableCache;

import unnamed.nolog;

/**
 * Also receives results from the add-to-playlist and name-input dialogs through the three
 * implemented interfaces: playlist chosen, copy confirmed, and rename done.
 */
public class PlaylistsListFragment extends AbsLibraryListFragment
    implements AddPlaylistDialogFragment.OnSelectedPlaylist,
        InputPlaylistNameDialogFragment.CopyPlaylist,
        InputPlaylistNameDialogFragment.EditPlaylistName {

    private static final String TAG = "PlaylistsListFragment";

    /**
     * Column order matters: convertCursor reads the ID at index 0 and the name at index 1 by
     * position, not by column name.
     */
    private static final String[] PLAYLIST_ITEM_PROJECTION = new String[] {
        MediaStore.Audio.Playlists._ID,         // 0
        MediaStore.Audio.Playlists.NAME         // 1
    };

    /**
     * Set by onMenuItemSelected for playlists whose PlaylistType is 3 and read back in
     * onSelectedPlaylist to find the directory to read.
     */
    private static final String PARAM_ADD_PLAYLIST_FILEPATH_KEY = TAG + ".PARAM_ADD_PLAYLIST_FILEPATH_KEY";
    /**
     * True when the source playlist has PlaylistType 3; onSelectedPlaylist then reads the source
     * from a file path instead of copying by ID.
     */
    private static final String PARAM_ADD_PLAYLIST_IS_EXTERNAL_KEY = TAG + ".PARAM_ADD_PLAYLIST_IS_EXTERNAL_KEY";

    /**
     * Row-type value passed to the adapter; getLibraryListAdapter treats a missing key as -1, the
     * same value as PLAYLIST_TYPE_MULTI.
     */
    public static final String PARAM_PLAYLIST_TYPE = TAG + ".PARAM_PLAYLIST_TYPE";
    /**
     * Read by isVisibleMenu with a default of true; only selectPlaylist stores false here.
     */
    public static final String PARAM_PLAYLIST_MENU_IS_VISIBLE = TAG + ".PARAM_PLAYLIST_IS_VISIBLE";

    /**
     * selectPlaylist maps this to database type 1 and PLAYLIST_TYPE_MEDIA_STORE to database type
     * 3; any other value, including PLAYLIST_TYPE_MULTI, is rejected there.
     */
    public static final int PLAYLIST_TYPE_HD = 1;
    public static final int PLAYLIST_TYPE_MEDIA_STORE = 2;
    public static final int PLAYLIST_TYPE_MULTI = -1;

    private final Handler mHandler = new Handler();

    /**
     * Turns a MediaStore playlist cursor into MediaItems; used only by the ContentQueryHandler
     * built in getQueryHandler.
     */
    private ContentQueryHandler.IConvertBlocks mConvertBlocks = new ContentQueryHandler.IConvertBlocks() {
        @Override
        public MediaItemList convertCursor(Cursor cursor) {
            // Stays null until every row converts, so an empty cursor, a null cursor or a failure
            // on any row all give null rather than a partial list.
            MediaItemList list = null;

            if ((cursor != null) && cursor.moveToFirst()) {
                MediaItemList result = new MediaItemList();

                boolean hasNext;
                do {
                    try{
                        long playlistID = cursor.getLong(0);
                        String name = cursor.getString(1);

                        MediaItem item = new MediaItem();
                        item.setString(MediaItemProperty.Playlist, name);
                        item.setLong(MediaItemProperty.PlaylistID, playlistID);
                        // MediaStore rows carry no content count here, so each item starts at
                        // zero; a two-row cursor gives two items, each with NumberOfContents 0.
                        item.setLong(MediaItemProperty.NumberOfContents, 0);
                        result.addItem(item);
                        hasNext = cursor.moveToNext();
                    } catch(java.lang.Exception e){
                        // Returns the still-null list, dropping rows already converted.
                        return list;
                    }
                } while (hasNext);

                list = result;
            }

            return list;
        }
    };

    /**
     * Set only when the action is PICK; onListItemClick hands the tapped playlist to it instead of
     * opening the playlist.
     */
    private AbsLibraryListFragment.OnPickItemListener mOnPickItemListener = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The listener comes from the parent fragment when nested, otherwise from the host
            // activity; a failed cast becomes a ClassCastException with an explanatory message.
            if ("com.obmelio.ru.musicplayer.dap.library.action.PICK".equals(getAction())) {
                Fragment parentFragment = getParentFragment();
                if (parentFragment != null) {
                    mOnPickItemListener = (OnPickItemListener) parentFragment;
                } else {
                    mOnPickItemListener = (OnPickItemListener) context;
                }
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnPickItemListener");
        }
    }

    @Override
    protected String getCacheKey() {
        // Constant, so every instance of this fragment uses the same cache key.
        return "0";
    }

    /**
     * Builds the top-level playlists screen: database type 3, tab 0, no PICK action and no
     * playlist type, so getLibraryListAdapter picks the extension row layout.
     */
    public static PlaylistsListFragment root(final Context context) {
        final PlaylistsListFragment fragment = new PlaylistsListFragment();

        final Bundle args = new Bundle();
        args.putString(AbsLibraryListFragment.PARAM_TITLE_KEY, context.getString(R.string.ONKTitlePlaylists));
        args.putBoolean(AbsLibraryListFragment.PARAM_FROM_SEARCH_VIEW, false);
        args.putInt("com.obmelio.ru.musicplayer.dap.library.dbtype.KEY", 3);
        args.putInt(AbsLibraryListFragment.PARAM_TABID_KEY, 0);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds a multi-select picker: MULTI_PICK action and database type 3, with no title or
     * playlist type; the adapter then uses the multichoice row layout.
     */
    public static PlaylistsListFragment multiPicker(final Context context) {
        final PlaylistsListFragment fragment = new PlaylistsListFragment();
        final Bundle args = new Bundle();
        args.putString("com.obmelio.ru.musicplayer.dap.library.action.KEY",
                "com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK");
        args.putInt("com.obmelio.ru.musicplayer.dap.library.dbtype.KEY", 3);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a single-choice picker for one playlist source. For example PLAYLIST_TYPE_MEDIA_STORE
     * (2) stores database type 3, while PLAYLIST_TYPE_HD (1) stores 1; any other value throws
     * before the arguments are set.
     */
    public static PlaylistsListFragment selectPlaylist(final Context context, int playlistType) {
        final PlaylistsListFragment fragment = new PlaylistsListFragment();

        final Bundle args = new Bundle();
        args.putString(AbsLibraryListFragment.PARAM_TITLE_KEY, context.getString(R.string.ONKTitlePlaylists));
        args.putBoolean(AbsLibraryListFragment.PARAM_FROM_SEARCH_VIEW, false);
        args.putInt(PARAM_PLAYLIST_TYPE, playlistType);
        args.putBoolean(PARAM_PLAYLIST_MENU_IS_VISIBLE, false);
        int type;
        switch(playlistType) {
            case PLAYLIST_TYPE_HD:
                type = 1;
                break;
            case PLAYLIST_TYPE_MEDIA_STORE:
                type = 3;
                break;
            default:
                throw new IllegalArgumentException("not support playlist type");
        }

        args.putInt("com.obmelio.ru.musicplayer.dap.library.dbtype.KEY", type);
        args.putString("com.obmelio.ru.musicplayer.dap.library.action.KEY",
                "com.obmelio.ru.musicplayer.dap.library.action.PICK");
        // Selects the layout without padding; onCreateView reads this key and falls back to
        // fragment_playlists_list when it is absent.
        args.putInt(AbsLibraryListFragment.PARAM_VIEW_ID_KEY, R.layout.fragment_playlists_list_no_padding);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Picks the loader from the stored database type flags: flag 1 queries the app library, and
     * with flag 2 as well also includes Android playlists; flag 2 alone runs a MediaStore content
     * query; with neither flag it returns null.
     */
    @Override
    protected AbsQueryHandler getQueryHandler() {
        AbsQueryHandler queryHandler = null;
        int types = getDBType();

        if (compareFlag(types, 1)) {

            String order = "";
            // Only pickers sort by most recent modification; other screens pass an empty order.
            if ("com.obmelio.ru.musicplayer.dap.library.action.PICK".equals(getAction())) {
                order = "MODIFIED_TIME DESC";
            }

            if (compareFlag(types, 2)) {
                queryHandler = HDLibraryQueryHandler.PlaylistsWithAndroidQueryHandler(order, this);
            } else {
                queryHandler = HDLibraryQueryHandler.PlaylistsQueryHandler(order, this);
            }
        } else if (compareFlag(types, 2)) {

            final Context context = getActivity();
            final int token = 0;
            final Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            final String[] projection = PLAYLIST_ITEM_PROJECTION;
            final String selection = null;
            final String[] selectionArgs = null;
            // MediaStore playlists are sorted by name, unlike the library path, which sorts only
            // in PICK mode.
            final String sortOrder = MediaStore.Audio.Playlists.NAME;

            queryHandler = ContentQueryHandler.Handler(context, token, uri, projection, selection, selectionArgs, sortOrder, this, mConvertBlocks);

        }

        return queryHandler;
    }

    /**
     * Chooses the row layout from action and arguments: MULTI_PICK gives multichoice rows with
     * type -1; PICK gives single-choice rows with the stored type; otherwise a missing type (-1,
     * as from root) gives the extension layout and a set type the adapter's default layout.
     */
    @Override
    protected AbsLibraryListAdapter getLibraryListAdapter() {
        AbsLibraryListAdapter adapter = null;

        if ("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction())) {
            adapter = new PlaylistsListAdapter(getListUtility(), -1, R.layout.library_playlist_list_multichoice_row);
        } else {
            Bundle args = getArguments();
            if(args != null) {
                int playlistType = args.getInt(PARAM_PLAYLIST_TYPE, -1);
                if("com.obmelio.ru.musicplayer.dap.library.action.PICK".equals(getAction())) {
                    adapter = new PlaylistsListAdapter(getListUtility(), playlistType, R.layout.library_playlist_list_singlechoice_row);
                } else {
                    if(playlistType == -1)
                        adapter = new PlaylistsListAdapter(getListUtility(), playlistType, R.layout.library_playlist_list_row_extension);
                    else
                        adapter = new PlaylistsListAdapter(getListUtility(), playlistType);
                }
            } else {
                // Without arguments the adapter's one-argument constructor is used.
                adapter = new PlaylistsListAdapter(getListUtility());
            }
        }
        
        return adapter;
    }

    @Override
    public MediaItem onConvertItem(Cursor cursor) {
        return null;
    }

    @Override
    public void onStartQuery(AsyncTask<Void, Void, MediaItemList> task) {

    }

    @Override
    public void onStartQuery(AsyncQueryHandler query) {

    }

    @Override
    public AsyncOperation onStartQuery(HDLibrary library, IHDLibraryCallback callback) {
        return null;
    }

    @Override
    protected void onItemChecked(int position, boolean checked) {

    }

    /**
     * Needs the list view to be a DragSortListView and the adapter a PlaylistsListAdapter, since
     * both are cast; it must run after the adapter exists.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final DragSortListView listView = (DragSortListView) getListView();
        final PlaylistDragSortController controller =
                new PlaylistDragSortController(listView, (PlaylistsListAdapter) getListAdapter());
        // One controller object serves as both the float-view manager and the touch listener, so
        // drag start and drag limits use the same state.
        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);

        ((PlaylistsListAdapter) getListAdapter()).setEditButtonClickListener(mOnEditButtonClickListener);
        ((PlaylistsListAdapter) getListAdapter()).setDeleteButtonClickListener(mOnDeleteButtonClickListener);
        ((PlaylistsListAdapter) getListAdapter()).setNewButtonClickListener(mOnNewButtonClickListener);
    }

    /**
     * Routing order: PICK mode returns the item to the listener; otherwise a set high bit in the
     * ID opens read-only contents, PlaylistType 3 opens read-only external contents, and anything
     * else is editable.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        final MediaItem item = (MediaItem)l.getAdapter().getItem(position);

        if (item == null) {
            final String message = "cannot get MediaItem from selected position(" + position + ")";
            nolog.isLoggingEnabled();
            return;
        }

        if ("com.obmelio.ru.musicplayer.dap.library.action.PICK".equals(getAction())) {
            if (mOnPickItemListener != null) {
                mOnPickItemListener.onPickItemListener(this, item);
            }
            return;
        }

        final long playlistID = item.getLong(MediaItemProperty.PlaylistID);
        final String title = item.getString(MediaItemProperty.Playlist);
        {
            final String message = "playlistID = " + playlistID + "(" + Long.toHexString(playlistID) + ")";
            nolog.isLoggingEnabled();
        }

        // Tests the top bit of the 64-bit ID; an ID such as 0x8000000000000005 is negative as a
        // long and takes this read-only branch.
        if ((playlistID & 0x8000000000000000L) != 0) {
            final Bundle params = new Bundle(getArguments());
            params.putLong(AbsLibraryListFragment.PARAM_PLAYLIST_ID_KEY, playlistID);
            params.putString(AbsLibraryListFragment.PARAM_TITLE_KEY, title);
            params.putBoolean(AbsLibraryListFragment.PARAM_IS_EDITABLE, false);

            this.replaceFragment(PlaylistContentsFragment.getInstance(params));
        } else if (item.getLong(MediaItemProperty.PlaylistType) == 3) {
            final Bundle params = new Bundle(getArguments());
            params.putLong(AbsLibraryListFragment.PARAM_PLAYLIST_ID_KEY, playlistID);
            params.putString(AbsLibraryListFragment.PARAM_TITLE_KEY, title);
            params.putBoolean(AbsLibraryListFragment.PARAM_IS_EDITABLE, false);
            params.putBoolean(AbsLibraryListFragment.PARAM_IS_EXPLAYLIST_KEY, true);
            params.putString(AbsLibraryListFragment.PARAM_FILE_PATH_KEY, item.getString(MediaItemProperty.FilePath));

            this.replaceFragment(PlaylistContentsFragment.getInstance(params));
        } else {
            // In edit mode a tap renames the playlist instead of opening it.
            if(((PlaylistsListAdapter)getListAdapter()).getIsEditNow()) {
                showEditPlaylistNameDialog(item);
            } else {
                // This Playlist is available to edit
                final Bundle params = new Bundle(getArguments());
                params.putLong(AbsLibraryListFragment.PARAM_PLAYLIST_ID_KEY, playlistID);
                params.putString(AbsLibraryListFragment.PARAM_TITLE_KEY, title);
                params.putBoolean(AbsLibraryListFragment.PARAM_IS_EDITABLE, true);

                // The art file path goes along so the contents screen can show and edit the
                // playlist's artwork.
                params.putString(AbsLibraryListFragment.PARAM_PLAYLIST_ARTS_FILE_PATH_KEY, item.getString(MediaItemProperty.PlaylistArtFilePath));

                this.replaceFragment(PlaylistContentsFragment.getInstance(params));
            }
        }
    }



    @Override
    public void dialogClose() {
        clearListItemChecked();
    }

    @Override
    public void editPlaylistName(String name, Bundle bundle) {
        reloadMediaItemList();
    }

    /**
     * The popup menu is hidden in multi-pick mode and in edit mode, and otherwise follows
     * PARAM_PLAYLIST_MENU_IS_VISIBLE, shown when no arguments exist.
     */
    @Override
    protected boolean isVisibleMenu(int position) {
        if ("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction())) {
            return false;
        }

        if (((PlaylistsListAdapter)getListAdapter()).getIsEditNow()) {
            return false;
        }

        Bundle args = getArguments();

        return (args == null) || args.getBoolean(PARAM_PLAYLIST_MENU_IS_VISIBLE, true);
    }

    @Override
    protected boolean isItemChecked(int position) {
        return false;
    }

    /**
     * Maps the adapter's row view type to a popup menu: type 2 gives the edit-playlist menu, types
     * 4 and 6 the add-playlist menu, and any other type or a missing adapter gives 0.
     */
    @Override
    protected int getMenuResourceID(int position) {
        PlaylistsListAdapter adapter = (PlaylistsListAdapter)getListAdapter();
        if (adapter == null) {
            return 0;
        }

        switch(adapter.getItemViewType(position)) {
            case 2:
                return R.menu.popup_library_list_edit_playlist;
            case 4:
            case 6:
                return R.menu.popup_library_list_add_playlist;
        }
        return 0;
    }

    /**
     * Loads the contents of the playlist at the given position and adds them to the
     * playing queue as the selected menu item requests. Shows a warning if there is nothing to add.
     */
    private void addContentsListToQueueList(final int position, final int menuItemID) {
        // A -1 result from getPlaylistIdbyPosition means no valid row, so nothing is loaded.
        final long playlistID = getPlaylistIdbyPosition(position);
        if (playlistID == -1) {
            return;
        }

        final IHDLibraryCallback callback = new IHDLibraryCallback() {
            @Override
            public void callback(int resultID, MediaItemList list) {
                // Only items with a non-empty file path are kept; a null item counts as having an
                // empty path and is skipped.
                final MediaItemList newList = new MediaItemList();

                if (list != null) {
                    if (list.getLength() != 0) {
                        try {
                            // The source list is read under its read lock and unlocked in finally
                            // even if copying throws.
                            list.rdLock();

                            final int count = list.getLength();
                            for (int i = 0; i < count; i++) {
                                final MediaItem item = list.get(i);
                                String filePath = "";
                                if (item != null) {
                                    filePath = item.getString(MediaItemProperty.FilePath);
                                }
                                if (!filePath.isEmpty()) {
                                    newList.addItem(item);
                                }
                            }
                        } finally {
                            list.unlock();
                        }
                    }
                }

                switch (menuItemID) {
                    case R.id.library_list_menu_play_next:
                        if (newList.getLength() == 0) {
                            // Posted to the main looper so the warning dialog is added on the UI
                            // thread whichever thread runs this callback; state loss is allowed
                            // because the fragment may already have saved its state.
                            new Handler(Looper.getMainLooper()).post(
                                    new ShowNoDataWarningDialog(getFragmentManager(),
                                            R.string.ONKSetQueueDialogPlayNextButtonTitle, true));
                        } else {
                            insertItemToPlayNext(newList);
                        }
                        break;
                    case R.id.library_list_menu_add_queue:
                        if (newList.getLength() == 0) {
                            new Handler(Looper.getMainLooper()).post(
                                    new ShowNoDataWarningDialog(getFragmentManager(),
                                            R.string.ONKSetQueueDialogAddedEndOfQueueButtonTitle, true));
                        } else {
                            addItem(newList);
                        }
                        break;
                    case R.id.library_list_menu_replace_queue:
                        if (newList.getLength() == 0) {
                            new Handler(Looper.getMainLooper()).post(
                                    new ShowNoDataWarningDialog(getFragmentManager(),
                                            R.string.ONKSetQueueDialogReplaceQueueButtonTitle, true));
                        } else {
                            replaceQueueList(newList);
                        }
                        break;
                    default:
                        break;
                }
                // Runs for every menu ID, including unknown ones, so the progress dialog reference
                // is always released once contents arrive.
                hideLoadPlaylistContentsProgressDialog();
            }
        };

        // The progress dialog is prepared before the asynchronous load starts so the callback can
        // release it.
        showLoadPlaylistContentsProgressDialog();
        getHDLibrary().getPlaylistContentsAsync(playlistID, callback);
    }

    /**
     * Show a dialog to rename the playlist.
     */
    private void showEditPlaylistNameDialog(final MediaItem item) {
        // Passes the current name so the dialog opens prefilled; the result comes back through
        // editPlaylistName.
        final InputPlaylistNameDialogFragment fragment =
                (InputPlaylistNameDialogFragment) InputPlaylistNameDialogFragment.getEditInstance(item.getLong(MediaItemProperty.PlaylistID),
                        item.getString(MediaItemProperty.Playlist), null);
        // Uses the child fragment manager so the dialog belongs to this fragment rather than the
        // activity.
        fragment.show(getChildFragmentManager(), "InputPlaylistNameDialogFragment");
    }

    /**
     * Switch the playlist list into edit mode.
     */
    private void editPlaylist() {
        final DragSortListView listView = (DragSortListView) getListView();
        if (listView == null) {
            return;
        }

        final PlaylistsListAdapter adapter = (PlaylistsListAdapter) getListAdapter();
        if (adapter == null) {
            return;
        }

        // Drag is enabled through the same listener the adapter's edit button uses, before the
        // adapter switches modes.
        mOnEditButtonClickListener.onClick(true);
        adapter.changeEditMode(listView);
    }

    /**
     * show that Playlist Name Change.
     *
     * @param position operation selected position.
     */
    private void changePlaylistName(int position) {
        // Looks up the row through the list view's own adapter; a missing view, adapter or item
        // cancels the rename.
        final ListView listView = getListView();
        if (listView == null) {
            return;
        }

        final ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }

        final MediaItem playlistItem = (MediaItem) adapter.getItem(position);
        if (playlistItem == null) {
            final String message = "cannot get MediaItem from selected position(" + position + ")";
            nolog.isLoggingEnabled();
            return;
        }

        showEditPlaylistNameDialog(playlistItem);
    }

    /**
     * Playlist art may have changed, so the drawable cache is cleared along with the cached list.
     */
    @Override
    protected void onUpdatedPlaylist() {
        clearMediaItemListCache();
        PlaylistDrawableCache.clearMemoryCache();
    }

    /**
     * Only the cached list is cleared; art of existing playlists is unchanged.
     */
    @Override
    protected void onAddedPlaylist() {
        clearMediaItemListCache();
    }

    /**
     * playlistID is the destination picked in the dialog; the source ID and flags come from params
     * as stored by onMenuItemSelected. A missing source ID reads as 0, which takes the plain
     * copy-by-ID path.
     */
    @Override
    public void onSelectedPlaylist(final Long playlistID, final String playlistName, final Bundle params) {
        final Long addPlaylistID = params.getLong(AbsLibraryListFragment.PARAM_PLAYLIST_ID_KEY);

        // for ExPlaylist
        final boolean addPlaylistIsExternal = params.getBoolean(PARAM_ADD_PLAYLIST_IS_EXTERNAL_KEY, false);

        // Nonzero when the source ID has its top bit set, the same test onListItemClick uses for
        // read-only playlists.
        final long external_flag = (addPlaylistID & 0x8000000000000000L);

        final IHDLibraryExecuteCallback callback = new IHDLibraryExecuteCallback() {
            @Override
            public void callback(boolean succeeded, int errorID) {
                // If the fragment is detached the result message and reload are skipped.
                final FragmentActivity activity = getActivity();
                if (activity == null) return;

                new AddPlaylistCompletedMessage(activity, playlistName).callback(succeeded, errorID);

                // The reload is posted to the main looper because this callback may run on a
                // library thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadMediaItemList();
                    }
                });
            }
        };

        if (external_flag != 0) {
            // Sources with the top bit set are copied in two steps: fetch their contents, then add
            // that list to the destination on the main looper.
            getHDLibrary().getPlaylistContentsAsync(addPlaylistID, new IHDLibraryCallback() {
                @Override
                public void callback(int resultID, final MediaItemList contentsList) {
                    new Handler(Looper.getMainLooper()).post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    getHDLibrary().addContentsToPlaylist(playlistID, contentsList, callback);
                                }
                            });
                }
            });
        } else if (addPlaylistIsExternal) {
            final String filePath = params.getString(PARAM_ADD_PLAYLIST_FILEPATH_KEY, "");
            // External sources are read from their stored file path with argument 1, and the
            // resulting list is added to the destination.
            getHDLibrary().readDirectoryAsync(filePath, 1, new IHDLibraryCallback() {
                @Override
                public void callback(int i, MediaItemList mediaItemList) {
                    getHDLibrary().addContentsToPlaylist(playlistID, mediaItemList, callback);
                }
            });
        } else {
            // Ordinary playlists are copied inside the library by ID without loading their
            // contents here.
            getHDLibrary().addContentsToPlaylist(playlistID, addPlaylistID, callback);
        }
    }

    @Override
    public void copyPlaylist(final Bundle bundle, final long playlistID) {
        if (bundle == null) {
            nolog.isLoggingEnabled();
            return;
        }

        final HDLibrary hdLibrary = HDLibrary.getSharedLibrary();
        final Long fromPlaylistID = bundle.getLong(AbsLibraryListFragment.PARAM_PLAYLIST_ID_KEY);
        // Defaults to an empty path when the source has no art path stored.
        final String filePath = bundle.getString(AbsLibraryListFragment.PARAM_PLAYLIST_ARTS_FILE_PATH_KEY, "");

        final IHDLibraryExecuteCallback callback =
            new IHDLibraryExecuteCallback() {
                @Override
                public void callback(final boolean success, final int error) {
                    /**
                     * Show copy completed message to screen.
                     */
                    (new CopyPlaylistCompletedMessage(getContext())).callback(success, error);

                    /*
                     * if (success) then reload playlist view to show
                     */
                    if (success) {
                        new android.os.Handler(android.os.Looper.getMainLooper()).post(
                            new Runnable() {
                                public void run() {
                                    reloadMediaItemList();
                                }
                            }
                        );
                    }
                }
            };

        IEnterPlaylistArtCalllback artCallback = new IEnterPlaylistArtCalllback() {
            public void callback(boolean success, String filePath) {

                // Contents are copied only after the art step succeeds; on failure the new
                // playlist stays without copied contents and no message is shown.
                if(success){
                hdLibrary.addContentsToPlaylist(playlistID,
                    fromPlaylistID, callback);
                }
            }
        };
        // Starts the chain; everything else in this method runs from the art callback.
        hdLibrary.enterPlaylistArts(playlistID, filePath, artCallback);
    }

    @Override
    protected boolean onCommitRemovedAt(int position) {
        final Long playlistID = getMediaItem(position).getLong(MediaItemProperty.PlaylistID);
        this.removeChildRow(position);

        getHDLibrary().deletePlaylistAsync(playlistID, null);

        return false;
    }

    @Override
    protected void onDeleteContents() {
        clearMediaItemListCache();
    }

    @Override
    protected void onCheckContents() {
        clearMediaItemListCache();
    }

    /**
     * Marks every content of the playlist at this position as chosen in mMultiChoiseContent, keyed
     * by content ID and file path; does nothing when there is no multi-choice state, row or
     * library.
     */
    @Override
    protected void onAllAddButtonClicked(int position) {
        if (mMultiChoiseContent == null) {
            return;
        }

        final MediaItem mediaItem = getMediaItem(position);
        if (mediaItem == null) {
            return;
        }

        final long playlistID = mediaItem.getLong(MediaItemProperty.PlaylistID);
        final HDLibrary hdLibrary = getHDLibrary();
        if (hdLibrary == null) {
            return;
        }

        final DialogFragment progressDialog = LoadingProgressDialogFragment.get(R.string.ONKPlaylistCheckingDialogTitle);
        if (progressDialog != null) {
            progressDialog.show(getFragmentManager(), "LoadingProgressDialogFragment");
        }

        // A null list only closes the progress dialog; items without a file path are left out of
        // the selection.
        final IHDLibraryCallback callback = new IHDLibraryCallback() {
            @Override
            public void callback(int resultID, MediaItemList list) {
                if (list == null) {
                    dismissProgressDialog(progressDialog);
                    return;
                }

                for (int i = 0; i < list.getLength(); i++) {
                    final MediaItem item = list.get(i);
                    if (item != null) {
                        final long contentID = item.getLong(MediaItemProperty.ContentID);
                        final String filePath = item.getString(MediaItemProperty.FilePath);
                        if (!filePath.isEmpty()) {
                            mMultiChoiseContent.putFilePath(contentID, filePath);
                        }
                    }
                }

                if (progressDialog != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismissAllowingStateLoss();
                        }
                    });
                }
            }
        };

        // give the progress dialog time to appear before loading
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hdLibrary.getPlaylistContentsAsync(playlistID, callback);
            }
        }, 300L);
    }

    /**
     * Mirror of onAllAddButtonClicked: loads the playlist's contents and removes each one with a
     * file path from mMultiChoiseContent.
     */
    @Override
    protected void onAllDeleteButtonClicked(int position) {
        if (mMultiChoiseContent == null) {
            return;
        }

        final MediaItem mediaItem = getMediaItem(position);
        if (mediaItem == null) {
            return;
        }

        final long playlistID = mediaItem.getLong(MediaItemProperty.PlaylistID);
        final HDLibrary hdLibrary = getHDLibrary();
        if (hdLibrary == null) {
            return;
        }

        final DialogFragment progressDialog = LoadingProgressDialogFragment.get(R.string.ONKPlaylistUncheckingDialogTitle);
        if (progressDialog != null) {
            progressDialog.show(getFragmentManager(), "LoadingProgressDialogFragment");
        }

        final IHDLibraryCallback callback = new IHDLibraryCallback() {
            @Override
            public void callback(int resultID, MediaItemList list) {
                if (list == null) {
                    dismissProgressDialog(progressDialog);
                    return;
                }

                for (int i = 0; i < list.getLength(); i++) {
                    final MediaItem item = list.get(i);
                    if (item != null) {
                        final long contentID = item.getLong(MediaItemProperty.ContentID);
                        final String filePath = item.getString(MediaItemProperty.FilePath);
                        if (!filePath.isEmpty()) {
                            mMultiChoiseContent.removeFilePath(contentID, filePath);
                        }
                    }
                }

                if (progressDialog != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismissAllowingStateLoss();
                        }
                    });
                }
            }
        };

        // give the progress dialog time to appear before loading
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hdLibrary.getPlaylistContentsAsync(playlistID, callback);
            }
        }, 300L);
    }

    /**
     * Returns true when the menu ID was handled and false for an unknown ID or a position with no
     * item.
     */
    @Override
    protected boolean onMenuItemSelected(int position, MenuItem item) {
        int id = item.getItemId();
        final MediaItem mediaItem = getMediaItem(position);
        if (mediaItem == null) {
            return false;
        }
        switch (id) {
            case R.id.library_list_menu_add_queue:
            case R.id.library_list_menu_play_next:
            case R.id.library_list_menu_replace_queue:
                addContentsListToQueueList(position, id);
                break;
            case R.id.library_list_menu_change_playlist_name:
                changePlaylistName(position);
                break;
            case R.id.library_list_menu_edit_playlist:
                editPlaylist();
                break;
            case R.id.library_list_menu_copy_playlist:
                // Stores the source playlist ID and art path; copyPlaylist reads both once the
                // user confirms a name.
                final Bundle copyBundle = new Bundle(getArguments());
                copyBundle.putLong(AbsLibraryListFragment.PARAM_PLAYLIST_ID_KEY, mediaItem.getLong(MediaItemProperty.PlaylistID));
                copyBundle.putString(AbsLibraryListFragment.PARAM_PLAYLIST_ARTS_FILE_PATH_KEY, mediaItem.getString(MediaItemProperty.PlaylistArtFilePath));
                showPlaylistCopyDialog(copyBundle, mediaItem.getString(MediaItemProperty.Playlist));
                break;

            case R.id.library_list_menu_add_playlist:
                final Bundle params = new Bundle(getArguments());
                final String messageBundle = "params = " + params;
                nolog.isLoggingEnabled();
                final String messageId = "playlistId = " + mediaItem.getLong(MediaItemProperty.PlaylistID);
                nolog.isLoggingEnabled();
                // This ID is the source; the playlist chosen in the dialog arrives later in
                // onSelectedPlaylist as the destination.
                params.putLong(AbsLibraryListFragment.PARAM_PLAYLIST_ID_KEY, mediaItem.getLong(MediaItemProperty.PlaylistID));

                final long mediaStoreID = mediaItem.getLong(MediaItemProperty.PlaylistType);
                // PlaylistType 3 marks the source as external, so its file path is stored too and
                // onSelectedPlaylist reads it from disk.
                if (mediaStoreID == 3) {
                    params.putBoolean(PARAM_ADD_PLAYLIST_IS_EXTERNAL_KEY, true);
                } else {
                    params.putBoolean(PARAM_ADD_PLAYLIST_IS_EXTERNAL_KEY, false);
                }

                if (mediaStoreID == 3) {
                    params.putString(PARAM_ADD_PLAYLIST_FILEPATH_KEY, mediaItem.getString(MediaItemProperty.FilePath));
                }

                this.showAddToPlayListDialog(params);
                break;
            case R.id.library_list_menu_delete:
                this.showRemoveDialogAt(position);
                break;
            default:
                return false;
        }

        return true;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Menu methods end
    ////////////////////////////////////////////////////////////////////////////

    private void dismissProgressDialog(final DialogFragment progressDialog) {
        if (progressDialog != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismissAllowingStateLoss();
                }
            });
        }
    }

    /**
     * Reads through the fragment's adapter cast to AbsLibraryListAdapter; callers check for a null
     * result where they need to.
     */
    private MediaItem getMediaItem(int position) {
        return (MediaItem) ((AbsLibraryListAdapter)getListAdapter()).getItem(position);
    }

    ////////////////////////////////////////////////////////////////////////////
    // HDLibrary method start
    ////////////////////////////////////////////////////////////////////////////
    private long getPlaylistIdbyPosition(int position) {
        // Returns -1 when there is no list view, no adapter, the position is outside 0 to count
        // minus 1, or the row has no item.
        final ListView listView = getListView();
        if (listView == null) {
            return -1;
        }

        final ListAdapter adapter = listView.getAdapter();

        if (adapter == null) {
            return -1;
        }

        if ((position < 0) || (position >= adapter.getCount())) {
            return -1;
        }

        final MediaItem playlistItem = (MediaItem) adapter.getItem(position);
        if (playlistItem == null) {
            final String message = "cannot get MediaItem from selected position("
                    + position + ")";
            nolog.isLoggingEnabled();
            return -1;
        }

        return playlistItem.getLong(MediaItemProperty.PlaylistID);
    }
    ////////////////////////////////////////////////////////////////////////////
    // HD Library method end
    ////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////
    // Dialog method start
    ////////////////////////////////////////////////////////////////////////////

    private void showPlaylistCopyDialog(Bundle playlist, String Name) {
        // The dialog receives the bundle unchanged and hands it back to copyPlaylist together with
        // the new playlist's ID.
        final InputPlaylistNameDialogFragment fragment =
                (InputPlaylistNameDialogFragment) InputPlaylistNameDialogFragment.getCopyInstance(playlist, Name);
        fragment.show(getChildFragmentManager(), "InputPlaylistNameDialogFragment");
    }

    /**
     * Show a dialog to confirm playlist removal.
     */
    private void showRemoveDialogAt(int position) {
        // The playlist name is put into the confirmation message; confirming leads to
        // onCommitRemovedAt through the superclass.
        final String name = getMediaItem(position).getString(MediaItemProperty.Playlist);
        showRemoveDialogAt(position, getString(R.string.ONKPlaylistDeleteTitle),
                getString(R.string.ONKPlaylistDeleteMessage, name));
    }

    /**
     * Held only between showLoadPlaylistContentsProgressDialog and the contents callback in
     * addContentsListToQueueList.
     */
    private LoadProgressDialog mLoadPlaylistContentsProgressDialog = null;

    private void showLoadPlaylistContentsProgressDialog() {
        // Creates the dialog only when none is held; a construction failure is printed and leaves
        // the field null.
        if (mLoadPlaylistContentsProgressDialog == null) {
            try {
                mLoadPlaylistContentsProgressDialog = new LoadProgressDialog(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
                mLoadPlaylistContentsProgressDialog = null;
            }
        }
    }

    private void hideLoadPlaylistContentsProgressDialog() {
        // Drops the reference so the next load creates a new dialog.
        if (mLoadPlaylistContentsProgressDialog != null) {
            mLoadPlaylistContentsProgressDialog = null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Dialog method end
    ////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////
    // onCompleteLoadMediaItemList
    ////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onFailLoadMediaItemList(int threadReason) {

    }

    /**
     * A null list is treated as empty. In PlaylistsPickerActivity an empty result calls
     * shortcutAlert and returns without touching the adapter, which keeps its previous list.
     */
    @Override
    protected void onCompleteLoadMediaItemList(@Nullable MediaItemList mediaItemList) {

        if (mediaItemList == null) {
            mediaItemList = new MediaItemList();
        }

        if (mediaItemList.getLength() == 0) {
            FragmentActivity activity = getActivity();
            if (activity instanceof PlaylistsPickerActivity) {
                ((PlaylistsPickerActivity) activity).shortcutAlert();
                return;
            } else {
                nolog.isLoggingEnabled();
            }
        }

        final AbsLibraryListAdapter adapter = (AbsLibraryListAdapter) getListAdapter();
        adapter.setMediaItemList(mediaItemList);
        // Cached playlist drawables are cleared so rows redraw art for the new list.
        PlaylistDrawableCache.clearMemoryCache();
        adapter.notifyDataSetChanged();
    }

    /**
     * Runnable that shows the no-data warning with the given title; created in callbacks and
     * posted to the main looper.
     */
    private class ShowNoDataWarningDialog implements Runnable {

        final FragmentManager mFragmentManager;

        int mDialogTitleRes = 0;

        /**
         * When true the dialog is added with commitAllowingStateLoss, so it can be committed after
         * state is saved; addContentsListToQueueList always passes true.
         */
        boolean mIsAllowingStateLoss = false;

        public ShowNoDataWarningDialog(FragmentManager fragmentManager, int titleRes) {
            mFragmentManager = fragmentManager;
            mDialogTitleRes = titleRes;
        }

        public ShowNoDataWarningDialog(FragmentManager fragmentManager, int titleRes, boolean isAllowingStateLoss) {
            mFragmentManager = fragmentManager;
            mDialogTitleRes = titleRes;
            mIsAllowingStateLoss = isAllowingStateLoss;
        }

        @Override
        public void run() {
            if (mFragmentManager != null) {
                if (mIsAllowingStateLoss) {
                    DialogFragment df = DirectoryEntryListFragment.NoDataWarningDialog.get(mDialogTitleRes);
                    mFragmentManager.beginTransaction()
                            .add(df, "NoDataWarningDialog")
                            .commitAllowingStateLoss();
                } else {
                    DirectoryEntryListFragment.NoDataWarningDialog.get(mDialogTitleRes).show(mFragmentManager, "NoDataWarningDialog");
                    // The two-argument path shows the dialog and runs pending transactions at once
                    // so it is added immediately.
                    mFragmentManager.executePendingTransactions();
                }
            }
        }
    }

    /**
     * New button handler: opens an empty contents screen in edit mode titled with the new-playlist
     * string; no playlist ID is put into the bundle.
     */
    private PlaylistsListAdapter.onNewButtonClickListener mOnNewButtonClickListener = new PlaylistsListAdapter.onNewButtonClickListener() {
        @Override
        public void onClick(View v) {
            final Context activity = getActivity();
            if (activity == null) {
                nolog.isLoggingEnabled();
                return;
            }
            final String title = activity.getString(R.string.ONKStringNewPlaylistTitle);
            final Bundle params = new Bundle(getArguments());

            params.putBoolean(AbsLibraryListFragment.PARAM_PLAYLIST_EDIT_MODE_KEY, true);
            params.putBoolean(AbsLibraryListFragment.PARAM_IS_EDITABLE, true);
            params.putString(AbsLibraryListFragment.PARAM_TITLE_KEY, title);

            PlaylistsListFragment.this.replaceFragment(PlaylistContentsFragment.getInstance(params));
        }
    };

    /**
     * Maps the pressed delete button back to its row; a view no longer in the list gives
     * INVALID_POSITION and is ignored.
     */
    private PlaylistsListAdapter.onDeleteButtonClickListener mOnDeleteButtonClickListener = new PlaylistsListAdapter.onDeleteButtonClickListener() {
        @Override
        public void onClick(View v) {
            final int position = getListView().getPositionForView(v);
            if (position == ListView.INVALID_POSITION) {
                nolog.isLoggingEnabled();
                return;
            }

            showRemoveDialogAt(position);
        }
    };

    /**
     * Called with true from editPlaylist and by the adapter's edit button; the value turns drag
     * sorting on or off.
     */
    private PlaylistsListAdapter.onEditButtonClickListener mOnEditButtonClickListener = new PlaylistsListAdapter.onEditButtonClickListener(){
        @Override
        public void onClick(boolean isDrag) {
            DragSortListView dragSortListView =(DragSortListView)getListView();
            dragSortListView.setDragEnabled(isDrag);
        }
    };

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout ID comes from the arguments, so selectPlaylist screens use the layout without
        // padding.
        final Bundle args = new Bundle(getArguments());
        final View v = inflater.inflate(
                args.getInt(AbsLibraryListFragment.PARAM_VIEW_ID_KEY, R.layout.fragment_playlists_list), container, false);

        DragSortListView list = (DragSortListView)v.findViewById(android.R.id.list);

        // Drag starts off and is turned on only through mOnEditButtonClickListener in edit mode.
        list.setDragEnabled(false);

        DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                PlaylistsListAdapter adapter = (PlaylistsListAdapter)getListAdapter();
                // The target's view type is checked before positions are converted, since view
                // types are per list position.
                final int viewType = adapter.getItemViewType(to);
                // rows of these view types are not drop targets
                if (viewType == 5
                        || viewType == 3
                        || viewType == 1) {
                    return;
                }
                // List positions are converted to indexes into the media item list before items
                // are read and moved, so both lookups use the same index space.
                from = adapter.getItemDisplayPosition(from);
                final MediaItem fromItem = adapter.getMediaItemList().get(from);

                if (fromItem == null) {
                    return;
                }

                // Holds the playlist ID, which movePlaylistSortOrderAsync uses to name the moved
                // playlist and its target.
                final long fromContentID = fromItem.getLong(MediaItemProperty.PlaylistID);

                to = adapter.getItemDisplayPosition(to);
                final MediaItem toItem = adapter.getMediaItemList().get(to);

                if (toItem == null) {
                    return;
                }

                final long toContentID = toItem.getLong(MediaItemProperty.PlaylistID);

                try {
                    // The move happens under the list's write lock, released in finally, so
                    // readers holding rdLock never see a half-moved list.
                    adapter.getMediaItemList().wrLock();
                    adapter.getMediaItemList().moveItem(from, to);
                } finally {
                    adapter.getMediaItemList().unlock();
                }
                HDLibrary library = getHDLibrary();
                // The new order is saved in the library asynchronously; the result is ignored and
                // the local list is already reordered.
                library.movePlaylistSortOrderAsync(fromContentID, toContentID, new IHDLibraryExecuteCallback() {
                    @Override
                    public void callback(boolean success, int error) {

                    }
                });
                adapter.notifyDataSetChanged();
            }
        };
        list.setDropListener(onDrop);
        return v;
    }

    /**
     * Drag controller for the playlist rows: drags start from the R.id.image_view_drop handle,
     * removal by swipe is off, and the float view is kept between row 1 and the first visible
     * section row.
     */
    private final class PlaylistDragSortController extends DragSortController {

        private final PlaylistsListAdapter mAdapter;
        private final DragSortListView mDslv;
        /**
         * Not read by any method shown in this class.
         */
        private int origHeight = -1;
        private int mPos;
        /**
         * Position of the first row with view type 1, 3 or 5, found in startDragPosition; -1 until
         * a drag is tried.
         */
        private int mDivPos;

        public PlaylistDragSortController(DragSortListView dslv, PlaylistsListAdapter adapter) {

            super(dslv, R.id.image_view_drop, 0, 0);
            this.setRemoveEnabled(false);
            mAdapter = adapter;
            mDslv = dslv;
            mDivPos = -1;
        }

        @Override
        public View onCreateFloatView(int position) {
            {
                final String text = "onCreateFloatView(" + position + ")";
                nolog.isLoggingEnabled();
            }
            // Remembers the dragged position so onDragFloatView can apply the top limit only to
            // rows after position 0.
            mPos = position;

            // Builds a fresh row view from the adapter as the floating image rather than reusing
            // the on-screen row.
            View v = mAdapter.getView(position, null, mDslv);

            return v;
        }

        @Override
        public void onDestroyFloatView(View floatView) {
        }

        @Override
        public void onDragFloatView(View floatView, Point position, Point touch) {
            // Adjusts position in place; the list places the float view from the changed point.
            int firstVisible = mDslv.getFirstVisiblePosition();

            int listH = floatView.getHeight();
            int divH = mDslv.getDividerHeight();

            // don't allow the floating view to go above the row at list position 1
            if (firstVisible <= 1) {
                View firstRow = mDslv.getChildAt(1 - firstVisible);
                if (mPos > 0 && firstRow != null) {
                    int minTop = firstRow.getBottom() + divH;
                    if (position.y < minTop) {
                        position.y = minTop;
                    }
                }
            }

            // find the top of the first visible section row
            int cCount = mDslv.getChildCount();
            int top = -1;
            for (int c2 = 0; c2 < cCount; c2++) {
                View child2 = mDslv.getChildAt(c2);
                // Rows may be wrapped in a DragSortItemView, so the tag is checked on the wrapped
                // first child; unwrapped rows carry the tag themselves.
                if (child2 instanceof DragSortItemView) {
                    DragSortItemView childin = (DragSortItemView) child2;
                    if (childin.getChildCount() > 0) {
                        View child2in = childin.getChildAt(0);
                        String str = (String) child2in.getTag();
                        if (str != null) {
                            if (str.equals("external_sectionRow") || str.equals("android_sectionRow")) {
                                top = child2.getTop();
                                break;
                            }
                        }
                    }
                } else {
                    String str = (String) child2.getTag();
                    if (str != null) {
                        if (str.equals("external_sectionRow") || str.equals("android_sectionRow")) {
                            top = child2.getTop();
                            break;
                        }
                    }
                }
            }

            // don't allow the floating view to go below that section row
            if (top > 0) {
                int limit = top - listH - divH - 20;
                if (position.y > limit) {
                    position.y = limit;
                }
            }
        }

        @Override
        public int startDragPosition(MotionEvent ev) {
            nolog.isLoggingEnabled();
            int count = mAdapter.getCount();
            for(int i=0; i<count; i++){
                if(mAdapter.getItemViewType(i) == 1
                        || mAdapter.getItemViewType(i) == 3
                        || mAdapter.getItemViewType(i) == 5){
                    mDivPos = i;
                    break;
                }
            }
            int pos = super.dragHandleHitPosition(ev);
            // don't allow dragging the divider
            if (pos == mDivPos || pos == 0) {
                return -1;
            }

            return pos;
        }

    }
}
