/*
 * Shows a list of songs drawn from either the HDLibrary or the Android MediaStore, in one of three
 * modes: normal browsing (play, queue, playlist and delete actions), single pick, or multi pick.
 * The static factories build the argument Bundle that fixes the title, tab id, layout, database
 * type and action. getQueryHandler reads those arguments to choose the data source. For MediaStore
 * queries, mConvertBlocks turns the cursor into a MediaItemList, and onCompleteLoadMediaItemList
 * hands that list to the adapter. The action returned by getAction decides the row layout, whether
 * the popup menu is shown, and what a row click does.
 */
package com.obmelio.ru.musicplayer.library;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.AsyncOperation;
import com.obmelio.HDLibrary;
import com.obmelio.IHDLibraryCallback;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MediaItemProperty;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.analytics.AbsAppAnalytics;
import com.obmelio.ru.musicplayer.library.query.AbsQueryHandler;
import com.obmelio.ru.musicplayer.library.query.ContentQueryHandler;
import com.obmelio.ru.musicplayer.library.query.HDLibraryQueryHandler;
import com.obmelio.ru.musicplayer.playlist.AddPlaylistCompletedMessage;
import com.obmelio.ru.musicplayer.playlist.AddPlaylistDialogFragment;

import unnamed.nolog;

public class SongsListFragment extends AbsLibraryListFragment
	implements
		AddPlaylistDialogFragment.OnSelectedPlaylist
{
	/* constants */
	private static final String TAG = "SongsListFragment";
	/**
	 * Column order matters: mConvertBlocks reads each column by index 0 to 11, so inserting or
	 * reordering a column here shifts every property it fills.
	 */
	private static final String[] SONGLIST_ITEM_PROJECTION = {
		AudioColumns._ID,
		AudioColumns.TITLE,
		AudioColumns.ARTIST,
		AudioColumns.ALBUM,
		AudioColumns.TITLE_KEY,
		AudioColumns.DURATION,
		AudioColumns.MIME_TYPE,
		AudioColumns.DATA,
		AudioColumns.SIZE,
		AudioColumns.COMPOSER,
		AudioColumns.YEAR,
		AudioColumns.ALBUM_ID
	};
	/**
	 * Same order as SONGLIST_ITEM_PROJECTION but for the genre members URI, so the same
	 * index-based converter works for both queries.
	 */
	private static final String[] GENRE_SONGLIST_ITEM_PROJECTION = {
		MediaStore.Audio.Genres.Members._ID,
		MediaStore.Audio.Genres.Members.TITLE,
		MediaStore.Audio.Genres.Members.ARTIST,
		MediaStore.Audio.Genres.Members.ALBUM,
		MediaStore.Audio.Genres.Members.TITLE_KEY,
		MediaStore.Audio.Genres.Members.DURATION,
		MediaStore.Audio.Genres.Members.MIME_TYPE,
		MediaStore.Audio.Genres.Members.DATA,
		MediaStore.Audio.Genres.Members.SIZE,
		MediaStore.Audio.Genres.Members.COMPOSER,
		MediaStore.Audio.Genres.Members.YEAR,
		MediaStore.Audio.Genres.Members.ALBUM_ID,
	};

	/* public methods */
	public static SongsListFragment getInstance(Bundle args) {
		SongsListFragment fragment = new SongsListFragment();
		// Writes the padded layout into the caller's Bundle itself, so args must be non-null and
		// the caller's Bundle is changed.
		args.putInt(AbsLibraryListFragment.PARAM_VIEW_ID_KEY, R.layout.fragment_songs_list_padding);
		fragment.setArguments(args);

		return fragment;
	}

	@Nullable
	private MediaItem getMediaItem(int position) {
		// Returns null when no adapter is set yet, and callers treat null as "nothing to act on".
		AbsLibraryListAdapter adapter = (AbsLibraryListAdapter)getListAdapter();

		if (adapter != null) {
			return (MediaItem)adapter.getItem(position);
		}

		return null;
	}

	/**
	 * Analytics are logged only for the songs tab (tab id 2, as set by root) when no action is
	 * present. The picker and multiPicker fragments carry an action, so they never log.
	 */
	private boolean isLogEventEnabled() {
		Bundle args = getArguments();

		if (args != null) {
			int tabId = args.getInt(AbsLibraryListFragment.PARAM_TABID_KEY, -1);
			String action = args.getString("com.obmelio.ru.musicplayer.dap.library.action.KEY");

			if ((tabId == 2) && (action == null)) {
				return true;
			}
		}

		return false;
	}

	public static SongsListFragment multiPicker(Context context) {
		SongsListFragment fragment = SongsListFragment.root(context);

		// Starts from a copy of root's arguments, so the title, tab id and layout stay and only
		// the MULTI_PICK action is added.
		Bundle args = new Bundle(fragment.getArguments());
		args.putString("com.obmelio.ru.musicplayer.dap.library.action.KEY",
			"com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK");
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Mirrors a check-box change into mMultiChoiseContent, keyed by the item's content ID; for
	 * example, ContentID 42 gives selectionArgs {"42"}. Nothing happens when mMultiChoiseContent
	 * is null or the row has no item.
	 */
	private void onMultiItemChecked(int position, boolean checked) {
		if (mMultiChoiseContent != null) {
			final MediaItem content = (MediaItem)getListAdapter().getItem(position);

			if (content != null) {
				final String[] selectionArgs = new String[] {
					String.valueOf(content.getLong(MediaItemProperty.ContentID))
				};

				if (checked) {
					mMultiChoiseContent.putItem(0, "CONTENT_ID = ?", ADD_PLAYLIST_SONG_ORDER, selectionArgs);
				} else {
					mMultiChoiseContent.removeItem(0, "CONTENT_ID = ?", selectionArgs);
				}
			}
		}
	}

	/**
	 * In single-pick mode, marks the row as checked and passes the item to the listener resolved
	 * in onAttach; the listener is only called when the ListView exists.
	 */
	private void onSingleItemChecked(int position) {
		final MediaItem item = (MediaItem)getListAdapter().getItem(position);

		if (item == null) {
			nolog.log();
			return;
		}

		ListView listView = getListView();
		if(listView != null){
			listView.setItemChecked(position, true);
			if (mOnPickItemListener != null) {
				mOnPickItemListener.onPickItemListener(SongsListFragment.this, item);
			}
		}
	};

	public static SongsListFragment picker(Context context, Uri contentUri) { // set Song list.
		// dbType 2 makes getQueryHandler query the given content URI, and the no-padding layout
		// replaces root's. contentUri must be non-null, since toString is called on it.
		SongsListFragment fragment = SongsListFragment.root(context);

		Bundle args = new Bundle(fragment.getArguments());
		args.putInt("com.obmelio.ru.musicplayer.dap.library.dbtype.KEY", 2);
		args.putBoolean(AbsLibraryListFragment.PARAM_FROM_CONYTENTS_PICKER_KEY, true);
		args.putString(AbsLibraryListFragment.PARAM_CONTENT_URI_KEY, contentUri.toString());
		args.putString("com.obmelio.ru.musicplayer.dap.library.action.KEY",
			"com.obmelio.ru.musicplayer.dap.library.action.PICK");
		args.putInt(AbsLibraryListFragment.PARAM_VIEW_ID_KEY, R.layout.fragment_songs_list_no_padding);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * These are the base arguments every other factory copies; tab id 2 is the value
	 * isLogEventEnabled checks.
	 */
	public static SongsListFragment root(Context context) {
		SongsListFragment fragment = new SongsListFragment();

		Bundle args = new Bundle();
		args.putString(AbsLibraryListFragment.PARAM_TITLE_KEY, context.getString(R.string.ONKTitleSongs));
		args.putBoolean(AbsLibraryListFragment.PARAM_FROM_SEARCH_VIEW, false);
		args.putInt(AbsLibraryListFragment.PARAM_VIEW_ID_KEY, R.layout.fragment_songs_list);
		args.putInt(AbsLibraryListFragment.PARAM_TABID_KEY, 2);
		fragment.setArguments(args);

		return fragment;
	}
	    /**
	     * Static, so the last logged count is shared by all instances; a reload with an unchanged
	     * count logs nothing.
	     */
	    private static synchronized void setContentsCount(int contentsCount) { sContentsCount = contentsCount; }
	    private static int sContentsCount;

	private void showRemoveDialogAt(int position) {
		showRemoveDialogAt(position,
			getString(R.string.ONKFileDeleteTitle),
			getString(R.string.ONKContentDeleteMessage)
		);
	}


/* picker専用 */
	private AbsLibraryListFragment.OnPickItemListener mOnPickItemListener;

/* public methods - override AbsLibraryListFragment */
	@Override
	protected String getCacheKey() {
		return "0";
	}

	@Override
	protected AbsLibraryListAdapter getLibraryListAdapter() {
		SongsListAdapter adapter;

		// The row layout follows the mode: the multi-choice row for MULTI_PICK, the single-choice
		// row for the contents picker, and the adapter's default row otherwise.
		if ("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction())) {
			adapter = new SongsListAdapter(getListUtility(), R.layout.library_song_list_multichoice_row);
		} else if (isContentsPickerListView()) {
			adapter = new SongsListAdapter(getListUtility(), R.layout.library_song_list_singlechoice_row);
		} else {
			adapter = new SongsListAdapter(getListUtility());
		}

		return adapter;
	}

	@Override
	protected int getMenuResourceID(int position) {
		return R.menu.popup_library_list_add_queue_and_delete;
	}

	@Override
	protected AbsQueryHandler getQueryHandler() {
		// Returns null when dbType matches neither flag 1 nor flag 2, or when the picker has no
		// arguments.
		AbsQueryHandler handler = null;
		int dbType = getDBType();

		// Flag 1 queries the HDLibrary using whichever genre, composer, format, artist and
		// album-artist params are present.
		if (this.compareFlag(dbType, 1)) {
			handler = HDLibraryQueryHandler.ContentsQueryHandler(this,
				null,
				this.getDBParam(AbsLibraryListFragment.PARAM_GENRE_ID_KEY),
				this.getDBParam(AbsLibraryListFragment.PARAM_COMPOSER_ID_KEY),
				this.getDBParam(AbsLibraryListFragment.PARAM_FORMAT_ID_KEY),
				this.getDBParam(AbsLibraryListFragment.PARAM_ARTIST_ID_KEY),
				this.getDBParam(AbsLibraryListFragment.PARAM_ALBUM_ARTIST_ID_KEY),
				1L
			);
		} else if (this.compareFlag(dbType, 2)) {
			Long artistID = this.getDBParam(AbsLibraryListFragment.PARAM_ARTIST_ID_KEY);
			Long genreID = this.getDBParam(AbsLibraryListFragment.PARAM_GENRE_ID_KEY);

			// The picker branch ignores the artist and genre params and queries only the URI
			// stored by picker; a missing URI string becomes a null Uri.
			if (isContentsPickerListView() == true) {
				Bundle args = getArguments();
				if (args != null) {
					String uri = args.getString(AbsLibraryListFragment.PARAM_CONTENT_URI_KEY);
					Uri contentUri = (uri != null)?Uri.parse(uri):null;

					handler = ContentQueryHandler.Handler(
						getActivity(),
						0,
						contentUri,
						SONGLIST_ITEM_PROJECTION,
						null, null,
						"title_key",
						this,
						mConvertBlocks
					);
				}
			} else {
				// A genre id is applied only together with an artist id; with no artist, every
				// song on external storage is listed. All branches sort by title_key.
				if (artistID != null) {
					if (genreID != null) {
						handler = ContentQueryHandler.Handler(
							getActivity(),
							0,
							MediaStore.Audio.Genres.Members.getContentUri("external", genreID),
							GENRE_SONGLIST_ITEM_PROJECTION,
							"artist_id=" + artistID,
							null,
							"title_key",
							this,
							mConvertBlocks
						);
					} else {
						handler = ContentQueryHandler.Handler(
							getActivity(),
							0,
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							SONGLIST_ITEM_PROJECTION,
							"artist_id=" + artistID,
							null,
							"title_key",
							this,
							mConvertBlocks
						);
					}
				} else {
					handler = ContentQueryHandler.Handler(
						getActivity(),
						0,
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						SONGLIST_ITEM_PROJECTION,
						null,
						null,
						"title_key",
						this,
						mConvertBlocks
					);
				}
			}
		}

		return handler;
	}

	@Override
	protected boolean isItemChecked(int position) {
		boolean checked = false;

		// In multi pick, the checked state comes from mMultiChoiseContent by content ID, not from
		// the ListView. In PICK mode it comes from the ListView's check state, and in all other
		// modes it is false.
		if (mMultiChoiseContent != null) {
			final MediaItem content = (MediaItem)getListAdapter().getItem(position);

			if (content != null) {
				String[] selectionArgs = new String[] {
					String.valueOf(content.getLong(MediaItemProperty.ContentID))
				};

				checked = mMultiChoiseContent.isItemChecked("CONTENT_ID = ?", selectionArgs);

				return checked;
			}
		}

		ListView listView = getListView();
		if ((listView != null) && "com.obmelio.ru.musicplayer.dap.library.action.PICK".equals(getAction())) {
			checked = listView.isItemChecked(position);
		}

		return checked;
	}

	@Override
	protected boolean isVisibleMenu(int position) {
		// The popup menu is hidden in both pick modes. In browse mode it is shown unless the row
		// has no item, and it is also shown when no adapter exists.
		String action = getAction();

		if ("com.obmelio.ru.musicplayer.dap.library.action.PICK".equals(action)
			|| "com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(action)) {
			return false;
		} else {
			AbsLibraryListAdapter adapter =((AbsLibraryListAdapter)getListAdapter());

			return (adapter == null) || (adapter.getItem(position) != null);
		}
	}

	@Override
	protected void onAddedPlaylist() {
		// none...
	}

	@Override
	protected void onAllAddButtonClicked(int position) {
		// none...
	}

	@Override
	protected void onAllDeleteButtonClicked(int position) {
		// none...
	}

/* Lifecycle methods - override AbsLibraryListFragment */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The listener is resolved only in PICK mode: a parent fragment is preferred, otherwise
		// the hosting context is used. A wrong type is rethrown as ClassCastException with a
		// clearer message.
		try {
			if ("com.obmelio.ru.musicplayer.dap.library.action.PICK".equals(getAction())) {
				Fragment fragment = getParentFragment();
				if (fragment != null) {
					mOnPickItemListener = (AbsLibraryListFragment.OnPickItemListener)fragment;
				} else {
					mOnPickItemListener = (AbsLibraryListFragment.OnPickItemListener)context;
				}
			}
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
				+ " must implement OnPickItemListener");
		}
	}

	@Override
	protected void onCheckContents() {
		clearMediaItemListCache();
	}

	@Override
	protected boolean onCommitRemovedAt(int position) {
		boolean popBackStack = false;

		// A missing item returns false and deletes nothing.
		MediaItem item = getMediaItem(position);

		if (item == null) {
			return false;
		} else {
			Long removeID = item.getLong(MediaItemProperty.ContentID);

			// A root list always removes the row. A child list keeps its last remaining row and
			// returns true instead, so the caller can pop the back stack. In both cases the
			// library delete runs asynchronously afterwards, with no callback.
			if (isRootListFragment()) {
				removeChildRow(position);
			} else {
				AbsLibraryListAdapter adapter = (AbsLibraryListAdapter)getListAdapter();

				if (adapter.getCount() > 1) {
					removeChildRow(position);
				} else {
					popBackStack = true;
				}
			}

			getHDLibrary().deleteContentAsync(removeID, null);
		}

		return popBackStack;
	}

	@Override
	protected void onCompleteLoadMediaItemList(MediaItemList list) {
		// Assumes the adapter already exists when a load completes.
		AbsLibraryListAdapter adapter = (AbsLibraryListAdapter)getListAdapter();
		adapter.setMediaItemList(list);
		adapter.notifyDataSetChanged();

		// In the contents picker, a null or empty result shows the no-songs text as the list's
		// empty view.
		if ((isContentsPickerListView() == true)) {
			if ((list == null) || (list.getLength() == 0)) {
				final String message = getString(R.string.str_contents_picker_no_songs);

				TextView textView = (TextView)getView().findViewById(R.id.textview_no_songs);
				if (textView != null) {
					textView.setText(message);
					if (getListView() != null) {
						getListView().setEmptyView(textView);
					}
				}
			}
		}

		// Example: on the first load of 120 songs with sContentsCount at 0, it logs an event with
		// tab 2 and 120, sets the user property, and stores 120. A later load of 120 logs nothing.
		int currentCount = (list == null)?0:list.getLength();
		Context context = this.getContext();

	        if(isLogEventEnabled() && (sContentsCount != currentCount) && context != null) {
				AbsAppAnalytics.analyticsInstance(context).logContentsCount2Event(2, currentCount);
				AbsAppAnalytics.analyticsInstance(context).setContentsCountUserProperty(currentCount);
	            SongsListFragment.setContentsCount(currentCount);
	        }
	}

	@Override
	public MediaItem onConvertItem(Cursor cursor) {
		return null; // UNUSED
	}

	/**
	 * Inflates the layout whose id is given in the fragment arguments.
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Reads the layout id from a copy of the arguments, falling back to fragment_songs_list
		// when none was set.
		Bundle args = new Bundle(getArguments());

		return inflater.inflate(args.getInt(AbsLibraryListFragment.PARAM_VIEW_ID_KEY, R.layout.fragment_songs_list), container, false);
	}

	@Override
	protected void onDeleteContents() {
		clearMediaItemListCache();
	}

	@Override
	protected void onFailLoadMediaItemList(int query) {
		// none...
	}

	@Override
	protected void onItemChecked(int position, boolean checked) {
		// Routes check changes by action; in browse mode they are ignored.
		String action = getAction();

		if ("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(action)) {
			onMultiItemChecked(position, checked);
		} else if ("com.obmelio.ru.musicplayer.dap.library.action.PICK".equals(action)) {
			onSingleItemChecked(position);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// super runs first; in MULTI_PICK, the ListView's checked positions are read after that,
		// which gives the toggled state of the clicked row.
		super.onListItemClick(l, v, position, id);

		MediaItemList list = ((AbsLibraryListAdapter)getListAdapter()).getMediaItemList();

		final MediaItem content = (MediaItem)l.getAdapter().getItem(position);

		if (content == null) {
			nolog.log();
			return;
		}

		// PICK always reports the row as checked. MULTI_PICK passes the current toggle state.
		// Browse mode plays the whole loaded list starting at the clicked position.
		if ("com.obmelio.ru.musicplayer.dap.library.action.PICK".equals(getAction())) {
			onItemChecked(position, true);
		} else if ("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction())) {
			boolean checked = l.getCheckedItemPositions().get(position);
			String message = "isChecked = " + checked;
			nolog.log();
			onItemChecked(position, checked);
		} else {
			/* Contentsの再生 */
			startPlayerActivity(list, position);
		}
	}

	@Override
	protected boolean onMenuItemSelected(int position, MenuItem item) {
		final int id = item.getItemId();

		MediaItem mediaItem = getMediaItem(position);

		// Returns false for a missing item or an unknown menu id, so the caller can treat the
		// selection as unhandled.
		if (mediaItem == null) {
			return false;
		}

		switch (id) {
			case R.id.library_list_menu_delete:
				showRemoveDialogAt(position);
				break;
			case R.id.library_list_menu_add_playlist: {
				// The content ID travels in a copy of the arguments to the playlist dialog, which
				// hands the Bundle back to onSelectedPlaylist.
				Bundle bundle = new Bundle(getArguments());
				bundle.putLong(AbsLibraryListFragment.PARAM_CONTENT_ID_KEY, mediaItem.getLong(MediaItemProperty.ContentID));
				showAddToPlayListDialog(bundle);
				break;
			}
			case R.id.library_list_menu_replace_queue:
				replaceQueueList(mediaItem);
				break;
			case R.id.library_list_menu_play_next:
				insertItemToPlayNext(mediaItem);
				break;
			case R.id.library_list_menu_add_queue:
				addItem(mediaItem);
				break;
			default:
				return false;
		}

		return true;
	}

	@Override
	public void onSelectedPlaylist(Long playlistID, String playlistName,
		Bundle args) {
		// Reads back the content ID and format ID stored by onMenuItemSelected;
		// AddPlaylistCompletedMessage receives the completion of the async add.
		final Long contentID = getDBParam(args, AbsLibraryListFragment.PARAM_CONTENT_ID_KEY);
		final Long formatID = getDBParam(args, AbsLibraryListFragment.PARAM_FORMAT_ID_KEY);

		AddPlaylistCompletedMessage queryClient = new AddPlaylistCompletedMessage(getContext(), playlistName);

		getHDLibrary().addContentsToPlaylist(playlistID,
			contentID, null, null, null, null, formatID, null, queryClient);
	}

	@Override
	protected void onUpdatedPlaylist() {
		// none...
	}

	@Override
	public AsyncOperation onStartQuery(HDLibrary library,
		IHDLibraryCallback callback) {
		// None...
		return null;
	}

	@Override
	public void onStartQuery(AsyncQueryHandler handler) {
	}

	@Override
	public void onStartQuery(AsyncTask<Void, Void, MediaItemList> task) {
	}

	/**
	 * Converts a MediaStore cursor into a MediaItemList by column index. It returns null for a
	 * null or empty cursor, and any exception during the loop discards the partial list and
	 * returns null.
	 */
	private ContentQueryHandler.IConvertBlocks mConvertBlocks = new ContentQueryHandler.IConvertBlocks() {
	    @Override
	    public MediaItemList convertCursor(Cursor cursor) {
	    	MediaItemList list = null;

	    	if (cursor != null && cursor.moveToFirst()) {
	    		list = new MediaItemList();

	    		try {
	    			do {
	    				long contentId = cursor.getLong(0);
	    				String title = cursor.getString(1);
	    				String artistName = cursor.getString(2);
	    				String albumName = cursor.getString(3);
	    				String titleKey = cursor.getString(4);
	    				// Integer division drops the fraction; for example, 215900 ms becomes 215
	    				// seconds.
	    				long duration = cursor.getLong(5) / 1000; // milliseconds -> seconds
	    				String mimeType = cursor.getString(6);
	    				String path = cursor.getString(7);
	    				long fileSize = cursor.getLong(8);
	    				String composerName = cursor.getString(9);
	    				int year = cursor.getInt(10);
	    				long albumId = cursor.getLong(11);
	    				long userRating = 0;
	    				long playCount = 0;
	    				// Alias gets the raw title, while ContentTitleSection gets the title_key
	    				// column.
	    				String sortKey = title;

	    				MediaItem item = new MediaItem();
	    				item.setString(MediaItemProperty.ContentTitle, title);
	    				item.setString(MediaItemProperty.ContentTitleSection, titleKey);
	    				item.setString(MediaItemProperty.Alias, sortKey);
	    				item.setString(MediaItemProperty.Artist, artistName);
	    				item.setString(MediaItemProperty.Album, albumName);
	    				item.setLong(MediaItemProperty.Duration, duration);
	    				item.setString(MediaItemProperty.MimeType, mimeType);
	    				item.setString(MediaItemProperty.FilePath, path);
	    				// The album art path is derived from the album id through the inherited
	    				// getAlbumArtFilePath.
	    				item.setString(MediaItemProperty.AlbumArtFilePath, getAlbumArtFilePath(albumId));
	    				item.setLong(MediaItemProperty.FileSize, fileSize);
	    				item.setString(MediaItemProperty.Composer, composerName);
	    				item.setLong(MediaItemProperty.Year, year);
	    				// StartTime and StopTime are always set to zero for MediaStore rows.
	    				item.setLong(MediaItemProperty.StartTime, userRating);
	    				item.setLong(MediaItemProperty.StopTime, playCount);
	    				item.setLong(MediaItemProperty.ContentID, contentId);
	    				item.setLong(MediaItemProperty.AlbumId, albumId);

	    				list.addItem(item);
	    			} while(cursor.moveToNext());
	    		} catch (Exception e) {
	    			list = null;
	    		}
	    	}

	        return list;
	    }
	};
}
