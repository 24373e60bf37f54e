/*
 * Shows the library's artists, either all of them or narrowed to a genre or a search, and lets the
 * user open an artist's albums, add an artist to a playlist, delete one or tick several in
 * multi-pick mode. The query handler reads from HDLibrary or from the MediaStore provider, and
 * mConvertBlocks turns provider cursors into artist items that onCompleteLoadMediaItemList hands
 * to the adapter. In genre or search mode an extra header row leads to all songs; it is inflated
 * in onCreateView, attached in onActivityCreated and shifts list positions by the header count.
 * getSelection builds the keys for multi-choice state, and the artist id put into a copied
 * argument bundle comes back through onSelectedPlaylist to fill a playlist.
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

import java.util.ArrayList;
import java.util.List;

import unnamed.nolog;

public final class ArtistsListFragment extends AbsLibraryListFragment implements AddPlaylistDialogFragment.OnSelectedPlaylist {
    private static final String TAG = "ArtistsListFragment";

    /**
     * The column order matters: mConvertBlocks reads index 0 as the artist id and index 1 as the
     * name.
     */
    private static final String[] ARTIST_ITEM_PROJECTION = new String[] { "artist_id", "artist" };

    //-- Views
    private View mHeaderView;

    /**
     * 新しいインスタンスを作成します.
     *
     * @param bundle フラグメント生成に使う引数セット
     * @return アーティストリストフラグメントのインスタンス
     */
    public static ArtistsListFragment getInstance(Bundle bundle) {
        ArtistsListFragment f = new ArtistsListFragment();
        // Writes the padded layout id into the caller's bundle itself, so that bundle becomes the
        // fragment's arguments; onCreateView reads the layout from this key.
        bundle.putInt(AbsLibraryListFragment.PARAM_VIEW_ID_KEY, R.layout.fragment_albums_list_padding);
        f.setArguments(bundle);
        return f;
    }

    @Override
    protected AbsLibraryListAdapter getLibraryListAdapter() {
        // Multi-pick mode, set up by multiPicker, swaps in the multi-choice row layout.
        if ("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction())) {
            return new ArtistsListAdapter(getListUtility(), R.layout.library_artist_list_multichoice_row);
        }
        return new ArtistsListAdapter(getListUtility());
    }

    @Override
    protected AbsQueryHandler getQueryHandler() {
    	final int dbType = getDBType();
    	AbsQueryHandler handler = null;
        // Flag 1 is tested first, so a type matching both flags uses HDLibrary; a type matching
        // neither leaves the handler null.
        if (compareFlag(dbType, 1)) {
        	handler = HDLibraryQueryHandler.ArtistsQueryHandler(this, getDBParam(AbsLibraryListFragment.PARAM_GENRE_ID_KEY), null, 1L);
        } else if (compareFlag(dbType, 2)) {
			Long genreId = getDBParam(AbsLibraryListFragment.PARAM_GENRE_ID_KEY);
        	// With a genre, the query runs over that genre's members. The selection closes the
        	// provider's parenthesis so GROUP BY artist_id follows, giving one row per artist
        	// instead of one per track. Both branches sort by artist_key.
        	if ( genreId != null ) {
	        	handler = ContentQueryHandler.Handler(
			        	getActivity(), 
			        	0, 
			        	MediaStore.Audio.Genres.Members.getContentUri("external", genreId.longValue()), 
			        	ARTIST_ITEM_PROJECTION, "0=0) GROUP BY (artist_id", null, "artist_key", this, mConvertBlocks);
			} else {
	        	handler = ContentQueryHandler.Handler(
			        	getActivity(), 
			        	0, 
			        	MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, 
			        	ARTIST_ITEM_PROJECTION, null, null, "artist_key", this, mConvertBlocks);
			}
        }
        return handler;
    }

    @Override
    protected boolean onCommitRemovedAt(int position) {
        // getMediaItem is used so header-shifted positions still map to the right artist.
        final MediaItem item = getMediaItem(position);
        if (item == null) {return false;}
        final Long artistId = item.getLong(MediaItemProperty.ArtistId);
        // The row leaves the list before the asynchronous delete runs, which is given no callback;
        // the method returns false in every case.
        removeChildRow(position);
        getHDLibrary().deleteArtistAsync(artistId, null);
        return false;
    }

    @Override
    protected String getCacheKey() {
        return "0";
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    	// The arguments are copied before reading; the layout falls back to the unpadded list when
    	// no id was stored.
    	final int res = new Bundle(getArguments()).getInt(AbsLibraryListFragment.PARAM_VIEW_ID_KEY, R.layout.fragment_albums_list);
        View v = inflater.inflate(res, container, false);
    	// The header exists only in genre or search mode; onActivityCreated and
    	// onCompleteLoadMediaItemList test the same condition, so mHeaderView is never touched
    	// when it is null.
    	if ((getDBParam(AbsLibraryListFragment.PARAM_GENRE_ID_KEY) != null) || isSearchListView()) {
	    	mHeaderView = View.inflate(getActivity(), R.layout.library_common_row, null);
    	}
        return v;
    }


    @Override
    public MediaItem onConvertItem(Cursor cursor) {
        // Returns no item for single rows; provider results are converted in bulk by
        // mConvertBlocks.
        return null;
    }

    @Override
    protected void onCheckContents() {
        clearMediaItemListCache();
     }

    @Override
    protected void onDeleteContents() {
        clearMediaItemListCache();
     }

	/* (非 Javadoc)
	 * @see AbsLibraryListFragment#onCompleteLoadMediaItemList(MediaItemList)
	 */
	@Override
	protected void onCompleteLoadMediaItemList(MediaItemList mediaItemList) {
        final AbsLibraryListAdapter listAdapter = (AbsLibraryListAdapter) getListAdapter();
    	listAdapter.setMediaItemList(mediaItemList);
    	if ((getDBParam(AbsLibraryListFragment.PARAM_GENRE_ID_KEY) != null) || isSearchListView()) {
        	// The header gets the all-songs label and -1 as its position.
        	getListUtility().setCommonListRow(mHeaderView, getString(R.string.ToBeRenamed_AllSongs), -1);
    	}
    	// Notifying after the header is set refreshes the rows and the header label together.
    	listAdapter.notifyDataSetChanged();
	}

	/* (非 Javadoc)
	 * @see AbsLibraryListFragment#onFailLoadMediaItemList(int)
	 */
	@Override
	protected void onFailLoadMediaItemList(int arg0) {
		// DO_NOTHING
	}

    /**
     * Converts a whole provider cursor into artist items. A null or empty cursor gives null, not
     * an empty list. Song and album counts are set to 0 because the projection has no such
     * columns. Any exception while reading drops the items read so far and returns null.
     */
    private ContentQueryHandler.IConvertBlocks mConvertBlocks = new ContentQueryHandler.IConvertBlocks(){
		@Override
		public MediaItemList convertCursor(Cursor cursor) {
			com.obmelio.MediaItemList rv = null;
			if (cursor != null && cursor.moveToFirst()){
				rv = new com.obmelio.MediaItemList();
				boolean hasNext;
				do {
					try {
						long artistId = cursor.getLong(0);
			            String artist = cursor.getString(1);
			            MediaItem item = new MediaItem();
			            item.setString(MediaItemProperty.Artist, artist);
			            item.setLong(MediaItemProperty.ArtistId, artistId);
			        	item.setLong(MediaItemProperty.NumberOfContents, 0L);
			        	item.setLong(MediaItemProperty.NumberOfAlbums, 0L);
						rv.addItem(item);
						hasNext = cursor.moveToNext();
					} catch (Exception e) {
						rv = null;
						break;
					}
				} while (hasNext);
			}
			return rv;
		}		
	};

	/* (非 Javadoc)
	 * @see AbsLibraryListFragment#onItemChecked(int, boolean)
	 */
	@Override
	protected void onItemChecked(int position, boolean checked) {
		// Multi-choice state exists only in multi-pick mode; otherwise ticking is ignored.
		if(mMultiChoiseContent != null){
			final MediaItem item = getMediaItem(position);
			if(item != null){
	            final StringBuilder b = new StringBuilder();
	            final List<String> selectionArgs = new ArrayList<String>();
				// Fresh builder and list are needed because getSelection appends and does not
				// reset them.
				getSelection(item, b, selectionArgs);
				String bstr = b.toString();
				String[] selectionArgsArray = selectionArgs.toArray(new String[0]);
				if(checked){
					// The selection string plus its arguments is the key, so removeItem and
					// isItemChecked must build it the same way to match.
					mMultiChoiseContent.putItem(0, bstr, ADD_PLAYLIST_ARTIST_ORDER, selectionArgsArray);
				} else {
					mMultiChoiseContent.removeItem(0, bstr, selectionArgsArray);
				}
			}
		}
	}

	/* (非 Javadoc)
	 * @see AbsLibraryListFragment#isItemChecked(int)
	 */
	@Override
	protected boolean isItemChecked(int position) {
		if(mMultiChoiseContent != null){
			// The item is looked up with the raw adapter position here, not through getMediaItem.
			MediaItem item = (MediaItem) getListAdapter().getItem(position);
			if(item != null){
	            final StringBuilder b = new StringBuilder();
	            final List<String> selectionArgs = new ArrayList<String>();
				getSelection(item, b, selectionArgs);
				String bstr = b.toString();
				String[] selectionArgsArray = selectionArgs.toArray(new String[0]);
				return mMultiChoiseContent.isItemChecked(bstr, selectionArgsArray);
			}
		}
		return false;
	}

	/**
	 * position に対応するアイテムを取得します.
	 * 
	 * @param position 位置
	 * @return 対応するアイテム
	 */
	@Nullable
	private MediaItem getMediaItem(int position) {
		final MediaItem retval;
		final Long genreId = getDBParam(AbsLibraryListFragment.PARAM_GENRE_ID_KEY);
		// Without a header, adapter positions match list positions. With one, the header count is
		// subtracted; for example, position 1 with one header reads list index 0.
		if ((genreId == null) && !isSearchListView()) {
			final AbsLibraryListAdapter listAdapter = (AbsLibraryListAdapter)getListAdapter();
			retval = listAdapter != null ? (MediaItem)listAdapter.getItem(position) : null;
		} else {
			// This branch gets the adapter without a null check, unlike the branch above.
			retval = ((AbsLibraryListAdapter)getListAdapter()).getMediaItemList().get(position - getListView().getHeaderViewsCount());
		}
		return retval;
	}

	/**
	 * Appends a selection for the artist, plus the genre and composer from the arguments when
	 * present. For example, artist 12 in genre 5 with no composer gives "ARTIST_ID = ? AND
	 * GENRE_ID = ?" with ["12", "5"]. If any argument is null, nothing is appended.
	 */
	private void getSelection(MediaItem item, StringBuilder b, List<String> selectionArgs){
		if(item != null && b != null && selectionArgs != null){
			Long l;
			long id = item.getLong(MediaItemProperty.ArtistId);
			b.append("ARTIST_ID = ?");
			selectionArgs.add(String.valueOf(id));
			l = getDBParam(AbsLibraryListFragment.PARAM_GENRE_ID_KEY);
			if(l != null){
				b.append(" AND GENRE_ID = ?");
				selectionArgs.add(String.valueOf(l));
			}
			l = getDBParam(AbsLibraryListFragment.PARAM_COMPOSER_ID_KEY);
			if(l != null){
				b.append(" AND COMPOSER_ID = ?");
				selectionArgs.add(String.valueOf(l));
			}
		}
	}

    //-- AddPlaylistDialogFragment#onSelectedPlaylist
	//--------------------------------------------------------------------------
	/* (非 Javadoc)
	 * @see AddPlaylistDialogFragment.OnSelectedPlaylist#onSelectedPlaylist(Long, String, Bundle)
	 */
	@Override
	public void onSelectedPlaylist(Long id, String name,
			Bundle bundle) {
        // Both ids are read from the bundle built in onMenuItemSelected, which copies the
        // fragment's arguments and adds the artist id.
        Long artistId = getDBParam(bundle, AbsLibraryListFragment.PARAM_ARTIST_ID_KEY);
        Long genreId = getDBParam(bundle, AbsLibraryListFragment.PARAM_GENRE_ID_KEY);
		
        final AddPlaylistCompletedMessage callback = new AddPlaylistCompletedMessage(getContext(), name);
        // id.longValue() requires a non-null playlist id; only artist and genre narrow the
        // contents added, in the artist order.
        getHDLibrary().addContentsToPlaylist(
            id.longValue(), null, null, 
            artistId, genreId, 
            null, null, ADD_PLAYLIST_ARTIST_ORDER, callback
        );
    }

	/**
	 * Builds the top-level artist tab: not from search, unpadded layout, tab id 1.
	 */
	public static ArtistsListFragment root(Context context){
        ArtistsListFragment f = new ArtistsListFragment();
        Bundle argument = new Bundle();
        argument.putString(AbsLibraryListFragment.PARAM_TITLE_KEY, context.getString(R.string.ONKTitleArtists));
        argument.putBoolean(AbsLibraryListFragment.PARAM_FROM_SEARCH_VIEW, false);
        argument.putInt(AbsLibraryListFragment.PARAM_VIEW_ID_KEY, R.layout.fragment_albums_list);
        argument.putInt(AbsLibraryListFragment.PARAM_TABID_KEY, 1);
        f.setArguments(argument);
		return f;
	}

	public static ArtistsListFragment multiPicker(Context context){
		ArtistsListFragment root = root(context);
		// Copies the root arguments and adds the action value that getLibraryListAdapter and
		// isVisibleMenu check.
		Bundle b = new Bundle(root.getArguments());
		b.putString("com.obmelio.ru.musicplayer.dap.library.action.KEY", "com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK");
		root.setArguments(b);
		return root;
	}

	@Override
	protected void onAllAddButtonClicked(int sectionIndex) {
	}

	@Override
	protected void onAllDeleteButtonClicked(int sectionIndex) {
	}

	@Override
	protected void onUpdatedPlaylist() {
	}

	@Override
	protected void onAddedPlaylist() {
	}

	@Override
	public AsyncOperation onStartQuery(HDLibrary library, IHDLibraryCallback callback) {return null;}
	
	@Override
	public void onStartQuery(AsyncQueryHandler target){}

	@Override
	public void onStartQuery(AsyncTask<Void, Void, MediaItemList> task) {}

	@Override
	protected boolean isVisibleMenu(int position) {
		// Multi-pick rows never show a menu.
		if("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction())){
			return false;
		}
		AbsLibraryListAdapter adapter = (AbsLibraryListAdapter) getListAdapter();
		// With no adapter yet the menu counts as visible; otherwise only rows with a real item
		// show it.
		return (adapter == null || adapter.getItem(position) != null);
	}

	@Override
	protected int getMenuResourceID(int dbParamPosition) {
		final int dbParam;
		final Long genreId = getDBParam(AbsLibraryListFragment.PARAM_GENRE_ID_KEY);
		// Genre or search lists offer adding to a playlist; the full artist list offers deletion
		// instead.
		if (genreId != null || isSearchListView()) {
			dbParam = R.menu.popup_library_list_add_playlist;
		} else {
			dbParam = R.menu.popup_library_list_delete;
		}
		return dbParam;
	}

	@Override
	protected boolean onMenuItemSelected(int position, MenuItem item) {
		final MediaItem mediaItem = getMediaItem(position);
		if (mediaItem == null) {return false;}
		switch (item.getItemId()) {
		case R.id.library_list_menu_add_playlist:
			Bundle arg = new Bundle(getArguments());
			// Only this path stores the artist id that onSelectedPlaylist reads back.
			arg.putLong(AbsLibraryListFragment.PARAM_ARTIST_ID_KEY, Long.valueOf(mediaItem.getLong(MediaItemProperty.ArtistId)));
			showAddToPlayListDialog(arg);
			return true;
		case R.id.library_list_menu_delete:
			showRemoveDialogAt(position);
			return true;
		default:
			return false;
		}	
	}

	@Override
	public void onListItemClick(ListView listView, View itemView, int position, long id) {
		super.onListItemClick(listView, itemView, position, id);
		// Only genre or search lists have a header, so the id check is skipped elsewhere.
		if (getDBParam(AbsLibraryListFragment.PARAM_GENRE_ID_KEY) != null || isSearchListView()) {
			// the header row has a negative id
			if (id < 0L) {
				onHeaderViewClick();
				return;
			}
		}
        // The list view's own adapter is queried here, so the position is used as the list view
        // reports it.
        MediaItem item = (MediaItem) listView.getAdapter().getItem(position);
        if(item == null) {
            String message = "cannot get artist item from selected position(" + position + ")";
            nolog.log();
            return;
		}
        // The artist's id and name go into a copy of the arguments, so genre or search parameters
        // carry into the albums view.
        Bundle argument = new Bundle(getArguments());
        argument.putLong(AbsLibraryListFragment.PARAM_ARTIST_ID_KEY, item.getLong(MediaItemProperty.ArtistId));
        argument.putString(AbsLibraryListFragment.PARAM_TITLE_KEY, item.getString(MediaItemProperty.Artist));
        replaceFragment(ArtistAlbumsListFragment.getInstance(argument));
    }

	private void onHeaderViewClick() {
		// The copied arguments keep any genre or search parameters, so the songs list covers the
		// same scope.
		Bundle arg = new Bundle(getArguments());
    	arg.putString(AbsLibraryListFragment.PARAM_TITLE_KEY, getString(R.string.ONKTitleSongs));
    	replaceFragment(SongsListFragment.getInstance(arg));
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The header is attached before the superclass step, and only in the mode where
        // onCreateView inflated it.
        if ((getDBParam(AbsLibraryListFragment.PARAM_GENRE_ID_KEY) != null) || isSearchListView()) {
        	getListView().addHeaderView(mHeaderView);
        }
		super.onActivityCreated(savedInstanceState);
	}


	/**
	 * position に対応するアーティストの削除ダイアログを表示します.
	 * 
	 * @param position 対応するアーティストの位置
	 */
	private void showRemoveDialogAt(int position) {
		MediaItem mediaItem = getMediaItem(position);
		if (mediaItem == null) {return;}
		// The artist's name fills the delete message; a null item shows no dialog.
		final String artistName = mediaItem.getString(MediaItemProperty.Artist);
		showRemoveDialogAt(position,
				getString(R.string.ONKFileDeleteTitle),
				getString(R.string.ONKAlbumDeleteMessage, artistName)
		);
	}

}
