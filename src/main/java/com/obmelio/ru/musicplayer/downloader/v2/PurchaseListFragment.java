/*
 * Shows the signed-in user's purchase history as one expandable list of order header rows, album
 * (goods) rows and track rows, and lets the user download, pause, cancel, delete and play tracks.
 * On creation it binds a local downloader service. Once connected, it applies the save folder,
 * authenticates or shows a user name passed in the arguments, and requests the order list, whose
 * response fills the PurchaseList model behind the RecyclerView adapter. Row actions go through
 * popup menus and confirmation dialog fragments that call back into the onPerform* methods, which
 * fan out from orders to goods to tracks and hand each track to the shared DownloadManager. Task
 * events arrive on worker threads and are posted to the main looper to rebind rows and recompute
 * the size labels. An AtomicBoolean records whether network conditions allow downloading.
 */
package com.obmelio.ru.musicplayer.downloader.v2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obmelio.DownloaderService;
import com.obmelio.DownloaderServiceV3;
import com.obmelio.HDLibrary;
import com.obmelio.IHDLibraryCallback;
import com.obmelio.MediaItemList;
import com.obmelio.MusicPlayer;
import com.obmelio.jp.library.onkdownloader.DownloadManager;
import com.obmelio.jp.library.onkdownloader.DownloadTask;
import com.obmelio.jp.library.onkdownloader.IDownloadTaskListener;
import com.obmelio.jp.library.onkdownloader.TrackData;
import com.obmelio.jp.library.onkdownloader.v3.AuthResponse;
import com.obmelio.jp.library.onkdownloader.v3.DownloaderConstants;
import com.obmelio.jp.library.onkdownloader.v3.DownloaderServiceTask;
import com.obmelio.jp.library.onkdownloader.v3.GetOrderInfoResponse;
import com.obmelio.jp.library.onkdownloader.v3.GetOrderListResponse;
import com.obmelio.jp.library.onkdownloader.v3.GoodsData;
import com.obmelio.jp.library.onkdownloader.v3.OrderData;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.downloader.AccountInfoUtility;
import com.obmelio.ru.musicplayer.downloader.ChangeDownloadMusicStorageFragment;
import com.obmelio.ru.musicplayer.downloader.LocalDownloaderService;
import com.obmelio.ru.musicplayer.downloader.config.SaveDirUtility;
import com.obmelio.ru.musicplayer.util.Commons;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.nolog;

/**
 * Implements the confirmation dialogs' callbacks, the adapter's click listener and the download
 * manager's task listener, so every row action and download event ends up in this fragment.
 */
public class PurchaseListFragment extends Fragment
										implements
											ResumeDownloadConfDialogFragment.PerformDownload,
											DownloadCancelConfDialogFragment.PerformDownloadCancel,
											DownloadedFileDeleteConfDialogFragment.PerformDownloadedFileDelete,
											PurchaseListAdapterEx.OnItemClickListener,
											IDownloadTaskListener {

	private static final String TAG = PurchaseListFragment.class.getSimpleName();
	/**
	 * Gates the extra logging of file paths, sizes and unresolved adapter positions.
	 */
	private static boolean DEBUG;

	/**
	 * Request code sent with the document-tree picker intent in showStorageAccessActivity.
	 */
	private static final int DIRECTORY_CHOOSE_REQ_CODE = 42;

	static final String FRAGMENT_ARGUMENT_KEY_MENU_TYPE = "menu";
	static final String FRAGMENT_ARGUMENT_KEY_TITLE = "title";
	static final String FRAGMENT_ARGUMENT_KEY_MESSAGE = "message";
	static final String FRAGMENT_ARGUMENT_KEY_POSITION = "position";

	/**
	 * Row kinds carried through the confirmation dialogs and back to onPerform*. They choose
	 * whether an action covers a whole order, one goods (album) item or a single track, and how
	 * the row's data object is cast.
	 */
	static final int MENU_TYPE_ORDER = 0;
	static final int MENU_TYPE_GOODS = 1;
	static final int MENU_TYPE_TRACK = 2;

	/**
	 * Root of primary external storage. It is shown, and used as the save folder, when the chosen
	 * path is not among the external directories or cannot be resolved.
	 */
	private final String INTERNAL_STORAGE = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Argument key for a user name the caller already knows. When it is present, the
	 * service-connection handler shows it instead of sending an auth request, then removes it so
	 * that a later reconnection authenticates.
	 */
	protected static final String PARAM_USER_NAME_KEY = "PurchaseListFagment.PARAM_USER_NAME_KEY";

	/**
	 * Result of the last save-folder change. When free space cannot be measured on Lollipop and
	 * later, refreshFreeSize uses it to choose between allowing any size and blocking every
	 * download.
	 */
	private boolean isSetDestinationDirectorySucceed = true;

	/**
	 * Flat model of header, album and track rows. Its indexes are the RecyclerView positions that
	 * every click, dialog and task callback passes around.
	 */
	PurchaseList mAdapterList = new PurchaseList();
	/**
	 * Attached to the RecyclerView only after the first successful order-list response. Until then
	 * getAdapter() returns null, and the notify and resync steps that check for an adapter do
	 * nothing.
	 */
	PurchaseListAdapterEx mAdapterEx = new PurchaseListAdapterEx( mAdapterList, this );

	private SwipeRefreshLayout mSwipeRefreshLayout;
	private RecyclerView mRecyclerView;

	private TextView mFreeSizeText;
	private TextView mSelectDownloadSizeTotal;
	private TextView mSaveFolderText;

	/**
	 * URI string of a folder picked in the document-tree picker. When the service connects, it is
	 * preferred over the folder stored in settings.
	 */
	private String mSaveDir;

	private DownloaderService mDownloadService = null;
	/**
	 * Shared download manager taken from the downloader service singleton when the fragment is
	 * constructed. Every task id used in this class refers to its tasks.
	 */
	private final DownloadManager mDlManager = DownloaderService.getService().getDownloadManager();
	/**
	 * Set only once the service connection callback has run.
	 */
	private boolean mIsBound = false;
	/**
	 * Set when bindService accepted the request. doUnbindService unbinds when either flag is set,
	 * so a bind that is still pending is also released.
	 */
	private boolean mBindRequested = false;

	/**
	 * Credentials sent with the last auth request. cacheAuthInfo stores them only after that
	 * request succeeds.
	 */
	private String mUserId = "";
	private String mPassword = "";

	private ProgressDialog mProgressDialog = null;
	/**
	 * Last auth response, stored whatever its code. While it is null, a connection error sends the
	 * activity back to fragment 0.
	 */
	private AuthResponse mAuthResponse = null;
	/**
	 * Stays null when onCreate returns early. canDownload then always returns true.
	 */
	private ConnectivityManager mConManager = null;

	/**
	 * Used to defer dialog fragment transactions until after the current callback has finished.
	 */
	private Handler mHandler = new Handler();

	protected RelativeLayout m_layout_bg;

	// ダウンロード可能サイズを保持 ※単位：MB
	private float mDownloadFreeSpaceSize = 0.0f;

	/** ダウロードしている曲のサイズの合計値(MB単位) */
	private long mDownloadTotalSize = 0;

	/**
	 * When Commons.isJapanese() returns false, this returns before binding. The service never
	 * connects, so no credentials are read, no orders are requested and mConManager stays null.
	 */
	@Override
	public void onCreate( @Nullable Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		if( !Commons.isJapanese() ) {
			return;
		}

		doBindService();

		FragmentActivity activity = getActivity();
		if( activity != null ) {
			mConManager = (ConnectivityManager)activity.getSystemService( Context.CONNECTIVITY_SERVICE );
		}
	}

	/**
	 * Releases the service binding before the fragment itself is torn down.
	 */
	@Override
	public void onDestroy() {
		doUnbindService();

		super.onDestroy();
	}

	/**
	 * Wires the views and shows the folder from settings and a zero total before any data arrives.
	 * The progress dialog is created here, so any request made before the view exists finds none
	 * to show.
	 */
	@Nullable
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		View view = inflater.inflate( R.layout.fragment_downloader_purchase_list, container, false );

		mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById( R.id.purchaseMusicList_layout_refresh );
		mSwipeRefreshLayout.setOnRefreshListener( mOnRefreshListener );

		mRecyclerView = (RecyclerView)view.findViewById( R.id.RecyclerView );
		mRecyclerView.setLayoutManager( new LinearLayoutManager( getActivity() ) );

		TextView text = (TextView)view.findViewById( R.id.change_save_folder_button );
		if( text != null ) {
			text.setOnClickListener( mChangeSaveFolderClickListener );
		}
		mSaveFolderText = (TextView)view.findViewById( R.id.save_folder );
		if( mSaveFolderText != null ) {
			String folderPath = SettingManager.getSharedManager().getDownloadSaveFolder();
			mSaveFolderText.setText( folderPath );
		}
		mFreeSizeText = (TextView)view.findViewById( R.id.enable_download_total );
		mSelectDownloadSizeTotal = (TextView)view.findViewById( R.id.select_download_total );
		refreshFreeSize();
		refreshTotalSize( 0 );

		// The dialog is built with the current activity and reused by every later request.
		createProgressDialog();

		return view;
	}

	/**
	 * Registers for connectivity broadcasts and save-folder preference changes, then resyncs the
	 * list and size labels, registers as the task listener, reapplies the saved folder and records
	 * whether downloading is allowed. canDownload(true) shows an error dialog here when it is not.
	 */
	@Override
	public void onResume() {
		super.onResume();

		Context context = getActivity();
		if( context != null ) {
			IntentFilter filter = new IntentFilter();
			filter.addAction( ConnectivityManager.CONNECTIVITY_ACTION );
			context.registerReceiver( mReceiver, filter );
			SharedPreferences pref =
						PreferenceManager.getDefaultSharedPreferences( context );
			pref.registerOnSharedPreferenceChangeListener( mPrefChangeListener );
		}

		// データの同期
		RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
		// Null until the first order list has loaded.
		if( adapter != null ) {
			adapter.notifyDataSetChanged();
		}

		mDownloadTotalSize = getDownloadMusicSize();
		refreshTotalSize( mDownloadTotalSize );

		refreshFreeSize();

		mDlManager.registerListener( this );
		SettingManager setting = SettingManager.getSharedManager();
		String folderPath = setting.getDownloadSaveFolder();
		// force is true, so the folder is always reapplied through onChangedSaveFolder. That call
		// may show the folder-access error dialog on every resume.
		setDestinationDirectory( folderPath, true );
		mCanDownload.set( canDownload( true ) );
	}

	/**
	 * Mirrors onResume. The receiver and preference listener registered there must be removed
	 * here, and the task listener is dropped so no updates are posted while the fragment is
	 * paused.
	 */
	@Override
	public void onPause() {
		super.onPause();

		Context context = getActivity();
		if( context != null ) {
			context.unregisterReceiver( mReceiver );
			SharedPreferences pref =
						PreferenceManager.getDefaultSharedPreferences( context );
			pref.unregisterOnSharedPreferenceChangeListener( mPrefChangeListener );
		}
		mDlManager.unregisterListener( this );
		mCanDownload.set( false );
	}

	/**
	 * Shows the logout icon when the host is DownloaderActivity.
	 */
	@Override
	public void onViewCreated( View view, @Nullable Bundle savedInstanceState ) {
		super.onViewCreated( view, savedInstanceState );

		FragmentActivity activity = getActivity();
		if( activity instanceof DownloaderActivity ) {
			DownloaderActivity downloaderActivity = (DownloaderActivity)activity;
			downloaderActivity.setLogoutMenuIconVisible( true );
		}
	}

	/**
	 * 保存先ディレクトリの選択結果を受け取る。
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent resultData ) {

		super.onActivityResult( requestCode, resultCode, resultData );

		FragmentActivity activity = getActivity();
		// Without an activity the pick cannot be applied, so the folder change is recorded as
		// failed.
		if( activity == null ) {
			isSetDestinationDirectorySucceed = false;
			return;
		}

		// On RESULT_OK the picked tree URI is remembered in mSaveDir, stored through
		// SaveDirUtility and applied by onChangedSaveFolder. Other results leave the folder
		// unchanged.
		if( resultCode == Activity.RESULT_OK ) {
			Uri uri = resultData.getData();
			mSaveDir = uri.toString();
			SaveDirUtility.changePrefSaveDir( mDlManager, uri.toString() );
			onChangedSaveFolder( activity, uri.toString() );
		}
	}

	/**
	 * Registered before Lollipop: the path chosen in the folder dialog is stored directly through
	 * SaveDirUtility.
	 */
	private final ChangeDownloadMusicStorageFragment.OnDismissChangeSaveFolderListener mOnDismissDialogListener =
				new ChangeDownloadMusicStorageFragment.OnDismissChangeSaveFolderListener() {

		@Override
		public void onDismiss( String path ) {
			SaveDirUtility.changePrefSaveDir( mDlManager, path );
		}
	};

	/**
	 * Registered from Lollipop on: closing the folder dialog opens the system document-tree
	 * picker, and the choice comes back in onActivityResult.
	 */
	private final ChangeDownloadMusicStorageFragment.OnDismissChangeSaveFolderListener mShowDocumentProvider =
				new ChangeDownloadMusicStorageFragment.OnDismissChangeSaveFolderListener() {

		@Override
		public void onDismiss( String path ) {
			showStorageAccessActivity();
		}
	};

	/**
	 * Opens the folder-choice dialog with the platform fragment manager under a fixed tag.
	 * onServiceConnected uses that tag to re-register the dismiss listener on a dialog that
	 * survived recreation.
	 */
	private View.OnClickListener mChangeSaveFolderClickListener = new View.OnClickListener() {

		@Override
		public void onClick( View view ) {

			// A new instance on each click, so isAdded() is false and the dialog is always shown,
			// subject to the activity and manager checks.
			ChangeDownloadMusicStorageFragment f = new ChangeDownloadMusicStorageFragment();
			registerOnDismissListener( f );
			if( !f.isAdded() ) {
				Activity activity = getActivity();
				if( activity == null ) {
					return;
				}
				FragmentManager fm = activity.getFragmentManager();
				if( fm == null ) {
					return;
				}
				f.show( fm, "ChangeDownloadMusicStorageFragment" );
			}
		}
	};

	/**
	 * Reacts only to the download-folder preference key and applies the new stored value as the
	 * save folder.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener mPrefChangeListener =
			new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged( SharedPreferences prefs, String key ) {

			Context context = getContext();
			if( context == null ) {
				return;
			}

			// Other preference changes are ignored.
			if( context.getString( R.string.key_setting_download_change_download_folder ).
									equals( key ) ) {

				onChangedSaveFolder( context, prefs.getString( key, null ) );
			}
		}
	};

	/**
	 * 保存先フォルダを変更した際の処理。
	 */
	private void onChangedSaveFolder( Context context, String path ) {

		// Applies the path to the download manager and records whether that worked. It then
		// refreshes the folder label, the total and free sizes and the whole list, because each of
		// these depends on the folder.
		DownloadManager dlManager = mDlManager;
		if( context == null || dlManager == null ) {
			return;
		}
		boolean result = SaveDirUtility.changeDLSaveDir( context, dlManager, path );

		// 指定したフォルダにアクセスできない場合にエラーダイアログ表示
		if( !result ) {
			showNotifyErrorDialog( R.string.ONKTitleAttention,
						R.string.ONKMessageSaveFolderAccessError );
		}
		// Read later by refreshFreeSize when free space cannot be measured.
		isSetDestinationDirectorySucceed = result;

		// 保存先表示とフリースペース更新
		refreshSaveStorage();

		// Reset before refreshFreeSize, which assigns a new value on every path.
		mDownloadFreeSpaceSize = -1;
		mDownloadTotalSize = getDownloadMusicSize();
		refreshTotalSize( mDownloadTotalSize );
		refreshFreeSize();

		// 曲一覧を更新
		if( mRecyclerView != null ) {
			RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
			if( adapter != null ) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Once the service is bound, shows the manager's save-directory URI resolved to a file path,
	 * or INTERNAL_STORAGE when it resolves to nothing. Before binding, shows the stored folder
	 * only if it is one of the external directories.
	 */
	private void refreshSaveStorage() {

		String path;

		if( mSaveFolderText == null ) {
			return;
		}
		ArrayList<String> exDirs = Commons.getExternalDirectory( getActivity() );
		SettingManager setting = SettingManager.getSharedManager();
		path = setting.getDownloadSaveFolder();
		// The bound branch reads the manager's save-directory URI and ignores the path from
		// settings.
		if( mIsBound ) {
			path = getSaveDirectoryPath();

			if( path == null || path.isEmpty() ) {
				mSaveFolderText.setText( INTERNAL_STORAGE );
			} else {
				mSaveFolderText.setText( path );
			}
		} else {
			if( exDirs.contains( path ) ) {
				mSaveFolderText.setText( path );
			} else {
				mSaveFolderText.setText( INTERNAL_STORAGE );
			}
		}
	}

	/**
	 * Applies the path unless force is false and the path already equals the manager's root
	 * directory, ignoring case. Both callers pass force=true, so the folder is always reapplied.
	 * Example: with force false, a null path still goes through, because null never matches the
	 * root.
	 */
	private void setDestinationDirectory( String path, boolean force ) {

		Context context = getActivity();
		DownloadManager dlManager = mDlManager;
		if( dlManager == null || context == null ) {
			return;
		}
		// Cleared before the attempt so that refreshFreeSize sees the result of this change, not
		// an earlier failure.
		isSetDestinationDirectorySucceed = true;

		String rootDirectory = dlManager.getRootDirectory();
		if( force || path == null || !path.equalsIgnoreCase( rootDirectory ) ) {
			// From Lollipop on, the path is a tree URI whose access permission is persisted.
			// Earlier, a path that is not an external directory falls back to INTERNAL_STORAGE.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
				Commons.takePersistableUriPermission( context, path );
			} else if( !Commons.getExternalDirectory( context.getApplicationContext() ).contains( path ) ) {
				// 外部ストレージに存在しない場合は内部ストレージを使用
				path = INTERNAL_STORAGE;
			}
			onChangedSaveFolder( context, path );
		}
	}

	@TargetApi( Build.VERSION_CODES.LOLLIPOP )
	private void showStorageAccessActivity() {

		Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT_TREE );
		// Extra asking the picker to show advanced storage locations.
		intent.putExtra( "android.content.extra.SHOW_ADVANCED", true );
		// When no activity handles the picker intent, a toast is shown and the folder stays
		// unchanged.
		try {
			startActivityForResult( intent, DIRECTORY_CHOOSE_REQ_CODE );
		} catch( ActivityNotFoundException e ) {
			Context context = getContext();
			if( context != null ) {
				Toast.makeText( context, R.string.ONKMessageCannotStartApplication,
							Toast.LENGTH_SHORT ).show();
			}
		}
	}

	/**
	 * Callback from ResumeDownloadConfDialogFragment with the row position and type chosen when
	 * the dialog was built. deleteOtherFiles is passed unchanged to every track download under
	 * that row.
	 */
	@Override
	public void onPerformDownload( int position, boolean deleteOtherFiles, int type ) {

		// A null data object means the row carries nothing to download, so nothing is started.
		Object data = mAdapterList.get( position ).getData();
		if( data == null ) {
			nolog.log();
			return;
		}

		switch( type ) {

		case MENU_TYPE_ORDER:
			startOrderInfoDownload( (GetOrderInfoResponse)data, deleteOtherFiles );
			break;

		case MENU_TYPE_GOODS:
			startGoodsDataDownload( (GoodsData)data, deleteOtherFiles );
			break;

		case MENU_TYPE_TRACK:
			enqueueDownloadTask( (TrackData)data, deleteOtherFiles );
			break;
		}
	}

	/**
	 * Callback from DownloadCancelConfDialogFragment. An order or goods row cancels all of its
	 * tracks' tasks, and a track row cancels only its own.
	 */
	@Override
	public void onPerformDownloadCancel( int position, int type ) {

		Object data = mAdapterList.get( position ).getData();
		if( data == null ) {
			nolog.log();
			return;
		}

		switch( type ) {
		case MENU_TYPE_ORDER:
			cancelOrderInfoDownload( position );
			break;

		case MENU_TYPE_GOODS:
			cancelGoodsDataDownload( position );
			break;

		case MENU_TYPE_TRACK:
			cancelDownloadTask( (TrackData)data );
			break;
		}
	}

	/**
	 * Callback from DownloadedFileDeleteConfDialogFragment. Only goods and track rows are handled,
	 * and an order type does nothing.
	 */
	@Override
	public void onPerformDownloadedFileDelete( int position, int type ) {

		Object data = mAdapterList.get( position ).getData();
		if( data == null ) {
			nolog.log();
			return;
		}
		// Files are located relative to the download manager's current root directory.
		String rootDirectory = mDlManager.getRootDirectory();

		switch( type ) {
		case MENU_TYPE_GOODS:
			removeDownloadFiles( position, rootDirectory );
			break;

		case MENU_TYPE_TRACK:
			removeDownloadFile( position, rootDirectory );
			break;
			
		default:	// あり得ないが…
			break;
		}
	}

	/**
	 * Deletes one track's file under the root directory, then redraws its row, recomputes the
	 * sizes and redraws the album and header rows that summarise it. A track that is not
	 * downloaded is left untouched.
	 */
	private void removeDownloadFile( int position, String rootDirectory ) {

		if( position == -1 ) {
			nolog.log();
			return;
		}

		PurchaseList.IPurchaseData purchaseData = mAdapterList.get( position );
		Object data = purchaseData.getData();
		// Rows holding any other data type are ignored.
		if( data instanceof TrackData ) {
			TrackData webTrack = (TrackData)data;
			if( !webTrack.isDownloaded( rootDirectory ) ) {
				nolog.log();
				return;
			}
			if( webTrack.deleteDownloadedFile( rootDirectory ) ) {
				notifyItemChanged( position );
				onDownloadSizeChanged( getDownloadMusicSize() );
				refreshViewHolder( purchaseData );
			} else {
				nolog.log();
			}
		}
	}

	/**
	 * For every track of the album, deletes the file if it is downloaded and otherwise cancels the
	 * track's task. It then notifies the rows right after the album row. Example: an album at row
	 * 5 with 3 tracks notifies rows 6 to 8, and row 6 is used to find the album and header for
	 * redrawing.
	 */
	private void removeDownloadFiles( int position, String rootDirectory ) {

		if( position == -1 ) {
			nolog.log();
			return;
		}

		Object data = mAdapterList.get( position ).getData();
		if( data instanceof GoodsData ) {
			GoodsData goodsData = (GoodsData)data;
			int itemCount = goodsData.getItemCount();
			int count = 0;
			for( int i = 0; i < itemCount; i++ ) {

				TrackData itemData = goodsData.getItemData( i );
				// A file that cannot be deleted is only logged, and the loop goes on to the next
				// track.
				if( itemData.isDownloaded( rootDirectory ) ) {
					if( !itemData.deleteDownloadedFile( rootDirectory ) ) {
						nolog.log();
					}
				} else {
					// 未ダウンロードの楽曲はダウンロードをキャンセル
					int taskId = itemData.getTaskId();
					mDlManager.cancel( taskId );
				}
				count++;
			}

			// The notified range assumes the album's tracks are the rows directly after it.
			RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
			if( adapter != null ) {
				int firstTrackPosition = position + 1;
				adapter.notifyItemRangeChanged( firstTrackPosition, count );
				refreshViewHolder( mAdapterList.get( firstTrackPosition ) );
			}
			onDownloadSizeChanged( getDownloadMusicSize() );
		}
	}

	/*
	 * 指定データのアルバム行とヘッダ行の表示を更新する。
	 */
	private void refreshViewHolder( PurchaseList.IPurchaseData data ) {

		// Rebinds the album and order header rows that contain this row. A visible holder is
		// rebound in place; otherwise the adapter is notified so the row rebinds when it scrolls
		// into view. When no album is found, the header is not updated either.
		int albumPosition = mAdapterList.getGoodsDataPosition( data );
		if( albumPosition == -1 ) {
			return;
		}
		RecyclerView.ViewHolder albumHolder = mRecyclerView.findViewHolderForLayoutPosition( albumPosition );
		if( albumHolder != null ) {
			mAdapterList.get( albumPosition ).bindViewHolder(
						(PurchaseListAdapterEx.PurchaseViewHolder)albumHolder );
		} else {
			notifyItemChanged( albumPosition );
		}

		int headerPosition = mAdapterList.getOrderHeaderPosition( data );
		if( headerPosition == -1 ) {
			return;
		}
		RecyclerView.ViewHolder headerHolder = mRecyclerView.findViewHolderForLayoutPosition( headerPosition );
		if( headerHolder != null ) {
			mAdapterList.get( headerPosition ).bindViewHolder(
						(PurchaseListAdapterEx.PurchaseViewHolder)headerHolder );
		} else {
			notifyItemChanged( headerPosition );
		}
	}

	/**
	 * Does nothing until the view exists and the order list has attached the adapter.
	 */
	private void notifyItemChanged( int position ) {

		if( mRecyclerView != null ) {
			RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
			if( adapter != null ) {
				adapter.notifyItemChanged( position );
			}
		}
	}

	/**
	 * Album rows get the album-wide menu; the row position is captured in the listener.
	 */
	@Override
	public void onAlbumRowMenuButtonClick( View buttonView, int position ) {
		
		showPopupMenu( R.menu.popup_downloader_album_list, buttonView,
					new AlbumListMenuItemClickListener( position ) );
	}

	/**
	 * Tapping a track whose download is disabled shows the download-count-limit error.
	 */
	@Override
	public void onDownloadDisableButtonClick( View buttonView, int position ) {
		
		showNotifyErrorDialog( R.string.ONKTitleDownloadError, R.string.ONKMessageDownloadCountLimit );
	}

	/**
	 * The track's item type chooses between the primary and secondary "done" menus. Both use
	 * TrackListMenuItemClickListener, and only type 0 is played.
	 */
	@Override
	public void onDownloadDoneButtonClick( View buttonView, int position ) {
		
		TrackData trackData = (TrackData)mAdapterList.get( position ).getData();
		int seqno = trackData.getInt( DownloaderConstants.TrackDataItemType );
		if( seqno == 0 ) {
			showPopupMenu( R.menu.popup_downloader_content_primary_done, buttonView,
						new TrackListMenuItemClickListener( position ) );
		} else {
			showPopupMenu( R.menu.popup_downloader_content_secondary_done, buttonView,
						new TrackListMenuItemClickListener( position ) );
		}
	}

	/**
	 * Queues the track after the network, free-space and resume checks in
	 * enqueueDownloadTask(int).
	 */
	@Override
	public void onDownloadEnqueueButtonClick( View buttonView, int position ) {
		
		enqueueDownloadTask( position );
	}

	@Override
	public void onDownloadPauseButtonClick( View buttonView, int position ) {

		pauseDownloadTask( position );
	}

	/**
	 * A paused or stopped track gets the restart menu instead of starting at once.
	 */
	@Override
	public void onDownloadStartButtonClick( View buttonView, int position ) {
		
		showPopupMenu( R.menu.popup_downloader_content_restart, buttonView,
					new TrackListMenuItemClickListener( position ) );
	}

	@Override
	public void onHeaderRowMenuButtonClick( View buttonView, int position ) {

		showPopupMenu( R.menu.popup_downloader_header_list, buttonView,
					new OrderHeaderListMenuItemClickListener( position ) );
	}

	/**
	 * Toggles an order header. Collapsing removes the child rows, whose count is returned, right
	 * after the header. Expanding uses a cached order-info response when there is one: it inserts
	 * the rows and scrolls the header to the top. Without a cache it requests the info, and
	 * onResponseGetOrderInfo expands the row.
	 */
	@Override
	public void onOrderItemClick( RecyclerView.ViewHolder holder, int position ) {

		PurchaseList.IPurchaseData data = mAdapterList.get( position );
		OrderData orderData = (OrderData)data.getData();
		String oid = orderData.getString( DownloaderConstants.OrderDataOrderID );

		// Example: an open header at row 2 whose removal reports 7 rows notifies a removal of rows
		// 3 to 9.
		if( data.isOpened() ) {
			int count = mAdapterList.removeOrderInfo( oid );
			mAdapterEx.notifyItemChanged( position );
			mAdapterEx.notifyItemRangeRemoved( position + 1, count );
		} else {
			// Cached responses are keyed by order id.
			GetOrderInfoResponse response = mAdapterList.getOrderInfo( oid );
			if( response != null ) {
				int count = mAdapterList.setOrderInfo( response );
				mAdapterEx.notifyItemChanged( position );
				mAdapterEx.notifyItemRangeInserted( position + 1, count );
				scrollToRecyclerViewTop( position );
			} else {
				requestOrderInfo( oid );
			}
		}
	}

	@Override
	public void onTrackItemClick( RecyclerView.ViewHolder holder, int position ) {

		playDownloadedContents( position );
	}

	/**
	 * Fetches the order's details again. The response handler replaces the rows if the order is
	 * open, or only refreshes the cache if it is closed.
	 */
	@Override
	public void onUpdateOrderInfoButtonClick( View buttonView, int position ) {

		OrderData orderData = (OrderData)mAdapterList.get( position ).getData();
		String oid = orderData.getString( DownloaderConstants.OrderDataOrderID );
		requestOrderInfo( oid );
	}

	/**
	 * Handles the album popup. The row position is fixed when the menu opens and used as is when
	 * an item is chosen. Cancel and delete go through confirmation dialogs, while start and stop
	 * act at once.
	 */
	private class AlbumListMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

		private final int mPosition;

		AlbumListMenuItemClickListener( int position ) {

			mPosition = position;
		}

		@Override
		public boolean onMenuItemClick( MenuItem menuItem ) {

			switch( menuItem.getItemId() ) {
			case R.id.downloader_list_menu_all_start:
				startGoodsDataDownload( mPosition );
				break;

			case R.id.downloader_list_menu_all_stop:
				pauseGoodsDataDownload( mPosition );
				break;

			case R.id.downloader_list_menu_all_cancel:
				showDownloadCancelConfDialogFragment( mPosition,
							R.string.ONKStringDownloadCancelAllPurchaseAlbum, MENU_TYPE_GOODS );
				break;

			case R.id.downloader_list_menu_all_delete:
				showDownloadedFileDeleteConfDialogFragment( mPosition,
							R.string.ONKStringDownloadDeleteAllPurchaseAlbum,
							R.string.ONKMessageConfirmDeleteAllAlbumContentsFile,
							MENU_TYPE_GOODS );
				break;

			default:
				return false;
			}

			return true;
		}
	}

	/**
	 * Handles the order header popup. This menu offers start, stop and cancel only; there is no
	 * delete case.
	 */
	private class OrderHeaderListMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

		private final int mPosition;

		OrderHeaderListMenuItemClickListener( int mPosition ) {

			this.mPosition = mPosition;
		}

		@Override
		public boolean onMenuItemClick( MenuItem menuItem ) {

			switch( menuItem.getItemId() ) {
			case R.id.downloader_list_menu_all_start:
				startOrderInfoDownload( mPosition );
				break;

			case R.id.downloader_list_menu_all_stop:
				pauseOrderInfoDownload( mPosition );
				break;

			case R.id.downloader_list_menu_all_cancel:
				showDownloadCancelConfDialogFragment( mPosition,
							R.string.ONKStringDownloadCancelAllPurchaseContents, MENU_TYPE_ORDER );
				break;

			default:
				return false;
			}

			return true;
		}
	}

	/**
	 * Handles the track popups: play, restart, cancel (confirmed) and delete (confirmed).
	 */
	private class TrackListMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

		private final int mPosition;

		TrackListMenuItemClickListener( int position ) {

			mPosition = position;
		}

		@Override
		public boolean onMenuItemClick( MenuItem menuItem ) {

			switch( menuItem.getItemId() ) {
			case R.id.menu_playback:
				playDownloadedContents( mPosition );
				break;

			case R.id.download_popup_restart:
				startDownloadTask( mPosition );
				break;

			case R.id.download_popup_cancel:
				showDownloadCancelConfDialogFragment( mPosition,
							R.string.ONKStringDownloderCancel, MENU_TYPE_TRACK );
				break;

			case R.id.menu_delete:
				showDownloadedFileDeleteConfDialogFragment( mPosition,
							R.string.ONKStringDelete,
							R.string.ONKMessageConfirmDeleteContentsFile,
							MENU_TYPE_TRACK );
				break;

			default:
				return false;
			}

			return true;
		}
	}

	/**
	 * Handles the auth response. Code -10000 removes cached and saved credentials, shows the auth
	 * error and switches the activity to fragment 0. Code -10006 shows the maintenance dialog.
	 * Code 0 shows the user name and caches the credentials that were sent. Any other code only
	 * closes the progress dialog.
	 */
	private final DownloaderServiceTask.IDownloaderServiceTaskListener mAuthTaskListener
			= new DownloaderServiceTask.IDownloaderServiceTaskListener() {

		@Override
		public void onResponseAuth( AuthResponse response ) {

			// Closed first, so the dialog goes away whichever code the response carries.
			dismissProgressDialog();

			// Stored before the code is checked, so even a failed auth stops a later connection
			// error from switching fragments.
			mAuthResponse = response;

			int code = response.getInt( DownloaderConstants.AuthResCode );

			FragmentActivity activity = getActivity();

			switch( code ) {
			case -10000:	// 認証エラー
				if( activity == null ) {
					return;
				}
				AccountInfoUtility accUtil =
					AccountInfoUtility.getAccountInfoUtil( activity );
				// Removes both the cached and the saved credentials, so the next request cannot
				// reuse them.
				accUtil.clearCachedAccountInfo();
				accUtil.removePreferences();

				showNotifyErrorDialog( R.string.ONKTitleAuthError, R.string.ONKMessageAuthError );

				if( activity instanceof DownloaderActivity ) {
					DownloaderActivity downloaderActivity = (DownloaderActivity)activity;
					downloaderActivity.changeFragment( 0 );
				}
				break;

			case -10006:	// メンテナンス中

				showMaintenanceErrorDialog();
				break;

			case 0:			// 成功
				// Success is the only point where mUserId and mPassword are written to the account
				// cache.
				String name = response.getString( DownloaderConstants.AuthUserName );
				setToolbarText( name );

				cacheAuthInfo();
				break;
			}
		}

		// Routes through showConnectionErrorDialog, which returns to fragment 0 while no auth
		// response has arrived.
		@Override
		public void onConnectionError( int httpStatusCode, String reasonPhrase ) {

			showConnectionErrorDialog();
		}

		@Override
		public void onTaskCanceled() {}

		@Override
		public void onResponseGetOrderList( GetOrderListResponse response ) {
			/* nop */
		}

		@Override
		public void onResponseGetOrderInfo( GetOrderInfoResponse response ) {
			/* nop */
		}
	};

	/**
	 * Handles order-list and order-info responses. Both share the same handling of the maintenance
	 * and auth-error codes.
	 */
	private final DownloaderServiceTask.IDownloaderServiceTaskListener mOrderTaskListener =
								new DownloaderServiceTask.IDownloaderServiceTaskListener() {

		// On success the model is rebuilt from the response and the adapter is attached, which is
		// what first fills the list. The sizes are then recomputed.
		@Override
		public void onResponseGetOrderList( GetOrderListResponse response ) {

			dismissProgressDialog();

			if( response == null ) {
				return;
			}

			FragmentActivity activity = getActivity();
			int retCode = response.getInt( DownloaderConstants.GetOrderListResCode );

			switch( retCode ) {
			case -10006:	// メンテナンス中
				showMaintenanceErrorDialog();
				break;

			case 0:			// 成功
				// A response that arrives after the view or activity is gone is dropped.
				if( activity == null || mRecyclerView == null ) {
					return;
				}

				// Replaces the whole model. Any expanded orders from before are rebuilt from this
				// response.
				mAdapterList.setOrderList( response );

				mRecyclerView.setAdapter( mAdapterEx );

				mDownloadTotalSize = getDownloadMusicSize();
				refreshTotalSize( mDownloadTotalSize );

				refreshFreeSize();
				break;

			// Same handling as an auth failure: credentials cleared, error shown, and a return to
			// fragment 0.
			case -10000:	// 認証エラー
				if( activity == null ) {
					return;
				}

				clearAccountInfo();

				showNotifyErrorDialog( R.string.ONKTitleAuthError, R.string.ONKMessageAuthError );

				if( activity instanceof DownloaderActivity ) {
					DownloaderActivity downloaderActivity = (DownloaderActivity)activity;
					downloaderActivity.changeFragment( 0 );
				}
				break;
			}
		}

		// The response is matched to its header row through the order id it echoes back.
		@Override
		public void onResponseGetOrderInfo( GetOrderInfoResponse response ) {

			dismissProgressDialog();

			if( response == null ) {
				return;
			}

			// Any code other than 0, -10000 and -10006 is ignored after the progress dialog
			// closes.
			int retCode = response.getInt( DownloaderConstants.GetOrderInfoResCode );
			switch( retCode ) {
			case -10006:	// メンテナンス中
				showMaintenanceErrorDialog();
				break;

			case 0:			// 成功
				String orderId = response.getString( DownloaderConstants.GetOrderInfoResReqOrderID );
				// Order rows are found by the hash of the order id. Four cases follow, depending
				// on whether a response was cached and whether the order row is currently open. An
				// open order with no cache only stores the response. A closed order with no cache
				// is expanded with the new rows. An open order with a cache has its old rows
				// removed and the new rows inserted. A closed order with a cache only
				// updates the cache for the next expansion.
				int position = mAdapterList.getPosition( orderId.hashCode() );
				// The header row is found by the hash of the order id, which the model uses as
				// that row's id.
				boolean isOpend = mAdapterList.get( position ).isOpened();
				GetOrderInfoResponse savedResponse = mAdapterList.getOrderInfo( orderId );
				if( savedResponse == null ) {
					if( isOpend ) {
						mAdapterList.putOrderInfo( orderId, response );
					} else {
						int count = mAdapterList.setOrderInfo( response );
						mAdapterEx.notifyItemChanged( position );
						mAdapterEx.notifyItemRangeInserted( position + 1, count );
					}
				} else {
					if( isOpend ) {
						int oldCount = mAdapterList.removeOrderInfo( orderId );
						int count = mAdapterList.setOrderInfo( response );
						mAdapterEx.notifyItemChanged( position );
						mAdapterEx.notifyItemRangeRemoved( position + 1, oldCount );
						mAdapterEx.notifyItemRangeInserted( position + 1, count );
					} else {
						mAdapterList.putOrderInfo( orderId, response );
					}
				}
				// Runs in all four cases, including the ones that only update the cache.
				scrollToRecyclerViewTop( position );
				break;

			case -10000:	// 認証エラー
				clearAccountInfo();

				showNotifyErrorDialog( R.string.ONKTitleAuthError, R.string.ONKMessageAuthError );

				FragmentActivity activity = getActivity();
				if( activity instanceof DownloaderActivity ) {
					DownloaderActivity downloaderActivity = (DownloaderActivity)activity;
					downloaderActivity.changeFragment( 0 );
				}
				break;
			}
		}

		@Override
		public void onTaskCanceled() {}

		@Override
		public void onResponseAuth( AuthResponse response ) {
			/* nop */
		}

		// Unlike the auth listener, a connection error here leaves the current fragment in place.
		@Override
		public void onConnectionError( int httpStatusCode, String reasonPhrase ) {

			dismissProgressDialog();
			showNotifyErrorDialog( R.string.ONKTitleConnectionError, R.string.ONKMessageConnectionError );
		}
	};

	/**
	 * Pull-to-refresh reloads the whole order list. The swipe spinner is stopped at once because
	 * the progress dialog shows the request instead.
	 */
	private final SwipeRefreshLayout.OnRefreshListener mOnRefreshListener
			= new SwipeRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh() {

			// Stopped before the request so that the two indicators never show together.
			mSwipeRefreshLayout.setRefreshing( false );

			requestOrderList( "" );
		}
	};

	/**
	 * Shows a title/message error dialog in the host's fragment manager. At most one is shown at a
	 * time.
	 */
	private void showNotifyErrorDialog( int titleId, int messageId ) {

		// A second error raised while one is showing is dropped instead of stacked.
		if( NotifyErrorDialogFragment.isShowing() ) {
			return;
		}

		final DialogFragment f = NotifyErrorDialogFragment.get( titleId, messageId );

		// Posting delays the transaction until after the current callback. commitAllowingStateLoss
		// lets it proceed even after the state has been saved.
		mHandler.post( new Runnable() {

			@Override
			public void run() {

				android.support.v4.app.FragmentManager fm = getFragmentManager();
				if( fm == null ) {
					return;
				}
				fm.beginTransaction().add( f, "ErrorNotifyDialogFragment" ).commitAllowingStateLoss();
			}
		} );
	}

	/**
	 * The dialog cannot be cancelled by the user. It closes only when a response or connection
	 * error calls dismissProgressDialog.
	 */
	private void createProgressDialog() {

		mProgressDialog = new ProgressDialog( getActivity() );
		mProgressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		mProgressDialog.setMessage( getString( R.string.ONKMessageConnectToEObmelio ) );
		// Prevents the list from being used while a request is pending.
		mProgressDialog.setCancelable( false );
		mProgressDialog.setCanceledOnTouchOutside( false );
	}

	private void showProgressDialog() {

		if( mProgressDialog == null ) {
			return;
		}
		if( !mProgressDialog.isShowing() ) {
			mProgressDialog.show();
		}
	}

	/**
	 * Called on every response path, whether or not the dialog is showing.
	 */
	private void dismissProgressDialog() {

		if( mProgressDialog == null ) {
			return;
		}

		mProgressDialog.dismiss();
	}

	/**
	 * Used for auth connection errors.
	 */
	private void showConnectionErrorDialog() {

		dismissProgressDialog();

		FragmentActivity activity = getActivity();

		// Before any auth response exists, the user is sent back to fragment 0; once one exists,
		// only the error is shown.
		if( mAuthResponse == null && (activity instanceof DownloaderActivity) ) {
			DownloaderActivity downloaderActivity = (DownloaderActivity)activity;
			downloaderActivity.changeFragment( 0 );
		}
		showNotifyErrorDialog( R.string.ONKTitleConnectionError, R.string.ONKMessageConnectionError );
	}

	private void showMaintenanceErrorDialog() {

		showNotifyErrorDialog( R.string.ONKTitleDownloadError, R.string.ONKMessageMaintenance );
	}

	/**
	 * Drives the startup sequence once the service binds: folder setup, auth or user-name display,
	 * the order-list request, and re-hooking the folder dialog.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected( ComponentName className, IBinder service ) {

			// The binder is cast to LocalDownloaderService.LocalBinder, the service bound in
			// doBindService.
			mDownloadService =
						((LocalDownloaderService.LocalBinder)service).getService();
			mIsBound = true;

			// ダウンロード保存先の初期化
			SettingManager setting = SettingManager.getSharedManager();
			String savePath = setting.getDownloadSaveFolder();
			// A folder picked through the document-tree picker in this instance wins over the
			// stored setting.
			if( mSaveDir != null && !mSaveDir.isEmpty() ) {
				savePath = mSaveDir;
			}

			// Applied to the download manager first, then persisted through SaveDirUtility.
			setDestinationDirectory( savePath, true );
			SaveDirUtility.changePrefSaveDir( mDlManager, savePath );

			// A user name in the arguments means the caller has just authenticated, so the name is
			// shown instead of sending another auth request.
			Bundle args = getArguments();
			String userName = getParamsUserName( args );
			if( userName != null ) {

				setToolbarText( userName );
				// Removed so that a later reconnection authenticates again.
				args.remove( PARAM_USER_NAME_KEY );
			} else {
				// 購入履歴のタイトル表示を更新
				doAuth();
			}
			// 購入履歴の取得
			requestOrderList( "" );

			// Re-registers the matching dismiss listener on a folder dialog recreated by the
			// platform, which would otherwise have none.
			FragmentActivity activity = getActivity();
			if( activity != null ) {
				FragmentManager fm = activity.getFragmentManager();
				android.app.Fragment f =
							fm.findFragmentByTag( "ChangeDownloadMusicStorageFragment" );
				if( f instanceof ChangeDownloadMusicStorageFragment ) {
					ChangeDownloadMusicStorageFragment fragment =
								(ChangeDownloadMusicStorageFragment)f;
					registerOnDismissListener( fragment );
				}
			}
		}

		@Override
		public void onServiceDisconnected( ComponentName className ) {
			;
		}
	};

	/**
	 * BIND_AUTO_CREATE starts the service if needed. The result is stored so that doUnbindService
	 * knows a bind is outstanding.
	 */
	private void doBindService() {

		Activity activity = getActivity();
		if( activity != null ) {
			mBindRequested = activity.bindService( new Intent( activity, LocalDownloaderService.class ),
						mConnection, Context.BIND_AUTO_CREATE );
		}
	}

	/**
	 * Unbinds only while the activity is available, and clears both flags only when unbindService
	 * was actually called.
	 */
	private void doUnbindService() {

		// Covers both a completed and a still-pending bind.
		if( mIsBound || mBindRequested ) {
			Activity activity = getActivity();
			if( activity != null ) {
				activity.unbindService( mConnection );
				mIsBound = false;
				mBindRequested = false;
			}
		}
	}

	/**
	 * Returns null for missing or empty arguments, or when the key is absent.
	 */
	private String getParamsUserName( Bundle args ) {

		if( args == null || args.isEmpty() ) {
			return null;
		}
		return args.getString( PARAM_USER_NAME_KEY, null );
	}

	/**
	 * Sets the downloader toolbar to the download-list title and a subtitle of the user-name label
	 * followed by the name.
	 */
	private void setToolbarText( String name ) {

		FragmentActivity activity = getActivity();
		if( activity == null ) {
			return;
		}
		if( activity instanceof DownloaderActivity ) {
			DownloaderActivity downloaderActivity = (DownloaderActivity)activity;

			String title = getString( R.string.ONKTitleDownloadList );
			String userNameHeader = getString( R.string.ONKStringUserName );
			// Example: a label "User: " and the name "abc" give the subtitle "User: abc".
			String subTitle = new StringBuilder().append( userNameHeader ).append( name ).
						toString();
			downloaderActivity.setToolbarText( title, subTitle );
		}
	}

	/**
	 * Sends an auth request with the cached or saved credentials and shows the progress dialog
	 * until mAuthTaskListener answers.
	 */
	private void doAuth() {

		// Without a connected service, no request is sent.
		if( mDownloadService == null ) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		StringBuilder sb2 = new StringBuilder();
		getUserIDAndPassword( sb, sb2 );
		showProgressDialog();

		// Kept so that cacheAuthInfo can store exactly what was sent if this auth succeeds.
		mUserId = sb.toString();
		mPassword = sb2.toString();

		DownloaderServiceTask.IDownloaderServiceTaskListener listener = mAuthTaskListener;
		DownloaderServiceTask task =
					((DownloaderServiceV3)mDownloadService).auth( sb.toString(), sb2.toString() );
		task.setCallback( listener );
		task.execute();
	}

	/**
	 * Writes the credentials from the last auth request into the account cache.
	 */
	private void cacheAuthInfo() {

		AccountInfoUtility accInfo =
					AccountInfoUtility.getAccountInfoUtil( getActivity() );
		accInfo.doCacheUserId( mUserId );
		accInfo.doCachePassword( mPassword );
	}

	private void clearAccountInfo() {

		AccountInfoUtility accInfo =
					AccountInfoUtility.getAccountInfoUtil( getActivity() );
		accInfo.clearCachedAccountInfo();
		accInfo.removePreferences();
	}

	/**
	 * Chooses the dismiss behaviour by API level: a direct path store before Lollipop, the
	 * document-tree picker from Lollipop on.
	 */
	private void registerOnDismissListener( ChangeDownloadMusicStorageFragment fragment ) {

		if( fragment == null ) {
			return;
		}
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
			fragment.registerOnDismissListener( mOnDismissDialogListener );
		} else {
			fragment.registerOnDismissListener( mShowDocumentProvider );
		}
	}

	/**
	 * Returns 0 when there is no download manager.
	 */
	private long getDownloadMusicSize() {

		DownloadManager dlManager = mDlManager;
		if( dlManager != null ) {
			// getDownloadTotalSize()はすでにMB単位で返している
			return dlManager.getDownloadTotalSize();
		} else {
			return 0;
		}
	}

	/*
	 * 現在選択している楽曲をプレイヤーにセットして、プレイヤー起動する。
	 */
	private void playDownloadedContents( int position ) {

		// Only items of type 0 are played from a position; other types do nothing.
		if( position == -1 ) {
			String msg = "Invaild position(=" + position + ").";
			nolog.log();
			return;
		}

		TrackData data = (TrackData)mAdapterList.get( position ).getData();
		// The same item-type field that selects the popup menu in onDownloadDoneButtonClick.
		int seqno = data.getInt( DownloaderConstants.TrackDataItemType );
		if( seqno == 0 ) {
			playDownloadedContents( data );
		}
	}

	/*
	 * 現在選択している楽曲をプレイヤーにセットして、プレイヤー起動する。
	 */
	private void playDownloadedContents( @Nullable TrackData data ) {

		if( data == null ) {
			nolog.log();
			return;
		}

		// Resolves the track's file from its URI under the current root directory, then searches
		// the library for that file's album contents and blocks until the search completes.
		DownloadManager dlManager = mDlManager;
		if( dlManager == null ) {
			nolog.log();
			return;
		}
		String rootPath = dlManager.getRootDirectory();
		// A null path (no context, or a URI that cannot be resolved) stops playback.
		String filePath = getFilePath( data, rootPath );

		if( filePath == null ) {
			nolog.log();
			return;
		}

		// waitForCompletion blocks the caller. The player is started later by the runnable posted
		// to the handler created on the calling thread.
		HDLibrary libHd = HDLibrary.getSharedLibrary();
		libHd.getSearchAlbumContentsAsync( null, filePath, new IHDLibraryCallback() {

			Handler mHandler = new Handler();

			@Override
			public void callback( int status, MediaItemList response ) {

				// Only status 1 starts the player; other statuses do nothing.
				if( status == 1 ) {

					mHandler.post( startMusicPlayerActivity( response ) );
				}
			}
		} ).waitForCompletion();
	}
    /*
     * 選択した楽曲をCurrentQueueに追加し、PlayerActivityを起動する。
     */
    private Runnable startMusicPlayerActivity( MediaItemList response ) {

		// Builds the runnable that queues the found items and opens the player activity. A null
		// list does nothing.
		final MediaItemList items = response;
    	return new Runnable() {

	    	@Override
			public void run() {

    			if( items != null ) {
	    	    	addMediaItemList( items );
    			   
    		    	Activity activity = getActivity();
    	    		if( activity instanceof DownloaderActivity ) {
    					
    	    			DownloaderActivity downloadActivity = (DownloaderActivity)activity;
    	    			downloadActivity.startPlayerActivity();
    	    		}
    			}
    		}
    	};
    }

    private void addMediaItemList( MediaItemList response ) {

        // Adds the items to the shared player. With a non-empty queue, they are inserted after the
        // current track and playback skips to the first of them; otherwise the list becomes the
        // playlist from index 0 and playback starts.
        MusicPlayer player = MusicPlayer.getSharedPlayer();
        if( player == null ) {
        	return;
        }
        MediaItemList mediaItemList = response;
        MediaItemList circularMediaItemList = player.getCurrentQueue();
        if( circularMediaItemList != null ) {
            // An existing but empty queue is replaced, the same as a missing one.
            if( circularMediaItemList.getLength() > 0) {
	        	// 現在再生位置の次に追加
            	circularMediaItemList.insertItemListToNext( mediaItemList );
            	// The current index is read under the list's read lock. Example: current track 4
            	// means the items were inserted from 5, and skipTo(5) plays the first of them.
            	int index = 0;
            	circularMediaItemList.rdLock();
            	try {
            		index = circularMediaItemList.getCurrentTrack();
            	} finally {
            		circularMediaItemList.unlock();
            	}
            	
            	// 曲送り
            	player.skipTo( index + 1 );
            } else {
                
                // Replaces the queue with the found items and starts playing the first.
                player.setPlaylist( mediaItemList, 0 );
                // 再生起動
                player.play();
            }
        } else {
            player.setPlaylist( mediaItemList, 0 );
            // 再生起動
            player.play();
        }
    }

	/**
	 * Turns the track's URI under the root directory into a file path through Commons.getPath.
	 * Returns null without a context, for null data or for a null URI.
	 */
	private String getFilePath( TrackData data, String rootDirectory ) {

		Context context = getContext();
		if( context == null ) {
			return null;
		}
		if( data == null ) {
			return null;
		}

		// The track supplies its own URI, relative to the given root.
		String path = data.getUri( rootDirectory );
		String filePath2 = null;

		if( path != null ) {
			filePath2 = Commons.getPath( context, Uri.parse( path ) );
		}
		if( DEBUG ) {
			String msg = "filePath = " + filePath2;
			nolog.log();
		}
		return filePath2;
	}

	/**
	 * Resolves the download manager's save-directory URI to a file path. Returns null without a
	 * context or manager, or when no URI is set.
	 */
	private String getSaveDirectoryPath() {

		Context context = getContext();
		DownloadManager dlManager = mDlManager;
		if( context == null ||
					dlManager == null ) {
			return null;
		}

		// Stored as a URI string, so it is parsed before it is resolved to a path.
		String path = dlManager.getSaveDirectoryUri();
		String filePath = null;

		if( path == null ) {
			return null;
		}
		filePath = Commons.getPath( context, Uri.parse( path ) );

		return filePath;
	}

	/**
	 * Builds a cancel confirmation carrying the position and type, which come back in
	 * onPerformDownloadCancel. The dialog is added to the child fragment manager on a posted
	 * runnable.
	 */
	private void showDownloadCancelConfDialogFragment( int position, int titleId, int type ) {

		if( getContext() == null ) {
			nolog.log();
			return;
		}

		// Position -1 means the adapter had no valid position for the row.
		if( position == -1 ) {
			String msg = "Invaild position(=" + position + ").";
			nolog.log();
			return;
		}
		final DialogFragment f =
					DownloadCancelConfDialogFragment.get( titleId,
								R.string.ONKMessageConfirmCancelDownload,
								position, type );
		// Posted and committed allowing state loss, like the other dialogs, so it works from
		// popup-menu callbacks.
		mHandler.post( new Runnable() {

			@Override
			public void run() {

				android.support.v4.app.FragmentManager fm = getChildFragmentManager();
				if( fm == null ) {
					return;
				}

				FragmentTransaction transaction = fm.beginTransaction();
				transaction.add( f, "DownloadCancelConfDialogFragment" ).commitAllowingStateLoss();
			}
		} );
	}

	/**
	 * Same pattern as the cancel dialog. Position and type come back in
	 * onPerformDownloadedFileDelete.
	 */
	private void showDownloadedFileDeleteConfDialogFragment( int position,
										int titleResId, int messageResId, int menuType ) {

		if( getContext() == null ) {
			nolog.log();
			return;
		}

		if( position == -1 ) {
			String msg = "Invaild position(=" + position + ").";
			nolog.log();
			return;
		}
		final DialogFragment f =
					DownloadedFileDeleteConfDialogFragment.get( titleResId, messageResId,
								position, menuType );
		mHandler.post( new Runnable() {

			@Override
			public void run() {

				android.support.v4.app.FragmentManager fm = getChildFragmentManager();
				if( fm == null ) {
					return;
				}
				
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.add( f, "DownloadedFileDeleteConfDialogFragment" ).
							commitAllowingStateLoss();
			}
		} );
	}

	/**
	 * Puts the given row at the very top of the list, with zero offset, so that an expanded
	 * order's rows appear below it.
	 */
	private void scrollToRecyclerViewTop( int position ) {

		if( mRecyclerView != null ) {
			RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
			if( layoutManager instanceof LinearLayoutManager ) {
				LinearLayoutManager linearLayoutManager =
							(LinearLayoutManager)layoutManager;
				// Only a LinearLayoutManager supports offset scrolling; any other manager is left
				// alone.
				linearLayoutManager.scrollToPositionWithOffset( position, 0 );
			}
		}
	}

	/**
	 * Inflates the menu anchored to the tapped button and colours its delete items before showing
	 * it.
	 */
	private void showPopupMenu( @MenuRes int menuResId, View anchor, @NonNull PopupMenu.OnMenuItemClickListener listener ) {
		
		PopupMenu menu = new PopupMenu( anchor.getContext(), anchor );
		menu.inflate( menuResId );
		// Must run after inflate, because it changes the titles of the inflated items.
		setDeleteTextColorRed( menu );
		menu.setOnMenuItemClickListener( listener );
		menu.show();
	}

	/**
	 * 削除メニュー: Item row ,Album row, Header row.
	 */
	private void setDeleteTextColorRed( PopupMenu popupMenu ) {

		// Colours the whole title of the album-wide delete item and the single-track delete item
		// red; other items keep their style.
		Menu menu = popupMenu.getMenu();
		
		for( int i = 0; i < menu.size(); i++ ) {

			final MenuItem menuItem = menu.getItem( i );
			int itemId = menuItem.getItemId();

			// Both ids are checked because album and track menus use different delete items.
			if( itemId == R.id.downloader_list_menu_all_delete ||
						itemId == R.id.menu_delete ) {

				SpannableString spanString =
							new SpannableString( menuItem.getTitle() );
				spanString.setSpan( new ForegroundColorSpan( Color.RED ), 0, spanString.length(), 0 );
				menuItem.setTitle( spanString );
			}
		}
	}

	/**
	 * Fetches the order list with the stored credentials; the answer goes to mOrderTaskListener.
	 * Callers pass an empty contents type.
	 */
	private void requestOrderList( String contentsType ) {

		// Nothing is sent before the service connects.
		if( mDownloadService == null ) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		StringBuilder sb2 = new StringBuilder();
		getUserIDAndPassword( sb, sb2 );
		showProgressDialog();

		DownloaderServiceTask.IDownloaderServiceTaskListener listener = mOrderTaskListener;
		DownloaderServiceTask task =
					((DownloaderServiceV3)mDownloadService).getOrderList(
								sb.toString(), sb2.toString(), contentsType );
		task.setCallback( listener );
		task.execute();
	}

	/**
	 * Fetches one order's details. The answer goes to the same listener, which expands or
	 * refreshes that order's rows.
	 */
	private void requestOrderInfo( String orderId ) {

		if( mDownloadService == null ) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		StringBuilder sb2 = new StringBuilder();
		getUserIDAndPassword( sb, sb2 );
		showProgressDialog();

		DownloaderServiceTask.IDownloaderServiceTaskListener listener = mOrderTaskListener;
		DownloaderServiceTask task =
					((DownloaderServiceV3)mDownloadService).getOrderInfo(
								orderId, sb.toString(), sb2.toString() );
		task.setCallback( listener );
		task.execute();
	}

	/**
	 * ユーザIDとパスワードをキャッシュされている情報から取得する.
	 */
	private void getUserIDAndPassword( StringBuilder userId, StringBuilder password ) {

		// Fills the two builders with the cached user id and password. If either cached value is
		// null or empty, both are replaced by the saved values, so a mixed pair is never returned.
		if( userId == null || password == null ) {
			return;
		}

		AccountInfoUtility accInfo =
					AccountInfoUtility.getAccountInfoUtil( getActivity() );
		String userIdString = accInfo.getCachedUserId();
		String pswString = accInfo.getCachedPassword();

		// ユーザーIDまたはパスワードが空の場合、Sharedpreferencesから再取得する
		if( (userIdString == null || userIdString.isEmpty())
					|| (pswString == null || pswString.isEmpty()) ) {

			userIdString = accInfo.getSavedUserId();
			pswString = accInfo.getSavedPassword();
		}

		// Appends to whatever the caller's builders already hold; callers always pass new, empty
		// builders.
		userId.append( userIdString );
		password.append( pswString );
	}

	/**
	 * Starts every track of an album. It checks the network (with an error dialog), the row type
	 * and whether the album's remaining file sizes fit the free space. It asks before resuming
	 * when any track without a live task can resume, and otherwise starts with deleteOtherFiles
	 * false.
	 */
	private void startGoodsDataDownload( int position ) {

		if( !canDownload( true ) ) {
			return;
		}

		Object data = mAdapterList.get( position ).getData();
		if( !(data instanceof GoodsData) ) {
			String msg = "data is not GoodsData at position(=" + position + ")";
			nolog.log();
			return;
		}
		GoodsData goodsData = (GoodsData)data;
		// Example: 600 remaining against a free space of 500 shows the free-space error and starts
		// nothing.
		int downloadRemainSize = goodsData.getTotalRemainingFilesize();
		if( mDownloadFreeSpaceSize < downloadRemainSize ) {
			showNotifyErrorDialog( R.string.ONKTitleFreeSpaceError, R.string.ONKMessageFreeSpaceError );
			return;
		}
		// A yes in the resume dialog comes back through onPerformDownload with MENU_TYPE_GOODS.
		if( isResumeDownload( goodsData, mDlManager.getRootDirectory() ) ) {
			showResumeDownloadConfDialogFragment( R.string.ONKTitleAttention,
						R.string.ONKMessageDownloadResume, position, MENU_TYPE_GOODS );
		} else {
			startGoodsDataDownload( goodsData, false );
		}
	}

	/**
	 * Order-wide version of the album start. Same checks, using the order's total remaining size
	 * and asking about resume when any album has a resumable track.
	 */
	private void startOrderInfoDownload( int position ) {

		if( !canDownload( true ) ) {
			return;
		}

		Object data = mAdapterList.get( position ).getData();
		if( !(data instanceof GetOrderInfoResponse) ) {
			String msg = "data is not GetOrderInfoResponse at position(=" + position + ")";
			nolog.log();
			return;
		}
		GetOrderInfoResponse orderInfo = (GetOrderInfoResponse)data;
		int downloadRemainSize = orderInfo.getTotalRemainingFilesize();
		if( mDownloadFreeSpaceSize < downloadRemainSize ) {
			showNotifyErrorDialog( R.string.ONKTitleFreeSpaceError, R.string.ONKMessageFreeSpaceError );
			return;
		}
		if( isResumeDownload( orderInfo, mDlManager.getRootDirectory() ) ) {
			showResumeDownloadConfDialogFragment( R.string.ONKTitleAttention,
						R.string.ONKMessageDownloadResume, position, MENU_TYPE_ORDER );
		} else {
			startOrderInfoDownload( orderInfo, false );
		}
	}

	/**
	 * レジューム可能な楽曲が存在するか確認.
	 *
	 * @return true: 対象楽曲有り
	 */
	private boolean isResumeDownload( GetOrderInfoResponse orderInfo,
								String rootDirectory ) {

		// Returns true at the first album that has a resumable track.
		int numGoods = orderInfo.getGoodsCount();
		for( int i = 0; i < numGoods; i++ ) {

			boolean isResume = isResumeDownload( orderInfo.getGoodsData( i ), rootDirectory );
			if( isResume ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Restart from the track popup. Only the network is checked here; free space is not.
	 */
	public void startDownloadTask( int position ) {

		// ダウンロード要求
		TrackData webTrack = (TrackData)mAdapterList.get( position ).getData();
		if( webTrack == null ) {
			String msg = "cannot get TrackData at position(=" + position + ")";
			nolog.log();
			return;
		}
		if( !canDownload( true ) ) {
			return;
		}

		startDownloadTask( webTrack, false );
	}

	/**
	 * Queues one track after checking the network and that its size fits the free space. It asks
	 * before resuming a partly downloaded file found in the folder from settings.
	 */
	public void enqueueDownloadTask( int position ) {

		// ダウンロード要求
		TrackData webTrack = (TrackData)mAdapterList.get( position ).getData();
		if( webTrack == null ) {
			String msg = "cannot get TrackData at position(=" + position + ")";
			nolog.log();
			return;
		}
		if( !canDownload( true ) ) {
			return;
		}

		// ファイルサイズ取得
		int webSize = webTrack.getInt( DownloaderConstants.TrackDataFileSize );

		// A negative size is treated as not fitting. Example: size 80 with 50 free shows the
		// free-space error.
		if( webSize < 0 || mDownloadFreeSpaceSize < webSize ) {
			showNotifyErrorDialog( R.string.ONKTitleFreeSpaceError,
						R.string.ONKMessageFreeSpaceError );
			return;
		}

		// A yes comes back through onPerformDownload with MENU_TYPE_TRACK and the user's
		// deleteOtherFiles choice.
		if( webTrack.canResumeDownload( SettingManager.getSharedManager().
								getDownloadSaveFolder() ) ) {
			showResumeDownloadConfDialogFragment( R.string.ONKTitleAttention, R.string.ONKMessageDownloadResume,
						position, MENU_TYPE_TRACK );
		} else {
			enqueueDownloadTask( webTrack, false );
		}
	}

	/**
	 * ダウンロードタスクを実行する.
	 */
	public void enqueueDownloadTask( @NonNull TrackData webTrack, boolean deleteOtherFiles ) {

		// Tracks marked as not downloadable, and tracks already downloaded under the current root,
		// are skipped silently.
		boolean isDownloadFlag = webTrack.getBoolean( DownloaderConstants.TrackDataDownloadable );
		if( !isDownloadFlag ) {
			return;
		}

		// ダウンロード済みか確認する
		if( webTrack.isDownloaded( mDlManager.getRootDirectory() ) ) {
			return;
		}

		// The credentials go with each enqueued task.
		StringBuilder sb = new StringBuilder();
		StringBuilder sb2 = new StringBuilder();
		getUserIDAndPassword( sb, sb2 );
		mDlManager.enqueue( sb.toString(), sb2.toString(), webTrack, deleteOtherFiles );
	}

	/**
	 * ダウンロードタスクを実行する.
	 */
	private void startGoodsDataDownload( @NonNull GoodsData data, boolean deleteOtherFiles ) {

		// Starts or restarts each track in turn. The network and free-space checks are left to the
		// callers.
		int numTracks = data.getItemCount();

		for( int i = 0; i < numTracks; i++ ) {

			TrackData itemData = data.getItemData( i );
			startDownloadTask( itemData, deleteOtherFiles );
		}
	}

	private void startOrderInfoDownload( @NonNull GetOrderInfoResponse data, boolean deleteOtherFiles ) {

		// Walks every album of the order and every track of each album.
		int numGoods = data.getGoodsCount();
		for( int i = 0; i < numGoods; i++ ) {

			GoodsData goodsData = data.getGoodsData( i );
			startGoodsDataDownload( goodsData, deleteOtherFiles );
		}
	}

	/**
	 * ダウンロードタスクを実行する.
	 */
	public void startDownloadTask( @NonNull TrackData webTrack, boolean deleteOtherFiles ) {

		// A track that already has a task in the manager is restarted by id; otherwise a new task
		// is queued.
		int taskId = webTrack.getTaskId();
		DownloadTask downloadTask = mDlManager.getTaskAt( taskId );

		if( downloadTask == null ) {
			enqueueDownloadTask( webTrack, deleteOtherFiles );
		} else {
			mDlManager.start( taskId );
		}
	}

	/**
	 * ダウンロードタスクを停止する.
	 */
	private void pauseDownloadTask( int position ) {

		// ダウンロード停止
		TrackData webTrack = (TrackData)mAdapterList.get( position ).getData();
		// A null data object is logged and nothing is paused.
		if( webTrack == null ) {
			String msg = "cannot get TrackData at position(=" + position + ")";
			nolog.log();
			return;
		}
		pauseDownloadTask( webTrack );
	}

	/**
	 * Pauses every track of the album at this row.
	 */
	private void pauseGoodsDataDownload( int position ) {

		Object data = mAdapterList.get( position ).getData();
		if( !(data instanceof GoodsData) ) {
			String msg = "data is not GoodsData at position(=" + position + ")";
			nolog.log();
			return;
		}
		GoodsData goodsData = (GoodsData)data;

		pauseGoodsDataDownload( goodsData );
	}

	/**
	 * Pauses every track of every album of the order at this row.
	 */
	private void pauseOrderInfoDownload( int position ) {

		Object data = mAdapterList.get( position ).getData();
		if( !(data instanceof GetOrderInfoResponse) ) {
			String msg = "data is not GetOrderInfoResponse at position(=" + position + ")";
			nolog.log();
			return;
		}
		GetOrderInfoResponse data2 = (GetOrderInfoResponse)data;

		pauseOrderInfoDownload( data2 );
	}

	/**
	 * Pauses the track's task by id.
	 */
	private void pauseDownloadTask( @NonNull TrackData webTrack ) {

		int taskId = webTrack.getTaskId();
		mDlManager.pause( taskId );
	}

	/*
	 * ダウンロードを停止
	 * 引数 GoodsData
	 */
	private void pauseGoodsDataDownload( @NonNull GoodsData data ) {

		// Pauses each track's task in turn.
		int numTracks = data.getItemCount();

		for( int i = 0; i < numTracks; i++ ) {

			TrackData itemData = data.getItemData( i );
			pauseDownloadTask( itemData );
		}
	}

	// ダウンロードを停止
	// 引数 GetOrderInfoResponse
	private void pauseOrderInfoDownload( @NonNull GetOrderInfoResponse data ) {

		// Fans out to each album of the order.
		int numGoods = data.getGoodsCount();
		for( int i = 0; i < numGoods; i++ ) {

			GoodsData goodsData = data.getGoodsData( i );
			pauseGoodsDataDownload( goodsData );
		}
	}

	/**
	 * Cancels every track of the album at this row.
	 */
	private void cancelGoodsDataDownload( int position ) {

		Object data = mAdapterList.get( position ).getData();
		if( !(data instanceof GoodsData) ) {
			String msg = "data is not GoodsData at position(=" + position + ")";
			nolog.log();
			return;
		}
		GoodsData goodsData = (GoodsData)data;

		cancelGoodsDataDownload( goodsData );
	}

	/**
	 * Cancels every track of every album in the order at this row.
	 */
	private void cancelOrderInfoDownload( int position ) {

		Object data = mAdapterList.get( position ).getData();
		if( !(data instanceof GetOrderInfoResponse) ) {
			String msg = "data is not GetOrderInfoResponse at position(=" + position + ")";
			nolog.log();
			return;
		}
		GetOrderInfoResponse orderInfoData = (GetOrderInfoResponse)data;

		cancelOrderInfoDownload( orderInfoData );
	}

	// ダウンロードをキャンセル
	// 引数 GetOrderInfoResponse
	private void cancelOrderInfoDownload( @NonNull GetOrderInfoResponse data ) {

		// Fans out to each album of the order.
		int goodsCount = data.getGoodsCount();
		for( int i = 0; i < goodsCount; i++ ) {

			GoodsData goodsData = data.getGoodsData( i );
			cancelGoodsDataDownload( goodsData );
		}
	}

	/*
	 * ダウンロードをキャンセル
	 * 引数 GoodsData
	 */
	private void cancelGoodsDataDownload( @NonNull GoodsData data ) {

		// Cancels each track's task in turn.
		int itemCount = data.getItemCount();

		for( int i = 0; i < itemCount; i++ ) {

			TrackData itemData = data.getItemData( i );
			cancelDownloadTask( itemData );
		}
	}

	/**
	 * Cancels the track's task by id.
	 */
	private void cancelDownloadTask( @NonNull TrackData webTrack ) {

		int taskId = webTrack.getTaskId();
		mDlManager.cancel( taskId );
	}

	//// BEGIN: IDownloadTaskListener
	@Override
	@WorkerThread
	public void onStateChanged( DownloadTask downloadTask ) {

		// Runs on a worker thread, so every view change is posted to the main looper. Positions
		// are looked up by task id when each runnable runs, because rows may have moved since the
		// event.
		final int taskID = downloadTask.getTaskId();
		// A handler on the main looper, whatever thread delivered the event.
		final Handler handler = new Handler( Looper.getMainLooper() );

		handler.post( new Runnable() {

			@Override
			public void run() {

				// 対象トラックのViewholderを特定
				int position = mAdapterList.getPosition( taskID );
				if( position == -1 ) {
					if( DEBUG ) {
						String msg = "could not found adapter position at task id(=" + taskID + ").";
						nolog.log();
					}
					return;
				}
				// A visible row is rebound with the task directly; an off-screen row is only
				// marked changed.
				RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForLayoutPosition( position );
				if( viewHolder != null ) {
					mAdapterList.get( position ).bindViewHolder(
								(PurchaseListAdapterEx.PurchaseViewHolder)viewHolder, downloadTask );
				} else {
					notifyItemChanged( position );
				}
			}
		} );

		// For state 3 the row's count is incremented on this worker thread, and then the header
		// and album rows are redrawn on the main thread.
		int state = downloadTask.getState();
		if( state == 3 ) {

			// Runs before the two posts below, so their rebinds show the new count.
			mAdapterList.incrementDownloadCount( downloadTask );
			// update the header count
			handler.post( new Runnable() {

				@Override
				public void run() {

					// The header of the track's order is rebound, or notified when it is
					// off-screen.
					int position = mAdapterList.getPosition( taskID );
					if( position == -1 ) {
						if( DEBUG ) {
							String msg = "could not found adapter position at task id(=" + taskID + ").";
							nolog.log();
						}
						return;
					}
					PurchaseList.IPurchaseData data = mAdapterList.get( position );
					int headerPosition = mAdapterList.getOrderHeaderPosition( data );
					if( headerPosition == -1 ) {
						if( DEBUG ) {
							String msg = "could not found adapter header position at task id(=" + taskID + ").";
							nolog.log();
						}
						return;
					}
					RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForLayoutPosition( headerPosition );
					if( viewHolder != null ) {
						PurchaseList.IPurchaseData headerData = mAdapterList.get( headerPosition );
						headerData.bindViewHolder(
								(PurchaseListAdapterEx.PurchaseViewHolder)viewHolder, downloadTask );
					} else {
						notifyItemChanged( headerPosition );
					}
				}
			} );
			// The same for the album row containing the track.
			handler.post( new Runnable() {

				@Override
				public void run() {

					int position = mAdapterList.getPosition( taskID );
					if( position == -1 ) {
						if( DEBUG ) {
							String msg = "could not found adapter position at task id(=" + taskID + ").";
							nolog.log();
						}
						return;
					}
					PurchaseList.IPurchaseData data = mAdapterList.get( position );
					int albumPosition = mAdapterList.getGoodsDataPosition( data );
					if( albumPosition == -1 ) {
						if( DEBUG ) {
							String msg = "could not found adapter album position at task id(=" + taskID + ").";
							nolog.log();
						}
						return;
					}
					RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForLayoutPosition( albumPosition );
					if( viewHolder != null ) {
						PurchaseList.IPurchaseData albumData = mAdapterList.get( albumPosition );
						albumData.bindViewHolder( 
								(PurchaseListAdapterEx.PurchaseViewHolder)viewHolder, downloadTask );
					} else {
						notifyItemChanged( albumPosition );
					}
				}
			} );
		}

		// These states change the downloaded total, so the sizes are recomputed on the main
		// thread.
		if( state == 2 ||
					state == 3 || 
					state == 0 ||
					state == 4 ) {

			handler.post( new Runnable() {

				@Override
				public void run() {

					long downloadTotalSize = getDownloadMusicSize();
					onDownloadSizeChanged( downloadTotalSize );
				}
			} );
		}
	}

	@Override
	@WorkerThread
	public void onProgress( DownloadTask downloadTask, int progress ) {

		// Progress only redraws the track's own row; album and header rows are not touched.
		final int taskID = downloadTask.getTaskId();
		Handler handler = new Handler( Looper.getMainLooper() );
		handler.post( new Runnable() {

			@Override
			public void run() {

				// 対象トラックのViewholderを特定
				int position = mAdapterList.getPosition( taskID );
				if( position == -1 ) {
					if( DEBUG ) {
						String msg = "could not found adapter position at task id(=" + taskID + ").";
						nolog.log();
					}
					return;
				}
				// Looks the holder up by adapter position, whereas the state handler uses layout
				// position.
				RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition( position );
				if( viewHolder != null ) {
					PurchaseList.IPurchaseData purchaseData = mAdapterList.get( position );
					purchaseData.bindViewHolder(
								(PurchaseListAdapterEx.PurchaseViewHolder)viewHolder, downloadTask );
				} else {
					notifyItemChanged( position );
				}
			}
		} );
	}

	/**
	 * Task connection errors are not shown in this list.
	 */
	@Override
	@WorkerThread
	public void onConnectionError( DownloadTask downloadTask, int httpStatusCode, int errorNumber, String error ) {}
	//// END: IDownloadTaskListener

	private void refreshTotalSize( long freeSize ) {

		// Formats a size given in MB. Example: 1536 gives "1.5" with the GB unit because
		// (1536*10)%1024 is 0; 1500 gives "1.46"; below 1024 the whole number is shown with the MB
		// unit.
		String str;
		TextView textView = mSelectDownloadSizeTotal;
		if( textView == null ) {
			return;
		}

		// Sizes from 1024 MB up are shown in GB.
		if( freeSize >= 1024 ) {
			double downloadSize = (double)freeSize / 1024.0d;
			str = getString( R.string.ONKStringFreeSpaceGb );
			// Exact multiples of 102.4 MB are printed with Java's default double formatting; other
			// values use two decimals in the default locale.
			if( (freeSize * 10) % 1024 == 0 ) {
				mSelectDownloadSizeTotal.setText( String.valueOf( downloadSize ) + str );
			} else {
				String str2 = String.format( Locale.getDefault(), "%.2f", downloadSize );
				mSelectDownloadSizeTotal.setText( str2 + str );
			}
		} else {
			str = getString( R.string.ONKStringUnitMb );
			mSelectDownloadSizeTotal.setText( String.valueOf( freeSize ) + str );
		}
	}

	private void refreshFreeSize() {

		// -1 means the free space could not be measured.
		long size = -1;
		float freeSize = -1;
		DownloadManager downloadManager = mDlManager;
		String saveDir = null;
		if( downloadManager != null ) {

			saveDir = downloadManager.getSaveDirectoryUri();
		}
		FragmentActivity activity = getActivity();
		// Free space is read from the file system at the resolved save path. A URI that cannot be
		// resolved leaves it unknown.
		if( saveDir != null && activity != null ) {
			String savePath = Commons.getPath( activity, Uri.parse( saveDir ) );
			if( savePath != null ) {
				File file = new File( savePath );
				size = file.getFreeSpace();
			}
		}

		if( size != -1 ) {
			// Converts bytes to whole MB, dropping the remainder.
			long freeSpaceMb = size / (1024 * 1024);
			// Not null here, because a measured size means a save-directory URI was read from the
			// manager.
			long remain_size_mb = downloadManager.getDownloadRemainSize();
			if( DEBUG ) {
				String msg = "remain_size_mb = " + remain_size_mb;
				nolog.log();
			}
			SettingManager setting = SettingManager.getSharedManager();
			String reservedString = setting.getDownloadFreeSpace();
			// The reserve setting is parsed as GB and converted to MB.
			float reservedFreeSpace = Float.parseFloat( reservedString ) * 1024;
			// Example: 8192 MB free, 1000 MB still to download and a reserve of "1" (1024 MB)
			// leave 6168 MB, shown as "6.02" with the GB unit.
			freeSize = (float)freeSpaceMb - remain_size_mb - reservedFreeSpace;

			mDownloadFreeSpaceSize = freeSize;

			// The value goes into mDownloadFreeSpaceSize as is, except that zero or less is stored
			// as 0.
			if( freeSize >= 1024 ) {
				String str = getString( R.string.ONKStringFreeSpaceGb );
				if( mFreeSizeText != null ) {
					String str2 = String.format( Locale.getDefault(), "%.2f", freeSize / 1024.0f );
					mFreeSizeText.setText( str2 + str );
				}

			} else if( freeSize <= 0 ) {

				// Zero or less shows the zero label, and every download check fails.
				String str = getString( R.string.ONKStringCanDownloadSizeZeroMb );
				if( mFreeSizeText != null ) {
					mFreeSizeText.setText( str );
				}
				mDownloadFreeSpaceSize = 0;

			} else {

				String str = getString( R.string.ONKStringUnitMb );
				if( mFreeSizeText != null ) {
					mFreeSizeText.setText( freeSize + str );
				}
			}

		} else {

			// From Lollipop on, an unknown size shows the unknown label. Downloads are then
			// unlimited if the last folder change succeeded, and blocked by -1 if it failed.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
				String str = getString( R.string.ONKStringCanDownloadSizeUnknow );
				if( mFreeSizeText != null ) {
					mFreeSizeText.setText( str );
				}
				// Integer.MAX_VALUE as a float passes every size comparison in the start methods.
				if( isSetDestinationDirectorySucceed ) {
					mDownloadFreeSpaceSize = (float)Integer.MAX_VALUE;
				} else {
					mDownloadFreeSpaceSize = -1;
				}
				
			} else {
				String str = getString( R.string.ONKStringCanDownloadSizeZeroMb );
				if( mFreeSizeText != null ) {
					mFreeSizeText.setText( str );
				}
				mDownloadFreeSpaceSize = 0;
			}
		}
	}

	/**
	 * Builds the resume confirmation. Position and type come back in onPerformDownload together
	 * with the user's choice.
	 */
	private void showResumeDownloadConfDialogFragment( int titleId, int messageId,
								int position, int type ) {

		if( position == -1 ) {
			return;
		}
		final DialogFragment f =
					ResumeDownloadConfDialogFragment.get( titleId, messageId, position, type );
		// Added to the child fragment manager on a posted runnable, like the other confirmation
		// dialogs.
		mHandler.post( new Runnable() {

			@Override
			public void run() {

				android.support.v4.app.FragmentManager fm = getChildFragmentManager();
				if( fm == null ) {
					return;
				}
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.add( f, "ResumeDownloadConfDialogFragment" ).
									commitAllowingStateLoss();
			}
		} );
	}

	/**
	 * Returns true at the first track that has no task in the manager and can resume from a file
	 * under the root. Tracks that already have a task never count.
	 */
	private boolean isResumeDownload( GoodsData goodsData, String rootDirectory ) {

		boolean isResume = false;
		int itemCount = goodsData.getItemCount();
		for( int i = 0; i < itemCount; i++ ) {

			TrackData itemData = goodsData.getItemData( i );

			// すでにDLタスクが存在するか判定
			DownloadTask downloadTask =
						mDlManager.getTaskAt( itemData.getTaskId() );
			// DLが走っていない場合はResume判定へ
			if( downloadTask == null ) {

				// Any true result ends the loop, so the result reflects a single resumable track.
				isResume = itemData.canResumeDownload( rootDirectory );
				if( isResume ) {
					break;
				}
			}
		}

		return isResume;
	}

	/**
	 * Updates the total label and the stored total, then recomputes free space, which depends on
	 * what is still left to download.
	 */
	private void onDownloadSizeChanged( long downloadSize ) {

		if( DEBUG ) {
			String msg = "onDownloadSizeChanged(" + downloadSize + "MBytes)";
			nolog.log();
		}
		refreshTotalSize( downloadSize );

		mDownloadTotalSize = downloadSize;

		refreshFreeSize();
	}

    /**
     * On each connectivity change, downloading is re-checked under the flag's lock. The error
     * dialog is shown only when downloading was allowed before, so it appears on the change from
     * allowed to blocked and not on every broadcast while blocked.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

    	@Override
    	public void onReceive( Context context, Intent intent ) {
    		if( intent == null ) {
    			return;
    		}
    		if( ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase( intent.getAction() ) ) {
    			// The lock makes the read and the write of the flag one step.
    			synchronized( mCanDownload ) {
    				if( mCanDownload.get() ) {
    					mCanDownload.set( canDownload( true ) );
    				} else {
        				mCanDownload.set( canDownload( false ) );
    				}
    			}
    		}
    	}
    };

	/**
	 * Returns true when Wi-Fi is connected. Otherwise, with Wi-Fi-only set, it returns false;
	 * without it, it returns true only when mobile data is connected. The false results show an
	 * error dialog when isDisplay is true. Without a connectivity manager it always returns true.
	 */
	private boolean canDownload( boolean isDisplay ) {

		if( mConManager != null ) {
			NetworkInfo.State stateWiFi = NetworkInfo.State.UNKNOWN;
			NetworkInfo networkInfo = mConManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
			if( networkInfo != null ) {
				stateWiFi = networkInfo.getState();
			}

			SettingManager manager = SettingManager.getSharedManager();
			boolean isDownloadOnlyOverWifi = manager.getDownloadOnlyOverWifi();
			// Wi-Fi is allowed whatever the Wi-Fi-only setting says.
			if( stateWiFi == NetworkInfo.State.CONNECTED ) {
				return true;
			} else {
				// With the Wi-Fi-only setting, mobile data is never checked.
				if( isDownloadOnlyOverWifi ) {
					if( isDisplay ) {
						showNotifyErrorDialog( R.string.ONKTitleDownloadError, R.string.ONKMessageDownloadOverWifiOnly );
					}
					return false;
				} else {
					NetworkInfo.State state = NetworkInfo.State.UNKNOWN;
					networkInfo = mConManager.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );
					if( networkInfo != null ) {
						state = networkInfo.getState();
					}

					if( state == NetworkInfo.State.CONNECTED ) {
						return true;
					} else {
						if( isDisplay ) {
							showNotifyErrorDialog( R.string.ONKTitleDownloadError, R.string.ONKMessageDownloadNotConnected );
						}
						return false;
					}
				}
			}
		}
		// Reached only when mConManager is null.
		return true;
	}

	/**
	 * Whether downloading was allowed at the last check. Set on resume and by the connectivity
	 * receiver, cleared on pause, and read by the receiver to decide whether to show the error.
	 */
	private final AtomicBoolean mCanDownload = new AtomicBoolean( false );
}
