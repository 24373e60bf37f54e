/*
 * Browses a storage directory tree as a media list, one fragment instance per folder level, and
 * runs play, queue, playlist, delete and multi-pick actions on its entries. Tapping a folder or
 * playlist entry opens a new instance whose arguments copy the current ones, with that entry's
 * title and path. Tapping a track starts the player with the whole list. Actions on a folder or
 * playlist first read its full contents through GetAllContentsProgressDialog. The dialog's result
 * is posted to the main looper and handed to excuteDirectoryMenu or startPlayerActivity; if the
 * result arrives while the dialog is paused, the work waits for onResume. The mount state of the
 * current path is checked before each action, nested Runnables post warning dialogs, and the
 * mClickEvent flag blocks taps until those dialogs are dismissed.
 */
package com.obmelio.ru.musicplayer.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.os.EnvironmentCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.AsyncOperation;
import com.obmelio.HDLibrary;
import com.obmelio.IHDLibraryCallback;
import com.obmelio.IHDLibraryExecuteCallback;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MediaItemProperty;
import com.obmelio.MediaItemUtils;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.library.query.AbsQueryHandler;
import com.obmelio.ru.musicplayer.library.query.HDLibraryQueryHandler;
import com.obmelio.ru.musicplayer.playlist.AddPlaylistCompletedMessage;
import com.obmelio.ru.musicplayer.playlist.AddPlaylistDialogFragment;
import com.obmelio.ru.musicplayer.playlist.LoadingProgressDialogFragment;

import java.io.File;

/**
 * Most per-screen state is read from the arguments bundle rather than from fields, so copying that
 * bundle into a child level carries the storage path, description, title and removable flag down
 * the tree.
 */
public class DirectoryEntryListFragment extends AbsLibraryListFragment
        implements View.OnClickListener, AddPlaylistDialogFragment.OnSelectedPlaylist {
    private static final String TAG = DirectoryEntryListFragment.class.getSimpleName();

    /**
     * The storage root path serves three purposes: it is the base for depth counting in
     * getHierarchyCount, it picks the storage icon, and it is the back-stack name popped by
     * onReturnLibraryListTop.
     */
    protected static final String PARAM_STORAGE_PATH_KEY ="DirectoryEntryListFragment.PARAM_STORAGE_PATH_KEY";
    /**
     * Holds a description string, not a resource id; getStorageTitle prefers it over the title,
     * and the unmount warning formats it into its title.
     */
    protected static final String PARAM_STORAGE_DESC_ID ="DirectoryEntryListFragment.PARAM_STORAGE_DESC_ID";
    protected static final String PARAM_STORAGE_TITLE_KEY ="DirectoryEntryListFragment.PARAM_STORAGE_TITLE_KEY";
    /**
     * Read by isStorageRemovable to choose the popup menu; isStorageRemovableUnmounted does not
     * consult it.
     */
    protected static final String PARAM_IS_REMOVABLE_STORAGE ="DirectoryEntryListFragment.PARAM_IS_REMOVABLE_STORAGE";

    /**
     * The "play all songs" row, added above the list outside multi-pick mode; clicking it loads
     * and plays the whole current folder.
     */
    private View mHeaderView;
    /**
     * Set while a header-triggered load or warning is in progress so further list clicks are
     * ignored; reset by the onDismiss of StorageUnmountWarningDialog and
     * GetAllContentsProgressDialog.
     */
    private boolean mClickEvent = false;

    /**
     * Keys for the bundle sent through the add-to-playlist dialog and read back in
     * onSelectedPlaylist, so the chosen entry survives that round trip.
     */
    private static final String PARAM_ADD_PLAYLIST_TITLE_KEY ="DirectoryEntryListFragment.PARAM_ADD_PLAYLIST_TITLE_KEY";
    private static final String PARAM_ADD_PLAYLIST_FILE_PATH_KEY ="DirectoryEntryListFragment.PARAM_ADD_PLAYLIST_FILE_PATH_KEY";
    private static final String PARAM_ADD_PLAYLIST_MIMETYPE_KEY ="DirectoryEntryListFragment.PARAM_ADD_PLAYLIST_MIMETYPE_KEY";

    /**
     * Flags passed through selectDirectoryMenuItem to excuteDirectoryMenu; the two-argument
     * loadAllContentsList passes -1, which excuteDirectoryMenu rejects, so the caller plays the
     * list instead.
     */
    protected final static int MENU_INVALID = -1;
    protected final static int MENU_INSERT_NEXT_PLAY = 0;
    protected final static int MENU_REPLACE_QUEUE_LIST = 1;
    protected final static int MENU_ADD_QUEUE_LIST = 2;


    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_directory_entry_list, container, false);
        // Inflated with no parent because ListView.addHeaderView attaches it later, in
        // onActivityCreated.
        mHeaderView = View.inflate(getActivity(), R.layout.library_common_low_height_row, null);

        return v;
    }

    @Override
    public void onViewCreated(final View view, final @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Builds the breadcrumb first, since it needs the argument paths but not the list
        // contents.
        setCurrentDirctoryArea(view);

        setEmptyText(getEmptyViewText());
    }

    @Override
    public void setEmptyText(CharSequence text) {
        // The layout's empty view must be a TextView or this cast throws.
        TextView textView = (TextView) getListView().getEmptyView();
        textView.setText(text);
    }

    @Override
    public void onActivityCreated(final @Nullable Bundle savedInstanceState) {
        // Multi-pick mode adds no header, so list positions and adapter indexes coincide there,
        // which isItemChecked and the check handling rely on.
        if("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction())){
        }
        else {
            // ListView before API 19 rejects addHeaderView once an adapter is set, so keep this
            // ahead of the superclass call.
            getListView().addHeaderView(mHeaderView);
            getListUtility().setCommonListRow(mHeaderView, getString(R.string.str_directory_entry_list_all_songs_play), -1);
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected String getCacheKey() {
        return "0";
    }



    @Override
    protected AbsLibraryListAdapter getLibraryListAdapter() {
        // Multi-pick rows use the multichoice layout so each entry shows a check state.
        if("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction())){
            return new DirectoryEntryListAdapter(getListUtility(), R.layout.library_directory_list_multichoice_row);
        }
        else {
            return new DirectoryEntryListAdapter(getListUtility());
        }
    }

    @Override
    protected int getMenuResourceID(final int position){
        MediaItem item = getMediaItem(position);
        if(item == null){
            return 0;
        }

        // On fixed storage, a plain track outside an external playlist gets the menu with delete.
        // Folders, playlists, tracks listed inside an external playlist, and every entry on
        // removable storage get the add-to-playlist menu.
        if(!isStorageRemovable()) {
            if (MediaItemUtils.isDirectory(item) || MediaItemUtils.isPlaylist(item)) {
                return R.menu.popup_library_list_add_queue_and_add_playlist;
            } else if (isExternalPlaylist()) {
                return R.menu.popup_library_list_add_queue_and_add_playlist;
            } else {
                return R.menu.popup_library_list_add_queue_and_delete;
            }
        }
        else{
            return R.menu.popup_library_list_add_queue_and_add_playlist;
        }
    }

    @Override
    protected boolean isVisibleMenu(final int position){
        // Multi-pick mode shows no popup menu at all.
        if("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction())){
            return false;
        }
        /** check for empty space */
        AbsLibraryListAdapter adapter = (AbsLibraryListAdapter)getListAdapter();
        if(adapter != null){
            if(adapter.getItem(position) == null){
                return false;
            }
        }

        return true;
    }

    @Override
    public void onListItemClick(final ListView listView, final View v, final int position, final long id) {
        super.onListItemClick(listView, v, position, id);

        // A header load or its warning is still pending, so this click is dropped.
        if(mClickEvent) {
            return;
        }

        if(!"com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction())) {
            // A header row was clicked; mClickEvent becomes true when onHeaderViewClick opened a
            // dialog, locking clicks until that dialog is dismissed.
            if(position < listView.getHeaderViewsCount()){
                if(v != null && v.equals(mHeaderView)){
                    mClickEvent = onHeaderViewClick(v, position);
                }

                return;
            }
        }

        // The ListView's own adapter wraps header views, so the raw position is valid here without
        // subtracting the header count.
        MediaItem item = (MediaItem)listView.getAdapter().getItem(position);
        if (item == null) {
            return;
        }

        if (MediaItemUtils.isDirectory(item)) {
            // The copied bundle keeps the storage keys; the external-playlist flag is cleared so a
            // subfolder is not treated as a playlist when choosing its menu.
            Bundle nextParam = new Bundle(getArguments());
            nextParam.putString(AbsLibraryListFragment.PARAM_TITLE_KEY, item.getString(MediaItemProperty.ContentTitle));
            nextParam.putString(AbsLibraryListFragment.PARAM_FILE_PATH_KEY, item.getString(MediaItemProperty.FilePath));
            nextParam.putBoolean(AbsLibraryListFragment.PARAM_IS_EXPLAYLIST_KEY, false);

            replaceFragment(getInstance(nextParam));
        } else if(MediaItemUtils.isPlaylist(item)){
            // A playlist opens like a folder level, but with the external-playlist flag set, which
            // getMenuResourceID reads for its entries.
            Bundle nextParam = new Bundle(getArguments());
            nextParam.putString(AbsLibraryListFragment.PARAM_TITLE_KEY, item.getString(MediaItemProperty.ContentTitle));
            nextParam.putString(AbsLibraryListFragment.PARAM_FILE_PATH_KEY, item.getString(MediaItemProperty.FilePath));
            nextParam.putBoolean(AbsLibraryListFragment.PARAM_IS_EXPLAYLIST_KEY, true);

            replaceFragment(getInstance(nextParam));
        }
        else {
            // Posting the warning defers showing it until this click handler has returned.
            if(isStorageRemovableUnmounted()) {
                new Handler(Looper.getMainLooper()).post(
                        new ShowStorageUnmountWarningDialog(getChildFragmentManager(), getDescription()));

                return;
            }

            if("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction())){
                // ListView updates its checked positions before dispatching the click, so this
                // reads the new state.
                boolean isChecked = listView.getCheckedItemPositions().get(position);
                onItemChecked(position, isChecked);
            }
            else {
                // Outside multi-pick, check marks are cleared before playback starts.
                clearListItemChecked();

                if(!isResumed()) {
                    return;
                }

                // The start index is the adapter index: with one header, tapping list position 3
                // starts playback at item 2.
                startPlayerActivity(
                        ((AbsLibraryListAdapter) getListAdapter()).getMediaItemList(), (position - getListView().getHeaderViewsCount()),
                        true
                );
            }
        }
    }

    @Override
    protected boolean onMenuItemSelected(final int position, MenuItem item) {
        int id = item.getItemId();

        // The position is a list position; getMediaItem subtracts the header count and returns
        // null when not resumed.
        MediaItem mediaItem = getMediaItem(position);
        if (mediaItem == null) {
            return false;
        }

        Handler handler = new Handler(Looper.getMainLooper());

        switch (id) {
            case R.id.library_list_menu_play_next:
                if(!isStorageRemovableUnmounted()){
                    // Folders and playlists need their full contents loaded asynchronously first;
                    // a single track is queued directly.
                    if (MediaItemUtils.isDirectory(mediaItem) || MediaItemUtils.isPlaylist(mediaItem)) {
                        selectDirectoryMenuItem(mediaItem, MENU_INSERT_NEXT_PLAY, R.string.ONKSetQueueDialogPlayNextButtonTitle);
                    } else {
                        insertItemToPlayNext(mediaItem);
                    }
                }
                else{
                    handler.post(new ShowStorageUnmountWarningDialog(getChildFragmentManager(), getDescription()));
                }
                break;

            case R.id.library_list_menu_replace_queue:
                if(!isStorageRemovableUnmounted()){
                    if (MediaItemUtils.isDirectory(mediaItem) || MediaItemUtils.isPlaylist(mediaItem)) {
                        selectDirectoryMenuItem(mediaItem, MENU_REPLACE_QUEUE_LIST, R.string.ONKSetQueueDialogReplaceQueueButtonTitle);
                    } else {
                        replaceQueueList(mediaItem);
                    }
                }
                else{
                    handler.post(new ShowStorageUnmountWarningDialog(getChildFragmentManager(), getDescription()));
                }
                break;

            case R.id.library_list_menu_add_queue:
                if(!isStorageRemovableUnmounted()){
                    if (MediaItemUtils.isDirectory(mediaItem) || MediaItemUtils.isPlaylist(mediaItem)) {
                        selectDirectoryMenuItem(mediaItem, MENU_ADD_QUEUE_LIST, R.string.ONKSetQueueDialogAddedEndOfQueueButtonTitle);
                    } else {
                        addItem(mediaItem);
                    }
                }
                else{
                    handler.post(new ShowStorageUnmountWarningDialog(getChildFragmentManager(), getDescription()));
                }
                break;

            // Title, path and MIME type travel in the dialog bundle so onSelectedPlaylist can
            // rebuild a MediaItem after a playlist is picked.
            case R.id.library_list_menu_add_playlist:
                if(!isStorageRemovableUnmounted()) {
                    if (mediaItem == null) {
                        return false;
                    }

                    // Added playlist information to bundle data.
                    Bundle param = new Bundle();
                    String title = mediaItem.getString(MediaItemProperty.ContentTitle);
                    String dir = mediaItem.getString(MediaItemProperty.FilePath);
                    String mimeType = mediaItem.getString(MediaItemProperty.MimeType);
                    param.putString(PARAM_ADD_PLAYLIST_TITLE_KEY, title);
                    param.putString(PARAM_ADD_PLAYLIST_FILE_PATH_KEY, dir);
                    param.putString(PARAM_ADD_PLAYLIST_MIMETYPE_KEY, mimeType);
                    showAddToPlayListDialog(param);
                }
                else{
                    handler.post(new ShowStorageUnmountWarningDialog(getChildFragmentManager(), getDescription()));
                }
                break;

            // Deletion is confirmed through a dialog built from these two strings and does not
            // check the mount state first.
            case R.id.library_list_menu_delete:
                showRemoveDialogAt(position);
                break;

            default:
                // Returning false reports the menu item as not handled.
                return false;
        }
        return true;
    }

    @Override
    protected boolean isItemChecked(final int position){
        if(mMultiChoiseContent != null) {
            MediaItem item = (MediaItem)getListAdapter().getItem(position);
            if(item != null) {
                String path = item.getString(MediaItemProperty.FilePath);
                return mMultiChoiseContent.isFileItemChecked(path);
            }
        }
        return false;
    }

    @Override
    protected AbsQueryHandler getQueryHandler() {
        // Lists the entries of this level's file path.
        return HDLibraryQueryHandler.DirectoryEntryQueryHandler(this, getFilePath(), 2);
    }

    @Override
    protected void onCompleteLoadMediaItemList(MediaItemList mediaItemList) {
        // Swaps the adapter's list for the loaded one and redraws the rows.
        AbsLibraryListAdapter adapter = (AbsLibraryListAdapter)getListAdapter();
        adapter.setMediaItemList(mediaItemList);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onFailLoadMediaItemList(int errCode) {
    }

    @Override
    protected void onDeleteContents() {
        clearMediaItemListCache();
    }

    @Override
    protected void onCheckContents() {
        clearMediaItemListCache();
    }

    @Override
    protected void onItemChecked(int position, boolean checked){
        if(mMultiChoiseContent != null) {
            MediaItem item = getMediaItem(position);
            if(item != null) {
                long id = item.getLong(MediaItemProperty.ContentID);
                String path = item.getString(MediaItemProperty.FilePath);
                if (checked) {
                    mMultiChoiseContent.putFilePath(id, path);
                } else {
                    mMultiChoiseContent.removeFilePath(id, path);
                }
            }
        }
    }

    /**
     * Loads the folder's full contents behind a progress dialog and then applies menuFlag to them
     * through excuteDirectoryMenu; titleId becomes the dialog's title and the title of a no-data
     * warning.
     */
    private void selectDirectoryMenuItem(final MediaItem item, final int menuFlag, final int titleId) {
        String path = item.getString(MediaItemProperty.FilePath);

        GetAllContentsProgressDialog dialog =
                (GetAllContentsProgressDialog) GetAllContentsProgressDialog.get(this, titleId);

        // The dialog is shown before the read starts, because the read's result is posted to the
        // main looper and dismisses this same dialog.
        dialog.show(getChildFragmentManager(), GetAllContentsProgressDialog.TAG);
        dialog.loadAllContentsList(getHDLibrary(), path, menuFlag);
    }

    @Override
    protected boolean onCommitRemovedAt(int position){
        MediaItem mediaItem = getMediaItem(position);
        if(mediaItem == null){
            return false;
        }
        String path = mediaItem.getString(MediaItemProperty.FilePath);
        boolean allDeleted = false;

        if (isRootListFragment()){
            removeChildRow(position);
        }
        else{
            if(((AbsLibraryListAdapter) getListAdapter()).getCount() > 1){
                removeChildRow(position);
            }
            else{
                allDeleted = true;
            }
        }
        // Deletion runs synchronously and recursively after the row update.
        deleteDirectoryEntryItem(path);

        return allDeleted;
    }

    /**
     * Returns true both when the unmount warning is posted and when the load starts, since each
     * path ends in a dialog whose dismissal resets mClickEvent; returning false when not resumed
     * leaves clicks open.
     */
    private boolean onHeaderViewClick(View v, int position){
        if(!isResumed()) {
            return false;
        }

        if(isStorageRemovableUnmounted()) {
            new Handler(Looper.getMainLooper()).post(
                    new ShowStorageUnmountWarningDialog(getChildFragmentManager(), getDescription()));

            return true;
        }

        //StartPlayerActivity
        GetAllContentsProgressDialog dialog = (GetAllContentsProgressDialog) GetAllContentsProgressDialog.get(this, R.string.str_directory_entry_list_all_songs_play);
        dialog.show(getChildFragmentManager(), GetAllContentsProgressDialog.TAG);
        // The two-argument form passes flag -1, so once loaded the whole folder is played from
        // index -1 rather than queued.
        dialog.loadAllContentsList(getHDLibrary(), getFilePath());
        return true;
    }

    // Strips the file scheme prefix and deletes the entry from disk and the media store.
    private void deleteDirectoryEntryItem(String path){
        path =path.replaceAll("ved-obmelio-file://", "");

        File entryDir = new File(path);

        // Catching these errors keeps a very deep or very large tree from crashing the app;
        // entries deleted before the error stay deleted.
        try {
            delete(entryDir);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (StackOverflowError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }
        // Only the storage label and the current-folder label get this fragment as their click
        // listener.
        switch (view.getId()){
            case R.id.text_view_storage_name:
                onReturnLibraryListTop(view);
                break;
            case R.id.text_view_cur_dir_name:
                onCurrentDirLabelClick(view);
                break;

            default:
                break;
        }
    }

    private void onReturnLibraryListTop(View v){
        // Pops back-stack entries down to and including the one named with the storage path,
        // returning to the state before that entry was added.
        getFragmentManager()
                .popBackStack(getStoragePath(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }


    private void onCurrentDirLabelClick(View v){
        // Pops one level synchronously, returning to the parent folder's screen.
        getActivity()
                .getSupportFragmentManager()
                .popBackStackImmediate();
    }

    /**
     * Returns the depth of the current folder below the storage root by counting "/" segments.
     * Example: root "/storage/sd" splits into 3 parts and "/storage/sd/music/rock" into 5, giving
     * 2. A trailing slash adds nothing, because split drops trailing empty strings.
     */
    private int getHierarchyCount(){
        String alias_dir = getStoragePath();
        String curr_dir = getFilePath();

        String[] curr_split_array = curr_dir.split("/");
        String[] alias_array_split = alias_dir.split("/");

        final int ret = (curr_split_array != null && alias_array_split != null) ? (curr_split_array.length - alias_array_split.length) : -1;
        return ret;
    }

    private void setCurrentDirctoryArea(View v){
        final int hierarchyCount = getHierarchyCount();

        // The -1 result means depth could not be computed, so the breadcrumb is left as inflated.
        if(hierarchyCount == -1){
            return;
        }

        TextView tvStorage = (TextView)v.findViewById(R.id.text_view_storage_name);
        TextView tvCurrentDir = (TextView)v.findViewById(R.id.text_view_cur_dir_name);
        TextView tvPreDir  = (TextView)v.findViewById(R.id.text_view_pre_dir_name);

        if((tvStorage == null) || (tvCurrentDir == null) || (tvPreDir == null)){
            return;
        }
        setStoregeIcon(tvStorage, v);
        tvStorage.setOnClickListener(this);

        // Depth 0 shows the storage label alone; depth 1 adds the current folder name; depth 2 or
        // more also shows "..." for the levels in between.
        if(hierarchyCount < 1){
            tvCurrentDir.setVisibility(View.GONE);
            tvPreDir.setVisibility(View.GONE);
        }
        else{
            // Clearing the text leaves only the storage icon beside the folder name; this must
            // follow setStoregeIcon, which sets the text.
            tvStorage.setText("");

            setCurrentDirNameText(tvCurrentDir);
            tvCurrentDir.setOnClickListener(this);

            if(hierarchyCount < 2){
                tvPreDir.setVisibility(View.GONE);
            }
            else {
                setPreDirectoryName(tvPreDir);
                // The "..." label is not clickable; only the storage label and the current-folder
                // label navigate.
                tvPreDir.setOnClickListener(null);
            }
        }
    }

    private void setStoregeIcon(TextView v, View externalView){
        if(v == null) {
            return;
        }

        Context context = v.getContext();
        // The icon is chosen from the storage root path and the text comes from getStorageTitle.
        int iconResID = getListUtility().getStorageIconResource(context, getStoragePath());
        v.setCompoundDrawablesWithIntrinsicBounds(iconResID, 0, 0, 0);
        v.setVisibility(View.VISIBLE);
        v.setText(getStorageTitle());
    }

    private void setCurrentDirNameText(TextView v){
        if(v == null) {
            return;
        }

        String currentTitle = getTitle();
        v.setText(currentTitle);
    }


    private void setPreDirectoryName(TextView v){
        if(v == null) {
            return;
        }

        final String preDirString = "...";

        v.setText(preDirString);
    }

    protected String getFilePath(){
        // Returns an empty string when there are no arguments or no path key, so callers can split
        // or wrap it in a File without a null check.
        Bundle arg = getArguments();
        if(arg != null) {
            return arg.getString(AbsLibraryListFragment.PARAM_FILE_PATH_KEY, "");
        } else {
            return "";
        }
    }

    private String getStoragePath(){
        Bundle arg = getArguments();
        if(arg != null) {
            return arg.getString(PARAM_STORAGE_PATH_KEY, "");
        } else {
            return "";
        }
    }

    private MediaItem getMediaItem(final int position){
        // Returns null when not resumed, which makes the menu and click handlers back out.
        if(!isResumed()) {
            return null;
        }

        int headerViewsCount = getListView().getHeaderViewsCount();
        // Converts a list position to an adapter index: with one header, position 1 maps to item
        // 0; in multi-pick mode nothing is subtracted.
        int itemPosition = position - headerViewsCount;

        AbsLibraryListAdapter adapter = (AbsLibraryListAdapter)getListAdapter();
        if(adapter != null){
            return (MediaItem)adapter.getItem(itemPosition);
        }

        return null;
    }

    private String getDescription(){
        // The result is never null; a missing bundle or key yields an empty string.
        Bundle arg = getArguments();
        String ret = "";
        if(arg != null) {
            ret = arg.getString(PARAM_STORAGE_DESC_ID);
            if(ret == null){
                ret = "";
            }
        }

        return ret;
    }

    private boolean isExternalPlaylist() {
        Bundle arg = getArguments();
        if(arg == null){
            return false;
        }
        return arg.getBoolean(AbsLibraryListFragment.PARAM_IS_EXPLAYLIST_KEY, false);
    }

    private String getStorageTitle() {
        // Falls back from the description to the title, then to an empty string; an empty
        // description counts as missing.
        String storageTitle = "";
        Bundle arg = getArguments();
        if(arg != null) {
            storageTitle = arg.getString(PARAM_STORAGE_DESC_ID);
            if(storageTitle == null || storageTitle.isEmpty()) {
                storageTitle = arg.getString(PARAM_STORAGE_TITLE_KEY);
                if(storageTitle == null || storageTitle.isEmpty()) {
                    storageTitle = "";
                }
            }
        }
        return storageTitle;
    }

    private boolean isStorageRemovable(){
        Bundle arg = getArguments();
        if(arg == null){
            return false;
        }
        return arg.getBoolean(PARAM_IS_REMOVABLE_STORAGE, false);
    }

    private boolean isStorageRemovableUnmounted(){
        // Judges only by the storage state of this level's path: any state other than mounted,
        // read-only mounted included, counts as unmounted.
        File file=new File(getFilePath());
        String storState;
        /*搭載SDKバージョンでEnvironment.getExternalStorageStateを使用可能しとく*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            storState=Environment.getExternalStorageState(file);
        }else{
            storState=EnvironmentCompat.getStorageState(file);
        }
        if (!Environment.MEDIA_MOUNTED.equalsIgnoreCase(storState)) {
            return true;
        }

        return false;
    }
    private String getEmptyViewText() {
        // Shows the unmount message, formatted with the storage title, instead of the no-data text
        // when the path's storage is not mounted.
        String str = getActivity().getString(R.string.str_directory_entry_list_no_data);
        File file=new File(getFilePath());
        String storState;
        /*搭載SDKバージョンでEnvironment.getExternalStorageStateを使用可能しとく*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            storState=Environment.getExternalStorageState(file);
        }else{
            storState=EnvironmentCompat.getStorageState(file);
        }
        if (!Environment.MEDIA_MOUNTED.equalsIgnoreCase(storState)) {
            str = getActivity().getString(R.string.str_storage_unmounted, getStorageTitle());
        }

        return str;
    }

    /**
     * Runnable that shows the unmount warning when posted to the main looper. mStorageTitle holds
     * the description string. With allowingStateLoss set, it commits even after state is saved,
     * which suits results that arrive asynchronously.
     */
    private class ShowStorageUnmountWarningDialog implements Runnable{
        final FragmentManager mFragmentManager;
        private String mStorageTitle = "";
        private boolean mIsAllowingStateLoss = false;

        public ShowStorageUnmountWarningDialog(FragmentManager fm, String desciptionId){
            mFragmentManager = fm; mStorageTitle = desciptionId;
        }
        public ShowStorageUnmountWarningDialog(FragmentManager fm, String desciptionId, boolean allowingStateLoss){
            mFragmentManager = fm; mStorageTitle = desciptionId;
            mIsAllowingStateLoss = allowingStateLoss;
        }

        @Override
        public void run() {
            FragmentManager fm = ShowStorageUnmountWarningDialog.this.mFragmentManager;
            DialogFragment dialog = StorageUnmountWarningDialog.get(mStorageTitle);

            if(fm != null){
                if(mIsAllowingStateLoss) {
                    fm
                            .beginTransaction()
                            .add(dialog, StorageUnmountWarningDialog.DIALOG_NAME)
                            .commitAllowingStateLoss();
                }
                else{
                    StorageUnmountWarningDialog.get(mStorageTitle).show(fm, StorageUnmountWarningDialog.DIALOG_NAME);
                    // Runs the pending show transaction now instead of on a later pass of the main
                    // loop.
                    fm.executePendingTransactions();
                }
            }
        }
    }

    /**
     * Warning dialog titled with the storage description; dismissing it clears the parent's check
     * marks and reopens list clicks.
     */
    public static class StorageUnmountWarningDialog
            extends DialogFragment
            implements DialogInterface.OnClickListener {
        public static final String DIALOG_NAME = "StorageUnmountWarningDialog";

        public static DialogFragment get() {
            return new StorageUnmountWarningDialog();
        }

        public static DialogFragment get(String description) {
            DialogFragment dialog = new StorageUnmountWarningDialog();

            Bundle arg = new Bundle();
            arg.putString("Title", description);
            dialog.setArguments(arg);
            return dialog;
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            Bundle arg = getArguments();
            String title ="";
            if(arg != null) {
                title = arg.getString("Title");
            }
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.str_storage_unmounted, title))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, this)
                    .create();
        }

        @Override
        public void onDestroyView() {
            // DialogFragment sets itself as the dismiss listener; clearing it here means a
            // dismissal caused by view teardown, such as on rotation, does not run onDismiss.
            if (getDialog() != null) {
                getDialog().setOnDismissListener(null);
            }

            super.onDestroyView();
        }

        @Override
        public void onDismiss(final DialogInterface dialog) {
            // Every show path adds this dialog to the list fragment's child fragment manager, so
            // the parent is that fragment; a different host would break this cast.
            DirectoryEntryListFragment parent = (DirectoryEntryListFragment)getParentFragment();
            if(parent != null) {
                parent.clearListItemChecked();
                parent.mClickEvent = false;
            }

            super.onDismiss(dialog);
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            //through
        }
    }

    private void showRemoveDialogAt(final int position) {
        String title = getString(R.string.ONKFileDeleteTitle);
        String messages = getString(R.string.ONKContentDeleteMessage);

        showRemoveDialogAt(position, title, messages);
    }

    /**
     * Deletes depth-first: children first, then the folder itself. After each child it removes the
     * media-store rows whose data column exactly equals that child's path. The last step removes
     * the row for this entry's own path, even if the file deletion failed.
     */
    private void delete(File f) {
        // The files table of the external volume covers all media types, so one delete clears a
        // row whatever its kind.
        final Uri external = MediaStore.Files.getContentUri("external");

        // このファイル自身をDBから削除するために使用
        final String WHERE = MediaStore.Files.FileColumns.DATA + "=?";
        String[] path = new String[1];

        // A path that no longer exists returns at once and leaves the media store untouched.
        if (!f.exists()) {
            return;
        }
        if (f.isFile()) {
            f.delete();
        } else if (f.isDirectory()) {
            File[] entrys = f.listFiles();
            for (int i = 0; i < entrys.length; i++) {
                delete(entrys[i]);
                path[0] = entrys[i].getPath();
                getActivity().getContentResolver().delete(external, WHERE, path);
            }
            f.delete();
        }

        // パスはたとえ存在しなくても、このようにすることでgetPath()を取り出すことができる
        path [0] = f.getPath();
        getActivity().getContentResolver().delete(external, WHERE, path);
    }

    /**
     * Applies a queue action to a loaded list; returns false for any other flag, including -1,
     * which tells GetAllContentsProgressDialog to start the player instead.
     */
    protected boolean excuteDirectoryMenu(final MediaItemList list, final int menuFlag){
        switch (menuFlag){
            case MENU_INSERT_NEXT_PLAY:
                insertItemToPlayNext(list);
                break;


            case MENU_REPLACE_QUEUE_LIST:
                replaceQueueList(list);
                break;


            case MENU_ADD_QUEUE_LIST:
                addItem(list);
                break;

            default:
                return false;
        }
        return true;
    }

    /**
     * Runnable that shows the no-data warning on the main looper. mDialogTitleRes is a string
     * resource id, the same id as the progress dialog's title.
     */
    private class ShowNoDataWarningDialog implements Runnable{
        final FragmentManager mFragmentManager;
        int mDialogTitleRes = 0;
        boolean mIsAllowingStateLoss = false;

        public ShowNoDataWarningDialog(FragmentManager fm, int desciptionId){
            mFragmentManager = fm; mDialogTitleRes = desciptionId;
        }
        public ShowNoDataWarningDialog(FragmentManager fm, int desciptionId, boolean allowingStateLoss){
            mFragmentManager = fm; mDialogTitleRes = desciptionId;
            mIsAllowingStateLoss = allowingStateLoss;
        }

        @Override
        public void run() {
            FragmentManager fm = ShowNoDataWarningDialog.this.mFragmentManager;

            if(fm != null){
                if(mIsAllowingStateLoss) {
                    fm
                            .beginTransaction()
                            .add(NoDataWarningDialog.get(mDialogTitleRes), NoDataWarningDialog.DIALOG_NAME)
                            .commitAllowingStateLoss();
                }
                else{
                    NoDataWarningDialog.get(mDialogTitleRes).show(fm, NoDataWarningDialog.DIALOG_NAME);
                    fm.executePendingTransactions();
                }
            }
        }
    }

    /**
     * Alert with the given title resource and a fixed no-music message; dismissing it has no
     * effect on the list fragment.
     */
    public static class NoDataWarningDialog
            extends DialogFragment
            implements DialogInterface.OnClickListener {
        public static final String DIALOG_NAME = "NoDataWarningDialog";

        public static DialogFragment get() {
            return new NoDataWarningDialog();
        }

        public static DialogFragment get(int idDesciption) {
            DialogFragment dialog = new NoDataWarningDialog();

            Bundle arg = new Bundle();
            arg.putInt("Title", idDesciption);
            dialog.setArguments(arg);
            return dialog;
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            Bundle arg = getArguments();
            int title = 0;
            if(arg != null) {
                title = arg.getInt("Title");
            }
            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(R.string.message_no_music_data)
                    .setPositiveButton(android.R.string.ok, this)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            //through
        }
    }

    /**
     * Progress dialog that reads a folder's full contents and then runs a queue action or starts
     * playback. Create it through get(fragment, title) so mDirectoryEntryListFragment is set
     * before loadAllContentsList. Between onPause and onResume a result is not acted on; it is
     * parked in mMediaItemList, mCompletedExcuteMenuFlag or the IS_LIST_EMPTY argument for
     * onResume to finish.
     */
    public static class GetAllContentsProgressDialog extends DialogFragment {
        private static final String TAG = "GetAllContentsProgressDialog";
        private static final boolean DEBUG = false;
        /**
         * True between onPause and onResume; while it is set, dismiss and fragment transactions
         * are avoided.
         */
        private boolean mIsBackGround = false;
        /**
         * A list that loaded while paused and still needs playback in onResume.
         */
        private MediaItemList mMediaItemList = null;
        /**
         * Set when the queue action finished while paused, so onResume only has to dismiss.
         */
        private boolean mCompletedExcuteMenuFlag = false;
        private AsyncOperation mAsyncOperation = null;
        private DirectoryEntryListFragment mDirectoryEntryListFragment = null;


        /**
         * True only through the no-arg constructor, which the framework uses when it re-creates
         * the dialog; onResume then just dismisses it, since the load callback was tied to the old
         * instance.
         */
        private boolean mRecreateFlag = false;
        private int mDialogTitleRes = 0;


        public static DialogFragment get(DirectoryEntryListFragment dirFrag, int idDesciption) {
            // Arguments keep the title id across re-creation, but the fragment reference passed to
            // the constructor does not survive it.
            DialogFragment dialog = new GetAllContentsProgressDialog(dirFrag);

            Bundle arg = new Bundle();
            arg.putInt("Title", idDesciption);
            dialog.setArguments(arg);
            return dialog;
        }
        public GetAllContentsProgressDialog(){
            mRecreateFlag = true;
        }

        public GetAllContentsProgressDialog(DirectoryEntryListFragment dirFrag){
            mDirectoryEntryListFragment = dirFrag;
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog progressDialog = new ProgressDialog(getContext());
            Bundle arg = getArguments();
            if(arg != null) {
                mDialogTitleRes = arg.getInt("Title");
            }
            progressDialog.setTitle(mDialogTitleRes);
            progressDialog.setMessage(getString(R.string.str_directory_entry_list_loading_all_songs));
            // Back cancels the dialog and reaches onCancel, which cancels the read; touches
            // outside it do nothing.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            return progressDialog;
        }

        @Override
        public void onPause(){
            mIsBackGround = true;


            super.onPause();
        }

        @Override
        public void onResume(){
            super.onResume();

            mIsBackGround = false;

            // Re-reads the parent because the reference is lost when the dialog is re-created.
            mDirectoryEntryListFragment = (DirectoryEntryListFragment)getParentFragment();

            if(showStorageUnmountWarningDialog(false)){
                return;
            }

            // The read came back empty while the dialog was paused; the flag lives in the
            // arguments, so it survives re-creation.
            if(isListEmpty()){
                dismiss();
                new Handler(Looper.getMainLooper()).post(
                        mDirectoryEntryListFragment.new ShowNoDataWarningDialog(getFragmentManager(), mDialogTitleRes));
                return;
            }

            // On the first resume nothing is parked, so only the null reset runs; a list parked
            // while paused is played here.
            if(!mRecreateFlag && !mCompletedExcuteMenuFlag) {
                if(mMediaItemList != null) {
                    dismiss();
                    mDirectoryEntryListFragment.startPlayerActivity(mMediaItemList, -1);
                }
                mMediaItemList = null;
            }
            else{
                dismiss();
            }
        }

        @Override
        public void onDismiss(final DialogInterface dialogInterface) {
            // Resets the parent's check marks and click lock whether the dialog was dismissed or
            // cancelled.
            mDirectoryEntryListFragment = (DirectoryEntryListFragment)getParentFragment();
            mDirectoryEntryListFragment.clearListItemChecked();
            mDirectoryEntryListFragment.mClickEvent = false;

            super.onDismiss(dialogInterface);
        }

        @Override
        public void onDestroyView() {
            // Clears the dismiss listener, as in StorageUnmountWarningDialog, so teardown does not
            // run onDismiss.
            if (getDialog() != null) {
                getDialog().setOnDismissListener(null);
            }

            super.onDestroyView();
        }

        @Override
        public void onCancel(final DialogInterface dialog) {
            super.onCancel(dialog);

            // Cancels the pending read; the result handler then sees the cancelled state and drops
            // the result.
            if (mAsyncOperation != null) {
                mAsyncOperation.cancel();
            }
        }

        public void loadAllContentsList(HDLibrary hd, String filePath) {
            loadAllContentsList(hd, filePath, -1);
        }

        public void loadAllContentsList(HDLibrary hd, String filePath, final int menuFlag) {
            // The operation is stored before any result can be posted, because the posted handler
            // reads its state.
            mAsyncOperation = hd.readDirectoryAsync(filePath, 1,
                new IHDLibraryCallback() {
                    @Override
                    public void callback(int errCode, MediaItemList response) {
                        // The callback thread is not assumed; all handling is posted to the main
                        // looper, where dialogs and fragments may be touched.
                        Handler uiHandler = new Handler(Looper.getMainLooper());
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A result that arrives after the dialog was cancelled is dropped.
                                int state = mAsyncOperation.getState();
                                if(state == AsyncOperation.Canceled
                                        || state == AsyncOperation.FinishedByCancellation){
                                    return;
                                }
                                // The storage may have been unmounted during the read; the warning
                                // is committed allowing state loss.
                                if(showStorageUnmountWarningDialog(true)){
                                    return;
                                }

                                // An empty or missing result shows the no-data warning when in the
                                // foreground; the warning commits allowing state loss, since it
                                // follows an async result.
                                if(response == null || response.getLength() == 0){
                                    if(!mIsBackGround){
                                        dismiss();

                                        uiHandler.post(
                                                mDirectoryEntryListFragment.new ShowNoDataWarningDialog(getFragmentManager(), mDialogTitleRes, true));
                                    }
                                    else{
                                        setListEmpty(true);//Backgroundだとdismiss()しません
                                    }
                                    return;
                                }

                                // False means the flag was -1 or unknown, so the whole list is
                                // played from index -1.
                                boolean completed = mDirectoryEntryListFragment.excuteDirectoryMenu(response, menuFlag);
                                if(completed == false){
                                    if(mIsBackGround){
                                        mMediaItemList = response;//start player activity at onResume
                                    }
                                    else {
                                        dismiss();
                                        mDirectoryEntryListFragment.startPlayerActivity(response, -1);
                                    }
                                }
                                else {
                                    if (mIsBackGround) {
                                        mCompletedExcuteMenuFlag = true;
                                    } else {
                                        dismiss();
                                    }
                                }
                            }
                        });
                    }
                });
        }

        /**
         * Returns true whenever the path's storage is unmounted, even while paused when no warning
         * is shown, so callers stop either way. isImmediately selects commit allowing state loss.
         */
        private boolean showStorageUnmountWarningDialog(boolean isImmediately){

            boolean showing = false;

            if(mDirectoryEntryListFragment.isStorageRemovableUnmounted()) {
                if(!mIsBackGround) {
                    dismiss();

                    new Handler(Looper.getMainLooper()).post(
                            mDirectoryEntryListFragment.new ShowStorageUnmountWarningDialog(getFragmentManager(),
                                    mDirectoryEntryListFragment.getDescription(),
                                    isImmediately
                            ));
                }
                showing = true;
            }

            return showing;
        }


        private boolean isListEmpty() {
            // Stored in the arguments rather than a field so it survives re-creation; setListEmpty
            // does nothing if there are no arguments.
            Bundle arg = getArguments();
            if(arg != null) {
                return arg.getBoolean("IS_LIST_EMPTY", false);
            } else {
                return false;
            }
        }

        private void setListEmpty(boolean empty){
            Bundle arg = getArguments();
            if(arg != null) {
                arg.putBoolean("IS_LIST_EMPTY", empty);
            }
        }
    }

    @Override
    public AsyncOperation onStartQuery(HDLibrary library, IHDLibraryCallback callback) {
        return null;
    }

    @Override
    public void onStartQuery(AsyncQueryHandler queryHandler) {
    }

    @Override
    public void onStartQuery(AsyncTask<Void, Void, MediaItemList> task) {
    }

    @Override
    public MediaItem onConvertItem(Cursor cursor) {
        return null;
    }

    public static DirectoryEntryListFragment getInstance(Bundle param){
        // The arguments must carry the file path and storage keys; every getter falls back to an
        // empty string or false when a key is missing.
        DirectoryEntryListFragment fragment = new DirectoryEntryListFragment();
        fragment.setArguments(param);

        return fragment;
    }

    @Override
    public void onSelectedPlaylist(Long playlistID, String playlistTitle, Bundle param) {
        // Rebuilds a minimal MediaItem from the dialog bundle, with content id 0, so isDirectory
        // and isPlaylist can classify the saved entry by its path and MIME type.
        String title = param.getString(PARAM_ADD_PLAYLIST_TITLE_KEY);
        String filePath = param.getString(PARAM_ADD_PLAYLIST_FILE_PATH_KEY);
        String mimeType = param.getString(PARAM_ADD_PLAYLIST_MIMETYPE_KEY);

        MediaItem mediaItem = new MediaItem();
        mediaItem.setLong(MediaItemProperty.ContentID, 0L);
        mediaItem.setString(MediaItemProperty.ContentTitle, title);
        mediaItem.setString(MediaItemProperty.FilePath, filePath);
        mediaItem.setString(MediaItemProperty.MimeType, mimeType);

        // Reports completion, with the playlist's title, when the add finishes.
        IHDLibraryExecuteCallback callback = new AddPlaylistCompletedMessage(getContext(), playlistTitle);

        if(MediaItemUtils.isDirectory(mediaItem) || MediaItemUtils.isPlaylist(mediaItem) ) {
            // Folders and playlists are expanded to their contents before being added; a single
            // track is added as is.
            getHDLibrary().readDirectoryAsync(filePath, 1,
                    new IHDLibraryCallback() {
                        @Override
                        public void callback(int errCode, MediaItemList response) {
                            getHDLibrary().addContentsToPlaylist(playlistID.longValue(), response, callback);
                        }
                    });
        } else {
            getHDLibrary().addContentsToPlaylist(playlistID.longValue(), mediaItem, callback);
        }
    }

    @Override
    protected void onAddedPlaylist(){ }
    @Override
    protected void onUpdatedPlaylist(){ }

    @Override
    protected void onAllAddButtonClicked(int position){
        final MediaItem mediaItem = getMediaItem(position);
        if(mediaItem == null){
            return;
        }
        final String path = mediaItem.getString(MediaItemProperty.FilePath);
        final HDLibrary hdLibrary = getHDLibrary();
        if(hdLibrary == null){
            return;
        }

        final DialogFragment progressDialog = LoadingProgressDialogFragment.get(R.string.ONKPlaylistCheckingDialogTitle);
        if(progressDialog != null) {
            progressDialog.show(getFragmentManager(), "LoadingProgressDialogFragment");
        }
        final IHDLibraryCallback callback = new IHDLibraryCallback() {

            @Override
            public void callback(int errCode, MediaItemList response) {
                for(int index= 0; response != null && index < response.getLength(); index++){
                    MediaItem mediaItem = response.get(index);
                    if(mediaItem != null) {
                        long id = mediaItem.getLong(MediaItemProperty.ContentID);
                        String path = mediaItem.getString(MediaItemProperty.FilePath);
                        mMultiChoiseContent.putFilePath(id, path);
                    }
                }

                // The callback thread is not assumed, so the dismiss is posted to the main looper;
                // allowing state loss permits it after the host's state was saved.
                if(progressDialog != null) {
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismissAllowingStateLoss();
                        }
                    });
                }
            }
        };
        // The read starts 300 ms later through a handler on the calling thread's looper, after the
        // progress dialog has been shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hdLibrary.readDirectoryAsync(path, 1, callback);
            }
        }, 300);
    }

    @Override
    protected void onAllDeleteButtonClicked(int position){
        final MediaItem mediaItem = getMediaItem(position);
        if (mediaItem == null) {
            return;
        }
        final String path = mediaItem.getString(MediaItemProperty.FilePath);
        final HDLibrary hdLibrary = getHDLibrary();
        if(hdLibrary == null){
            return;
        }
        final DialogFragment progressDialog = LoadingProgressDialogFragment.get(R.string.ONKPlaylistUncheckingDialogTitle);
        if(progressDialog != null) {
            progressDialog.show(getFragmentManager(), "LoadingProgressDialogFragment");
        }
        final IHDLibraryCallback callback = new IHDLibraryCallback() {

            @Override
            public void callback(int errCode, MediaItemList response) {
                for(int index= 0; response != null && index < response.getLength(); index++){
                    MediaItem mediaItem = response.get(index);
                    if(mediaItem != null) {
                        long id = mediaItem.getLong(MediaItemProperty.ContentID);
                        String path = mediaItem.getString(MediaItemProperty.FilePath);
                        mMultiChoiseContent.removeFilePath(id, path);
                    }
                }

                if(progressDialog != null) {
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismissAllowingStateLoss();
                        }
                    });
                }
            }
        };
        // Same 300 ms delayed start as onAllAddButtonClicked.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hdLibrary.readDirectoryAsync(path, 1, callback);
            }
        }, 300);
    }
}
