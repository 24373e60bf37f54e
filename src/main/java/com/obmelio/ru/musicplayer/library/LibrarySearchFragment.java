package com.obmelio.ru.musicplayer.library;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.obmelio.AsyncOperation;
import com.obmelio.HDLibrary;
import com.obmelio.IHDLibraryCallback;
import com.obmelio.IHDLibraryExecuteCallback;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MediaItemProperty;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.AlbumArtManager;
import com.obmelio.ru.musicplayer.app.IPlaylistPlayerAvailable;
import com.obmelio.ru.musicplayer.app.IStartPlayerActivity;
import com.obmelio.ru.musicplayer.app.LoadProgressDialog;
import com.obmelio.ru.musicplayer.app.MusicAddQueueDialog;
import com.obmelio.ru.musicplayer.app.MusicPlayerApplication;
import com.obmelio.ru.musicplayer.library.query.AsyncHandler;
import com.obmelio.ru.musicplayer.library.query.IQueryListener;
import com.obmelio.ru.musicplayer.player.PlayerConst;
import com.obmelio.ru.musicplayer.playlist.AddPlaylistCompletedMessage;
import com.obmelio.ru.musicplayer.playlist.AddPlaylistDialogFragment;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.util.Commons;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.nolog;

public class LibrarySearchFragment extends Fragment
    implements AddPlaylistDialogFragment.OnSelectedPlaylist, AdapterView.OnItemLongClickListener{
    /**
     * Delay in milliseconds before the notifyDataSetChanged posted by setListData runs; it is
     * public and not final, so other code can change it.
     */
    static public int DELAY_TIME_NOTIFY_DATASET_CHANGE = 20;
    /**
     * Delay in milliseconds before mObserver reapplies the saved scroll position after a data
     * change; with both defaults, a section added at time t is redrawn at t+20 and scrolled at
     * about t+70, provided the observer is registered.
     */
    static public int DELAY_TIME_SET_SELECTION = 50;

	private static final String TAG = "LibrarySearchFragment";
	/**
	 * Keys for the Bundle built by addToPlaylist and read back in onSelectedPlaylist; each is TAG
	 * followed by a suffix.
	 */
	private static final String PARAM_SECTION_TYPE_KEY = TAG + ".PARAM_SECTION_TYPE_KEY";
	private static final String PARAM_ORDER_BY_KEY = TAG + ".PARAM_ORDER_BY_KEY";
    /**
     * Column order matters because the album listener's onConvertItem reads by index: 0 is the id
     * stored as AlbumId, 1 the artist, 2 the album name and 3 the album art path; index 4 is
     * fetched but not read there.
     */
    private static final String[] kAlbumItemProjection = new String[] {
        BaseColumns._ID,
        AudioColumns.ARTIST,
        AudioColumns.ALBUM,
        MediaStore.Audio.AlbumColumns.ALBUM_ART,
        AudioColumns.ALBUM_KEY,
    };
    /**
     * Read by position in searchArtist's onConvertItem: 0 id, 1 name, 2 track count, 3 album
     * count.
     */
    private static final String[] kArtistItemProjection = new String[] {
        BaseColumns._ID,
        MediaStore.Audio.ArtistColumns.ARTIST,
        MediaStore.Audio.ArtistColumns.NUMBER_OF_TRACKS,
        MediaStore.Audio.ArtistColumns.NUMBER_OF_ALBUMS
    };
    /**
     * Shared by searchMusic and startPlayActivity, whose onConvertItem methods both read columns 0
     * to 11 by position; inserting a column shifts every later index, and ALBUM_ID must stay at 11
     * for the album id and art lookup.
     */
    private static final String[] kSongItemProjection = new String[] {
        BaseColumns._ID,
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
        AudioColumns.ALBUM_ID,
    };
    /**
     * Playlist and genre rows both have the id at 0 and the name at 1, matching the indexes their
     * onConvertItem methods read.
     */
    private static final String[] kPlaylistItemProjection = new String[] {
        BaseColumns._ID,
        MediaStore.Audio.PlaylistsColumns.NAME,
    };
    private static final String[] kGenreItemProjection = new String[] {
        BaseColumns._ID,
        MediaStore.Audio.GenresColumns.NAME,
    };

    /*
     * Member
     */
    private String mSearchWord = "";
    /**
     * The handler for the query most recently started; every search step and startPlayActivity
     * replace it, so cancel only reaches the latest one. It stays null until the first search,
     * which is how searchLibrary knows no chain has run yet.
     */
    private AsyncHandler mAsyncHandler = null;
    /**
     * Built without a looper argument, so it posts to the thread that constructs the fragment;
     * every query completion goes through it before touching mStatus or the adapter.
     */
    private Handler mHandler = new Handler();
	private SearchView mSearchView = null;
	private ListView mListView = null;
    /**
     * Shown only by completeSearch when the finished list is empty; hidden again when any section
     * returns rows or the query becomes empty.
     */
    private RelativeLayout mLayoutResultZero = null;
    /**
     * Set to true once onCreateView sees a search or media-search launch intent and never reset;
     * it selects the MediaStore backend, the shorter section chain, the fixed popup menu, the
     * menu-visibility rule and dbtype value 2.
     */
    private boolean mSearchDbFlag = false;
    /**
     * Created by showLoadPlaylistContentsProgressDialog and released by
     * hideLoadPlaylistContentsProgressDialog; at most one instance is held.
     */
    private LoadProgressDialog mLoadPlaylistContentsProgressDialog = null;
    /**
     * The host activity, checked in onAttach; it supplies the player for playback and queue
     * actions, and that player may be null.
     */
    private IPlaylistPlayerAvailable mPlaylistListener;
    /**
     * Last text seen in the search box. onQueryTextChange compares against it so that unchanged
     * text does not restart the search, and the search is rerun with it after a resync, a deletion
     * or an empty cache.
     */
    private String m_prev_search = "";
    /**
     * First visible row and its pixel offset from the list top, saved before a detail fragment
     * opens and restored by mObserver and onViewCreated; both are reset to 0 whenever the query
     * text changes.
     */
    private int m_display_position = 0;
    private int m_display_position_margin = 0;
    /**
     * Holds the finished result list under the single key "0". An empty map makes onResume search
     * again, and it is cleared on an empty query, a library resync and a deleted-contents
     * broadcast.
     */
    private ConcurrentHashMap<String, List<LibrarySearchAdapter.SearchListItem>> m_cache = new ConcurrentHashMap<String, List<LibrarySearchAdapter.SearchListItem>>();
    /**
     * Chain state: DOING while section queries run, CANCEL when a newer keyword arrived mid-chain,
     * FINISH when the chain ended or never started.
     */
    private enum STATUS{
        DOING, CANCEL, FINISH,
    }
    private STATUS mStatus = STATUS.FINISH;
    /**
     * Set through the fling listener when a detail fragment is popped by a fling, so
     * onCreateAnimation uses the slide-in animation as this fragment returns; reset in onPause.
     */
    private boolean mIsPopFragmentByFling = false;
    /**
     * Reapplies the saved scroll position after each adapter change, but only while registered,
     * between onResume and onPause; posting after DELAY_TIME_SET_SELECTION lets the list process
     * the change before the selection is set.
     */
    private DataSetObserver mObserver = new DataSetObserver(){
        @Override
        public void onChanged(){
            super.onChanged();
            // Copied into a final local so the posted runnable uses the list that existed when the
            // change fired; the null check covers an observer call with no view.
            final ListView listView = mListView;
            if(listView == null) return;
            listView.postDelayed(new Runnable(){
                @Override
                public void run(){
                    listView.setSelectionFromTop(m_display_position, m_display_position_margin);
                }
            }, DELAY_TIME_SET_SELECTION);
        }
    };
    /**
     * Handed to each detail fragment in replaceFragment, which calls it when that fragment is
     * popped by a fling.
     */
    private final LibraryListUtility.IOnPopFragmentByFlingListener mOnPopFragmentByFlingListener = new LibraryListUtility.IOnPopFragmentByFlingListener(){
        @Override
        public void onPopFragmentByFling(){
            mIsPopFragmentByFling = true;
        }
    };
    /**
     * Callbacks given to LibraryListUtility. The add, delete and check hooks do nothing for search
     * results and no row reports itself checked; only the row menu button and its visibility do
     * anything.
     */
    private final LibraryListUtility.ILibraryListUtility mLibraryListUtilityImple = new LibraryListUtility.ILibraryListUtility(){
        @Override
        public void onAllAddClick(View gripView){
        }

        @Override
        public void onAllDeleteClick(View gripView){
        }

        @Override
        public void onItemChecked(View gripView, boolean checked){
        }

        @Override
        public boolean isItemChecked(int position){
            return false;
        }

        @Override
        public void onMenuClick(View gripView){
            // The grip is a view inside a row, so the list maps it back to that row's adapter
            // position.
            int
                position = mListView.getPositionForView(gripView);
            showMenuDialog(gripView, position);
        }

        @Override
        public boolean isMenuVisble(int position){
            // In MediaStore mode only rows whose adapter view type is 2 get a menu; in library
            // mode every row does, though showMenuDialog still shows nothing for types mapped to
            // no menu resource.
            if(mSearchDbFlag == true){
                ListAdapter
                    adapter = mListView.getAdapter();
                if(adapter != null){
                    return adapter.getItemViewType(position) == 2;
                }else{
                    return false;
                }
            }else{
                return true;
            }
        }
    };
    /**
     * Declared after mLibraryListUtilityImple because field initialisers run in declaration order;
     * placed earlier, it would receive null.
     */
    private LibraryListUtility mUtility = new LibraryListUtility(mLibraryListUtilityImple);

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The host must implement IPlaylistPlayerAvailable; a failed cast is rethrown with a message
	 * that includes the host's toString.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
        try{
            mPlaylistListener = (IPlaylistPlayerAvailable) context;
        }catch(ClassCastException
            exception){
            throw new ClassCastException(context.toString()
                + " must implement IPlaylistPlayerAvailable");
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View
            layout = inflater.inflate(R.layout.fragment_search_list, container, false);
        // The no-result layout starts hidden on every view creation; only completeSearch shows it.
        mLayoutResultZero = (RelativeLayout) layout.findViewById(R.id.layout_result_zero);
        mLayoutResultZero.setVisibility(View.GONE);
        TextView
            result_text = (TextView) layout.findViewById(R.id.textview_result_zero);
        result_text.setText(getString(R.string.ONKStringSearchResultZero));

		mSearchView = (SearchView) layout.findViewById(R.id.search_view);
		mSearchView.requestFocus();
        // Restores the earlier text without submitting it; the text equals m_prev_search, so
        // onQueryTextChange starts no new search from it.
        mSearchView.setQuery(m_prev_search, false);
        mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting only hides the keyboard and drops focus, since results already follow
				// each text change; returning false leaves SearchView's default submit action in
				// place.
				InputMethodManager manager =
					(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                mSearchView.clearFocus();
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
                // Each change of text restarts the search from the top of the list; for example,
                // typing "ab" after "a" resets the saved position to 0 and calls
                // searchLibrary("ab").
                if (!m_prev_search.equals(newText)) {
                    m_prev_search = newText;
                    m_display_position = 0;
                    m_display_position_margin = 0;
                    searchLibrary(newText);
                }
				return false;
			}
		});
		// Show all list.
		mListView = (ListView) layout.findViewById(R.id.list_view);
        // The adapter receives mUtility so its rows can reach the menu callbacks defined above.
        LibrarySearchAdapter
            adapter = new LibrarySearchAdapter(mUtility);
		mListView.setAdapter(adapter);
        setListItemClickListener();
        mListView.setOnItemLongClickListener(this);
		// A touch scroll hides the keyboard and clears focus so the keyboard does not cover the
		// results while browsing.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					InputMethodManager manager =
						(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					manager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                    mSearchView.clearFocus();
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// This is global search or not.
		if (mSearchDbFlag == false) {
			// This block runs only while mSearchDbFlag is still false, and once the flag is set it
			// stays set; the host activity's launch intent decides the backend.
			final Intent intent = getActivity().getIntent();
			String action = intent.getAction();
			boolean global_search =
				Intent.ACTION_SEARCH.equals(action);
			boolean media_search =
				MediaStore.INTENT_ACTION_MEDIA_SEARCH.equals(action);
			// A search or media-search launch switches this fragment to the MediaStore backend for
			// the rest of its life.
			if (global_search || media_search) {
				mSearchDbFlag = true;
				String query = intent.getStringExtra(SearchManager.QUERY);
				// For a media search, the focus MIME type picks a narrower query: an audio/ focus
				// with a title uses the title, the album entry type uses the album and the artist
				// entry type uses the artist; in every other case SearchManager.QUERY is kept. For
				// example, focus "audio/mpeg" with title "Intro" gives the query "Intro".
				if (media_search) {
					String focus = intent.getStringExtra(MediaStore.EXTRA_MEDIA_FOCUS);
					String artist = intent.getStringExtra(MediaStore.EXTRA_MEDIA_ARTIST);
					String album = intent.getStringExtra(MediaStore.EXTRA_MEDIA_ALBUM);
					String title = intent.getStringExtra(MediaStore.EXTRA_MEDIA_TITLE);
					if (focus != null) {
						if (focus.startsWith("audio/") && title != null) {
							query = title;
						} else if (focus.equals(MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE)) {
							if (album != null) {
								query = album;
							}
						} else if (focus.equals(MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)) {
							if (artist != null) {
								query = artist;
							}
						}
					}
				}
				// The query listener is already installed, so setting the text fires
				// onQueryTextChange, which starts the search when the text differs from
				// m_prev_search; the box is then made non-focusable.
				mSearchView.setQuery(query, false);
				mSearchView.setFocusable(false);
			}
		}

		return layout;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        // The application flag signals that the library was resynchronised since the last search.
        // Consuming it here clears the album art cache, the result cache and the saved position,
        // then reruns the last query.
        MusicPlayerApplication app =
            (MusicPlayerApplication) getActivity().getApplication();
        if(app.getIsSyncronizedForSearch()){
            app.setIsSyncronizedForSearch(false);
            AlbumArtManager.clearCache();
            m_cache.clear();
            m_display_position = 0;
            m_display_position_margin = 0;
            searchLibrary(m_prev_search);
            mSearchView.setFocusable(false);
        }else{
            // Otherwise the list cached by the last completed search is put back into the new
            // adapter, so returning from a detail fragment shows results without querying again,
            // and the saved scroll position is applied directly.
            if (m_cache.containsKey("0")) {
                LibrarySearchAdapter
                    adapter = (LibrarySearchAdapter) mListView.getAdapter();
                adapter.m_search_list = m_cache.get("0");
                adapter.notifyDataSetChanged();
            }
            mListView.setSelectionFromTop(m_display_position, m_display_position_margin);
        }
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
        // The observer is attached only while resumed, so data changes while the fragment is in
        // the background do not move the scroll position.
        registerDataSetObserver();
        // Unregistering first stops the receiver from being registered twice across repeated
        // resumes; it stays registered through onPause until onDestroy.
        unregisterLibraryListReceiver();
        registerLibraryListReceiver();
        // An empty cache means no search has completed since the last clear, for example after a
        // deletion broadcast, so the last query runs again.
        if(m_cache.isEmpty()){
            searchLibrary(m_prev_search);
        }
	}

	@Override
	public void onPause() {
		super.onPause();
        // Cleared here so a later ordinary return does not reuse the fling animation.
        mIsPopFragmentByFling = false;
        unregisterDataSetObserver();
	}

	/**
	 * The receiver is removed only here, not in onPause, so a deletion made while a detail
	 * fragment covers this one still clears the cache.
	 */
	@Override
	public void onDestroy() {
        unregisterLibraryListReceiver();
		super.onDestroy();
	}

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreateAnimation(int, boolean, int)
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim){
        // Only the entering animation after a fling pop is replaced; every other transition keeps
        // the default.
        if(mIsPopFragmentByFling && enter){
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_enter);
        }else{
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
        boolean
            return_ = false;

        // A long press opens the same popup as the row's menu button, but only for rows that
        // isMenuVisble allows; returning true consumes the long press.
        if(mLibraryListUtilityImple.isMenuVisble(position)){
            // The popup is anchored to the row's more button when the row has one, otherwise to
            // the row itself.
            View
                gripView = view.findViewById(R.id.image_button_more);
            if(gripView == null){
                gripView = view;
            }
            showMenuDialog(gripView, position);
            return_ = true;
        }
        return return_;
    }

    /*
	 * Private Methods.
	 */
	private void searchLibrary(String keyword) {
        // The word is stored before branching, so a restarted chain reads the latest text. While a
        // chain runs, only the state is flipped and the handler cancelled, and the restart happens
        // when a pending completion callback sees CANCEL. For example, typing "b" while "a" is
        // searched sets mSearchWord to "b", and the next callback for "a" calls startSearch, which
        // searches for "b".
        mSearchWord = keyword;
        if (mAsyncHandler == null) {
            startSearch();
        } else if (mStatus == STATUS.DOING) {
            mStatus = STATUS.CANCEL;
            mAsyncHandler.cancel();
        } else {
            startSearch();
        }
	}
    /**
     * Synchronized on the fragment, as setListData is, so clearing and filling the adapter cannot
     * interleave.
     */
    private void startSearch() {
        synchronized(this) {
            // Every chain starts from an empty adapter, and sections are appended as their queries
            // finish.
            initListData();
            // An empty word shows nothing: the cache is cleared, the no-result layout hidden and
            // no query started, leaving the status FINISH.
            if (mSearchWord.length() == 0) {
                m_cache.clear();
                mLayoutResultZero.setVisibility(View.GONE);
                ((LibrarySearchAdapter) mListView.getAdapter()).notifyDataSetChanged();
                mStatus = STATUS.FINISH;
                return;
            }
            mStatus = STATUS.DOING;
            // Albums are the first section; every later step is started from a completion
            // callback.
            if (!searchAlbum()) {
                completeSearch();
            }
        }
    }
	/**
	 * First step: albums whose name contains the word. On completion it adds section 0 and starts
	 * the artist step, or restarts the chain if it was cancelled; a result arriving in the FINISH
	 * state is dropped.
	 */
	private boolean searchAlbum() {
		IQueryListener listener = new IQueryListener() {
            @Override
            public void onQueryFail(int error) {
            }

            @Override
            public void onQueryComplete(final MediaItemList items) {
                // Completion is posted to mHandler so mStatus and the adapter are only touched on
                // that handler's thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mStatus == STATUS.DOING) {
                            setListData(0, items);
                            searchArtist();
                        } else if (mStatus == STATUS.CANCEL) {
                            startSearch();
                        }
                    }
                });
            }

            @Override
            public void onStartQuery(AsyncQueryHandler handler) {
                // Substring match: the word is wrapped in % and bound as a selection argument, so
                // quotes in it do not break the SQL, but a % or _ typed by the user still acts as
                // a wildcard. SQLite's LIKE ignores ASCII case, so "love" matches "Lovely Day".
                String where = AudioColumns.ALBUM + " LIKE ?";
                String sortOrder = AudioColumns.ALBUM;
                handler.startQuery(0,
                    null,
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    kAlbumItemProjection,
                    where,
                    new String[] { "%" + mSearchWord + "%" },
                    sortOrder);
            }

            @Override
            public void onStartQuery(AsyncTask<Void, Void, MediaItemList> task) {
            }

            @Override
            public AsyncOperation onStartQuery(HDLibrary library,
                                               IHDLibraryCallback handler) {
                return library.getSearchAlbumsAsync(mSearchWord, handler);
            }

            @Override
            public MediaItem onConvertItem(Cursor cursor) {
                // Reads follow kAlbumItemProjection; the row's _id becomes the item's AlbumId,
                // which later opens the album and feeds add to playlist.
                long id = cursor.getLong(0);
                String artistName = cursor.getString(1);
                String albumName = cursor.getString(2);
                String albumArtId = cursor.getString(3);
                MediaItem item = new MediaItem();
                item.setString(MediaItemProperty.Artist, artistName);
                item.setString(MediaItemProperty.Album, albumName);
                item.setString(MediaItemProperty.AlbumArtFilePath, albumArtId);
                item.setLong(MediaItemProperty.AlbumId, id);
                return item;
            }
        };
		// The backend is chosen again at each step from mSearchDbFlag, and assigning mAsyncHandler
		// makes this step the one that searchLibrary cancels.
		if (mSearchDbFlag) {
			mAsyncHandler = new AsyncHandler(getActivity().getContentResolver(), listener);
		} else {
			mAsyncHandler = new AsyncHandler(HDLibrary.getSharedLibrary(), listener);
		}
		return true;
	}

	/**
	 * Second step: artists become section 1. In library mode the album-artist step follows.
	 */
	private boolean searchArtist() {
		IQueryListener listener = new IQueryListener() {
            @Override
            public void onQueryFail(int error) {
            }

            @Override
            public void onQueryComplete(final MediaItemList items) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mStatus == STATUS.DOING) {
                            setListData(1, items);
                            // searchAlbumArtist returns false in MediaStore mode, where its
                            // content-resolver query is empty, so songs are searched directly.
                            if (!searchAlbumArtist()) {
                                searchMusic();
                            }
                        } else if (mStatus == STATUS.CANCEL) {
                            startSearch();
                        }
                    }
                });
            }

            @Override
            public void onStartQuery(AsyncQueryHandler handler) {
                String selectStr = MediaStore.Audio.ArtistColumns.ARTIST + " LIKE ?";

                handler.startQuery(
                    0,
                    null,
                    MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                    kArtistItemProjection,
                    selectStr,
                    new String[] { "%" + mSearchWord + "%" },
                    MediaStore.Audio.Artists.ARTIST);
            }

            @Override
            public void onStartQuery(AsyncTask<Void, Void, MediaItemList> task) {
            }

            @Override
            public AsyncOperation onStartQuery(HDLibrary library,
                                               IHDLibraryCallback handler) {
                return library.getSearchArtistsAsync(mSearchWord, handler);
            }

            @Override
            public MediaItem onConvertItem(Cursor cursor) {
                // Track and album counts come from the artist table's own columns, read by
                // position as listed in kArtistItemProjection.
                long id = cursor.getLong(0);
                String artistName = cursor.getString(1);
                long numberOfTracks = cursor.getLong(2);
                long numberOfAlbums = cursor.getLong(3);

                MediaItem item = new MediaItem();
                item.setString(MediaItemProperty.Artist, artistName);
                item.setLong(MediaItemProperty.NumberOfContents, numberOfTracks);
                item.setLong(MediaItemProperty.NumberOfAlbums, numberOfAlbums);
                item.setLong(MediaItemProperty.ArtistId, id);
                return item;
            }
        };
		if (mSearchDbFlag) {
			mAsyncHandler = new AsyncHandler(getActivity().getContentResolver(), listener);
		} else {
			mAsyncHandler = new AsyncHandler(HDLibrary.getSharedLibrary(), listener);
		}
		return true;
	}

	/**
	 * Album artists become section 7. Only the HDLibrary path has a query here: the
	 * content-resolver overload of onStartQuery is empty, onConvertItem returns null, and the
	 * method returns true only in library mode.
	 */
	private boolean searchAlbumArtist() {
		IQueryListener listener = new IQueryListener() {
            @Override
            public void onQueryFail(int error) {
            }

            @Override
            public void onQueryComplete(final MediaItemList items) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mStatus == STATUS.DOING) {
                            setListData(7, items);
                            searchMusic();
                        } else if (mStatus == STATUS.CANCEL) {
                            startSearch();
                        }
                    }
                });
            }

            @Override
            public void onStartQuery(AsyncQueryHandler handler) {
            }

            @Override
            public void onStartQuery(AsyncTask<Void, Void, MediaItemList> task) {
            }

            @Override
            public AsyncOperation onStartQuery(HDLibrary library,
                                               IHDLibraryCallback handler) {
                return library.getSearchAlbumArtistsAsync(mSearchWord, handler);
            }

            @Override
            public MediaItem onConvertItem(Cursor cursor) {
                return null;
            }
        };
		boolean result = false;
		if (mSearchDbFlag) {
			mAsyncHandler = new AsyncHandler(getActivity().getContentResolver(), listener);
		} else {
			mAsyncHandler = new AsyncHandler(HDLibrary.getSharedLibrary(), listener);
            result = true;
        }
		return result;
	}

	/**
	 * Songs whose title contains the word become section 2; the playlist step follows.
	 */
	private boolean searchMusic() {
		IQueryListener listener = new IQueryListener() {
            @Override
            public void onQueryFail(int error) {
            }

            @Override
            public void onQueryComplete(final MediaItemList items) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mStatus == STATUS.DOING) {
                            setListData(2, items);
                            searchPlaylist();
                        } else if (mStatus == STATUS.CANCEL) {
                            startSearch();
                        }
                    }
                });
            }

            @Override
            public void onStartQuery(AsyncQueryHandler handler) {
                String selectStr = AudioColumns.TITLE + " LIKE ?";
                String orderStr = AudioColumns.TITLE;

                handler.startQuery(0,
                    null,
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    kSongItemProjection,
                    selectStr,
                    new String[] { "%" + mSearchWord + "%" },
                    orderStr);
            }

            @Override
            public void onStartQuery(AsyncTask<Void, Void, MediaItemList> task) {
            }

            @Override
            public AsyncOperation onStartQuery(HDLibrary library,
                                               IHDLibraryCallback handler) {
                return library.getSearchAlbumContentsAsync(mSearchWord, null, handler);
            }

            @Override
            public MediaItem onConvertItem(Cursor cursor) {
                // Same column layout as kSongItemProjection. The album art path for each row is
                // fetched by getAlbumArtFilePath, which runs its own content query per converted
                // song.
                long songId = cursor.getLong(0);
                String title = cursor.getString(1);
                String songArtistName = cursor.getString(2);
                String albumName = cursor.getString(3);
                String titleKey = cursor.getString(4);
                long duration = cursor.getLong(5);
                String mime = cursor.getString(6);
                String data = cursor.getString(7);
                long size = cursor.getLong(8);
                String composerName = cursor.getString(9);
                int year = cursor.getInt(10);
                long albumId = cursor.getLong(11);

                MediaItem item = new MediaItem();
                item.setString(MediaItemProperty.ContentTitle, title);
                item.setString(MediaItemProperty.ContentTitleSection, titleKey);
                item.setString(MediaItemProperty.Alias, title);
                item.setString(MediaItemProperty.Artist, songArtistName);
                item.setString(MediaItemProperty.Album, albumName);
                // MediaStore reports duration in milliseconds and the item keeps whole seconds;
                // integer division turns 215900 into 215.
                item.setLong(MediaItemProperty.Duration, duration / 1000);
                item.setString(MediaItemProperty.MimeType, mime);
                item.setString(MediaItemProperty.FilePath, data);
                item.setString(MediaItemProperty.AlbumArtFilePath, getAlbumArtFilePath(albumId));
                item.setLong(MediaItemProperty.FileSize, size);
                item.setString(MediaItemProperty.Composer, composerName);
                item.setLong(MediaItemProperty.Year, year);
                item.setLong(MediaItemProperty.StartTime, 0);
                item.setLong(MediaItemProperty.StopTime, 0);
                item.setLong(MediaItemProperty.ContentID, songId);
                item.setLong(MediaItemProperty.AlbumId, albumId);
                return item;
            }
        };
		if (mSearchDbFlag) {
			mAsyncHandler = new AsyncHandler(getActivity().getContentResolver(), listener);
		} else {
			mAsyncHandler = new AsyncHandler(HDLibrary.getSharedLibrary(), listener);
		}
		return true;
	}

	/**
	 * Playlists become section 3. In MediaStore mode the search is completed here; that sets
	 * FINISH before searchGenre starts, and the genre callback only adds results while the status
	 * is DOING.
	 */
	private boolean searchPlaylist() {
		IQueryListener listener = new IQueryListener() {
            @Override
            public void onQueryFail(int error) {
            }

            @Override
            public void onQueryComplete(final MediaItemList items) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mStatus == STATUS.DOING) {
                            setListData(3, items);
                            if (mSearchDbFlag) {
                                completeSearch();
                            }
                            searchGenre();
                        } else if (mStatus == STATUS.CANCEL) {
                            startSearch();
                        }
                    }
                });
            }

            @Override
            public void onStartQuery(AsyncQueryHandler handler) {
                String selectStr = MediaStore.Audio.Playlists.NAME + " LIKE ?";
                handler.startQuery(
                    0,
                    null,
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    kPlaylistItemProjection,
                    selectStr,
                    new String[] { "%" + mSearchWord + "%" },
                    MediaStore.Audio.Playlists.NAME);
            }

            @Override
            public void onStartQuery(AsyncTask<Void, Void, MediaItemList> task) {
            }

            @Override
            public AsyncOperation onStartQuery(HDLibrary library,
                                               IHDLibraryCallback handler) {
                return library.getSearchPlaylistsAsync(mSearchWord, handler);
            }

            @Override
            public MediaItem onConvertItem(Cursor cursor) {
                long id = cursor.getLong(0);
                String playlistName = cursor.getString(1);
                MediaItem item = new MediaItem();
                item.setString(MediaItemProperty.Playlist, playlistName);
                item.setLong(MediaItemProperty.PlaylistID, id);
                // Cursor rows carry no track count, so 0 is stored as the number of contents.
                item.setLong(MediaItemProperty.NumberOfContents, 0);
                return item;
            }
        };
		boolean result = false;
		if (mSearchDbFlag) {
			mAsyncHandler = new AsyncHandler(getActivity().getContentResolver(), listener);
		} else {
			mAsyncHandler = new AsyncHandler(HDLibrary.getSharedLibrary(), listener);
            result = true;
        }
		return result;
	}

	/**
	 * Genres whose name contains the word become section 4; the compilation step follows.
	 */
	private boolean searchGenre() {
		IQueryListener listener = new IQueryListener() {
            @Override
            public void onQueryFail(int error) {
            }

            @Override
            public void onQueryComplete(final MediaItemList items) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mStatus == STATUS.DOING) {
                            setListData(4, items);
                            searchCompilation();
                        } else if (mStatus == STATUS.CANCEL) {
                            startSearch();
                        }
                    }
                });
            }

            @Override
            public void onStartQuery(AsyncQueryHandler handler) {
                String selectStr = MediaStore.Audio.Genres.NAME + " LIKE ?";

                handler.startQuery(0,
                    null,
                    MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                    kGenreItemProjection,
                    selectStr,
                    new String[] { "%" + mSearchWord + "%" },
                    MediaStore.Audio.Genres.NAME);
            }

            @Override
            public void onStartQuery(AsyncTask<Void, Void, MediaItemList> task) {
            }

            @Override
            public AsyncOperation onStartQuery(HDLibrary library,
                                               IHDLibraryCallback handler) {
                return library.getSearchGenresAsync(mSearchWord, handler);
            }

            @Override
            public MediaItem onConvertItem(Cursor cursor) {
                long id = cursor.getLong(0);
                String genreName = cursor.getString(1);
                MediaItem item = new MediaItem();
                item.setString(MediaItemProperty.Genre, genreName);
                item.setLong(MediaItemProperty.GenreId, id);
                return item;
            }
        };
		if (mSearchDbFlag) {
			mAsyncHandler = new AsyncHandler(getActivity().getContentResolver(), listener);
		} else {
			mAsyncHandler = new AsyncHandler(HDLibrary.getSharedLibrary(), listener);
		}
		return true;
	}

	/**
	 * Compilations become section 5. As with album artists, only the HDLibrary path has a query
	 * and onConvertItem returns null.
	 */
	private boolean searchCompilation() {
		IQueryListener listener = new IQueryListener() {
            @Override
            public void onQueryFail(int error) {
            }

            @Override
            public void onQueryComplete(final MediaItemList items) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mStatus == STATUS.DOING) {
                            setListData(5, items);
                            searchComposer();
                        } else if (mStatus == STATUS.CANCEL) {
                            startSearch();
                        }
                    }
                });
            }

            @Override
            public void onStartQuery(AsyncQueryHandler handler) {
            }

            @Override
            public void onStartQuery(AsyncTask<Void, Void, MediaItemList> task) {
            }

            @Override
            public AsyncOperation onStartQuery(HDLibrary library,
                                               IHDLibraryCallback handler) {
                return library.getSearchCompilationsAsync(mSearchWord, handler);
            }

            @Override
            public MediaItem onConvertItem(Cursor cursor) {
                return null;
            }
        };
		boolean result = false;
		if (mSearchDbFlag) {
			mAsyncHandler = new AsyncHandler(getActivity().getContentResolver(), listener);
		} else {
			mAsyncHandler = new AsyncHandler(HDLibrary.getSharedLibrary(), listener);
            result = true;
        }
		return result;
	}

	/**
	 * Composers become section 6 and are the last library-mode step; their completion calls
	 * completeSearch.
	 */
	private boolean searchComposer() {
		IQueryListener listener = new IQueryListener() {
            @Override
            public void onQueryFail(int error) {
            }

            @Override
            public void onQueryComplete(final MediaItemList items) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mStatus == STATUS.DOING) {
                            setListData(6, items);
                            completeSearch();
                        } else if (mStatus == STATUS.CANCEL) {
                            startSearch();
                        }
                    }
                });
            }

            @Override
            public void onStartQuery(AsyncQueryHandler handler) {
            }

            @Override
            public void onStartQuery(AsyncTask<Void, Void, MediaItemList> task) {
            }

            @Override
            public AsyncOperation onStartQuery(HDLibrary library,
                                               IHDLibraryCallback handler) {
                return library.getSearchComposersAsync(mSearchWord, handler);
            }

            @Override
            public MediaItem onConvertItem(Cursor cursor) {
                return null;
            }
        };
		boolean result = false;
		if (mSearchDbFlag) {
			mAsyncHandler = new AsyncHandler(getActivity().getContentResolver(), listener);
		} else {
			mAsyncHandler = new AsyncHandler(HDLibrary.getSharedLibrary(), listener);
            result = true;
        }
		return result;
	}

	/**
	 * Empties the adapter before a new chain fills it section by section.
	 */
	private void initListData() {
		LibrarySearchAdapter adapter = (LibrarySearchAdapter) mListView.getAdapter();
		adapter.clearItemList();
	}

    /**
     * Appends one section to the adapter and schedules a redraw through the list's message queue
     * after DELAY_TIME_NOTIFY_DATASET_CHANGE; each call posts its own notification. A non-empty
     * result hides the no-result layout; only completeSearch shows it.
     */
    private void setListData(int sectionType, MediaItemList items) {
		synchronized (this) {
			LibrarySearchAdapter adapter = (LibrarySearchAdapter) mListView.getAdapter();
			adapter.makeListData(sectionType, items);
            final LibrarySearchAdapter ad = adapter;
            mListView.postDelayed(new Runnable(){

                @Override
                public void run(){
                    ad.notifyDataSetChanged();
                }
            }, DELAY_TIME_NOTIFY_DATASET_CHANGE);
            try {
                // The item list is read under its read lock, which the finally block releases even
                // if getLength throws.
                items.rdLock();
			if (items.getLength() > 0) {
                    mLayoutResultZero.setVisibility(View.GONE);
			}
            } finally {
                items.unlock();
		}
		}
	}

    /**
     * Marks the chain finished and caches the adapter's list under "0". Emptiness is judged over
     * all sections together: empty album and artist sections with one matching song keep the
     * no-result layout hidden.
     */
    private void completeSearch() {
        mStatus = STATUS.FINISH;
        LibrarySearchAdapter adapter = (LibrarySearchAdapter) mListView.getAdapter();

        // Cache disp list
        m_cache.put("0", adapter.m_search_list);

        if (adapter.m_search_list.size() == 0) {
            mLayoutResultZero.setVisibility(View.VISIBLE);
        } else {
            mLayoutResultZero.setVisibility(View.GONE);
        }
    }



	/**
	 * Handles a tap by section type. Types 0, 1, 3, 4, 5, 6 and 7 open a detail fragment with a
	 * Bundle holding the row's id and the dbtype from getDBFlag, and all but type 7 also pass a
	 * title and the search-origin flag. Type 2 plays the song within its album.
	 */
	private void clickListRow(View view, int position) {
        // Clears any row left checked by a popup menu before acting on the tap.
        clearListItemChecked();

		LibrarySearchAdapter.SearchListItem
			selectedItem = null;
		{
			LibrarySearchAdapter
				adapter = (LibrarySearchAdapter) mListView.getAdapter();
			selectedItem = (LibrarySearchAdapter.SearchListItem) adapter.getItem(position);
		}
		MediaItem media_item = selectedItem.getMediaItem();
		// A row without a MediaItem is ignored.
		if (media_item == null) {
			String message = "cannot get MediaItem of clicked position(" + position + ")";
			nolog.log();
			return;
		}
		Fragment fragment = null;
		int type = selectedItem.getItemType();
        // The first visible position and the top of the first visible child are saved; that top is
        // the pixel offset setSelectionFromTop reapplies later and is negative when the row is
        // partly scrolled off.
        m_display_position = mListView.getFirstVisiblePosition();
        m_display_position_margin = mListView.getChildAt(0).getTop();
		// Album
		if (type == 0) {
			Bundle bundle = new Bundle();
			bundle.putLong(AbsLibraryListFragment.PARAM_ALBUM_ID_KEY,
						media_item.getLong(MediaItemProperty.AlbumId));
			bundle.putString(AbsLibraryListFragment.PARAM_TITLE_KEY,
							Commons.emptyToUnknown(getActivity(),
									media_item.getString(MediaItemProperty.Album)));
			// Albums open TrackListFragment with the compilation flag set, the same arguments the
			// compilation branch passes.
			bundle.putBoolean(AbsLibraryListFragment.PARAM_IS_COMPILATION, true);
            bundle.putBoolean(AbsLibraryListFragment.PARAM_FROM_SEARCH_VIEW, true);
            // dbtype is 1 for the HDLibrary backend and 2 for MediaStore, telling the detail
            // fragment which source the result came from.
            bundle.putInt("com.obmelio.ru.musicplayer.dap.library.dbtype.KEY", getDBFlag());
            bundle.putBoolean(AbsLibraryListFragment.PARAM_IS_CREATE, true);
			fragment = TrackListFragment.getInstance(bundle);
            replaceFragment(this, (TrackListFragment)fragment);
		// Artist
		} else if (type == 1) {
			Bundle bundle = new Bundle();
			bundle.putLong(AbsLibraryListFragment.PARAM_ARTIST_ID_KEY,
						media_item.getLong(MediaItemProperty.ArtistId));
			bundle.putString(AbsLibraryListFragment.PARAM_TITLE_KEY,
						media_item.getString(MediaItemProperty.Artist));
			bundle.putBoolean(AbsLibraryListFragment.PARAM_IS_COMPILATION, true);
            bundle.putBoolean(AbsLibraryListFragment.PARAM_FROM_SEARCH_VIEW, true);
            bundle.putInt("com.obmelio.ru.musicplayer.dap.library.dbtype.KEY", getDBFlag());
            bundle.putBoolean(AbsLibraryListFragment.PARAM_IS_CREATE, true);
			fragment = ArtistAlbumsListFragment.getInstance(bundle);
            replaceFragment(this, (ArtistAlbumsListFragment)fragment);
		// Play single music.
		} else if (type == 2) {
            final LibrarySearchAdapter.SearchListItem
                final_item = selectedItem;
			IPlaylistPlayer
				player = mPlaylistListener.getPlaylistPlayer();
			// If the player reports that its queue is being edited, playback waits for the
			// overwrite confirmation dialog's listener; otherwise it starts at once.
			if((player != null) && player.isCurrentQueueEditing()){
				DialogInterface.OnClickListener
					listener = new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							startPlayActivity(final_item);
						}
					};
				// final_item is captured so the dialog's listener plays the row tapped, not
				// whatever the list holds when it runs.
				MusicAddQueueDialog.OverwriteQueueConfirmationDialog.create(view.getContext(),
						listener).show();
        } else {
				startPlayActivity(final_item);
			}
		// Playlist
		} else if (type == 3) {
			Bundle bundle = new Bundle();
			bundle.putLong(AbsLibraryListFragment.PARAM_PLAYLIST_ID_KEY,
						media_item.getLong(MediaItemProperty.PlaylistID));
			bundle.putString(AbsLibraryListFragment.PARAM_TITLE_KEY,
						media_item.getString(MediaItemProperty.Playlist));
            bundle.putBoolean(AbsLibraryListFragment.PARAM_FROM_SEARCH_VIEW, true);
			bundle.putBoolean(AbsLibraryListFragment.PARAM_IS_EDITABLE, false);
            bundle.putInt("com.obmelio.ru.musicplayer.dap.library.dbtype.KEY", getDBFlag());
            bundle.putBoolean(AbsLibraryListFragment.PARAM_IS_CREATE, true);
			fragment = PlaylistContentsFragment.getInstance(bundle);
            replaceFragment(this, (PlaylistContentsFragment)fragment);
		// Genre
		} else if (type == 4) {
			Bundle bundle = new Bundle();
			bundle.putLong(AbsLibraryListFragment.PARAM_GENRE_ID_KEY,
						media_item.getLong(MediaItemProperty.GenreId));
			bundle.putString(AbsLibraryListFragment.PARAM_TITLE_KEY,
							Commons.emptyToUnknown(getActivity(),
									media_item.getString(MediaItemProperty.Genre)));
            bundle.putBoolean(AbsLibraryListFragment.PARAM_FROM_SEARCH_VIEW, true);
            bundle.putInt("com.obmelio.ru.musicplayer.dap.library.dbtype.KEY", getDBFlag());
			fragment = ArtistsListFragment.getInstance(bundle);
            bundle.putBoolean(AbsLibraryListFragment.PARAM_IS_CREATE, true);
            replaceFragment(this, (ArtistsListFragment)fragment);
		// Compilation
		} else if (type == 5) {
			Bundle bundle = new Bundle();
			bundle.putLong(AbsLibraryListFragment.PARAM_ALBUM_ID_KEY,
						media_item.getLong(MediaItemProperty.AlbumId));
			bundle.putString(AbsLibraryListFragment.PARAM_TITLE_KEY,
							Commons.emptyToUnknown(getActivity(),
									media_item.getString(MediaItemProperty.Album)));
			bundle.putBoolean(AbsLibraryListFragment.PARAM_IS_COMPILATION, true);
            bundle.putBoolean(AbsLibraryListFragment.PARAM_FROM_SEARCH_VIEW, true);
			bundle.putInt("com.obmelio.ru.musicplayer.dap.library.dbtype.KEY", getDBFlag());
            bundle.putBoolean(AbsLibraryListFragment.PARAM_IS_CREATE, true);
			fragment = TrackListFragment.getInstance(bundle);
            replaceFragment(this, (TrackListFragment)fragment);
		// Composer
		} else if (type == 6) {
			Bundle bundle = new Bundle();
			bundle.putLong(AbsLibraryListFragment.PARAM_COMPOSER_ID_KEY,
						media_item.getLong(MediaItemProperty.ComposerId));
			bundle.putString(AbsLibraryListFragment.PARAM_TITLE_KEY,
							Commons.emptyToUnknown(getActivity(),
									media_item.getString(MediaItemProperty.Composer)));
            bundle.putBoolean(AbsLibraryListFragment.PARAM_FROM_SEARCH_VIEW, true);
            bundle.putInt("com.obmelio.ru.musicplayer.dap.library.dbtype.KEY", getDBFlag());
            bundle.putBoolean(AbsLibraryListFragment.PARAM_IS_CREATE, true);
			// Composers open ArtistAlbumsListFragment keyed by the composer id.
			fragment = ArtistAlbumsListFragment.getInstance(bundle);
            replaceFragment(this, (ArtistAlbumsListFragment)fragment);
		// AlbumArtist
		} else if (type == 7) {
			// Album artists pass only their id and dbtype, without a title, the search-origin flag
			// or the create flag.
			Bundle bundle = new Bundle();
			bundle.putLong(AbsLibraryListFragment.PARAM_ALBUM_ARTIST_ID_KEY,
						media_item.getLong(MediaItemProperty.AlbumArtistId));
            bundle.putInt("com.obmelio.ru.musicplayer.dap.library.dbtype.KEY", getDBFlag());
			fragment = ArtistAlbumsListFragment.getInstance(bundle);
			replaceFragment(this, (ArtistAlbumsListFragment)fragment);
		}
	}

	/**
	 * Replace the content with the given list fragment.
	 */
    private void replaceFragment(LibrarySearchFragment current_fragment, AbsLibraryListFragment new_fragment){
        // The fling listener lets the new fragment report a fling pop back to this one for
        // onCreateAnimation.
        new_fragment.setPopFragmentByFlingListener(mOnPopFragmentByFlingListener);
        FragmentManager
            manager = getActivity().getSupportFragmentManager();
        FragmentTransaction
            transaction = manager.beginTransaction();
        // Push animations are used when entering and leaving, and pop animations when Back returns
        // here; onCreateAnimation swaps the entering one after a fling.
        transaction.setCustomAnimations(R.anim.fragment_push_enter, R.anim.fragment_push_exit,
            R.anim.fragment_pop_enter, R.anim.fragment_pop_exit);
        transaction.replace(R.id.content_fragment,
                new_fragment);
    // The back stack entry lets Back return here; this fragment's view is then recreated and
    // onViewCreated restores the cached results.
    transaction.addToBackStack("search_root_back_stack_state");
    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    transaction.commit();
    // Runs the committed transaction now rather than on a later pass of the main loop.
    manager.executePendingTransactions();
    }

	/**
	 * Start activity of music player.
	 */
	private final void openMusicPlayer(){
		// The host activity supplies the player intent. FLAG_ACTIVITY_CLEAR_TOP closes activities
		// above an existing instance of the target, and IS_LIST_SELECT marks the start as coming
		// from a list selection.
		Context context = getContext();
		Intent intent = null;

		if(context instanceof IStartPlayerActivity){
			intent = ((IStartPlayerActivity) context).getPlayerActivityIntent();
		}
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(PlayerConst.IS_LIST_SELECT, true);
		startActivity(intent);
	}

	/*
	 * Implement of AddPlaylistDialogFragment.OnSelectedPlaylist. 
	 */

	/**
	 * Callback method from the playlist selection dialog.
	 */
	@Override
	public void onSelectedPlaylist(final Long playlist_id, final String playlistName, final Bundle arguments) {
		// Receives the playlist chosen in the dialog together with the Bundle that addToPlaylist
		// built. For every type except playlists, all id parameters read by getDBParam and the
		// order string are passed to addContentsToPlaylist, and addToPlaylist puts only the key
		// for the row's type into the bundle. A playlist row (type 3) is copied by its own id.
		HDLibrary library = HDLibrary.getSharedLibrary();
		// Get parameter from argument.
		int sectionType = arguments.getInt(PARAM_SECTION_TYPE_KEY);
		Long albumId = AbsLibraryListFragment.getDBParam(arguments, AbsLibraryListFragment.PARAM_ALBUM_ID_KEY);
		Long artistId = AbsLibraryListFragment.getDBParam(arguments, AbsLibraryListFragment.PARAM_ARTIST_ID_KEY);
		Long contentId = AbsLibraryListFragment.getDBParam(arguments, AbsLibraryListFragment.PARAM_CONTENT_ID_KEY);
		Long sectionId = AbsLibraryListFragment.getDBParam(arguments, AbsLibraryListFragment.PARAM_PLAYLIST_ID_KEY);
		Long genreId = AbsLibraryListFragment.getDBParam(arguments, AbsLibraryListFragment.PARAM_GENRE_ID_KEY);
		Long composerId = AbsLibraryListFragment.getDBParam(arguments, AbsLibraryListFragment.PARAM_COMPOSER_ID_KEY);
		Long albumArtistId = AbsLibraryListFragment.getDBParam(arguments, AbsLibraryListFragment.PARAM_ALBUM_ARTIST_ID_KEY);
		String orderByStr = arguments.getString(PARAM_ORDER_BY_KEY);
        AddPlaylistCompletedMessage
            callback = new AddPlaylistCompletedMessage(getContext(), playlistName);
        // Add.
		if (sectionType != 3) {
			library.addContentsToPlaylist(playlist_id.longValue(), contentId, albumId, artistId, albumArtistId, genreId, composerId,
				null, orderByStr, callback);
		} else {
			// sectionId is unboxed here, so type 3 relies on addToPlaylist having put
			// PARAM_PLAYLIST_ID_KEY.
			library.addContentsToPlaylist(playlist_id.longValue(), sectionId.longValue(), callback);
		}
	}

    /**
     * The last query text. Setting it before the view is created seeds the search box, because
     * onCreateView sets it as the query.
     */
    public String getPrevSearch() {
         return m_prev_search;
     }
    public void setPrevSearch(String text) {
         m_prev_search = text;
     }

    /**
     * Runs one popup choice for the row at position and returns true if the menu id was handled.
     * Songs (type 2) go straight to the player, playlists (type 3) load their contents first
     * through addContentsListToQueueList, and other types ignore the queue items. Without a player
     * nothing runs, not even delete or add to playlist.
     */
    private boolean onMenuItemSelected(int position, MenuItem menuItem) {
        IPlaylistPlayer
            player = mPlaylistListener.getPlaylistPlayer();
        if(player == null){
            nolog.log();
            return false;
        }

        int menuItemId = menuItem.getItemId();
        LibrarySearchAdapter.SearchListItem
            selectedItem = null;
        {
            LibrarySearchAdapter
                adapter = (LibrarySearchAdapter) mListView.getAdapter();
            selectedItem = (LibrarySearchAdapter.SearchListItem) adapter.getItem(position);
        }
        int type = selectedItem.getItemType();
        MediaItem media_item = selectedItem.getMediaItem();
        switch (menuItemId) {
            case R.id.library_list_menu_delete:
                showRemoveDialogAt(position);
                break;
            case R.id.library_list_menu_play_next:
                if (type == 2) {
                    player.insertPlayNext(media_item);
                } else if (type == 3){
                    addContentsListToQueueList(position, menuItemId);
                }
                break;
            case R.id.library_list_menu_add_queue:
                if (type == 2) {
                    player.addLastQueue(media_item);
                } else if (type == 3){
                    addContentsListToQueueList(position, menuItemId);
                }
                break;
            case R.id.library_list_menu_replace_queue:
                if (type == 2) {
                    player.replaceQueue(media_item);
                } else if (type == 3){
                    addContentsListToQueueList(position, menuItemId);
                }
                break;
            case R.id.library_list_menu_add_playlist:
                addToPlaylist(media_item, type);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Finds the tapped song in its album's track list by ContentID and starts the player at that
     * index; album ids 11, 12, 13 with 12 tapped give index 1. A null list or an id not found
     * leaves playback unchanged.
     */
    private void callbackForMusic(MediaItemList items, long contentIdByArgument) {
        int index = -1;
        if(items == null){
            nolog.log();
            return;
        }
        try{
            // Only the scan holds the read lock; setPlaylist receives the list after the lock is
            // released.
            items.rdLock();
            int length = items.getLength();
            for (int i = 0; i < length; i++) {
                MediaItem item = items.get(i);
                if (item != null) {
                    long contentIdByItems = item.getLong(MediaItemProperty.ContentID);
                    if (contentIdByArgument == contentIdByItems) {
                        index = i;
                        break;
                    }
                }
            }
        }finally{
            items.unlock();
        }
        if (index >= 0) {
            IPlaylistPlayer
                player = mPlaylistListener.getPlaylistPlayer();
            if (player != null) {
                player.setPlaylist(items, index);
                openMusicPlayer();
            }
            nolog.log();
        }
    }

    /**
     * Load the album of the selected song and start playing it from that song.
     */
    private void startPlayActivity(LibrarySearchAdapter.SearchListItem selectedItem) {
        // Plays a song within its album: it queries all tracks of the song's album, and on
        // completion callbackForMusic picks the tapped track. The query replaces mAsyncHandler,
        // the same field the search chain uses.
        if (selectedItem == null) {
            nolog.log();
            return;
        }
        MediaItem media_item = selectedItem.getMediaItem();
        if (media_item == null) {
            nolog.log();
            return;
        }
        final long contentId = media_item.getLong(MediaItemProperty.ContentID);
        final long albumId = media_item.getLong(MediaItemProperty.AlbumId);
        IQueryListener listener = new IQueryListener() {
            @Override
            public MediaItem onConvertItem(Cursor cursor) {
                long songId = cursor.getLong(0);
                String title = cursor.getString(1);
                String songArtistName = cursor.getString(2);
                String albumName = cursor.getString(3);
                String titleKey = cursor.getString(4);
                long duration = cursor.getLong(5);
                String mime = cursor.getString(6);
                String data = cursor.getString(7);
                long size = cursor.getLong(8);
                String composerName = cursor.getString(9);
                int year = cursor.getInt(10);
                long songAlbumId = cursor.getLong(11);

                MediaItem item = new MediaItem();
                item.setString(MediaItemProperty.ContentTitle, title);
                item.setString(MediaItemProperty.ContentTitleSection, titleKey);
                item.setString(MediaItemProperty.Alias, title);
                item.setString(MediaItemProperty.Artist, songArtistName);
                item.setString(MediaItemProperty.Album, albumName);
                item.setLong(MediaItemProperty.AlbumId, songAlbumId);
                item.setLong(MediaItemProperty.Duration, duration / 1000);
                item.setString(MediaItemProperty.MimeType, mime);
                item.setString(MediaItemProperty.FilePath, data);
                item.setString(MediaItemProperty.AlbumArtFilePath, getAlbumArtFilePath(songAlbumId));
                item.setLong(MediaItemProperty.FileSize, size);
                item.setString(MediaItemProperty.Composer, composerName);
                item.setLong(MediaItemProperty.Year, year);
                item.setLong(MediaItemProperty.StartTime, 0);
                item.setLong(MediaItemProperty.StopTime, 0);
                item.setLong(MediaItemProperty.ContentID, songId);
                return item;
            }

            @Override
            public void onQueryComplete(final MediaItemList items) {
                // callbackForMusic runs through mHandler, and it is what starts the player
                // activity.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callbackForMusic(items, contentId);
                    }
                });
            }

            @Override
            public void onQueryFail(int error) {
            }

            @Override
            public AsyncOperation onStartQuery(HDLibrary library,
                                               IHDLibraryCallback handler) {
                return library.getAlbumContentsAsync(Long.valueOf(albumId), null, null, null, null, null,
                    Long.valueOf(1L), handler);
            }

            @Override
            public void onStartQuery(AsyncQueryHandler handler) {
                // The album id is a long taken from the item, so it is concatenated into the
                // selection; with no sort order given, rows come in the provider's default order.
                String selectStr = AudioColumns.ALBUM_ID + "=" + albumId;
                handler.startQuery(0,
                    null,
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    kSongItemProjection,
                    selectStr,
                    null,
                    null);
            }

            @Override
            public void onStartQuery(AsyncTask<Void, Void, MediaItemList> task) {
            }
        };
        if (mSearchDbFlag) {
            mAsyncHandler = new AsyncHandler(getActivity().getContentResolver(), listener);
        } else {
            mAsyncHandler = new AsyncHandler(HDLibrary.getSharedLibrary(), listener);
        }
    }

    /**
     * Returns 2 in MediaStore mode and 1 otherwise; this is the dbtype value put into every detail
     * fragment's Bundle.
     */
    private int getDBFlag() {
        int return_value = 1;
        if (mSearchDbFlag) {
            return_value = 2;
        }
        return return_value;
    }


	/**
	 * Get file path of the art work from external storage.
	 * 
	 * @param artwork_id
	 * @return path of file.
	 */
	private String getAlbumArtFilePath(long artwork_id) {
		// Queries the media provider's albumart URI for the given album id and returns the string
		// in column 1 of the first row. It returns an empty string when there is no cursor, no row
		// or the query throws, and closes the cursor on every path.
		String file_path = "";
		Uri data_uri =
			Uri.parse("content://media/external/audio/albumart/" + artwork_id);
		Cursor cursor = getActivity().getContentResolver()
			.query(data_uri, null, null, null, null);
		try {
			if ((cursor != null) && cursor.moveToFirst()) {
				file_path = cursor.getString(1);
			}
		} catch (Exception e) { 
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return file_path;
	}

    /**
     * Keeps the row checked while its popup is open and unchecks it on dismiss. MediaStore mode
     * always uses the add-queue menu; library mode maps the section type through
     * getSelectedMenuId, and a result of 0 shows no popup.
     */
    private void showMenuDialog(View gripView, final int targetPosition){
        LibrarySearchAdapter.SearchListItem
            selectedItem = (LibrarySearchAdapter.SearchListItem) ((LibrarySearchAdapter) mListView.getAdapter())
                .getItem(targetPosition);
        mListView.setItemChecked(targetPosition, true);
        int
            menuId = 0;
        {
            int
                menuItemType = selectedItem.getItemType();
            if(mSearchDbFlag){
                menuId = R.menu.popup_library_list_add_queue;
            }else{
                menuId = getSelectedMenuId(menuItemType);
            }
        }
        if(menuId == 0){
            return;
        }else{
            PopupMenu
                menu = new PopupMenu(getActivity(), gripView);
            menu.inflate(menuId);
            menu.setOnDismissListener(new PopupMenu.OnDismissListener(){

                @Override
                public void onDismiss(PopupMenu menu){
                    mListView.setItemChecked(targetPosition, false);
                }
            });
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                @Override
                public boolean onMenuItemClick(final MenuItem item){
                    // Replace queue while the player's queue is being edited goes through the
                    // overwrite confirmation; every other choice runs onMenuItemSelected at once.
                    if(item.getItemId() == R.id.library_list_menu_replace_queue){
                        IPlaylistPlayer
                            player = mPlaylistListener.getPlaylistPlayer();
                        if((player != null) && player.isCurrentQueueEditing()){
                            DialogInterface.OnClickListener
                                listener = new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which){
                                        onMenuItemSelected(targetPosition, item);
                                    }
                                };
                            MusicAddQueueDialog.OverwriteQueueConfirmationDialog.create(getActivity(),
                                    listener).show();
                            // Returning true marks the click handled, and the action itself runs
                            // from the dialog's listener.
                            return true;
                        }
                    }
                    return onMenuItemSelected(targetPosition, item);
                }
            });
            menu.show();
        }
    }

    /**
     * Builds the Bundle for the playlist dialog: the section type, the one id key that names the
     * row's contents and, for album, artist, genre, compilation, composer and album-artist rows,
     * an order string. Compilations reuse the album key and order, and album artists reuse the
     * artist order. A null item shows no dialog.
     */
    private void addToPlaylist(MediaItem item, int type) {
        if (item == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt(PARAM_SECTION_TYPE_KEY, type);
        switch (type) {
            case 0:
                bundle.putLong(AbsLibraryListFragment.PARAM_ALBUM_ID_KEY,
                    item.getLong(MediaItemProperty.AlbumId));
                bundle.putString(PARAM_ORDER_BY_KEY, AbsLibraryListFragment.ADD_PLAYLIST_ALBUM_ORDER);
                break;
            case 1:
                bundle.putLong(AbsLibraryListFragment.PARAM_ARTIST_ID_KEY,
                    item.getLong(MediaItemProperty.ArtistId));
                bundle.putString(PARAM_ORDER_BY_KEY, AbsLibraryListFragment.ADD_PLAYLIST_ARTIST_ORDER);
                break;
            case 2:
                bundle.putLong(AbsLibraryListFragment.PARAM_CONTENT_ID_KEY,
                    item.getLong(MediaItemProperty.ContentID));
                break;
            case 3:
                bundle.putLong(AbsLibraryListFragment.PARAM_PLAYLIST_ID_KEY,
                    item.getLong(MediaItemProperty.PlaylistID));
                break;
            case 4:
                bundle.putLong(AbsLibraryListFragment.PARAM_GENRE_ID_KEY,
                    item.getLong(MediaItemProperty.GenreId));
                bundle.putString(PARAM_ORDER_BY_KEY, AbsLibraryListFragment.ADD_PLAYLIST_GENRE_ORDER);
                break;
            case 5:
                bundle.putLong(AbsLibraryListFragment.PARAM_ALBUM_ID_KEY,
                    item.getLong(MediaItemProperty.AlbumId));
                bundle.putString(PARAM_ORDER_BY_KEY, AbsLibraryListFragment.ADD_PLAYLIST_ALBUM_ORDER);
                break;
            case 6:
                bundle.putLong(AbsLibraryListFragment.PARAM_COMPOSER_ID_KEY,
                    item.getLong(MediaItemProperty.ComposerId));
                bundle.putString(PARAM_ORDER_BY_KEY, AbsLibraryListFragment.ADD_PLAYLIST_COMPOSER_ORDER);
                break;
            case 7:
                bundle.putLong(AbsLibraryListFragment.PARAM_ALBUM_ARTIST_ID_KEY,
                    item.getLong(MediaItemProperty.AlbumArtistId));
                bundle.putString(PARAM_ORDER_BY_KEY, AbsLibraryListFragment.ADD_PLAYLIST_ARTIST_ORDER);
                break;
            default:
                break;
        }
        showAddPlaylistDialog(bundle);
    }

    /**
     * The dialog is shown through the child fragment manager with its own back stack entry, so
     * Back pops that entry.
     */
    private void showAddPlaylistDialog(final Bundle bundle){
        FragmentManager
            manager = getChildFragmentManager();
        FragmentTransaction
            transaction = manager.beginTransaction();
        transaction.addToBackStack("PopbackStack_FirstDialog");
        AddPlaylistDialogFragment.get(bundle)
            .show(transaction, "AddPlaylistDialogFragment");
    }
    
    /**
     * Loads a playlist's contents and applies a queue action to them. Items with an empty FilePath
     * are dropped first: three tracks, one without a path, send two to the player. An empty
     * result, before or after filtering, shows a no-data warning titled after the chosen action.
     */
    private void addContentsListToQueueList(int mListPosition, final int menuId) {
        long seletedPlaylistId = getPlaylistIdbyPosition(mListPosition);
        // -1 is getPlaylistIdbyPosition's sentinel for a row that yields no playlist id.
        if (seletedPlaylistId == -1L) {
            return;
        }
        final IPlaylistPlayer player = mPlaylistListener.getPlaylistPlayer();
        if (player == null) {
            return;
        }
        HDLibrary library = HDLibrary.getSharedLibrary();
        final Handler handler = new Handler(getContext().getMainLooper());
        IHDLibraryCallback callback = new IHDLibraryCallback() {
            @Override
            public void callback(int errorCode, final MediaItemList items) {
                // A missing or empty list skips the player; the warning is posted to the main
                // looper before fragments are touched.
                if (items == null || items.getLength() == 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogFragment warningDialog = DirectoryEntryListFragment.NoDataWarningDialog.get(getMenuTitleRes(menuId));
                            FragmentTransaction transaction = getFragmentManager()
                                .beginTransaction();
                            transaction.add(warningDialog, "NoDataWarningDialog");
                            // commitAllowingStateLoss lets the warning be added even after the
                            // activity's state was saved.
                            transaction.commitAllowingStateLoss();
                        }
                    });
                } else {
                    MediaItemList filterdItems = new MediaItemList();
                    try{
                        items.rdLock();
                        for (int i = 0, len = items.getLength(); i < len; i++) {
                            MediaItem item = items.get(i);
                            String playback = "";
                            if (item != null) {
                                playback = item.getString(MediaItemProperty.FilePath);
                            }
                            // A null item keeps the empty path, so it is filtered out like a row
                            // without a file.
                            if (!playback.isEmpty()) {
                                filterdItems.addItem(item);
                            }
                        }
                    }finally{
                        items.unlock();
                    }
                    if (filterdItems.getLength() != 0) {
                        // Only the three queue menu ids act; any other id does nothing.
                        switch (menuId) {
                            case R.id.library_list_menu_play_next:
                                player.insertPlayNext(filterdItems);
                                break;
                            case R.id.library_list_menu_add_queue:
                                player.addLastQueue(filterdItems);
                                break;
                            case R.id.library_list_menu_replace_queue:
                                player.replaceQueue(filterdItems);
                                break;
                            
                        }
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DialogFragment warningDialog = DirectoryEntryListFragment.NoDataWarningDialog
                                    .get(getMenuTitleRes(menuId));
                                FragmentTransaction transaction = getFragmentManager()
                                    .beginTransaction();
                                transaction.add(warningDialog, "NoDataWarningDialog");
                                transaction.commitAllowingStateLoss();

                            }
                        });
                    }
                }
                // Reached on both branches, after the result has been handled.
                hideLoadPlaylistContentsProgressDialog();
            }
        };
        // The progress dialog object is created before the load starts and released in the
        // callback.
        showLoadPlaylistContentsProgressDialog();
        library.getPlaylistContentsAsync(seletedPlaylistId, callback);
    }

    /**
     * Returns the PlaylistID of the row at position, or -1 when the list, adapter, position or
     * MediaItem is missing; a position out of range, such as 10 in a list of 10 rows, gives -1.
     */
    private long getPlaylistIdbyPosition(int position) {
        ListView mListView = this.mListView;
        if (mListView == null) {
            return -1L;
        }
        ListAdapter adapter = mListView.getAdapter();
        if (adapter == null) {
            return -1L;
        }
        if (position >= 0 && position < adapter.getCount()) {
            LibrarySearchAdapter.SearchListItem item = (LibrarySearchAdapter.SearchListItem) adapter.getItem(position);
            MediaItem mediaItem = item.getMediaItem();
            if (mediaItem == null) {
                String message = "cannot get MediaItem from selected position(" + position + ")";
                nolog.log();
                return -1L;
            }
            return mediaItem.getLong(MediaItemProperty.PlaylistID);
        } else {
            return -1L;
        }
    }

    /**
     * Creates a progress dialog only when none is held; a failure to create one prints the stack
     * trace and leaves the field null.
     */
    private void showLoadPlaylistContentsProgressDialog() {
        if (mLoadPlaylistContentsProgressDialog == null) {
            try {
                mLoadPlaylistContentsProgressDialog = new LoadProgressDialog(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
                mLoadPlaylistContentsProgressDialog = null;
            }
        }
    }

    /**
     * Drops the held progress dialog reference.
     */
    private void hideLoadPlaylistContentsProgressDialog() {
        if (mLoadPlaylistContentsProgressDialog != null) {
            mLoadPlaylistContentsProgressDialog = null;
        }
    }
    /**
     * Removes a row from the visible list, first turning the list position into an adapter index
     * by subtracting header views; position 3 with one header removes index 2. A DragSortListView
     * removes the row itself, otherwise the adapter drops it and is notified.
     */
    protected final void removeChildRow(int position){
        String message = "removeChildRow(" + position + ")";
        nolog.log();
        ListView
            listView = mListView;
        {
            int
                resendPosition = position - mListView.getHeaderViewsCount();
            if(listView instanceof DragSortListView){
                ((DragSortListView) listView).removeItem(resendPosition);
            }else{
                ((AbsLibraryListAdapter) mListView.getAdapter()).removeItemAt(resendPosition);
                ((AbsLibraryListAdapter) mListView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Removes the row from view, then deletes its data; it returns false, so showRemoveDialogAt
     * does not pop the back stack.
     */
    private boolean onCommitRemovedAt(int position){
        removeChildRow(position);
        deleteMediaItem(position);
        return false;
    }

    /**
     * Deletes the row's album, artist, song, playlist or album artist from HDLibrary by id;
     * genres, compilations and composers have no case and nothing is deleted for them.
     */
    private void deleteMediaItem(int position) {
        HDLibrary library = HDLibrary.getSharedLibrary();
        LibrarySearchAdapter.SearchListItem item = (LibrarySearchAdapter.SearchListItem) ((LibrarySearchAdapter) mListView
            .getAdapter()).getItem(position);
        int type = item.getItemType();
        MediaItem mediaItem = item.getMediaItem();
        if (mediaItem == null) {
            String message = "cannot delete item(position(=" + position + ")).";
            nolog.log();
            return;
        }
        // The callback ignores success and error code; either way the last search is rerun on the
        // main looper to refresh the list.
        final Handler handler = new Handler(getContext().getMainLooper());
        IHDLibraryExecuteCallback callback = new IHDLibraryExecuteCallback() {
            @Override
            public void callback(boolean isSuccess, int errorCode) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        searchLibrary(m_prev_search);
                    }
                });
            }
        };
        switch (type) {
            case 0:
                library.deleteAlbumAsync(Long.valueOf(mediaItem.getLong(MediaItemProperty.AlbumId)),
                    callback);
                break;
            case 1:
                library.deleteArtistAsync(Long.valueOf(mediaItem.getLong(MediaItemProperty.ArtistId)),
                    callback);
                break;
            case 2:
                library.deleteContentAsync(Long.valueOf(mediaItem.getLong(MediaItemProperty.ContentID)),
                    callback);
                break;
            case 3:
                library.deletePlaylistAsync(Long.valueOf(mediaItem.getLong(MediaItemProperty.PlaylistID)),
                    callback);
                break;
            case 7:
                library.deleteAlbumArtistAsync(Long.valueOf(mediaItem.getLong(MediaItemProperty.AlbumArtistId)),
                    callback);
                break;
        }
    }

    /**
     * Maps a section type to a popup menu resource: playlists and songs share one, genres,
     * compilations and composers another, and albums, artists and album artists a third. Any other
     * type gives 0, which showMenuDialog treats as no popup.
     */
    private int getSelectedMenuId(int type) {
        switch (type) {
            case 3:
                return R.menu.popup_library_list_add_queue_and_delete;
            case 4:
                return R.menu.popup_library_list_add_playlist;
            case 6:
                return R.menu.popup_library_list_add_playlist;
            case 5:
                return R.menu.popup_library_list_add_playlist;
            case 0:
                return R.menu.popup_library_list_delete;
            case 1:
                return R.menu.popup_library_list_delete;
            case 2:
                return R.menu.popup_library_list_add_queue_and_delete;
            case 7:
                return R.menu.popup_library_list_delete;
        }
        return 0;
    }

    /**
     * Title string for the no-data warning, chosen by the queue action that found nothing; any
     * other menu id gives 0.
     */
    private int getMenuTitleRes(int menuId) {
        switch (menuId) {
            case R.id.library_list_menu_add_queue:
                return R.string.ONKSetQueueDialogAddedEndOfQueueButtonTitle;
            case R.id.library_list_menu_play_next:
                return R.string.ONKSetQueueDialogPlayNextButtonTitle;
            case R.id.library_list_menu_replace_queue:
                return R.string.ONKSetQueueDialogReplaceQueueButtonTitle;
        }
        return 0;
    }

    /**
     * Uses the standard delete title and message strings.
     */
    private void showRemoveDialogAt(final int position){
        showRemoveDialogAt(position,
            getString(R.string.ONKFileDeleteTitle),
            getString(R.string.ONKContentDeleteMessage));
    }

    /**
     * On OK, the row is removed and deleted, then ACTION_DELETED_CONTENTS is sent with
     * sendBroadcastSync, so registered receivers, this fragment's own included, run before onClick
     * continues; this fragment's receiver clears m_cache. Cancel only closes the dialog.
     */
    protected final void showRemoveDialogAt(final int position, String title, String message){
        new AlertDialog.Builder(getActivity())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which){
                    boolean
                    result = onCommitRemovedAt(position);
                    Intent
                        intent = new Intent(AbsLibraryListFragment.ACTION_DELETED_CONTENTS);
                    LocalBroadcastManager
                        .getInstance(LibrarySearchFragment.this.getActivity())
                            .sendBroadcastSync(intent);
                    if(result){
                        popListFragment();
                    }
                }
            }).setNegativeButton(android.R.string.cancel, null).create().show();
    }

    /**
     * Public so the click handler can be reinstalled; onCreateView calls it after setting the
     * adapter.
     */
    public void setListItemClickListener() {
        mListView.setOnItemClickListener(makeListItemClickListener());
    }
    private AdapterView.OnItemClickListener makeListItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView,
                    View view,
                    int position,
                    long id) {
                clickListRow(view, position);
            }
        };
    }

    /**
     * Acts only when at least one row is checked: the checked-position array is cleared directly,
     * then setItemChecked is called with INVALID_POSITION.
     */
    private void clearListItemChecked(){
        if((mListView != null))
        {
            if((mListView.getCheckedItemCount() > 0)){
                // Clear all checked.
                mListView.getCheckedItemPositions().clear();
                mListView.setItemChecked(AdapterView.INVALID_POSITION, true);
            }
        }
    }

    /**
     * Pops one back stack entry, only if there is one.
     */
    private final void popListFragment(){
        FragmentManager
            manager = getActivity().getSupportFragmentManager();
        if((manager != null) && (manager.getBackStackEntryCount() > 0)){
            manager.popBackStack();
        }
    }

    /**
     * Paired with registerDataSetObserver in onPause and onResume; both do nothing while the list
     * or its adapter is null.
     */
    private void unregisterDataSetObserver(){
        ListView
            listView = mListView;
        if(listView != null){
            ListAdapter
                adapter = listView.getAdapter();
            if(adapter != null){
                adapter.unregisterDataSetObserver(mObserver);
            }
        }
    }
    private void registerDataSetObserver(){
        ListView
            listView = mListView;
        if(listView != null){
            ListAdapter
                adapter = listView.getAdapter();
            if(adapter != null){
                adapter.registerDataSetObserver(mObserver);
            }
        }
    }

    /**
     * Listens only for ACTION_DELETED_CONTENTS; onResume and onDestroy manage the registration.
     */
    private void registerLibraryListReceiver(){
        LocalBroadcastManager
            local = LocalBroadcastManager.getInstance(getActivity());
        if(local != null){
            IntentFilter
                filter = new IntentFilter();
            filter.addAction(AbsLibraryListFragment.ACTION_DELETED_CONTENTS);
            local.registerReceiver(mLocalBroadcastReceiver, filter);
        }
    }

    private void unregisterLibraryListReceiver(){
        LocalBroadcastManager
            local = LocalBroadcastManager.getInstance(getActivity());
        if(local != null){
            local.unregisterReceiver(mLocalBroadcastReceiver);
        }
    }

    /**
     * A deletion broadcast from any list fragment clears the cached result, so the next onResume
     * searches again; a null intent is ignored and other actions change no state.
     */
    private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent){
            if(intent == null) return;
            String action = intent.getAction();
            if(AbsLibraryListFragment.ACTION_DELETED_CONTENTS.equalsIgnoreCase(action)){
                m_cache.clear();
            }
            else{
                String message = "unsupported action(" + action + ")";
                nolog.log();
            }
        }
    };
}
