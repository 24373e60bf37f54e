/*
 * Plays one audio URI taken from the launching intent in a small window that closes on an outside
 * touch, through a preview player got from a bound player service. onCreate starts two independent
 * tasks: an asynchronous content-resolver query that turns the URI into a MediaItem with title,
 * artist and album, and the service bind. Each ends by calling startPlay, which acts only once
 * both the player and the item exist, so whichever finishes last starts playback. While the screen
 * is resumed, a timer polls the player every 500 ms to move the seek bar and time labels, and user
 * drags seek the player. Player errors finish the screen with a toast unless playback has already
 * advanced; back, stop, leaving the screen or "open in music" finish it and release the player.
 */
package com.obmelio.ru.musicplayer.preview;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obmelio.MediaItem;
import com.obmelio.MediaItemProperty;
import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.player.PlayerConst;
import com.obmelio.ru.musicplayer.player.SeekBarTouchDelegate;
import com.obmelio.ru.musicplayer.player.hfplayer.PlayerArtWorkHfPlayerActivity;
import com.obmelio.ru.musicplayer.service.IPlayerService;
import com.obmelio.ru.musicplayer.service.IPreviewPlayer;
import com.obmelio.ru.musicplayer.service.util.BindServiceUtil;
import com.obmelio.ru.musicplayer.util.PlayerCommon;

import java.util.Timer;
import java.util.TimerTask;

import unnamed.nolog;

public class PreviewActivity extends Activity 
                        implements ServiceConnection{
	
	private static final String TAG = "PreviewActivity";
	
	/**
	 * Menu item id, used both to add the item and to look it up again in onPrepareOptionsMenu and
	 * onOptionsItemSelected.
	 */
	private static final int OPEN_IN_MUSIC = 1;
	
	/**
	 * Image levels of the toggle button: level 0 is shown while paused, level 1 while playing.
	 */
	private static final int TOGGLE_PLAY_IMAGE_LEVEL = 0;
	private static final int TOGGLE_PAUSE_IMAGE_LEVEL = 1;
	private Uri mUri;
	/**
	 * True while the user drags the seek bar, so the timer does not move the thumb under the
	 * finger.
	 */
	private boolean mSeeking = false;
	/**
	 * Stays -1 until a query returns a row; the options menu is shown only when it is 0 or more.
	 */
	private long mMediaId = -1;
	private TextView mLoadingText;
	private TextView mTextViewTitle;
	private TextView mTextViewAlbum;
	private TextView mTextViewArtist;
	private ImageButton mImageButtonPlayToggle;
	private TextView m_txtview_play_time;
	private TextView m_txtview_duration_time;
	private TextView m_txtview_total_time;
	/**
	 * Last positive duration read from the player, used as the seek bar maximum; onCreate sets it
	 * to -1 so the first real duration always differs and is applied.
	 */
	private int mDuration;
	
	private MediaItem mMediaItem = null;
	private SeekBar mSeekBar;

	private IPreviewPlayer mPreviewPlayer = null;
	private boolean mIsBound = false;

	private  AsyncQueryHandler mAsyncQueryHandler;
	
	/**
	 * Metadata read from the first row of the query cursor, with empty strings and 0 as defaults
	 * so columns missing from the cursor leave values that isEmpty checks can test.
	 */
	private class PreviewPlayData {
		/* メンバ変数 */
		private long mId;
		private String mTitle;
		private String mArtist;
		private String mDisplayName;
		private String mFilePath;
		private String mAlbum;
		private long mDuration;
		
		/* コンストラクタ */
		public PreviewPlayData() { 
			mId = 0;
			mTitle = "";
			mArtist = "";
			mDisplayName = "";
			mFilePath = "";
			mAlbum = "";
			mDuration = 0;
		}

		/* メンバ変数に対するgetter/setter */
		public String getAlbum() {
			return mAlbum;
		}
		public String getArtist() {
			return mArtist;
		}
		public String getDisplayName() {
			return mDisplayName;
		}
		public long getDuration() {
			return mDuration;
		}
		public String getFilePath() {
			return mFilePath;
		}
		public long getId() {
			return mId;
		}
		public String getTitle() {
			return mTitle;
		}
		public void setAlbum(String album) {
			this.mAlbum = album;
		}
		public void setArtist(String artist) {
			this.mArtist = artist;
		}
		public void setDisplayName(String display_name) {
			this.mDisplayName = display_name;
		}
		public void setDuration(long duration) {
			this.mDuration = duration;
		}
		public void setFilePath(String file_path) {
			this.mFilePath = file_path;
		}
		public void setId(long id) {
			this.mId = id;
		}
		public void setTitle(String title) {
			this.mTitle = title;
		}
	}

	
	private Timer mPlayTimeUpdateTimer = null;
	private Handler mHandler = new Handler();
	/**
	 * Every progress change refreshes the labels, but only changes made by the user seek the
	 * player; setSeekBarValue's own setProgress arrives with fromUser false, so polling never
	 * seeks.
	 */
	private android.widget.SeekBar.OnSeekBarChangeListener mSeekListener = 
			new		SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, 
				int progress, 
				boolean fromUser) {
			refreshTime(progress, seekBar.getMax());
			
			if(!fromUser) {
				return;
			}
			
			IPreviewPlayer player = mPreviewPlayer;
			if(player == null){
				return;
			}
			player.seekTo(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			mSeeking = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			mSeeking = false;
		}
	};
	
	/* プレイ/ポーズボタン押下時 */
	private View.OnClickListener mPlayPauseClickListener = 
			new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			togglePlay();
		}
		
	};
	
	/**
	 * Widens the seek bar's touch area by 25 pixels above and below through a touch delegate on
	 * its parent.
	 */
	private void changeSeekBarTouchArea() {
		RelativeLayout layout  = 
				(RelativeLayout)findViewById(R.id.preview_layout_seekbar);
		if(layout == null){
			nolog.isLoggingEnabled();
			return;
		}
		
		// Posted so it runs after layout, when getHitRect returns the bar's real bounds instead of
		// an empty rectangle.
		layout.post(new Runnable() {
			@Override
			public void run() {
				Rect seekBarRect = new Rect();
				mSeekBar.getHitRect(seekBarRect);
				seekBarRect.top -= 25;
				seekBarRect.bottom += 25;
				
				SeekBarTouchDelegate delegate = 
						new SeekBarTouchDelegate(seekBarRect, mSeekBar);
				if(View.class.isInstance(mSeekBar.getParent())) {
					((View)mSeekBar.getParent()).setTouchDelegate(delegate);
				}
			}
		});
	}
	
	/**
	 * Sets the image to the paused look and pauses; also used on completion so the button is ready
	 * to play again.
	 */
	private void changeToggleToPause(IPreviewPlayer player) {
		if(mImageButtonPlayToggle != null){
			mImageButtonPlayToggle.setImageLevel(TOGGLE_PLAY_IMAGE_LEVEL);
		}
		if(player != null){
			player.pause();
		}
	}

	/**
	 * Sets the image to the playing look and starts playback; onPrepared calls this, so a prepared
	 * source starts playing without a tap.
	 */
	private void changeToggleToPlay(IPreviewPlayer player) {
		if(mImageButtonPlayToggle != null){
			mImageButtonPlayToggle.setImageLevel(TOGGLE_PAUSE_IMAGE_LEVEL);
		}
		if(player != null){
			player.play();
		}
	}

	/**
	 * Builds mMediaItem from the query result, or from the path or URI alone when no row was
	 * found.
	 */
	protected void changeToMediaItem(PreviewPlayData previewplaydata, 
			String filepath,
			Uri uri) {

		mMediaItem = new MediaItem();

		if(previewplaydata == null){
			// With no row, a non-empty file path is used as the source; otherwise the URI string
			// is, e.g. an http URI plays straight from its string form.
			if((filepath != null) && !(filepath.isEmpty())){
				mMediaItem.setString(MediaItemProperty.FilePath, filepath);
			} else {
				mMediaItem.setString(MediaItemProperty.FilePath, uri.toString());
			}
		}else{
			mMediaItem.setLong(MediaItemProperty.ContentID, previewplaydata.getId());
			mMediaItem.setString(MediaItemProperty.ContentTitle, previewplaydata.getTitle());
			mMediaItem.setString(MediaItemProperty.Artist, previewplaydata.getArtist());
			// filepath is empty for content URIs, so those play from the URI string; for file URIs
			// the DATA column path of the matched row is used instead of the given path.
			if( filepath.isEmpty() ){
				mMediaItem.setString(MediaItemProperty.FilePath, uri.toString());
			}else{
				mMediaItem.setString(MediaItemProperty.FilePath, previewplaydata.getFilePath());
			}
			mMediaItem.setString(MediaItemProperty.Album, previewplaydata.getAlbum());
			// MediaStore durations are in milliseconds, so 215000 becomes 215.
			mMediaItem.setLong(MediaItemProperty.Duration, previewplaydata.getDuration() / 1000);
		}
	}
	
	private void getData(String scheme) {

		
		// MediaStore content URIs ask for fixed columns, while other content URIs ask for all of
		// them. File URIs are looked up in external audio by their path. Other schemes run no
		// query; the item is made from the URI and played.
		if (scheme.equals("content")) {
			if(MediaStore.AUTHORITY.equals(mUri.getAuthority())){
				mAsyncQueryHandler.startQuery(0, 
						null, 
						mUri, 
						new String[] {
							MediaStore.Audio.AudioColumns.TITLE,
                            MediaStore.Audio.AudioColumns.ARTIST,
                            MediaStore.Audio.AudioColumns.DATA,
                            MediaStore.Audio.AudioColumns.ALBUM,
                            MediaStore.Audio.AudioColumns.DURATION,
                        }, 
                        null, 
                        null, 
                        null);
				
			} else {
				mAsyncQueryHandler.startQuery(0, 
						null, 
						mUri, 
						null,
						null,
						null,
						null);
			}
        	
        } else if(scheme.equals("file")){
        	String path = null;
        	path = mUri.getPath();
            mAsyncQueryHandler.startQuery(0, 
                    null,
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                        MediaStore.Audio.AudioColumns._ID, 
                        MediaStore.Audio.AudioColumns.TITLE,
                        MediaStore.Audio.AudioColumns.ARTIST,
                        MediaStore.Audio.AudioColumns.DATA,
                        MediaStore.Audio.AudioColumns.ALBUM,
                        MediaStore.Audio.AudioColumns.DURATION,
                    }, 
                    "_data=?", new String[] { path }, 
                    null);

        } else {
            changeToMediaItem(null, null, mUri);
            setNames();
            startPlay();
		}
	}

	/**
	 * Returns null when the cursor is null or has no rows; otherwise reads only the first row, and
	 * any column the cursor lacks keeps its default.
	 */
	private PreviewPlayData getPreviewPlayDataFromCursor(Cursor cursor){
		PreviewPlayData data = null;

		if(cursor != null && cursor.moveToFirst()) {
			 data = new PreviewPlayData();

			final int titleIdx = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
			final int artistIdx = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
			// The fixed MediaStore projection in getData does not ask for _ID, so for those URIs
			// the id stays 0, which still makes mMediaId non-negative.
			final int idIdx = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
			final int file_pathIdx = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
			final int albumIdx = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
			final int durationIdx = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
			// Only the all-columns query can return DISPLAY_NAME; both fixed projections leave it
			// empty.
			final int display_nameIdx = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME);

			if(idIdx >= 0){
				data.setId(cursor.getLong(idIdx));
			}

			if(titleIdx >= 0){
				data.setTitle(cursor.getString(titleIdx));
			}

			if(artistIdx >= 0){
				data.setArtist(cursor.getString(artistIdx));
			}

			if(file_pathIdx >= 0){
				data.setFilePath(cursor.getString(file_pathIdx));
			}

			if(albumIdx >= 0){
				data.setAlbum(cursor.getString(albumIdx));
			}

			if(durationIdx >= 0){
				String result = "result = " + (int) cursor.getLong(durationIdx);
				nolog.isLoggingEnabled();
				data.setDuration(cursor.getLong(durationIdx));
			}

			if(display_nameIdx >= 0){
				data.setDisplayName(cursor.getString(display_nameIdx));
			}
		}

		return data;
	}

	/* 非同期データ取得領域 */
    private void initAsyncQueryHandler() {
    	// Its query callbacks run on the thread that created the handler, here the main thread, so
    	// the views can be changed directly.
    	mAsyncQueryHandler = new AsyncQueryHandler(getContentResolver()) {
    		@Override
    		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
    			PreviewPlayData previewplaydata =
    					getPreviewPlayDataFromCursor(cursor);

    			// The cursor is closed here, after its data has been copied into PreviewPlayData,
    			// and nothing keeps it.
    			if(cursor != null) {
    				cursor.close();
    			}

    			String scheme = mUri.getScheme();
    			/* Error finish */
    			if( ( previewplaydata == null ) &&
    					( scheme.equals("content") ) ){
    				/* MediaStoreにデータが存在しないContent再生の場合。 */
    				finishbyError();
    				return;
    			}

    			String filepath = "";
    			
    			if(scheme.equals("file")){
    				filepath = mUri.getPath();
    			}

    			/* UriからMediaItem生成 */
    			changeToMediaItem(previewplaydata, filepath, mUri);

    			// The title is preferred and shown with album and artist; the display name is only
    			// a title fallback.
    			if(previewplaydata != null){
    				/*update UI*/
    				mMediaId = previewplaydata.getId();
    				if(!previewplaydata.getTitle().isEmpty()){
    					mTextViewTitle.setText(previewplaydata.getTitle());
    					mTextViewAlbum.setText(previewplaydata.getAlbum());
    					mTextViewArtist.setText(previewplaydata.getArtist());
    				} else if(!previewplaydata.getDisplayName().isEmpty()){
    					mTextViewTitle.setText(previewplaydata.getDisplayName());
    				} else{
    		        	nolog.isLoggingEnabled();
    				}
    			} else {
		        	nolog.isLoggingEnabled();
    			}

    			/*update UI*/
    			setNames();

    			startPlay();
    		}
    	};
    }
    
    /* error finish */
    protected void finishbyError(){
    	
    	mFinishByError.handleError(mHandler);

    }
    
    /**
     * Delays finishing after an error so playback that recovers is not cut off; one instance is
     * shared by all error reports.
     */
    private class ErrorRunnable implements Runnable{
    	
    	private int mErrorCount = 0;

    	public void handleError(Handler handler) {
    		
    		// The first and second reports each cancel any pending run and post a new one 3000 ms
    		// later; from the third on nothing is posted, though a run posted earlier still fires.
    		mErrorCount++;
    		
    		if(mErrorCount < 3) {
    		   handler.removeCallbacks(this);
    		   handler.postDelayed(this, 3000);
    		}
    	}

		@Override
		public void run() {
			IPreviewPlayer player = mPreviewPlayer;

			if(player != null) {
				// A position above 0 means playback got going, so the screen stays open.
				if(player.getCurrentTime() > 0) {
					return;
				}
			} else {
				nolog.isLoggingEnabled();
			}
			
			Toast.makeText(PreviewActivity.this, 
					getString(R.string.str_preview_play_failed), 
					Toast.LENGTH_SHORT).show();
			finish();
		}
    }
    
    ErrorRunnable mFinishByError = new ErrorRunnable();
    
    /**
     * Hides the loading text shown for http URIs; called on resume and once the service connects.
     */
    private void initControls() {
    	if(mLoadingText != null) {
    		mLoadingText.setVisibility(View.GONE);
    	}
    }
	
    /**
     * Does nothing while the position or duration is 0 or less, so the labels keep their last text
     * at the very start.
     */
    private void refreshTime(int current_time, int duration_time) {
    
    	if(current_time <= 0 || duration_time <= 0) {
    		return;
    	}
    	
		if(m_txtview_total_time != null) {
			String buffer = PlayerCommon.durationFormatter(duration_time,
				new PlayerCommon.IDurationFormatter() {
					
					@Override
					public String format(int hour, int milli) {
						StringBuilder builder = new StringBuilder();
						builder.append(" / ");
						builder.append(hour);
						builder.append(":");
						builder.append(String.format("%02d", milli));
						return builder.toString();
					}
					
				} );
			m_txtview_total_time.setText(buffer);
		}
		
		if(m_txtview_play_time != null) {
			String buffer = PlayerCommon.durationFormatter(current_time,
				new PlayerCommon.IDurationFormatter() {
					
					@Override
					public String format(int hour, int milli) {
						StringBuilder builder = new StringBuilder();
						// Comparing two fixed strings is always false, so the first value is
						// always padded to two digits, e.g. 3 and 7 give "03:07".
						builder.append(String.format("hfplayer".equalsIgnoreCase("pioneer") ? "%d" : "%02d", hour));
						builder.append(":");
						builder.append(String.format("%02d", milli));
						return builder.toString();
					}
					
				} );
			m_txtview_play_time.setText(buffer);
		}
		
		if(m_txtview_duration_time != null) {
			// Remaining time is duration minus position, e.g. 200 and 50 give the formatted text
			// for 150.
			String buffer = PlayerCommon.durationFormatter(duration_time - current_time,
				new PlayerCommon.IDurationFormatter() {
					
					@Override
					public String format(int hour, int milli) {
						StringBuilder builder = new StringBuilder();
						builder.append("/-");
						builder.append(hour);
						builder.append(":");
						builder.append(String.format("%02d", milli));
						return builder.toString();
					}
					
				} );
			m_txtview_duration_time.setText(buffer);
		}
		
    }
    
	/**
	 * Starts polling only once a player exists; it is called both from onResume and from
	 * onServiceConnected, because the bind can complete after the screen resumed.
	 */
	private void registerMusicPlayerCallback() {
		if(mPreviewPlayer == null) {
			return;
		}
		
		startTimer();
	}
	
	/**
	 * Falls back to the URI's last path segment for an empty title, and hides artist, album and
	 * their separator unless both are non-empty.
	 */
	private void setNames() {
		if(android.text.TextUtils.isEmpty(mTextViewTitle.getText())){
			mTextViewTitle.setText(mUri.getLastPathSegment());
		}
		
		TextView section = (TextView)findViewById(R.id.preview_text_view_section);
		
		if(android.text.TextUtils.isEmpty(mTextViewArtist.getText()) 
				|| android.text.TextUtils.isEmpty(mTextViewAlbum.getText())){
			mTextViewAlbum.setVisibility(View.GONE);
			if(section != null) {
				section.setVisibility(View.GONE);
			}
			mTextViewArtist.setVisibility(View.GONE);
		} else {
			mTextViewAlbum.setVisibility(View.VISIBLE);
			if(section != null) {
				section.setVisibility(View.VISIBLE);
			}
			mTextViewArtist.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * Runs on the main thread every 500 ms; the seek bar maximum follows the player's duration
	 * whenever it changes to a positive value.
	 */
	private void setSeekBarValue() {
    	IPreviewPlayer player = mPreviewPlayer;
    	
    	if(player == null) {
    		return;
    	}
    	
    	int current_time = player.getCurrentTime();
    	int duration_time = player.getDuration();
    	
		if(mDuration != duration_time && duration_time > 0){
			mDuration = duration_time;
			mSeekBar.setMax(mDuration);
		}

		// A position of 0 is still applied, but nothing moves until a positive duration is known.
		if(!mSeeking && current_time > -1 && mDuration > 0){
			mSeekBar.setProgress(current_time);
		}
    }
	
	/**
	 * Prepares the item as the source; a missing player or item makes this a no-op, and the later
	 * of the query and the bind calls it again.
	 */
	private void startPlay(){
		IPreviewPlayer player = mPreviewPlayer;
		
		if(player == null || mMediaItem == null) {
			return;
		}
		
		player.setSourceAndPrepare(mMediaItem);
	}
	
	private void startTimer() {
		if(mPlayTimeUpdateTimer == null) {
			
			// Each tick posts to mHandler, created on the main thread, so the views are only
			// touched there.
			mPlayTimeUpdateTimer = new Timer(false);
			
			mPlayTimeUpdateTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							setSeekBarValue();
						}
						
					});
				}
				
			}, 0, 500);
		}
	}
	
	/**
	 * A cancelled Timer cannot be scheduled again, so it is dropped and onResume builds a new one.
	 */
	private void stopTimer() {
		if(mPlayTimeUpdateTimer != null) {
			mPlayTimeUpdateTimer.cancel();
			mPlayTimeUpdateTimer = null;
		}
	}

	/**
	 * 再生を停止します。
	 */
	private void stopPlayback(){
		IPreviewPlayer player = mPreviewPlayer;
		
		if(player != null) {
			player.pause();
			player.release();
		}
	}
	
	/**
	 * Chooses the action from the player's own isPlaying state rather than from the button's
	 * image.
	 */
	private void togglePlay() {

		IPreviewPlayer player = mPreviewPlayer;
		
		if(player == null) {
			return;
		}
		
		if(player.isPlaying()) {
			changeToggleToPause(player);
		} else {
			changeToggleToPlay(player);
		}
	}
	
	private void unregisterMusicPlayerCallback() {
		if(mPreviewPlayer == null) {
			return;
		}
		
	}
	/** 
	 * {@inheritDoc}
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
        nolog.isLoggingEnabled();
		// Releases the player before closing, so every path that finishes stops the sound.
		stopPlayback();
		super.finish();
	}
	
	/** 
	 * {@inheritDoc}
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        nolog.isLoggingEnabled();
		super.onCreate(savedInstanceState);
		Uri uri;

		Intent intent = getIntent();
		if(intent == null) {
            nolog.isLoggingEnabled();
			finish();
			return;
		}

		uri = intent.getData();
		if(uri == null) {
            nolog.isLoggingEnabled();
			finish();
			return;
		}

		mUri = uri;
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Must run before setContentView, or the window feature can no longer be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		
		TypedValue typedValue = new TypedValue();
		// The layout comes from the theme's layout_preview attribute; a theme without it closes
		// the screen at once.
		if (this.getTheme().resolveAttribute(R.attr.layout_preview,
				                             typedValue, 
				                             true)) {
			   int id = typedValue.resourceId;
			   String message = "onCreate() typedvalue = " + typedValue.string;
			   nolog.isLoggingEnabled();
			   
		       setContentView(id); 
		} else {
	        nolog.isLoggingEnabled();
			finish();
			return;
		}
		
		// A color of 0 is fully transparent, so only the layout's own views are drawn.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setFinishOnTouchOutside(true);
		
		mTextViewTitle = (TextView) findViewById(R.id.preview_text_view_title);
		mTextViewAlbum = (TextView) findViewById(R.id.preview_text_view_album);
		mTextViewArtist = (TextView) findViewById(R.id.preview_text_view_artist);
		mLoadingText = (TextView)findViewById(R.id.preview_text_view_loading);

		mImageButtonPlayToggle = (ImageButton)findViewById(R.id.preview_image_button_play_pause);
		mImageButtonPlayToggle.setOnClickListener(mPlayPauseClickListener);
		mSeekBar = (SeekBar)findViewById(R.id.preview_seekbar);
		mSeekBar.setOnSeekBarChangeListener(mSeekListener);
		// Placeholder maximum until the player reports a real duration.
		mSeekBar.setMax(1);
		mDuration = -1;
		
		m_txtview_play_time = (TextView)findViewById(R.id.preview_text_view_play_time);
		m_txtview_duration_time = (TextView)findViewById(R.id.preview_text_view_duration_time);
		m_txtview_total_time = (TextView)findViewById(R.id.preview_text_view_total_time);
		
		String scheme = uri.getScheme();
		
		// Only plain http URIs show the loading message with the host name; every other scheme
		// hides it.
		if(scheme.equals("http")) {
			String message = getString(R.string.str_stream_loading, uri.getHost());
			
			mLoadingText.setText(message);
			mLoadingText.setVisibility(View.VISIBLE);
		} else {
			mLoadingText.setVisibility(View.GONE);
		}
		
		// 非同期クエリハンドラ設定
		initAsyncQueryHandler();
		
		// データ取得（カーソル）
		getData(scheme);
		
		// Bound with the application context, so onDestroy unbinds with the same context.
		mIsBound = BindServiceUtil.bindToService(getApplicationContext(),this);
	}
	
	/** 
	 * {@inheritDoc}
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, OPEN_IN_MUSIC,
				Menu.NONE, "open in music");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// "open in music": the preview ends and gives the queue back, the file goes next in it
		// and the player screen opens playing it.
		if (item.getItemId() == OPEN_IN_MUSIC && mMediaItem != null) {
			stopPlayback();
			// Read before the insert, so it reflects the queue as it was; when it was empty, no
			// skip is made.
			boolean isQueueEmpty = PlayerCommon.isQueueEmpty();
			PlayerCommon.insertPlayNext(mMediaItem);
			if (!isQueueEmpty) {
				MusicPlayer.getSharedPlayer().skipToNext();
			}
			startActivity(new Intent(this, PlayerArtWorkHfPlayerActivity.class).putExtra(PlayerConst.IS_LIST_SELECT, true));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** 
	 * {@inheritDoc}
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
        nolog.isLoggingEnabled();
		stopPlayback();
		// Unbinds only after a successful bind, and clears the flag so a second call does nothing.
		if(mIsBound) {
			BindServiceUtil.unbindFromService(getApplicationContext(), this);
			mIsBound = false;

		}
		super.onDestroy();
	}
	
	/**
	 * Finishes and reports the error as handled.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		finish();
		return true;
	}
	

	/** 
	 * {@inheritDoc}
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		IPreviewPlayer player = mPreviewPlayer;
		
		switch(keyCode){
		    case KeyEvent.KEYCODE_BACK:
		        finish();
		        return true;
		    case KeyEvent.KEYCODE_HEADSETHOOK:
		    	// Headset hook only pauses and then falls through to the default key handling.
		    	if(player != null) {
		    		player.pause();
		    	}
		    	break;
		    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			    togglePlay();
			    return true;
		    case KeyEvent.KEYCODE_MEDIA_STOP:
		        finish();
		        return true;
			// These keys are consumed so they do nothing here.
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				//not support
				return true;
		    case KeyEvent.KEYCODE_MEDIA_PAUSE:
		    	if(player != null && player.isPlaying()) {
		    		player.pause();
		    	}
		    	return true;
		    case KeyEvent.KEYCODE_MEDIA_PLAY:
		    	if(player != null) {
		    		player.play();
		    	}
		    	return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	

	/** 
	 * {@inheritDoc}
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		unregisterMusicPlayerCallback();
		stopTimer();
	}

	/** 
	 * {@inheritDoc}
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem securitySettingsItem = menu.findItem(OPEN_IN_MUSIC);


		// Returning false keeps the menu from showing until a query has set a media id.
		if(mMediaId >= 0){
			securitySettingsItem.setVisible(true);
			return true;
		}else{
			securitySettingsItem.setVisible(false);
		}
		
		return false;
	}

	/** 
	 * {@inheritDoc}
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		registerMusicPlayerCallback();
		initControls();
		// Recomputed on every resume, since the bar's bounds depend on the current layout.
		changeSeekBarTouchArea();
	}

	/** 
	 * {@inheritDoc}
	 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
	 */
	@Override
	public void onServiceConnected(ComponentName className,	IBinder service) {
        nolog.isLoggingEnabled();
		mIsBound = true;
		
		if(service != null) {
			// The binder must implement IPlayerService; otherwise mPreviewPlayer stays null and
			// every player call here returns early.
			if(service instanceof IPlayerService) {
				IPlayerService player = ((IPlayerService)service);
				mPreviewPlayer = player.getPreviewPlayer();
				
				mPreviewPlayer.setListener(new IPreviewPlayer.IPreviewListener() {

					@Override
					public void onChangeState(IPreviewPlayer player, int state) {
						if(player == null) {
							return;
						}
						
						// State 1 shows the playing image; any other state shows the paused one.
						if(state == 1) {
							if(mImageButtonPlayToggle != null) {
								mImageButtonPlayToggle.setImageLevel(
										TOGGLE_PAUSE_IMAGE_LEVEL);
							}
						}else{
							if(mImageButtonPlayToggle != null) {
								mImageButtonPlayToggle.setImageLevel(
										TOGGLE_PLAY_IMAGE_LEVEL);
							}
						}
						
					}

					@Override
					public void onCompletion(IPreviewPlayer player) {
						changeToggleToPause(player);
					}

					@Override
					public void onError(IPreviewPlayer player) {
						finishbyError();
					}

					@Override
					public void onPrepared(IPreviewPlayer player) {
						changeToggleToPlay(player);
					}
					
				});
			}
		}
		
		// Starts the poll timer if onResume ran before the service connected.
		registerMusicPlayerCallback();
		
		startPlay();
		
		initControls();
	}
	
	/** 
	 * {@inheritDoc}
	 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
	 */
	@Override
	public void onServiceDisconnected(ComponentName className) {
	}
	
	/** 
	 * {@inheritDoc}
	 * @see android.app.Activity#onUserLeaveHint()
	 */
	@Override
	public void onUserLeaveHint() {
        nolog.isLoggingEnabled();
		// Closing when the user leaves, for example with the home key, keeps a preview from
		// playing in the background.
		finish();
		super.onUserLeaveHint();
	}
}
