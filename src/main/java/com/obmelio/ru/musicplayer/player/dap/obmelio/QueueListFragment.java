/*
 * A fragment shows the player's current queue in a drag-sortable list. Tapping a row jumps
 * playback to that track; edit mode lets the user reorder or delete rows, and the queue can be
 * saved as a named playlist. The service binding starts in onCreate, and once onServiceConnected
 * supplies the IPlaylistPlayer, setQueueList copies the queue into the inner adapter's RowItem
 * list and records the current track. Drops and removals go through the adapter, which changes its
 * rows and the service's queue at the same positions. The player callback and data-set observer
 * are added on resume and removed on pause, and the binding is released in onDestroy.
 */
package com.obmelio.ru.musicplayer.player.dap.obmelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.obmelio.HDLibrary;
import com.obmelio.IMusicPlayerCallback;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MediaItemProperty;
import com.obmelio.MediaItemUtils;
import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.library.AbsLibraryListFragment;
import com.obmelio.ru.musicplayer.library.LibraryListUtility;
import com.obmelio.ru.musicplayer.library.RowItem;
import com.obmelio.ru.musicplayer.playlist.AddPlaylistCompletedMessage;
import com.obmelio.ru.musicplayer.service.IPlayerService;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.util.BindServiceUtil;
import com.obmelio.ru.musicplayer.util.Commons;
import com.obmelio.ru.musicplayer.util.PlayerCommon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.nolog;

public class QueueListFragment extends Fragment implements ServiceConnection {
	private final static String TAG = QueueListFragment.class.getSimpleName();

	/**
	 * Queue position of the current track, read from the queue by setQueueList and -1 before that;
	 * used to scroll that row to the top of the list.
	 */
	private int mCurrentMusicIndex = -1;
	private DragSortListView m_list_view;
	private IPlaylistPlayer mBinder;
	private QueueListAdapter m_list_adapter;
	private TextView m_txt_view_save_playlist;
	private TextView m_txt_view_edit_playlist;
	private TextView m_txt_view_complete_playlist;
	/**
	 * True from an edit click until the done click; it decides which buttons show and is copied
	 * into the adapter's own flag.
	 */
	private boolean mIsEditNow = false;
	/**
	 * Raised by the remove listener and cleared by the observer's next onChanged; while raised,
	 * playerTrackChanged skips its refresh. When the observer is registered, the notify that
	 * follows each removal clears it again at once.
	 */
	private AtomicBoolean mIsRemoving = new AtomicBoolean(false);
	/**
	 * Holds the result of the bind call and is set again on connect; onDestroy unbinds only when
	 * it is true.
	 */
	private boolean mIsBound = false;
	/**
	 * Lets onServiceConnected touch views only after they exist, since the connection may arrive
	 * before or after onCreateView.
	 */
	private boolean mIsViewCreated = false;

	/**
	 * Registered on the adapter only between onResume and onPause; its one job is to drop the
	 * removal flag on the first change notice.
	 */
	DataSetObserver mObserver = new DataSetObserver(){

		@Override
		public void onChanged() {
			if(mIsRemoving.get()){
				mIsRemoving.set(false);
			}

		}

		@Override
		public void onInvalidated() {

		}

	};

	/**
	 * Shared by onResume and by onServiceConnected when the view exists. changeButtonEnable reads
	 * the adapter's count, so the adapter from onCreateView must already exist.
	 */
	private void refreshOnResume(){
		registerMusicPlayerCallback();
		changeButtonEnable();
	}

	private IMusicPlayerCallback mMusicPlayerCallback = new IMusicPlayerCallback() {
		// Codes 1 and 2 both refresh the list so the playing-row icon and numbering follow the
		// player; every other code is ignored.
		@Override
		public void callback(MusicPlayer player, int arg) {

			String log;
			switch(arg){
				case 1:
				case 2:
				{
					log = "music player track did chaged("+arg+")";
					nolog.d();

					playerTrackChanged();
				}
				break;

				default:
					break;
			}
		}
	};

	private DragSortListView.DropListener mDropListener = new DragSortListView.DropListener() {
		// Runs when a dragged row is released. move updates both the rows and the service queue
		// before the notify redraws the renumbered rows.
		@Override
		public void drop(int from, int to) {
			if(m_list_adapter == null) return;

			m_list_adapter.move(from, to);

			m_list_adapter.notifyDataSetChanged();
		}
	};

	private DragSortListView.RemoveListener mRemoveListener = new DragSortListView.RemoveListener() {

		@Override
		public void remove(int which) {
			if(m_list_adapter == null) return;

			m_list_adapter.remove(which);
			mIsRemoving.set(true);

			m_list_adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Binding starts here, before any view exists. If the service connects first, setQueueList in
	 * onCreateView fills the adapter; if it connects later, onServiceConnected does.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mIsBound = BindServiceUtil.bindToService(getContext(), this);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		if(nextAnim == 0) return null;

		Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
		anim.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				Commons.setAnimationNow(false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				onViewDidAppear();
			}

		});
		return anim;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.setGroupVisible(R.id.menu_invisible_queuelist, false);

		IPlayerActivity activity;
		try {
			activity = (IPlayerActivity) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(
					getActivity().toString() + " must implement IPlayerActivity");
		}
		activity.setActionBarIcon();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(
				R.layout.fragment_queue_list_dap_obmelio, container, false);

		m_list_view = (DragSortListView) v.findViewById(android.R.id.list);
		m_list_view.setSelector(getResources().getDrawable(R.drawable.selector_list_row_background));

		m_list_adapter = new QueueListAdapter(getActivity());

		// Fills the adapter now if the service is already connected; otherwise it returns at once
		// and onServiceConnected fills it later.
		setQueueList();
		m_list_view.setAdapter(m_list_adapter);
		// Dragging stays off until the edit button turns it on.
		m_list_view.setDragEnabled(false);

		m_list_view.setDropListener(mDropListener);
		// One controller serves as both float-view manager and touch listener, so it sees every
		// touch to find hits on the drag handle and the delete area.
		SectionController controller = new SectionController(m_list_view);
		m_list_view.setFloatViewManager(controller);
		m_list_view.setOnTouchListener(controller);
		m_list_view.setRemoveListener(mRemoveListener);

		m_txt_view_save_playlist = (TextView) v.findViewById(R.id.text_view_save_playlist);
		m_txt_view_save_playlist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveButtonPerformClick();
			}
		});

		m_txt_view_edit_playlist = (TextView) v.findViewById(R.id.text_view_edit_playlist);
		m_txt_view_edit_playlist.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				editButtonPerformClick(v);
			}
		});

		m_txt_view_complete_playlist = (TextView) v.findViewById(R.id.text_view_complete_playlist);
		m_txt_view_complete_playlist.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				doneButtonPerformClick(v);
			}
		});

		// キューリストアイテムのクリック
		m_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) {

				String err = "onItemClick("+arg2+")";
				nolog.d();
				if(m_list_adapter == null) return;
				// Taps are ignored in edit mode, where rows are only dragged or deleted.
				if(m_list_adapter.m_is_edit_now) return;

				/*
				 * 選択したアイテムを再生する.
				 */
				// MusicPlayerを取得.
				IPlaylistPlayer dmr = mBinder;
				if( dmr == null ){
					return;
				}
				ListView list = (ListView) arg0;
				int index = 0;
				RowItem row_item = (RowItem) list.getItemAtPosition(arg2);
				// The row's stored queue index is used rather than the list position; refleshIndex
				// keeps the two equal after every move or removal.
				index = row_item.getMediaItemListIndex();

				dmr.skipTo(index);
				dmr.play();
			}
		});

		return v;
	}

    @Override
    public void onDestroy() {
    	// The callback is removed again here in case onPause did not run with a binder. After
    	// unbinding, the flag is cleared so a second call does nothing.
    	unregisterMusicPlayerCallback();
    	if(mIsBound){
			BindServiceUtil.unbindFromService(getContext(), this);
    		mIsBound = false;
    	}

    	super.onDestroy();
		// Clears the shared animation flag even when the exit animation never reached its end.
		Commons.setAnimationNow(false);
    }

	@Override
	public void onPause() {
		super.onPause();
		// Mirrors onResume: the callback and observer exist only while the fragment is resumed.
		unregisterMusicPlayerCallback();
		if (m_list_adapter != null) {
			m_list_adapter.unregisterDataSetObserver(mObserver);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		IPlayerActivity activity;
		try {
			activity = (IPlayerActivity) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(
					getActivity().toString() + " must implement IPlayerActivity");
		}
		activity.changeJacketPiscureMaskColor(getResources().getColor(R.color.layout_color_001_alpha_57));

		refreshOnResume();

		if (m_list_adapter != null) {
			// The observer goes on before the notify, so that notify clears any removal flag left
			// over from before the pause.
			m_list_adapter.registerDataSetObserver(mObserver);
			m_list_adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder obj) {
		// Only binders that implement IPlayerService are used; any other binder is just logged.
		if(obj != null && obj instanceof IPlayerService){
			IPlayerService servObj = (IPlayerService) obj;
			mBinder = servObj.getPlaylistPlayer();

			mIsBound = true;
			//キューリストデータを取得する
			setQueueList();

			// Before the view exists only the data is loaded; the callback, buttons and scroll
			// wait for onResume and onViewDidAppear.
			if(mIsViewCreated){

				refreshOnResume();

				if(m_list_view != null){
					m_list_view.setSelectionFromTop(mCurrentMusicIndex, 0);
				}
			}

		}else{
			String log = "cannot connect("+name.toShortString()+").";
			nolog.d();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// The binding stays active until unbindFromService is called, so mIsBound is kept.
	}

	private void editButtonPerformClick(View v){
		// The clicked view is the edit button, hidden here. The adapter flag then shows each row's
		// drag handle and delete area, and changeButtonEnable disables save and shows done.
		v.setVisibility(View.INVISIBLE);
		v.setClickable(false);
		mIsEditNow = true;

		m_list_view.setDragEnabled(true);

		m_list_adapter.setIsEditNow(mIsEditNow);
		changeButtonEnable();
		m_list_adapter.notifyDataSetChanged();


	}

	private void doneButtonPerformClick(View v){
		// The clicked view is the done button. changeButtonEnable, run after mIsEditNow is
		// cleared, sets its final visibility, which is invisible.
		v.setVisibility(View.VISIBLE);
		v.setClickable(true);
		mIsEditNow = false;
		m_list_view.setDragEnabled(false);

		m_list_adapter.setIsEditNow(mIsEditNow);
		changeButtonEnable();
		m_list_adapter.notifyDataSetChanged();
	}

	private void changeButtonEnable(){
		// Save and edit are enabled only with a non-empty queue outside edit mode; done gets the
		// opposite. Example: three rows, not editing gives save and edit enabled, edit visible,
		// done invisible and disabled. While editing: save and edit disabled, edit invisible, done
		// visible and enabled. An empty queue outside edit mode leaves done enabled but invisible.
		boolean isButtonEnable = false;
		if(m_list_adapter.getCount() > 0 && !mIsEditNow){
			isButtonEnable = true;
		}
		if(m_txt_view_save_playlist != null){
			m_txt_view_save_playlist.setEnabled(isButtonEnable);
			m_txt_view_save_playlist.setClickable(isButtonEnable);
		}
		if(m_txt_view_edit_playlist != null){
			if(mIsEditNow){
				m_txt_view_edit_playlist.setVisibility(View.INVISIBLE);
			}else{
				m_txt_view_edit_playlist.setVisibility(View.VISIBLE);
			}
			m_txt_view_edit_playlist.setEnabled(isButtonEnable);
			m_txt_view_edit_playlist.setClickable(isButtonEnable);
		}
		if(m_txt_view_complete_playlist != null){
			if(mIsEditNow){
				m_txt_view_complete_playlist.setVisibility(View.VISIBLE);
			}else{
				m_txt_view_complete_playlist.setVisibility(View.INVISIBLE);
			}
			m_txt_view_complete_playlist.setEnabled(!isButtonEnable);
			m_txt_view_complete_playlist.setClickable(!isButtonEnable);
		}

	}

	private void saveButtonPerformClick(){

		// The list's current height becomes its minimum height before the name dialog opens.
		int height = m_list_view.getHeight();
		m_list_view.setMinimumHeight(height);

		showInputPlaylistNameDialog();
	}

	private void savePlaylist(String title){
		// Does nothing before the service connects. The live queue object is passed to the shared
		// library, which saves it asynchronously and reports through the completion message built
		// with this activity and title.
		IPlaylistPlayer mediaPlayer = mBinder;
		if( mediaPlayer == null ){
			return;
		}

		MediaItemList playlist = mediaPlayer.getCurrentQueue();

		HDLibrary libObj = HDLibrary.getSharedLibrary();

		AddPlaylistCompletedMessage callback = new AddPlaylistCompletedMessage( getActivity(), title );
		libObj.setPlaylistAsync( title, playlist, callback );

	}

	private void showInputPlaylistNameDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.ONKPlayListEntryDialogTitle));
		View dialogView = View.inflate(getActivity(),  R.layout.dialog_playlist_save, null);

		final EditText edit = (EditText) dialogView.findViewById(R.id.Dialog_EditText_Name);
		edit.setInputType(InputType.TYPE_CLASS_TEXT);
		edit.setHint(R.string.ONKTitlePlaceholderPlaylist);

		builder.setView(dialogView);
		/*
		 * OK時処理
		 */
		builder.setPositiveButton(
				getString(R.string.ONKPlayListEntryDialogOKButtonTitle),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {

						String playlistName = edit.getText().toString();
						savePlaylist(playlistName);

						LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(AbsLibraryListFragment.ACTION_ADDED_PLAYLIST));
					}

				});

		/*
		 * Cancelタップ時処理
		 */
		builder.setNegativeButton(
				getString(R.string.ONKDialogCancelButtonTitle),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		final AlertDialog dialog = builder.create();

		edit.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The dialog is shown before any typing can happen, so its buttons exist when this
				// runs.
				Button okbtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				String str = edit.getText().toString();

				if(isEmptyWithoutSpace(str)){
					okbtn.setEnabled(false);
				} else {
					okbtn.setEnabled(true);
				}
			}

		});

		edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Gaining focus forces the soft keyboard visible for the dialog window; losing it
				// hides the keyboard, if the fragment is still attached to an activity.
				if(hasFocus){
					final Window window = dialog.getWindow();
					if (window != null) {
						window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}else{
					final Activity activity = getActivity();
					if (activity != null) {
						final InputMethodManager inputMethodManager =
								(InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (inputMethodManager != null) {
							inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
						}
					}
				}

			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(edit != null){
					// Removes any spans left on the entered text when the dialog closes, however
					// it closes.
					edit.getText().clearSpans();
				}

			}
		});

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				edit.requestFocus();
			}
		});
		dialog.show();

		// AlertDialog creates its buttons only when shown, so the initial disabling must follow
		// show().
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

	/**
	 * Contract the host activity must meet; onCreateOptionsMenu and onResume cast to it.
	 */
	public static interface IPlayerActivity {

		void changeJacketPiscureMaskColor(int color);
		void setActionBarIcon();
	}

	private boolean isEmptyWithoutSpace(String str) {
	    for (char c : str.toCharArray())
	        if (c > ' ' && c != '　')
	            return false;
	    return true;
	}

	public void setQueueList(){
		// Public and may run many times. It does nothing before connection, holds the queue's read
		// lock only while reading the current track, and hands the adapter the queue even when it
		// is null, which leaves the adapter empty.
		IPlaylistPlayer dmr = mBinder;
		if( dmr == null ){
			return;
		}

		MediaItemList playlist = dmr.getCurrentQueue();

		if(playlist != null){
			try {
				playlist.rdLock();
				mCurrentMusicIndex = playlist.getCurrentTrack();
			}
			finally{
				playlist.unlock();
			}
		}

		if(m_list_adapter != null){
			m_list_adapter.setListData(playlist);
		}

	}

	private void onViewDidAppear(){
		// Runs when the enter animation starts: it refreshes the rows, then puts the current
		// track's row at the top.
		playerTrackChanged();

		if(m_list_view != null){
			m_list_view.setSelectionFromTop(mCurrentMusicIndex, 0);
		}
	}

	public void playerTrackChanged(){
		// A refresh is skipped while a removal's notify is still pending.
		if(mIsRemoving.get() == false){
			if( m_list_adapter != null )
				m_list_adapter.notifyDataSetChanged();
		}
	}

	private void registerMusicPlayerCallback(){
		IPlaylistPlayer player = mBinder;
		// Both helpers do nothing before the service connects; register and unregister use the
		// same callback instance.
		if( player != null ){
			player.addMusicPlayerCallback(mMusicPlayerCallback);
		}
	}

	private void unregisterMusicPlayerCallback(){
		IPlaylistPlayer player = mBinder;
		if( player != null ){
			player.removeMusicPlayerCallback(mMusicPlayerCallback);
		}
	}

	@Override
	public void onViewCreated(View view,
			@Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Only after this flag is set may onServiceConnected refresh callbacks and buttons.
		mIsViewCreated = true;
	}


	/**
	 * Inner, not static, so move and remove can reach the fragment's binder and edit the service
	 * queue with the rows. Each RowItem keeps its queue index, which must equal its position in
	 * the list.
	 */
	public class QueueListAdapter extends BaseAdapter {
		protected List<RowItem> m_row_list;
		protected Context mContext;
		private boolean m_is_edit_now = false;
		/**
		 * Every row uses the same layout, so there is one view type, numbered 0.
		 */
		private static final int QUEUE_LIST_VIEW_TYPE_ROW = 0;
		private static final int QUEUE_LIST_VIEW_TYPE_NUM = 1;

		/**
		 * 指定したコンテキストでアダプタの生成
		 * @param context コンテキスト
		 */
		public QueueListAdapter( Context context ) {
			mContext = context;
			m_row_list = new ArrayList<RowItem>();
		}

		/**
		 * Builds the rows straight from the given queue; a null queue gives an empty list.
		 */
		public QueueListAdapter( Context context, MediaItemList items ) {
			mContext = context;
			makeListData( items );
		}

		/**
		 * アダプタデータの生成（リスト用）
		 *
		 * 指定されたMediaItemListから各行アイテムを生成する。<br>
		 *
		 * @param list 行アイテム生成元のMediaItemList
		 */
		private void makeListData( MediaItemList list ) {
			// The whole copy runs under the queue's read lock, so the length and items come from
			// one consistent state. Every row is a plain track with an empty section key, so the
			// list never shows section headers.
			m_row_list = new ArrayList<RowItem>();
			if( list == null ) {
				return;
			}
			try {
				list.rdLock();
				int size = list.getLength();
				RowItem sourceRow = new RowItem();
				MediaItem item;
				RowItem row;
				for( int i=0; i<size; i++ ) {
					item = list.get( i );
					row = new RowItem();
					row.setItem( item );
					row.setIsSection(false);
					row.setMediaItemListIndex( i );
					row.setSectionKey( "" );
					m_row_list.add( row );
				}
			} finally {
				list.unlock();
			}
		}

		private void refleshIndex(){
			// Renumbers the rows in list order. Example: removing the middle of three rows leaves
			// the old third row at position 1, and it is given index 1. set replaces an element
			// with itself, which is not a structural change, so the loop's iterator keeps working.
			if(m_row_list == null) return;

			int cnt = 0;
			for(RowItem row : m_row_list){
				row.setMediaItemListIndex(cnt);
				m_row_list.set(cnt, row);
				cnt ++;
			}
		}


		@Override
		public int getCount() {
			if( m_row_list == null ) return 0;
			return m_row_list.size();
		}

		@Override
		public Object getItem(int position) {
			if( m_row_list == null ) return null;
			return m_row_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return QUEUE_LIST_VIEW_TYPE_ROW;
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return viewForRowAtIndex(convertView, position);
		}

		@Override
		public int getViewTypeCount() {
			return QUEUE_LIST_VIEW_TYPE_NUM;
		}

		@Override
		public boolean isEnabled(int position) {
			return super.isEnabled(position);
		};

		public void move(int from, int to){
			// The rows change only when the queue exists, and then in the same order as the queue.
			// Example: from 0 to 2 on A, B, C removes A to give B, C, and inserting at 2 gives B,
			// C, A.
			IPlaylistPlayer dmr = mBinder;
			if(m_row_list == null || dmr == null) return;
			MediaItemList playlist = dmr.getCurrentQueue();
			if(playlist != null){
				//UI
				RowItem row = m_row_list.remove(from);
				m_row_list.add(to, row);
				refleshIndex();

				//Library
				playlist.moveItem(from, to);

			}
		}

	    @Override
	    public void notifyDataSetChanged() {
	    	// An empty list turns the adapter's edit flag off; the fragment's own mIsEditNow is
	    	// left unchanged.
	    	super.notifyDataSetChanged();
	    	if(m_row_list.size() <= 0){
	    		m_is_edit_now = false;
	    	}
	    }


		public void remove(int index){
			// Rows are removed and renumbered even if the queue is null; the queue item goes only
			// when the queue exists.
			IPlaylistPlayer dmr = mBinder;
			if(m_row_list == null || dmr == null) return;

			//UI
			m_row_list.remove(index);
			refleshIndex();

			//Library
			MediaItemList playlist = dmr.getCurrentQueue();
			if(playlist != null){
				playlist.eraseItemAt(index);
			}
		}

		public void setIsEditNow(boolean is_edit_now){
			m_is_edit_now = is_edit_now;
		}

		public void setListData(MediaItemList list){
			makeListData( list );
		}

		public View viewForRowAtIndex(View row_view,  int index) {
			// Reuses the recycled view when given one. The current track comes from PlayerCommon's
			// shared value, not from mCurrentMusicIndex, and is matched against the row's queue
			// index.
			View view;

			if(row_view == null){
				view = View.inflate(mContext, R.layout.queue_list_none_row, null);
			}
			else{
				view = row_view;
			}

			/*
			 * アイテムに応じたレイアウト内の各要素を設定する.
			 */
			RowItem row_item = (RowItem) m_row_list.get(index);
			MediaItem item = row_item.getItem();

			boolean isCurrentTrack = false;

			int currentTrack = PlayerCommon.getQueueListCurrentTrack();
			int listIndex = row_item.getMediaItemListIndex();

			if(currentTrack == listIndex){
			   isCurrentTrack = true;
			}

			int icon = 0;
			// The play icon marks the current row only outside edit mode; every other row gets no
			// icon.
			if ( !m_is_edit_now & isCurrentTrack) {
				icon = R.drawable.hfp15_onk_p_028;
			}

			TextView txtv;
			String str;

			//NO : number
			txtv = (TextView) view.findViewById(R.id.ListRow_TextView_Number);
			int DefaultPaddingLeft = view.getContext().getResources().getDimensionPixelSize(R.dimen.dap_queue_list_number_text_padding_left);
			if(txtv != null){

				// The current row shows no number, and its padding uses the playing-row dimension
				// so the icon takes the number's place.
				if(isCurrentTrack){
					txtv.setText("");
					DefaultPaddingLeft = view.getContext().getResources().getDimensionPixelSize(R.dimen.dap_queue_list_number_text_padding_left_isplaying);
				}
				else{
					// Numbers start at 1. From 10000 up, only the last four digits are kept with
					// zero padding: 12345 shows "2345" and 10000 shows "0000". Any four-character
					// result, such as 1234, uses the smaller four-digit text size.
					int number = listIndex + 1;
					str = "" + number;
				    if (number >= 10000) {
						str = String.format(Locale.getDefault(), "%04d", number % 10000);
					}

					if(str.length() == 4){
						float textSize = view.getResources().getDimension(R.dimen.text_size_queue_list_number_4digit);
						txtv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
					}
					else{
						float textSize = view.getResources().getDimension(R.dimen.text_size_queue_list_number);
						txtv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
					}
					txtv.setText(str);
				}
				txtv.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
				txtv.setPadding( DefaultPaddingLeft, 0, 0, 0 );
				if ( !m_is_edit_now ) {
					txtv.setVisibility( View.VISIBLE );
				}
				else {
					txtv.setVisibility( View.GONE );
				}
			}

			View lyt;
			lyt = view.findViewById(R.id.ListRow_Layout_Description);
			if ( lyt != null ) {
				String title, desc;

				String path = item.getString( MediaItemProperty.FilePath );
				// For vendor file-scheme paths, the parent folder is ellipsized at its start so
				// the end of the path stays visible, and the time view is hidden.
				if( path != null && MediaItemUtils.isVendorFileScheme(path) ) {
					//ファイルスキームのパスがある場合はファイル名とフォルダを表示
					File file = new File( LibraryListUtility.getFilePath( item ) );
					title = file.getName();

					lyt.setVisibility( View.VISIBLE );

					txtv = (TextView)view.findViewById( R.id.ListRow_TextView_Desc );
					if( txtv != null ) {
						txtv.setText( file.getParent() );
						txtv.setEllipsize(TextUtils.TruncateAt.START);
					}

					txtv = (TextView)view.findViewById( R.id.ListRow_TextView_Time );
					if( txtv != null ) {
						txtv.setVisibility( View.GONE );
					}
				} else {
					//それ以外はタイトル情報を表示
					title = item.getString( MediaItemProperty.ContentTitle );

					txtv = (TextView)view.findViewById( R.id.ListRow_TextView_Desc );
					if( txtv != null ) {
						// Empty album or artist values are replaced by the unknown text, so the
						// line always has the "album / artist" form.
						String album = Commons.emptyToUnknown(mContext, item.getString( MediaItemProperty.Album ));
						String artist = Commons.emptyToUnknown(mContext, item.getString( MediaItemProperty.Artist ));
						desc = album + " / " + artist;
						txtv.setText(desc);
						txtv.setEllipsize(TextUtils.TruncateAt.END);
					}

					txtv = (TextView)view.findViewById( R.id.ListRow_TextView_Time );
					if( txtv != null ) {
						long duration = item.getLong(MediaItemProperty.Duration);
						String timeString = PlayerCommon.changeDurationToTime(duration);
						txtv.setText( timeString );
						txtv.setVisibility( View.VISIBLE );
					}

					lyt.setVisibility( View.VISIBLE );
				}

				txtv = (TextView)view.findViewById( R.id.ListRow_TextView_Title );
				if( txtv != null ) {
					txtv.setText( title );
				}
			}

			// The drag handle and delete area are shown only in edit mode; that matches dragging
			// being enabled only then.
			int visibility = View.GONE;
			if ( m_is_edit_now ) {
				visibility = View.VISIBLE;
			}

			RelativeLayout lyt_drag = (RelativeLayout) view.findViewById(R.id.ListRow_Drag_Handle);
			if(lyt_drag != null){
				lyt_drag.setVisibility(visibility);
			}

			RelativeLayout lyt_delete = (RelativeLayout) view.findViewById(R.id.ListRow_Layout_Menu_Delete);
			if(lyt_delete != null){
				lyt_delete.setVisibility(visibility);
			}

			return view;
		}

	}

	/**
	 * Drag controller for the list: it names each row's drag handle and delete area, and it turns
	 * removal on so the delete area can remove a row.
	 */
	private class SectionController extends DragSortController {

		private SectionController(DragSortListView dslv) {
			super(dslv, R.id.ListRow_Drag_Handle, 0, 0, R.id.ListRow_Layout_Menu_Delete);
			super.setRemoveEnabled(true);
		}

		@Override
		public View onCreateFloatView(int position) {
			return super.onCreateFloatView(position);
		}

		@Override
		public void onDestroyFloatView(View floatView) {
			super.onDestroyFloatView(floatView);
		}

		@Override
		public void onDragFloatView(View floatView, Point position, Point touch) {
			super.onDragFloatView(floatView, position, touch);
		}

		@Override
		public int startDragPosition(MotionEvent ev) {
			return super.dragHandleHitPosition(ev);
		}
	}
}
