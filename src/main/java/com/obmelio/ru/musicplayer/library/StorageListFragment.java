/*
 * Lists the storage volumes as library rows and opens a directory view for the row the user taps.
 * Volume details such as description and removability are found by matching a row's file path
 * exactly against the StorageDeviceManager volumes. These lookups feed the arguments handed to
 * DirectoryEntryListFragment and the title of the unmount warning. The add-to-playlist menu first
 * checks the volume's mount state and, if it is not mounted, posts a warning dialog to the main
 * looper instead of showing the playlist picker. Once a playlist is chosen, onSelectedPlaylist
 * reads the directory asynchronously and adds the children it gets back to that playlist.
 */
package com.obmelio.ru.musicplayer.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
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

import com.obmelio.AsyncOperation;
import com.obmelio.HDLibrary;
import com.obmelio.IHDLibraryCallback;
import com.obmelio.IHDLibraryExecuteCallback;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MediaItemProperty;
import com.obmelio.MediaItemUtils;
import com.obmelio.StorageDeviceManager;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.library.query.AbsQueryHandler;
import com.obmelio.ru.musicplayer.library.query.StorageQueryHandler;
import com.obmelio.ru.musicplayer.playlist.AddPlaylistCompletedMessage;
import com.obmelio.ru.musicplayer.playlist.AddPlaylistDialogFragment;

import java.io.File;

import unnamed.nolog;

public class StorageListFragment extends AbsLibraryListFragment
	implements AddPlaylistDialogFragment.OnSelectedPlaylist {

	private final static String TAG = "StorageListFragment";

	/**
	 * Returns the description of the volume whose path equals filePath exactly. It returns "" when
	 * there are no volumes, the path is null, nothing matches, or the description is null, so
	 * callers can put the result into bundles and format strings without null checks.
	 */
	private String getDescription(String filePath) {
		StorageDeviceManager.Volume[] volumes
			= StorageDeviceManager.getVolumes(getContext());
		if (volumes == null) {
			return "";
		}
		if (filePath != null) {
			for (StorageDeviceManager.Volume volume : volumes) {
				if (filePath.equals(volume.getPath())) {
					String text = volume.getDescription();
					return text == null ? "" : text;
				}
			}
		}
		return "";
	}

	/**
	 * The position indexes the adapter's current MediaItemList, which onCompleteLoadMediaItemList
	 * replaces on each load, so a position is only meaningful against the list that is currently
	 * shown.
	 */
	private MediaItem getMediaItem(int position) {
		MediaItemList mediaItemList
			= ((AbsLibraryListAdapter) getListAdapter()).getMediaItemList();

		return mediaItemList.get(position);
	}

	/**
	 * Uses the same exact path match as getDescription, and a null or unmatched path counts as not
	 * removable.
	 */
	private boolean isRemovable(String filePath) {
		StorageDeviceManager.Volume[] volumes
			= StorageDeviceManager.getVolumes(getContext());
		if (volumes == null) {
			return false;
		}

		if (filePath != null) {
			for (StorageDeviceManager.Volume volume : volumes) {
				if (filePath.equals(volume.getPath())) {
					return volume.isRemovable();
				}
			}
		}

		return false;
	}

	/**
	 * A missing item is treated as unmounted, so the caller shows the warning instead of building
	 * a File from a null path. Any state other than MEDIA_MOUNTED yields true; for example a
	 * read-only mount also counts here. Only the mount state is checked, not removability.
	 */
	private boolean isStorageRemovableUnmounted(int position) {
		final MediaItem itemInfo = getMediaItem(position);
		if (itemInfo == null) {
			return true;
		}

		String filePath = itemInfo.getString(MediaItemProperty.FilePath);
		File mountRoot = new File(filePath);

		String state = null;
		// The File overload of getExternalStorageState exists from Lollipop on, and older releases
		// use the support-library EnvironmentCompat equivalent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			state = Environment.getExternalStorageState(mountRoot);
		} else {
			state = EnvironmentCompat.getStorageState(mountRoot);
		}

		return !(Environment.MEDIA_MOUNTED.equalsIgnoreCase(state));
	}

	/**
	 * static constructor
	 */
	public static StorageListFragment multiPicker(Context context) {
		// Tags the fragment with the multi-pick action, which getLibraryListAdapter and
		// isVisibleMenu read back through getAction to switch to the plain row layout and hide
		// item menus. The context parameter is not used.
		final StorageListFragment newFragment = new StorageListFragment();
		final Bundle newArgs = new Bundle();

		//associate with action
		newArgs.putString("com.obmelio.ru.musicplayer.dap.library.action.KEY",
			"com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK");
		newFragment.setArguments(newArgs);

		return newFragment;
	}

	/**
	 * static constructor
	 */
	public static StorageListFragment root(Context context) {
		// Tags the fragment with the directory tab id instead of an action, so it browses normally
		// with item menus shown.
		final StorageListFragment newFragment = new StorageListFragment();
		final Bundle newArgs = new Bundle();

		//associate with tab type
		newArgs.putInt(AbsLibraryListFragment.PARAM_TABID_KEY, TabPagerAdapter.TAB_PAGE_TYPE_DIRECTORY);

		newFragment.setArguments(newArgs);
		return newFragment;
	}

	private void showStorageUnmountWarningDialog(int position) {
		// The title is resolved now, and showing the dialog is posted to the main looper, so it
		// runs as a later message on the UI thread rather than inside the menu callback.
		final Handler handler = new Handler(Looper.getMainLooper());
		final MediaItem itemInfo = getMediaItem(position);
		// Without an item there is nothing to describe, so no dialog is shown.
		if (itemInfo == null) {
			return;
		}
		final String storageTitle = getDescription(
			itemInfo.getString(MediaItemProperty.FilePath));

		handler.post(new ShowStorageUnmountWarningDialog(
			getChildFragmentManager(), storageTitle));
	}

	@Override
	protected String getCacheKey() {
		return "0";
	}

	@Override
	protected AbsLibraryListAdapter getLibraryListAdapter() {
		// Multi-pick mode uses the library_storage_list_none_row layout, and every other mode uses
		// the adapter's default row.
		if ("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction())) {
			return new StorageListAdapter(getListUtility(),
				R.layout.library_storage_list_none_row);
		} else {
			return new StorageListAdapter(getListUtility());
		}
	}

	@Override
	protected int getMenuResourceID(int listPosition) {
		return R.menu.popup_library_list_add_playlist;
	}

	@Override
	protected AbsQueryHandler getQueryHandler() {
		return StorageQueryHandler.storageQueryHandler(this);
	}

	@Override
	protected boolean isItemChecked(int listPosition) {
		return false;
	}

	@Override
	protected boolean isVisibleMenu(int listPosition) {
		return (!"com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction()));
	}

	@Override
	protected void onAddedPlaylist() {
		//Do nothing.
	}

	@Override
	protected void onAllAddButtonClicked(int listPosition) {
		//Do nothing.
	}

	@Override
	protected void onAllDeleteButtonClicked(int listPosition) {
		//Do nothing.
	}

	@Override
	protected void onCheckContents() {
		//library cache clear.
		clearMediaItemListCache();
	}

	@Override
	protected boolean onCommitRemovedAt(int listPosition) {
		return false;
	}

	@Override
	protected void onCompleteLoadMediaItemList(MediaItemList list) {
		// Replaces the adapter's whole list and redraws, and getMediaItem resolves positions
		// against the list set here.
		AbsLibraryListAdapter adapter = (AbsLibraryListAdapter) getListAdapter();
		adapter.setMediaItemList(list);
		adapter.notifyDataSetChanged();
	}

	@Override
	public MediaItem onConvertItem(Cursor cursor) {
		// Always returns null, because rows are not built from a cursor in this fragment.
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
		@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(
			R.layout.fragment_storage_list, container, false);
	}

	@Override
	protected void onDeleteContents() {
		//library cache clear.
		clearMediaItemListCache();
	}

	@Override
	protected void onFailLoadMediaItemList(int errorCode) {
		//Do nothing.
	}

	@Override
	protected void onItemChecked(int listPosition, boolean isChecked) {
		//Do nothing.
	}

	@Override
	public void onListItemClick(
		ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		final MediaItem item = (MediaItem) listView.getAdapter().getItem(position);
		// A position with no item is logged and the click is ignored.
		if (item == null) {
			String message = "cannot get storage item from selected position(" + position + ")";
			nolog.log();
			return;
		}

		// Copies this fragment's own arguments so its action or tab id carries over to the
		// directory fragment. It then adds the storage path twice (under the storage key and the
		// generic file path key), the title, removability, the description and whether the item is
		// a playlist.
		final Bundle bundle = new Bundle(getArguments());
		final String filePath = item.getString(MediaItemProperty.FilePath);

		bundle.putString("DirectoryEntryListFragment.PARAM_STORAGE_PATH_KEY", filePath);
		bundle.putString(AbsLibraryListFragment.PARAM_FILE_PATH_KEY, filePath);

		bundle.putString("DirectoryEntryListFragment.PARAM_STORAGE_TITLE_KEY",
			item.getString(MediaItemProperty.ContentTitle));
		bundle.putBoolean("DirectoryEntryListFragment.PARAM_IS_REMOVABLE_STORAGE",
			isRemovable(filePath));
		bundle.putString("DirectoryEntryListFragment.PARAM_STORAGE_DESC_ID",
			getDescription(filePath));
		bundle.putBoolean(AbsLibraryListFragment.PARAM_IS_EXPLAYLIST_KEY,
			MediaItemUtils.isPlaylist(item));

		replaceFragment(DirectoryEntryListFragment.getInstance(bundle));
	}

	@Override
	protected boolean onMenuItemSelected(int listPosition, MenuItem item) {
		int itemId = item.getItemId();

		final MediaItem itemInfo = getMediaItem(listPosition);
		// Returning false reports the menu selection as not handled when the position has no item.
		if (itemInfo == null) {
			return false;
		}
		// The storage path is put under PARAM_FILE_PATH_KEY, the same key onSelectedPlaylist reads
		// from its extras.
		final Bundle args = new Bundle(getArguments());

		final String filePath = itemInfo.getString(MediaItemProperty.FilePath);
		args.putString(AbsLibraryListFragment.PARAM_FILE_PATH_KEY, filePath);

		if (itemId == R.id.library_list_menu_add_playlist) {

			// The mount check comes before the picker, so no playlist is offered for a volume that
			// is not mounted. It still returns true because the menu item was handled.
			if (isStorageRemovableUnmounted(listPosition)) {
				showStorageUnmountWarningDialog(listPosition);
				return true;
			}
			//register to playlist
			showAddToPlayListDialog(args);

			return true;
		}

		return false;
	}

	@Override
	public void onSelectedPlaylist(final Long playlistId, final String playlistName, final Bundle extras) {
		final String path = extras.getString(AbsLibraryListFragment.PARAM_FILE_PATH_KEY);

		final IHDLibraryExecuteCallback callback = new AddPlaylistCompletedMessage(
			getContext(), playlistName);
		// Reads the directory asynchronously and then chains a second call from inside the
		// callback to add the children it gets back. AddPlaylistCompletedMessage receives the
		// result of that second call.
		getHDLibrary().readDirectoryAsync(
			path, 1, new IHDLibraryCallback() {
				@Override
				public void callback(int error, MediaItemList children) {
					StorageListFragment.this.getHDLibrary().addContentsToPlaylist(
						playlistId.longValue(), children, callback);
				}
			});
	}

	@Override
	public AsyncOperation onStartQuery(
		HDLibrary library, IHDLibraryCallback callback) {
		//This Fragment does not use this method.
		return null;
	}

	@Override
	public void onStartQuery(AsyncQueryHandler queryHandler) {
		//This Fragment does not use this method.
	}

	@Override
	public void onStartQuery(AsyncTask<Void, Void, MediaItemList> queryTask) {
		//This Fragment does not use this method.
	}

	@Override
	protected void onUpdatedPlaylist() {
		//Do nothing.
	}

	/**
	 * Alert whose title is str_storage_unmounted formatted with the volume description. Its only
	 * button is OK, and that click does nothing beyond the dialog's own dismissal.
	 */
	public static class StorageUnmountWarningDialog extends DialogFragment
		implements DialogInterface.OnClickListener {

		public static final String DIALOG_NAME
			= "StorageList_StorageUnmountWarningDialog";

		private static final String PARAM_TITLE = "Title";

		/**
		 * With no arguments the title falls back to "" in onCreateDialog.
		 */
		public static DialogFragment get() {
			return new StorageUnmountWarningDialog();
		}

		public static DialogFragment get(String title) {
			DialogFragment dialog = new StorageUnmountWarningDialog();
			Bundle args = new Bundle();
			args.putString(PARAM_TITLE, title);
			dialog.setArguments(args);
			return dialog;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			//Do nothing.
		}

		@Override
		@NonNull
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			Bundle args = getArguments();
			String title = "";

			if (args != null) {
				// If arguments exist but hold no title, getString yields null, and that null is
				// what gets formatted into the title.
				title = args.getString(PARAM_TITLE);
			}

			return new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.str_storage_unmounted, title))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok, this)
				.create();
		}

		@Override
		public void onDestroyView() {
			// Removes the dismiss listener before the base DialogFragment teardown, which
			// dismisses the dialog, so that dismissal does not call back into this fragment.
			Dialog dialog = getDialog();
			if (dialog != null) {
				dialog.setOnDismissListener(null);
			}
			super.onDestroyView();
		}
	}

	/**
	 * Captures the fragment manager and title when posted, so run uses the values taken at menu
	 * time. A null manager means nothing is shown.
	 */
	private class ShowStorageUnmountWarningDialog implements Runnable {

		final FragmentManager mFragmentManager;
		private String mStorageTitle = "";

		public ShowStorageUnmountWarningDialog(
			FragmentManager fragmentManager, String title) {
			mFragmentManager = fragmentManager;
			mStorageTitle = title;
		}

		@Override
		public void run() {
			if (mFragmentManager != null) {
				DialogFragment dialog
					= StorageUnmountWarningDialog.get(mStorageTitle);
				dialog.show(mFragmentManager,
					StorageUnmountWarningDialog.DIALOG_NAME);
			}
		}
	}
}
