/*
 * Shows the tracks of one playlist under a header of artwork, and lets the user rename the
 * playlist, reorder tracks by dragging, delete tracks, add songs through a picker activity, set or
 * clear a playlist image and import the list into the library. getQueryHandler picks either an
 * HDLibrary handler or a MediaStore query, depending on the DB type flags, and the loaded list
 * arrives in onCompleteLoadMediaItemList, which fills the adapter and redraws the artwork header.
 * The arguments Bundle holds shared state: the title, the edit mode, the image path, the playlist
 * id and the flags for a new playlist, an entered name and an entered image. Each change is
 * written back to it so later reads see the current values. onCreate reads the arguments and, when
 * no id exists, starts creating a playlist before super.onCreate. onCreateView binds the views,
 * onViewCreated applies the edit mode, and onActivityCreated wires drag-sort onto the adapter that
 * is already set.
 */
package com.obmelio.ru.musicplayer.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.obmelio.AsyncOperation;
import com.obmelio.HDLibrary;
import com.obmelio.ICreatePlaylistCallback;
import com.obmelio.IEnterPlaylistArtCalllback;
import com.obmelio.IHDLibraryCallback;
import com.obmelio.IHDLibraryExecuteCallback;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MediaItemProperty;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.AlbumArtManager;
import com.obmelio.ru.musicplayer.app.ISupportedBackKey;
import com.obmelio.ru.musicplayer.app.PlaylistImageSettingDialog;
import com.obmelio.ru.musicplayer.library.query.AbsQueryHandler;
import com.obmelio.ru.musicplayer.library.query.ContentQueryHandler;
import com.obmelio.ru.musicplayer.library.query.HDLibraryQueryHandler;
import com.obmelio.ru.musicplayer.playlist.AddPlaylistCompletedMessage;
import com.obmelio.ru.musicplayer.playlist.AddPlaylistDialogFragment;
import com.obmelio.ru.musicplayer.playlist.InputPlaylistNameDialogFragment;
import com.obmelio.ru.musicplayer.playlist.MultiPickerActivity;
import com.obmelio.ru.musicplayer.util.Commons;

import unnamed.nolog;

/**
 * プレイリストコンテンツ一覧の表示画面を提供するFragment。
 */
public class PlaylistContentsFragment extends AbsLibraryListFragment implements
		AddPlaylistDialogFragment.OnSelectedPlaylist, InputPlaylistNameDialogFragment.EditPlaylistName,
		ISupportedBackKey, PlaylistImageSettingDialog.ImageSettingListener
{

	/** ログのTAG */
	private static final String TAG = "PlaylistContentsFrag";

	/** 画像選択要求のリクエストコード */
	private static final int RESULT_PICK_IMAGEFILE = 124;

	/** プレイリスト追加要求のリクエストコード */
	private static final int ADD_PLAYLIST_REQUEST_CODE = 123;

	/** 画像設定ダイアログのバックスタック名 */
	private static final String POP_BACK_STATCK_DIALOG = "PlaylistImageSettingDialog";

	/** プレイリストコンテンツの取得項目 */
	private static final String[] PLAYLIST_CONTENTS_ITEM_PROJECTION = {
			MediaStore.Audio.Playlists.Members._ID, // _id
			MediaStore.Audio.Media.TITLE, // title
			MediaStore.Audio.Media.ARTIST, // artist
			MediaStore.Audio.Media.ALBUM, // album
			MediaStore.Audio.Media.TITLE_KEY, // title_key
			MediaStore.Audio.Media.DURATION, // duration
			MediaStore.Audio.Media.MIME_TYPE, // mime_type
			MediaStore.MediaColumns.DATA, // _data
			MediaStore.MediaColumns.SIZE, // _size
			MediaStore.Audio.AudioColumns.COMPOSER, // composer
			MediaStore.Audio.AudioColumns.YEAR, // year
			MediaStore.Audio.Playlists.Members.ALBUM_ID}; // album_id

	/**
	 * Turns MediaStore playlist-member rows into a MediaItemList. The column indexes follow
	 * PLAYLIST_CONTENTS_ITEM_PROJECTION, and index 0 (_id) is not read. The result is null for a
	 * null or empty cursor, and also when any row throws, so a partial list is never returned.
	 */
	private ContentQueryHandler.IConvertBlocks mConvertBlocks = new ContentQueryHandler.IConvertBlocks() {
		@Override
		public MediaItemList convertCursor(Cursor c) {
			nolog.isLoggingEnabled();
			MediaItemList result = null;
			// moveToFirst is false on an empty cursor, so an empty playlist yields null rather
			// than an empty list.
			if (c != null && c.moveToFirst()) {
				String message = "call convertCursor c = " + c.getCount();
				nolog.isLoggingEnabled();
				result = new MediaItemList();
				do {
					try{
						String title = c.getString(1);
						String artist = c.getString(2);
						String album = c.getString(3);
						String titleKey = c.getString(4);
						long duration = c.getLong(5);
						String mimeType = c.getString(6);
						String path = c.getString(7);
						long size = c.getLong(8);
						String composer = c.getString(9);
						int year = c.getInt(10);
						long albumId = c.getLong(11);

						// カーソルの値をMediaItemの各タグ番号に設定する
						MediaItem mediaItem = new MediaItem();
						mediaItem.setString(MediaItemProperty.ContentTitle, title);
						mediaItem.setString(MediaItemProperty.ContentTitleSection, titleKey);
						mediaItem.setString(MediaItemProperty.Alias, title);
						mediaItem.setString(MediaItemProperty.Artist, artist);
						mediaItem.setString(MediaItemProperty.Album, album);
						// MediaStore gives milliseconds and the item stores seconds, for example
						// 215000 ms becomes 215; integer division drops the remainder.
						mediaItem.setLong(MediaItemProperty.Duration, duration / 1000);
						mediaItem.setString(MediaItemProperty.MimeType, mimeType);
						mediaItem.setString(MediaItemProperty.FilePath, path);
						mediaItem.setLong(MediaItemProperty.FileSize, size);
						mediaItem.setString(MediaItemProperty.Composer, composer);
						mediaItem.setLong(MediaItemProperty.Year,year);
						mediaItem.setLong(MediaItemProperty.StartTime, 0);
						mediaItem.setLong(MediaItemProperty.StopTime, 0);
						mediaItem.setLong(MediaItemProperty.AlbumId, albumId);
						// A ContentID of 0 makes isItemChecked and onItemChecked use their
						// file-path branch for these rows.
						mediaItem.setLong(MediaItemProperty.ContentID, 0);
						result.addItem(mediaItem);
					}
					catch(Exception e){
						// One failing row discards every row already converted, and the loop
						// stops.
						result = null;
						break;
					}
				} while (c.moveToNext());
			}
			return result;
		}
	};

	/** プレイリストのタイトル */
	private String mPlaylistTitleName;

	/** プレイリストの画像ファイルパス */
	private String mPlaylistImagePath;

	/** プレイリストのタイトル */
	private TextView mTextPlaylistName;

	/** プレイリストのアートワーク表示View */
	private ImageView mPlaylistImageView;

	/** プレイリストのデフォルト表示View */
	private ImageView mPlaylistDefaultView;

	/** プレイリストのアートワーク表示アニメxView */
	private ImageView mPlaylistAnimeView1;

	/** プレイリストのアートワーク表示アニメxView */
	private ImageView mPlaylistAnimeView2;

	/** プレイリストのアートワーク表示アニメxView */
	private ImageView mPlaylistAnimeView3;

	/** プレイリストのアートワーク表示アニメxView */
	private ImageView mPlaylistAnimeView4;

	/** WindowManager */
	private WindowManager mWindowManager;

	/** プレイリストに追加View */
	private View mAddContentsView;

	/** プレイリストインポートボタンView */
	private View mImportButton;

	/** Editボタン */
	private TextView mEditText;

	/** プレイリストのタイトルの色表示View */
	private View mTitleColorView;

	/** プレイリストのタイトル下線のView */
	private View mTitleUnderlineView;

	/** 設定ボタンView */
	private ImageView mSelectImageView;

	/** 編集モードを示すフラグ. */
	private boolean mIsEditMode = false;

	/** 項目削除のためのタップリスナ */
	private PlaylistContentsAdapter.onDeleteButtonClickListener
			mOnDeleteButtonClickListener =
			new PlaylistContentsAdapter.onDeleteButtonClickListener() {
				@Override
				public void onClick(View view) {

					// The position counts header views; showRemoveDialogAt passes it to
					// getMediaItem, which subtracts them. INVALID_POSITION comes back when the
					// tapped view is not part of the list.
					int index = getListView().getPositionForView(view);
					if (index == AdapterView.INVALID_POSITION) {
						nolog.isLoggingEnabled();
						return;
					}
					showRemoveDialogAt(index);
				}
			};

	/** プレイリストに追加リスナ */
	private View.OnClickListener mAddContentsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// While no playlist id is stored, for example before createPlaylist's callback has put
			// one into the arguments, the tap does nothing.
			Long playlistId = getDBParam(AbsLibraryListFragment.PARAM_PLAYLIST_ID_KEY);
			if (playlistId != null) {
				startMultiPickerActivity(playlistId);
			}
			else {
				nolog.isLoggingEnabled();
			}
		}
	};

	/** プレイリストimport要求リスナ */
	private View.OnClickListener mImportPlaylistClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mImportButton != null) {
				// The button stays disabled until mImportCallBack re-enables it, so a second
				// import cannot start while one is running.
				mImportButton.setEnabled(false);
			}
			importExternalPlaylist();
		}
	};

	private IHDLibraryExecuteCallback mImportCallBack = new IHDLibraryExecuteCallback() {
	    @Override
	    public void callback(boolean success, final int numberOfTracks) {
	        // The callback can arrive off the main thread. The toast and button re-enable are
	        // posted to the main looper. The button is re-enabled whether or not the import
	        // succeeded, and the toast is shown only on success. A detached fragment skips everything.
	        final Context context = getActivity();
	        if (context == null) {
	            return;
	        }
	        Handler handler = new Handler(context.getMainLooper());
	        handler.post(new Runnable() {
	            @Override
	            public void run() {
	                if (mImportButton != null) {
	                    mImportButton.setEnabled(true);
	                }
	                if (success) {
	                    Toast toast = Toast.makeText(context, context.getString(R.string.ONKAddPlaylistCompleteMessage,numberOfTracks,mPlaylistTitleName), Toast.LENGTH_LONG);
	                    toast.show();
	                }

	            }
	        });
	        // notifyUpdatedPlaylist runs on the callback's own thread, outside the posted
	        // runnable, and only after a successful import.
	        if (success) {
	            notifyUpdatedPlaylist(context);
	        }
	    }
	};

	/**
	 * The bundle becomes the fragment's arguments, which the fragment later reads and also writes
	 * its state back into.
	 */
	public static PlaylistContentsFragment getInstance(Bundle bundle) {
		PlaylistContentsFragment fragment = new PlaylistContentsFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onSelectedPlaylist(Long id, String name, Bundle params) {
		String message = "onSelectedPlaylist("+ id + ")";
		nolog.isLoggingEnabled();

		Long playlistId = params.getLong(AbsLibraryListFragment.PARAM_PLAYLIST_ID_KEY);
		Long contentId = getDBParam(params, AbsLibraryListFragment.PARAM_CONTENT_ID_KEY);
		String filePath = params.getString(AbsLibraryListFragment.PARAM_FILE_PATH_KEY);
		// True when the sign bit is clear. An id of Long.MIN_VALUE | 5 has the bit set and goes to
		// the else branch, where masking gives 5.
		boolean isExternalAddToPlaylist = ((playlistId & Long.MIN_VALUE) != 0) ? false : true;
		AddPlaylistCompletedMessage completedMessage = new AddPlaylistCompletedMessage(getContext(), name);
		if (isExternalAddToPlaylist == true) {
			if (isExternal() == true) {
				nolog.isLoggingEnabled();
				String title = params.getString(AbsLibraryListFragment.PARAM_TITLE_KEY);
				String mimeType = params.getString(AbsLibraryListFragment.PARAM_MIMETYPE_KEY);
				MediaItem mediaItem = new MediaItem();
				mediaItem.setLong(MediaItemProperty.ContentID, contentId);
				mediaItem.setString(MediaItemProperty.ContentTitle, title);
				mediaItem.setString(MediaItemProperty.FilePath, filePath);
				mediaItem.setString(MediaItemProperty.MimeType, mimeType);
				getHDLibrary().addContentsToPlaylist(id, mediaItem, completedMessage);
 			}
			else {
				getHDLibrary().addPlaylistContentToPlaylist(id, contentId, completedMessage);
			}
		} else {
			nolog.isLoggingEnabled();
			MediaItem mediaItem =
					getPlaylistContents(playlistId & ~Long.MIN_VALUE, filePath);
			if (mediaItem != null) {
				getHDLibrary().addContentsToPlaylist(id, mediaItem, completedMessage);
			}
		}
	}

	/**
	 * Queries the MediaStore members of the given playlist for rows whose _data equals path, in
	 * play order, converts them with mConvertBlocks and returns the first item. If several rows
	 * share the path, the earliest in play order wins, and null is returned when nothing matches.
	 */
	private MediaItem getPlaylistContents(Long playListId, String path) {
		MediaItem mediaItem = null;

		Context context = getContext();

		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playListId);

		String where = MediaStore.MediaColumns.DATA + "=?";
		String whereValue[] = {path};
		String sortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
		Cursor cursor = contentResolver.query(uri,
				PLAYLIST_CONTENTS_ITEM_PROJECTION, where, whereValue, sortOrder);
		MediaItemList result = new MediaItemList();
		result = mConvertBlocks.convertCursor(cursor);
		// The cursor is closed only after conversion, because convertCursor reads it directly.
		if (cursor != null) {
			cursor.close();
		}
		if (result != null) {
			// result is non-null only when at least one row converted, so index 0 exists here.
			mediaItem = result.get(0);
		}
		return mediaItem;
	}

	/** 編集済みのプレイリストの名前を設定する。 */
	@Override
	public void editPlaylistName(String name, Bundle params) {
		if (mTextPlaylistName == null) {
			return;
		}
		mPlaylistTitleName = name;
		mTextPlaylistName.setText(name);
		Bundle args = getArguments();
		if (args != null) {
			args.putString(AbsLibraryListFragment.PARAM_TITLE_KEY, mPlaylistTitleName);
			if (isEditPlaylistName() != true) {
				args.putBoolean(AbsLibraryListFragment.PARAM_IS_EDIT_PLAYLIST_NAME, true);
			}
			if (params != null) {
				// RequestCode 1 is set only by showEntryPlaylistNameDialog. In that case the
				// fragment leaves edit mode and pops itself, finishing the back or Done step that
				// opened the dialog. showEditPlaylistNameDialog passes null params, so a rename
				// keeps the screen open.
				int code = params.getInt("RequestCode", -1);
				switch (code) {
					case 1:
						if (mIsEditMode == true) {
							onChangedEditMode(! mIsEditMode);
						}
						popListFragment();
				}
			}
		}
		return;
	}

	/**
	 * 戻るキー押下時の処理。
	 * @return 名前入力ダイアログを表示した場合はfalse、それ以外はtrue。
	 */
	@Override
	public boolean onBackPressed(){
		// Only a playlist created by this fragment gets special back handling. Existing playlists
		// always return true.
		if (isEditNewPlaylist() == true) {
			AbsLibraryListAdapter adapter = (AbsLibraryListAdapter) getListAdapter();
			if (adapter != null) {
				MediaItemList mediaItemList = adapter.getMediaItemList();
				boolean isEditPlaylistName = isEditPlaylistName();
				// A new playlist with no tracks, no entered image and no entered name is treated
				// as abandoned. It is deleted asynchronously and the back press goes ahead.
				if ((mediaItemList == null || mediaItemList.getLength() == 0) &&
						isEntryPlaylistImage() != true &&
						isEditPlaylistName == false) {
					long playlistId = getDBParam(AbsLibraryListFragment.PARAM_PLAYLIST_ID_KEY);
					getHDLibrary().deletePlaylistAsync(playlistId, null);
					return true;
				}
				// A new playlist that has content but no name yet must be named first, so the back
				// press is held while the entry dialog is shown.
				if (isEditPlaylistName != true) {
					showEntryPlaylistNameDialog();
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Gives the four art views a square size of two thirds of the display width, for example 720
	 * px on a 1080 px display. A width of 0 from getPlaylistAlbumArtWidth means the views or the
	 * window manager are missing, so nothing changes. A view that already has that width skips the
	 * work.
	 */
	private void changePlaylistAlbumArtSize() {
		int artWidth = getPlaylistAlbumArtWidth(mWindowManager);
		if (artWidth != 0 && mPlaylistAnimeView1 != null &&
				mPlaylistAnimeView2 != null && mPlaylistAnimeView3 != null &&
				mPlaylistAnimeView4 != null) {
			if (mPlaylistAnimeView1.getWidth() == artWidth) {
				return;
			}
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(artWidth, artWidth);
			mPlaylistAnimeView1.setLayoutParams(params);
			mPlaylistAnimeView2.setLayoutParams(params);
			mPlaylistAnimeView3.setLayoutParams(params);
			mPlaylistAnimeView4.setLayoutParams(params);
		}
	}

	/**
	 * Chooses one of three header states. A stored image path shows only that image. A non-empty
	 * list shows the animated artworks. Anything else shows the default placeholder.
	 */
	private void setPlaylistDesignView(final MediaItemList list, View view) {
		if (mPlaylistImagePath != null && mPlaylistImagePath.isEmpty() != true) {
			setPlaylistImage(mPlaylistImagePath, true);
			setArtworkImages(list, false);
			setDefaultPlaylistImage(false);
    		return;
    	}
		if (list != null && list.getLength() > 0) {
			setPlaylistImage(null, false);
			setArtworkImages(list, true);
			setDefaultPlaylistImage(false);
    	}
		else {
			setPlaylistImage(null, false);
			setArtworkImages(list, false);
			setDefaultPlaylistImage(true);
		}
		return;
	}

	/**
	 * Loads the image at path and scales it by matrix so the bitmap width fills the screen width.
	 * For example, a 540 px wide bitmap on a 1080 px screen gets a scale of 2.
	 */
	private void setPlaylistImage(String path, boolean isVisible) {
		if (mPlaylistImageView == null) {
			return;
		}
		if (isVisible != true) {
			mPlaylistImageView.setVisibility(View.GONE);
			return;
		}
		mPlaylistImageView.setVisibility(View.VISIBLE);
		mPlaylistImageView.setImageDrawable(AlbumArtManager.getAlbumArtExtension(mPlaylistImageView.getContext(), path, 6));

		Resources systemResource = Resources.getSystem();
		DisplayMetrics metrics = systemResource.getDisplayMetrics();
		int maxLength = metrics.widthPixels;

		float scaleRate = 0;
		Bitmap map = ((BitmapDrawable)mPlaylistImageView.getDrawable()).getBitmap();
		if (map != null) {
			scaleRate = (float)maxLength/map.getWidth();
		}
		Matrix imgMatrix = mPlaylistImageView.getImageMatrix();
		// The matrix comes from the view itself, so it is reset first; otherwise each call would
		// multiply the previous scale.
		imgMatrix.reset();
		imgMatrix.postScale(scaleRate, scaleRate);
		mPlaylistImageView.setImageMatrix(imgMatrix);
	}

	private void setDefaultPlaylistImage(boolean isVisible) {
		if (mPlaylistDefaultView == null) {
			return;
		}
		mPlaylistDefaultView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Slides up to four art views in from x = -1000 to staggered offsets. The first view takes
	 * 1000 ms and the fourth 700 ms. setFillAfter keeps each view at its end position. When
	 * hidden, the animation is cleared so the view does not stay shifted. isVisible is true only
	 * when setPlaylistDesignView has a non-empty list, so list is not null on that branch.
	 */
	private void setArtworkImages(final MediaItemList list, boolean isVisible) {

		Context context = getActivity();
		if (context == null) {
			nolog.isLoggingEnabled();
	        return;
	    }

		ImageView artworks[] = {mPlaylistAnimeView1, mPlaylistAnimeView2,
			mPlaylistAnimeView3, mPlaylistAnimeView4};
		long timeMeasures[] = {1000, 900, 800, 700};
		float offsets[] = {0, 0, 0, 0};
		int artDiameter = getPlaylistAlbumArtWidth(mWindowManager);
		// With a 1080 px display and 720 px art, xDelta is 120, so the offsets are 0, 120, 240 and
		// 360. The fourth view then ends at 360 + 720 = 1080, the right edge.
		float xDelta = getPlaylistAlbumArtXDelta(mWindowManager, artDiameter);

		offsets[0] = 0;
		offsets[1] = xDelta;
		offsets[2] = offsets[1] + xDelta;
		offsets[3] = offsets[2] + xDelta;
		int count = artworks.length;
		for (int i = 0; i < count; i++) {
			ImageView artwork = artworks[i];
			if (artwork == null) {
				continue;
			}
			if (isVisible == true) {
				artwork.setVisibility(View.VISIBLE);
				MediaItem mediaItem = list.get(i);
				// A null item leaves the view's current drawable in place; the view is still shown
				// and animated.
				if (mediaItem != null) {
					String filePath = LibraryListUtility.getAlbumArtFilePath(mediaItem);
					artwork.setImageDrawable(AlbumArtManager.getAlbumArtExtension(artwork.getContext(), filePath, 6));
				}
				TranslateAnimation anim =
						new TranslateAnimation(-1000F, offsets[i], 0, 0);
				anim.setDuration(timeMeasures[i]);
				anim.setFillAfter(true);
				artwork.startAnimation(anim);
			}
			else {
				artwork.clearAnimation();
				artwork.setVisibility(View.GONE);
			}
		}
		return;
	}

	/**
	 * Returns two thirds of the display width, rounded, for example 1080 px gives 720. It returns
	 * 0 when the default view is gone (after onDestroyView) or when there is no window manager,
	 * and callers treat 0 as "do not resize".
	 */
	private int getPlaylistAlbumArtWidth(WindowManager manager) {
		if (mPlaylistDefaultView == null) {
			return 0;
		}
		if (manager == null) {
			nolog.isLoggingEnabled();
			return 0;
		}
		Display currentDisplay = manager.getDefaultDisplay();
		Point displaySize = new Point();
		currentDisplay.getSize(displaySize);
		return (Math.round(displaySize.x * 2F / 3F));
	}

	/**
	 * Splits the width left over beside one art view into three equal steps, giving the offsets of
	 * the four stacked views. For example, (1080 - 720) / 3 = 120.
	 */
	private float getPlaylistAlbumArtXDelta(WindowManager manager, int artWidth) {
		if (manager == null) {
			nolog.isLoggingEnabled();
			return 0;
		}
		Display currentDisplay = manager.getDefaultDisplay();
		Point displaySize = new Point();
		currentDisplay.getSize(displaySize);
		return ((displaySize.x - artWidth)/ 3F);
	}

 	@Override
	public AsyncOperation onStartQuery(HDLibrary library,
			IHDLibraryCallback handler) {
		return null;
	}

	@Override
	public void onStartQuery(AsyncQueryHandler handler) {
	}

	@Override
	public void onStartQuery(AsyncTask<Void, Void, MediaItemList> task) {
	}

	@Override
	protected void onCompleteLoadMediaItemList(MediaItemList mediaItemList) {
		if (mediaItemList == null) {
			nolog.isLoggingEnabled();
			return;
		}
		AbsLibraryListAdapter adapter = (AbsLibraryListAdapter) getListAdapter();
		if (adapter != null) {
			if (mediaItemList.equals(adapter.getMediaItemList()) == false) {
				View v = getView();
				if (isEditable() && isSearchListView() == false) {
					// The multi-pick screen does not refresh the artwork header.
					if ("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction()) != true) {
						refreshArtWork();
					}
					getListUtility().setPlayListContentInfoRow(mediaItemList, v);
				}
				if (mImportButton != null) {
					// Importing an empty list is not offered, so the button follows the track
					// count.
					if (mediaItemList.getLength() > 0) {
						mImportButton.setEnabled(true);
					}
					else {
						mImportButton.setEnabled(false);
					}
				}
			}
			adapter.setMediaItemList(mediaItemList);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onFailLoadMediaItemList(int newListLength) {
	}

	@Override
	protected boolean isItemChecked(int position) {
		boolean result = false;
		if (mMultiChoiseContent != null) {
			ListAdapter adapter = getListAdapter();
			MediaItem item = (MediaItem) adapter.getItem(position);
			String filePath = item.getString(MediaItemProperty.FilePath);
			long contentId = item.getLong(MediaItemProperty.ContentID);
			String whereValue[] = {filePath};
			if (contentId > 0) {
				whereValue[0] = String.valueOf(contentId);
				result = mMultiChoiseContent.isItemChecked("CONTENT_ID = ?",
						whereValue);
			} else {
				result = mMultiChoiseContent.isFileItemChecked(filePath);
			}
		}
		return result;
	}

	@Override
	protected void onItemChecked(int position, boolean isChecked) {
		if (mMultiChoiseContent != null) {
			MediaItem item = getMediaItem(position);
			long contentId = item.getLong(MediaItemProperty.ContentID);
			String filePath = item.getString(MediaItemProperty.FilePath);
			String whereValue[] = {String.valueOf(contentId)};
			if (isChecked) {
				if (contentId > 0) {
					mMultiChoiseContent.putItem(0, "CONTENT_ID = ?",
							ADD_PLAYLIST_SONG_ORDER, whereValue);
				} else {
					mMultiChoiseContent.putFilePath(contentId, filePath);
				}
			} else {
				if (contentId > 0) {
					mMultiChoiseContent.removeItem(0, "CONTENT_ID = ?",
							whereValue);
				} else {
					mMultiChoiseContent.removeFilePath(contentId, filePath);
				}
			}
		}
	}

	/**
	 * Converts a ListView position to a list index by subtracting the header views. For example,
	 * with one header, position 3 is item 2.
	 */
	private MediaItem getMediaItem(int position) {
		AbsLibraryListAdapter adapter = (AbsLibraryListAdapter) getListAdapter();
		MediaItem item = adapter.getMediaItemList().get(position - getListView().getHeaderViewsCount());
		return item;
	}

	@Override
	public MediaItem onConvertItem(Cursor cursor) {
		return null;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if ("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction())) {
			SparseBooleanArray checkedArray = l.getCheckedItemPositions();
			boolean isChecked = checkedArray.get(position);
			String message = "isChecked = " + isChecked;
			nolog.isLoggingEnabled();
			onItemChecked(position, isChecked);
			return;
		}
		AbsLibraryListAdapter adapter = (AbsLibraryListAdapter) getListAdapter();
		MediaItemList mediaItemList = adapter.getMediaItemList();
		int index = position - l.getHeaderViewsCount();
		int playIndex = index;
		MediaItemList newList = new MediaItemList();
		try {
			// The read lock keeps the list from changing while it is copied, and finally releases
			// it even if an item access throws.
			mediaItemList.rdLock();
			int count = mediaItemList.getLength();
			for (int i = 0; i < count; i++) {
				MediaItem item = mediaItemList.get(i);
				String contentUri = "";
				if (item != null) {
					contentUri = item.getString(MediaItemProperty.FilePath);
				}
				// Only items with a file path can be played. For [A, no path, C, D], tapping D
				// (index 3) gives the list [A, C, D] and a play index of 2.
				if (contentUri.isEmpty() != true) {
					newList.addItem(item);
				} else {
					// 再生できない項目を除いた分だけ再生位置を詰める
					if (i < index) {
						--playIndex;
					}

				}
			}
		} finally {
			mediaItemList.unlock();
		}

		startPlayerActivity(newList, playIndex);
	}

	@Override
	protected void onAddedPlaylist() {
	}

	@Override
	protected void onAllAddButtonClicked(int position) {
	}

	@Override
	protected void onAllDeleteButtonClicked(int position) {
	}

	@Override
	protected boolean onMenuItemSelected(int position, MenuItem item) {
		int itemID = item.getItemId();
		boolean result = true;
		MediaItem mediaItem = getMediaItem(position);
		if (mediaItem == null) {
			return false;
		}

		switch (itemID) {
			case R.id.library_list_menu_add_playlist:
				// The bundle copies the arguments, so it keeps this playlist's id.
				// onSelectedPlaylist later reads that id together with the content id, path, title
				// and MIME type added here.
				Bundle params = new Bundle(getArguments());
				Long contentId = mediaItem.getLong(MediaItemProperty.PlaylistContentsID);
				String title = mediaItem.getString(MediaItemProperty.ContentTitle);
				String filePath = mediaItem.getString(MediaItemProperty.FilePath);
				String mimeType = mediaItem.getString(MediaItemProperty.MimeType);
				params.putLong(AbsLibraryListFragment.PARAM_CONTENT_ID_KEY, contentId);
				params.putString(AbsLibraryListFragment.PARAM_FILE_PATH_KEY, filePath);
				params.putString(AbsLibraryListFragment.PARAM_TITLE_KEY, title);
				params.putString(AbsLibraryListFragment.PARAM_MIMETYPE_KEY, mimeType);
				showAddToPlayListDialog(params);
				break;
			case R.id.library_list_menu_add_queue:
				addItem(mediaItem);
				break;
			case R.id.library_list_menu_delete:
				showRemoveDialogAt(position);
				break;
			case R.id.library_list_menu_play_next:
				insertItemToPlayNext(mediaItem);
				break;
			case R.id.library_list_menu_replace_queue:
				replaceQueueList(mediaItem);
				break;
			default:
				result = false;
				break;
		}

		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;
		if ("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction())) {
			v = inflater.inflate(R.layout.fragment_playlist_content_multichoice_list, container,
					false);
		} else if (isEditable() && isSearchListView() == false) {
			v = inflater.inflate(R.layout.fragment_playlist_content_list_extension, container,
					false);
		} else {
			v = inflater.inflate(R.layout.fragment_playlist_content_list, container, false);
		}
		mAddContentsView = v.findViewById(R.id.layout_common_row);
		if (mAddContentsView != null) {
			mAddContentsView.setOnClickListener(mAddContentsClickListener);
			TextView textView = (TextView) mAddContentsView.findViewById(R.id.text_view_common_text);
			if (textView != null) {
				textView.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.playlist_music_addition_image, 0, 0, 0);
				// The 50 is in pixels, as setCompoundDrawablePadding expects.
				textView.setCompoundDrawablePadding(50);
				textView.setVisibility(View.VISIBLE);
				textView.setText(R.string.ONKAddSongsButtonTitle);
			}
		}
		if (isEditable() && isSearchListView() == false) {
			mTextPlaylistName = (TextView) v.findViewById(R.id.text_view_title);
			if (mTextPlaylistName != null) {
				mTextPlaylistName.setText(mPlaylistTitleName);
				mTextPlaylistName.setVisibility(View.VISIBLE);
				mTextPlaylistName.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The title can be renamed only in edit mode.
						if (mIsEditMode) {
							showEditPlaylistNameDialog();
						}
					}
				});
			}
			mTitleColorView = v.findViewById(R.id.view_title_color);
			mTitleUnderlineView = v.findViewById(R.id.view_title_underline);
			mSelectImageView = (ImageView) v.findViewById(R.id.image_view_select);
			if (mSelectImageView != null) {
				mSelectImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final FragmentManager manager = getChildFragmentManager();
						FragmentTransaction transaction = manager.beginTransaction();
						// The dialog's transaction joins the child back stack under
						// POP_BACK_STATCK_DIALOG, so the back key dismisses it.
						transaction.addToBackStack(POP_BACK_STATCK_DIALOG);
						PlaylistImageSettingDialog settingDialog =
								(PlaylistImageSettingDialog) PlaylistImageSettingDialog.get(mPlaylistImagePath);
						settingDialog.show(transaction, POP_BACK_STATCK_DIALOG);
					}
				});
			}
			mEditText = (TextView) v.findViewById(R.id.text_view_edit);
			if (mEditText != null) {
				mEditText.setVisibility(View.VISIBLE);
				mEditText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Leaving edit mode on a playlist without an entered name opens the name
						// entry dialog instead; editPlaylistName then ends edit mode through
						// RequestCode 1.
						if (mIsEditMode == true && isEditPlaylistName() == false) {
							showEntryPlaylistNameDialog();
							return;
						}
						onChangedEditMode(! mIsEditMode);
					}
				});
			}
		}
		mImportButton = v.findViewById(R.id.import_playlist_button_id);
		if (mImportButton != null) {
			mImportButton.setOnClickListener(mImportPlaylistClickListener);
			// The button starts disabled and is enabled by onResume or onCompleteLoadMediaItemList
			// once rows exist.
			mImportButton.setEnabled(false);
		}
		mPlaylistAnimeView1 = (ImageView) v.findViewById(R.id.image_view_art_work1);
		mPlaylistAnimeView2 = (ImageView) v.findViewById(R.id.image_view_art_work2);
		mPlaylistAnimeView3 = (ImageView) v.findViewById(R.id.image_view_art_work3);
		mPlaylistAnimeView4 = (ImageView) v.findViewById(R.id.image_view_art_work4);
		mPlaylistDefaultView = (ImageView) v.findViewById(R.id.image_view_default);
		mPlaylistImageView = (ImageView) v.findViewById(R.id.image_view_playlist);
		changePlaylistAlbumArtSize();
		return v;
	}

	@Override
	protected String getCacheKey() {
		Long playListId = getDBParam(AbsLibraryListFragment.PARAM_PLAYLIST_ID_KEY);
		// When no id is stored, String.valueOf takes the Object overload and the key becomes
		// "null".
		return String.valueOf(playListId);
	}

	@Override
	protected AbsLibraryListAdapter getLibraryListAdapter() {
		PlaylistContentsAdapter adapter;
		if ("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction())) {
			adapter = new PlaylistContentsAdapter(getListUtility(),
					R.layout.library_playlist_contents_list_multichoice_row);
		} else {
			adapter = new PlaylistContentsAdapter(getListUtility());
		}
		// A new adapter starts in the current edit mode, so it matches the screen if it is created
		// after a mode change.
		adapter.setIsEditNow(mIsEditMode);
		return adapter;
	}

	@Override
	protected int getMenuResourceID(int position) {
		int result = 0;
		MediaItem mediaItem = getMediaItem(position);
		String path = "";
		if (mediaItem != null) {
			path = mediaItem.getString(MediaItemProperty.FilePath);
		}
		if (path.isEmpty()) {
			result = R.menu.popup_library_list_delete;
		} else {
			int dbType = getDBType();

			if (compareFlag(dbType, 1)) {
				if (isEditable() == false && isSearchListView() == false) {
                    result = R.menu.popup_library_list_add_queue_and_add_playlist;
				} else {
					result = R.menu.popup_library_list_add_queue_and_delete;
				}
			} else if (compareFlag(dbType, 2)) {
				result = R.menu.popup_library_list_add_queue;
			}
		}
		return result;
	}

	@Override
	protected boolean isVisibleMenu(int position) {
		// No popup menu is shown on the multi-pick screen or while editing.
		if ("com.obmelio.ru.musicplayer.dap.library.action.MULTI_PICK".equals(getAction())) {
			return false;
		}
		return !mIsEditMode;
	}

	@Override
	protected AbsQueryHandler getQueryHandler() {
		int dbType = getDBType();
		Bundle param = getArguments();
		Long playlistId = null;
		String filePath = "";
		if (param != null) {
			playlistId = param.getLong(AbsLibraryListFragment.PARAM_PLAYLIST_ID_KEY, -1L);
			filePath = param.getString(AbsLibraryListFragment.PARAM_FILE_PATH_KEY, "");
		}
		if (compareFlag(dbType, 1)) {
			if (isExternal() == true && filePath.isEmpty() == false) {
				return HDLibraryQueryHandler.
						DirectoryEntryQueryHandler(this, filePath, 2);
			}
			String message = "getQueryHandler() playlistID = " + playlistId;
			nolog.isLoggingEnabled();
			return HDLibraryQueryHandler.PlaylistContentsQueryHandler(this, playlistId);
		} else if (compareFlag(dbType, 2)) {
			if (playlistId == null) {
				return null;
			}

			AbsQueryHandler queryHandler = ContentQueryHandler.Handler(getActivity(),
					0, MediaStore.Audio.Playlists.Members.getContentUri("external",
							playlistId),
					PLAYLIST_CONTENTS_ITEM_PROJECTION,
					null, null,
					MediaStore.Audio.Playlists.Members.PLAY_ORDER, this, mConvertBlocks);
			return queryHandler;
		}

		return null;
	}

	@Override
	protected void onDeleteContents() {
		// Dropping the cached list makes the next load query again, so removed rows do not come
		// back.
		clearMediaItemListCache();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ListView listView = getListView();
		if (mAddContentsView != null && listView != null) {
			// The list selector is cloned into the add-songs row so it gets the same press
			// feedback. mutate() keeps that row's state changes from affecting the drawable the
			// list shares.
			Drawable drawable = listView.getSelector();
			if (drawable != null) {
				Drawable copyDrawable = drawable.getConstantState().newDrawable().mutate();
				mAddContentsView.setBackground(copyDrawable);
			}
		}
		// Applied here rather than in onCreateView because onChangedEditMode needs getView() to be
		// non-null.
		onChangedEditMode(mIsEditMode);
	}

	@Override
	protected boolean onCommitRemovedAt(int position) {
		MediaItem contentItem = getMediaItem(position);
		Long contentId = contentItem.getLong(MediaItemProperty.PlaylistContentsID);
		AbsLibraryListAdapter adapter = (AbsLibraryListAdapter) getListAdapter();
		boolean needBackkey = false;
		if (isEditNewPlaylist() == true || adapter.getCount() > 1) {
			removeChildRow(position);
		}
		else {
			needBackkey = true;
		}
		getHDLibrary().deletePlaylistContentAsync(contentId, null);
		return needBackkey;
	}

	@Override
	protected void onUpdatedPlaylist() {
	}

	/** 各種変数を設定します。 */
	private void readArguments() {
		// Must run before onCreateView, which shows mPlaylistTitleName and uses mIsEditMode.
		Bundle args = getArguments();
		if (args == null) {
			nolog.isLoggingEnabled();
			return;
		}
		mPlaylistTitleName = args.getString(AbsLibraryListFragment.PARAM_TITLE_KEY);
		mIsEditMode = args.getBoolean(AbsLibraryListFragment.PARAM_PLAYLIST_EDIT_MODE_KEY, false);
		mPlaylistImagePath = args.getString(AbsLibraryListFragment.PARAM_PLAYLIST_ARTS_FILE_PATH_KEY);
	}

	/** BitmapDrawableのBitmapをrecycle()します。 */
	private void recycleDrawableBitmap(@NonNull ImageView imageView) {
		// Drawables that are not bitmaps, and bitmaps already recycled, are left alone.
		Drawable drawable = imageView.getDrawable();
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			if (bitmap != null && bitmap.isRecycled() != true) {
				bitmap.recycle();
			}
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		// The arguments are read first so that createPlaylist and the views see the stored title
		// and mode.
		readArguments();
		Long playlistId = getDBParam(AbsLibraryListFragment.PARAM_PLAYLIST_ID_KEY);
		String message = "onCreate() playlistID = " + playlistId;
		nolog.isLoggingEnabled();
		if (playlistId == null) {
			// With no id, a playlist is created asynchronously, and its callback writes the new id
			// and the new-playlist flags into the arguments.
			createPlaylist();
		}
		super.onCreate(savedInstanceState);
		Activity activity = getActivity();
		if (activity != null) {
			// The window manager is kept for the art size calculations in getPlaylistAlbumArtWidth
			// and getPlaylistAlbumArtXDelta.
			mWindowManager = (activity).getWindowManager();
		}
	}

	@Override
	public void onDestroy() {
		// Requests a garbage collection, which the runtime may treat only as a hint.
		Runtime.getRuntime().gc();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Bitmaps are recycled before the drawables are cleared. The fields are set to null so
		// later async callbacks find no views: setPlaylistImage returns early, and
		// getPlaylistAlbumArtWidth returns 0. The default view's drawable is cleared but not
		// recycled.
		if (mPlaylistImageView != null) {
			recycleDrawableBitmap(mPlaylistImageView);
			mPlaylistImageView.setImageDrawable(null);
			mPlaylistImageView = null;
		}
		if (mPlaylistDefaultView != null) {
			mPlaylistDefaultView.setImageDrawable(null);
			mPlaylistDefaultView = null;
		}
		if (mPlaylistAnimeView1 != null) {
			recycleDrawableBitmap(mPlaylistAnimeView1);
			mPlaylistAnimeView1.setImageDrawable(null);
			mPlaylistAnimeView1 = null;
		}
		if (mPlaylistAnimeView2 != null) {
			recycleDrawableBitmap(mPlaylistAnimeView2);
			mPlaylistAnimeView2.setImageDrawable(null);
			mPlaylistAnimeView2 = null;
		}
		if (mPlaylistAnimeView3 != null) {
			recycleDrawableBitmap(mPlaylistAnimeView3);
			mPlaylistAnimeView3.setImageDrawable(null);
			mPlaylistAnimeView3 = null;
		}
		if (mPlaylistAnimeView4 != null) {
			recycleDrawableBitmap(mPlaylistAnimeView4);
			mPlaylistAnimeView4.setImageDrawable(null);
			mPlaylistAnimeView4 = null;
		}
		super.onDestroyView();
	}

	/**
	 * The default is true, so only a playlist created by createPlaylist, which stores false,
	 * counts as not yet named.
	 */
	private boolean isEditPlaylistName() {
		boolean result = true;
		Bundle args = getArguments();
		if (args != null) {
			result = args.getBoolean(AbsLibraryListFragment.PARAM_IS_EDIT_PLAYLIST_NAME, true);
		}
		return result;
	}

	/**
	 * True only after createPlaylist's callback has succeeded for this fragment's arguments.
	 */
	private boolean isEditNewPlaylist() {
		boolean result = false;
		Bundle args = getArguments();
		if (args != null) {
			result = args.getBoolean(AbsLibraryListFragment.PARAM_IS_EDIT_NEW_PLAYLIST, false);
		}
		return result;
	}

	/**
	 * Set by the image-entry callback in onActivityResult. onBackPressed uses it to keep a new
	 * playlist that has only an image.
	 */
	private boolean isEntryPlaylistImage() {
		boolean result = false;
		Bundle args = getArguments();
		if (args != null) {
			result = args.getBoolean(AbsLibraryListFragment.PARAM_IS_ENTRY_PLAYLIST_IMAGE, false);
		}
		return result;
	}

	private void showEntryPlaylistNameDialog() {
		// RequestCode 1 tells editPlaylistName to end edit mode and pop the fragment once a name
		// is entered.
		Long playlistId = getDBParam(AbsLibraryListFragment.PARAM_PLAYLIST_ID_KEY);
		Bundle params = new Bundle();
		params.putInt("RequestCode", 1);
		InputPlaylistNameDialogFragment dialog =
				(InputPlaylistNameDialogFragment) InputPlaylistNameDialogFragment.getEntryInstance(playlistId, params);
		dialog.show(getChildFragmentManager(), "InputPlaylistNameDialogFragment");
	}

	/** プレイリスト名編集ダイアログを表示します。 */
	private void showEditPlaylistNameDialog() {
		// The null params make editPlaylistName only store the name, without leaving the screen.
		Bundle args = getArguments();
		Long playlistId = getDBParam(AbsLibraryListFragment.PARAM_PLAYLIST_ID_KEY);
		String initialName = args.getString(AbsLibraryListFragment.PARAM_TITLE_KEY);
		InputPlaylistNameDialogFragment dialog =
				(InputPlaylistNameDialogFragment) InputPlaylistNameDialogFragment.getEditInstance(playlistId, initialName, null);
		dialog.show(getChildFragmentManager(), "InputPlaylistNameDialogFragment");
	}

	/**
	 * 引数で指定したインデックスの項目を削除するダイアログを表示します。
	 * @param index 指定したい項目のインデックス
	 */
	private void showRemoveDialogAt(int index) {

		// The track name falls back from ContentTitle to Alias, and then to the result of
		// Commons.emptyToUnknown. A new playlist passes false as the last argument of the
		// four-argument overload, and an existing one passes true.
		Context context = getContext();
		if (context == null) {
			nolog.isLoggingEnabled();
			return;
		}

		MediaItem item = getMediaItem(index);
		if (item == null) {
			String message = "could not get MediaItem[" + index + "]";
			nolog.isLoggingEnabled();
			return;
		}
		String trackName = item.getString(MediaItemProperty.ContentTitle);
		if (trackName == null || trackName.isEmpty()) {
			String displayTitle = item.getString(MediaItemProperty.Alias);
			if (displayTitle == null || displayTitle.isEmpty()) {
				trackName = Commons.emptyToUnknown(context,
						item.getString(MediaItemProperty.ContentTitle));
			} else {
				trackName = item.getString(MediaItemProperty.Alias);
			}
		}

		String title = context.getString(R.string.ONKPlaylistContentDeleteTitle);
		String desc = context.getString(R.string.ONKPlaylistContentDeleteMessage, trackName);
		if(isEditNewPlaylist() == true) {
			showRemoveDialogAt(index, title, desc,false);
		} else {
			showRemoveDialogAt(index, title, desc,true);
		}
	}

	/**
	 * 編集モードを表すフラグを設定します。
	 * @param isEditMode 変更後の編集モードの状態
	 */
	private void onChangedEditMode(boolean isEditMode) {
		// Does nothing without a view or on a read-only screen. Otherwise it swaps the Edit/Done
		// label, shows or hides the add row, the image selector and the title decorations, and
		// turns off fast scroll while drag is on. It also updates the adapter's edit flag and
		// stores the mode in both the field and the arguments.
		View view = getView();
		if (view == null) {
			nolog.isLoggingEnabled();
			return;
		}

		if (isEditable() == false) {
			nolog.isLoggingEnabled();
			return;
		}

		if (isEditMode) {
			setEditText(R.string.ONKDoneButtonTitle);
			setViewVisibility(mAddContentsView, View.VISIBLE);
			setViewVisibility(mSelectImageView, View.VISIBLE);
			setViewVisibility(mTitleColorView, View.VISIBLE);
			setViewVisibility(mTitleUnderlineView, View.VISIBLE);
		} else {
			setEditText(R.string.ONKEditButtonTitle);
			setViewVisibility(mAddContentsView, View.GONE);
			setViewVisibility(mSelectImageView, View.GONE);
			setViewVisibility(mTitleColorView, View.GONE);
			setViewVisibility(mTitleUnderlineView, View.GONE);
		}

		((DragSortListView) getListView()).setFastScrollEnabled(!isEditMode);
		((DragSortListView) getListView()).setDragEnabled(isEditMode);
		ListAdapter adapter = getListAdapter();
		if (adapter != null && adapter instanceof PlaylistContentsAdapter) {
			PlaylistContentsAdapter playListAdapter = (PlaylistContentsAdapter) adapter;
			playListAdapter.setIsEditNow(isEditMode);
			playListAdapter.notifyDataSetChanged();
		}

		Bundle args = getArguments();
		mIsEditMode = isEditMode;
		args.putBoolean(AbsLibraryListFragment.PARAM_PLAYLIST_EDIT_MODE_KEY, mIsEditMode);
	}

	/** Viewの表示を指定した値に設定します。 */
	private void setViewVisibility(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	/** Editボタン表示を指定したリソースIDの値に設定します。 */
	private void setEditText(int resourceID) {
		if (mEditText != null) {
			mEditText.setText(resourceID);
		}
	}

	/**
	 * Creates a playlist named from the arguments' title without blocking. On success the callback
	 * stores the new id and marks it as new and not yet named, which drives onBackPressed and the
	 * Edit button. It also broadcasts ACTION_ADDED_PLAYLIST locally. The context is captured when
	 * the callback is built, in onCreate.
	 */
	private void createPlaylist() {
		HDLibrary library = HDLibrary.getSharedLibrary();
		if (library == null) {
			nolog.isLoggingEnabled();
			return;
		}
		ICreatePlaylistCallback callback = new ICreatePlaylistCallback() {
			private final Context mContext = getActivity();
			@Override
			public void callback(boolean isSuccess, long playlistId) {
				if (isSuccess != true) {
					nolog.isLoggingEnabled();
					return;
				}
				String message = "create playlist(id = " + playlistId + ")";
				nolog.isLoggingEnabled();
				Bundle args = getArguments();
				if (args != null) {
					args.putLong(AbsLibraryListFragment.PARAM_PLAYLIST_ID_KEY, playlistId);
					args.putBoolean(AbsLibraryListFragment.PARAM_IS_EDIT_PLAYLIST_NAME, false);
					args.putBoolean(AbsLibraryListFragment.PARAM_IS_EDIT_NEW_PLAYLIST, true);
				}
				if (mContext != null) {
					LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
					manager.sendBroadcast(new Intent(AbsLibraryListFragment.ACTION_ADDED_PLAYLIST));
				}
			}
		};
		String title = getArguments().getString(AbsLibraryListFragment.PARAM_TITLE_KEY);
		library.createPlaylist(title, callback);
	}

	/**
	 * Sends the adapter's current list under the playlist title to setPlaylistAsync;
	 * mImportCallBack handles the result.
	 */
	private void importExternalPlaylist() {
		HDLibrary library = HDLibrary.getSharedLibrary();
		AbsLibraryListAdapter adapter = (AbsLibraryListAdapter) getListAdapter();
		if (adapter != null) {
			MediaItemList mediaItemList = adapter.getMediaItemList();
			if (mediaItemList != null) {
				library.setPlaylistAsync(mPlaylistTitleName, mediaItemList, mImportCallBack);
			}
		}
	}

	/**
	 * CLEAR_TOP reuses an existing picker instance instead of stacking another. The result comes
	 * back to onActivityResult under ADD_PLAYLIST_REQUEST_CODE. The list's checked items are
	 * cleared once the picker is launched.
	 */
	private void startMultiPickerActivity(long playlistId) {
	    getArguments();

		Intent intent = new Intent(getActivity(), MultiPickerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.obmelio.ru.musicplayer.dap.playlist.MultiPickerActivity.EXTRA_PLAYLIST_ID", playlistId);
        intent.putExtra("com.obmelio.ru.musicplayer.dap.playlist.MultiPickerActivity.EXTRA_PLAYLIST_TITLE", mPlaylistTitleName);
        intent.putExtra("com.obmelio.ru.musicplayer.dap.playlist.MultiPickerActivity.EXTRA_PLAYLIST_IMAGE", mPlaylistImagePath);
				startActivityForResult(intent, ADD_PLAYLIST_REQUEST_CODE);
				clearListItemChecked();
	}

	/**
	 * Keeps the field and the arguments in step; null clears the image, so setPlaylistDesignView
	 * falls back to artworks or the default.
	 */
	private void setPlaylistArtPath(String filePath) {
		mPlaylistImagePath = filePath;
		Bundle bundle = getArguments();
		if (bundle != null) {
			bundle.putString(AbsLibraryListFragment.PARAM_PLAYLIST_ARTS_FILE_PATH_KEY, mPlaylistImagePath);
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		// The cast needs the list adapter to be set already, because the controller and the delete
		// listener are attached to it here.
		super.onActivityCreated(savedInstanceState);
		DragSortListView listView = (DragSortListView) getListView();
		DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				PlaylistContentsAdapter adapter = (PlaylistContentsAdapter) getListAdapter();
				if (adapter == null) {
					return;
				}
				// Both ids are read before the in-memory move, because afterwards the indexes
				// point to different items. The library is then asked to reorder the same two
				// entries by id; the result of that request is not used.
				MediaItem fromItem = adapter.getMediaItemList().get(from);
				if (fromItem == null) {
					return;
				}
				long fromId = fromItem.getLong(MediaItemProperty.PlaylistContentsID);
				MediaItem toItem = adapter.getMediaItemList().get(to);
				if (toItem == null) {
					return;
				}
				long toId = toItem.getLong(MediaItemProperty.PlaylistContentsID);
				try {
					// The write lock keeps readers, such as onListItemClick, out while items
					// shift, and finally releases it even if the move throws.
					adapter.getMediaItemList().wrLock();
					adapter.getMediaItemList().moveItem(from, to);
				} finally {
					adapter.getMediaItemList().unlock();
				}
				HDLibrary library = getHDLibrary();
				library.movePlaylistContentPlayOrderAsync(fromId, toId, new IHDLibraryExecuteCallback() {
					@Override
					public void callback(boolean isSuccess, int moveCount) {
					}
				});
				adapter.notifyDataSetChanged();
			}
		};
		listView.setDropListener(onDrop);
		PlaylistContentsDragSortController controller = new PlaylistContentsDragSortController(
				listView, (PlaylistContentsAdapter) getListAdapter());
		listView.setFloatViewManager(controller);
		listView.setOnTouchListener(controller);
		((PlaylistContentsAdapter) getListAdapter()).setDeleteButtonClickListener(mOnDeleteButtonClickListener);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A picked image's URI string is stored as the playlist art. The callback records success
		// in the arguments right away, then moves to the main thread to show a toast on failure.
		// On success it stores the path, redraws the header and notifies listeners. mContext is
		// captured when the callback is built.
		if (requestCode == RESULT_PICK_IMAGEFILE && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				Uri uri = data.getData();
				String message = "Uri: " + uri.toString();
				nolog.isLoggingEnabled();
				String filePath = uri.toString();
				Bundle bundle = getArguments();
				long id = 0;
				if (bundle != null) {
					id = bundle.getLong(AbsLibraryListFragment.PARAM_PLAYLIST_ID_KEY);
				}
				HDLibrary library = getHDLibrary();
				library.enterPlaylistArts(id, filePath, new IEnterPlaylistArtCalllback() {
					private final Context mContext = getContext();
					@Override
					public void callback(final boolean isSuccess, final String filePath) {
						Bundle bundle = getArguments();
						if (bundle != null) {
							bundle.putBoolean(AbsLibraryListFragment.PARAM_IS_ENTRY_PLAYLIST_IMAGE, isSuccess);
						}
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (mContext == null) {
						        	return;
						        }
								if (isSuccess != true) {
									Toast toast = Toast.makeText(mContext,
											mContext.getString(R.string.ONKMessageFailedGetPlaylistImage),
											Toast.LENGTH_LONG);
									toast.show();
								} else {
									setPlaylistArtPath(filePath);
									setPlaylistDesignView(null, null);
									notifyUpdatedPlaylist(mContext);
								}
							}
						});
					}
				});
			}
		} else if (requestCode == ADD_PLAYLIST_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			// The picker reports how many tracks it inserted. Only a positive count triggers
			// notification and a cache reset, so the next load shows the new rows.
			int count = data.getIntExtra("com.obmelio.ru.musicplayer.dap.playlist.MultiPickerActivity.RESULT_INSERT_COUNT", 0);
			if (count > 0) {
				notifyUpdatedPlaylist(getActivity());
				clearMediaItemListCache();
			}
		}

        super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCheckContents() {
		clearMediaItemListCache();
	}

	@Override
	public void imageSetting() {
		// Any app that can return an image may answer, and a device without one gets a short toast
		// instead of an exception.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		try {
			startActivityForResult(intent, RESULT_PICK_IMAGEFILE);
		} catch (ActivityNotFoundException e) {
			String message = "image set Error: " + e.toString();
			nolog.isLoggingEnabled();
			Context context = getContext();
			if (context != null) {
				Toast.makeText(context, R.string.ONKMessageCannotStartApplication,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void displayAlbumArt() {
		HDLibrary library = getHDLibrary();
		if (library == null) {
			return;
		}
		long playlistId = -1L;
		Bundle bundle = getArguments();
		if (bundle != null) {
			playlistId = bundle.getLong(AbsLibraryListFragment.PARAM_PLAYLIST_ID_KEY, -1L);
		}
		library.deletePlaylistArtAsync(playlistId, new IHDLibraryExecuteCallback() {
			private final Context mContext = getContext();
			@Override
			public void callback(boolean isSuccess, int numberOfTrucks) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						setPlaylistArtPath(null);
						refreshArtWork();
						if (mContext != null) {
							notifyUpdatedPlaylist(mContext);
						}
					}
				});
			}
		});
	}

	@Override
	public void dialogClose() {
	}

	private void refreshArtWork() {
		// A negative id means there is no playlist to draw art for, so nothing is requested.
		long playlistId = getDBParam(AbsLibraryListFragment.PARAM_PLAYLIST_ID_KEY);
		if (playlistId < 0) {
			return;
		}
		HDLibrary.getSharedLibrary().getPlaylistContentsArtWork(playlistId, 4, new IHDLibraryCallback() {
			@Override
			public void callback(int num, MediaItemList artWork) {
				// A null result leaves the header as it is. Otherwise the redraw is posted to the
				// main looper because it touches views.
				if (artWork == null) {
					return;
				}
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
                    @Override
                    public void run() {
                    	setPlaylistDesignView(artWork, null);
                    }
				});
			}
		});
	}

	@Override
	public void onResume() {
		// The import button is offered only when the adapter already has rows, matching
		// onCompleteLoadMediaItemList.
		if (mImportButton != null) {
			ListAdapter adapter = getListAdapter();
			if (adapter != null && adapter.getCount() > 0) {
				mImportButton.setEnabled(true);
			} else {
				mImportButton.setEnabled(false);
			}
		}
		super.onResume();
	}

	/**
	 * Drag controller for the playlist rows: a drag starts only from the view with id
	 * ListRow_Drag_Handle, and swipe removal is off. mDivPos starts at -1, so startDragPosition
	 * excludes no row until it is set. origHeight records the first float view's height once.
	 */
	private class PlaylistContentsDragSortController extends DragSortController {

		private PlaylistContentsAdapter mAdapter;
		private int mPos;
		private int mDivPos;
		private int origHeight = -1;

		public PlaylistContentsDragSortController(DragSortListView model,
												  PlaylistContentsAdapter adapter) {
			super(model, R.id.ListRow_Drag_Handle, 0, 0);
			setRemoveEnabled(false);
			mAdapter = adapter;
			mDivPos = -1;
		}

		@Override
		public View onCreateFloatView(int position) {
			mPos = position;
			// The floating copy is a fresh view built by the adapter for the dragged position, so
			// it looks like that row.
			return mAdapter.getView(position, null, getListView());
		}

		@Override
		public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
			ListView listView = getListView();
			if (listView == null) {
				return;
			}
			final int first = listView.getFirstVisiblePosition();
			final int lvDivHeight = listView.getDividerHeight();
			if (origHeight == -1) {
				origHeight = floatView.getHeight();
			}
		}

		@Override
		public void onDestroyFloatView(View floatView) {
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// In edit mode, parent views are told not to intercept the touch, so a drag is not
			// taken over by an enclosing scroller.
			if(mIsEditMode) getListView().getParent().requestDisallowInterceptTouchEvent(true);
			return super.onTouch(view, event);
		}

		@Override
		public int startDragPosition(MotionEvent ev) {
			int res = super.dragHandleHitPosition(ev);
			// A hit on the row at mDivPos returns MISS, so that row cannot be dragged.
			if (res == mDivPos) {
				return DragSortController.MISS;
			}
			return res;
		}

	}


}
