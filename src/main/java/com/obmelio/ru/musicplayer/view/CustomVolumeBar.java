/*
 * Volume bar bound to the music stream. Its maximum and progress come from AudioManager, and
 * mPrevPos tracks the last volume applied. Volume key presses step the stream, either through
 * dispatchKeyEvent while focused or dispatchKeyEventFromActivity otherwise. A drag may only begin
 * near the thumb; each move or release writes progress to the stream and snaps back on failure.
 * While attached, a MediaRouter callback resyncs the bar whenever a route is selected or changed,
 * or its volume changes.
 */
package com.obmelio.ru.musicplayer.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;

import unnamed.nolog;

public class CustomVolumeBar extends SeekBar {

	private final static String TAG = CustomVolumeBar.class.getSimpleName();
	/**
	 * Margin in pixels around the thumb bounds within which ACTION_DOWN may start a drag.
	 */
	private static final int	THUMB_BOUNDS_RANGE = 20;
	
	private Context mContext  = null;
	/**
	 * Volume last read from or written to the stream. changeProgress compares progress to it to
	 * skip no-op writes, and restores it when a write fails.
	 */
	private int mPrevPos  = 0;

	public CustomVolumeBar(Context context) {
		super(context);
		init(context);
	}

	public CustomVolumeBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomVolumeBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public CustomVolumeBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}
	
	/**
	 * Taking focus lets dispatchKeyEvent see volume keys directly. The bar's range matches the
	 * stream, so a stream maximum of 15 gives positions 0 to 15.
	 */
	private void init(Context context) {
		mContext = context;
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		AudioManager mng = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		int max_volume = mng.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		debugLog("init() max volume[" + max_volume + "]");
		setMax(max_volume);
		int volume = mng.getStreamVolume(AudioManager.STREAM_MUSIC);
		debugLog("init() current volume[" + volume + "]");
		setProgress(volume);
		mPrevPos = volume;
	}
	
	private void debugLog(final String message)  {
	}

	/**
	 * Clamps pos to 0..getMax(), so -1 becomes 0. Returns false if the stream already has that
	 * volume. If reading back after the write shows no change, it retries once with flags 1. It
	 * returns true only when the stream volume really differs afterward, and false on
	 * SecurityException.
	 */
	private boolean setVolume(AudioManager audio, int pos) {
		debugLog("setVolume() Called.  mng[" + audio + "] index[" + pos + "]");
		if (audio == null) {
			return false;
		}

		if ( pos < 0 ) {
			pos = 0;
		} else if (pos > getMax()) {
			pos = getMax();
		}

		int chk_volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		debugLog("setVolume() check_volume[" + chk_volume + "] volume[" + pos + "]");
		if (chk_volume == pos) {
			return false;
		}

		try {
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, pos, 0);
			int change_volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			debugLog("setVolume() change_volume[" + change_volume + "] volume[" + pos + "]");
			if (chk_volume == change_volume) {
				// Change volume again
				audio.setStreamVolume(AudioManager.STREAM_MUSIC, pos, 1);
				int check_again_volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
				if (chk_volume == check_again_volume) {
					return	false;
				}
			}
			return true;

		} catch (SecurityException ex) {
			nolog.isLoggingEnabled();
			return false;
		}
	}

	/**
	 * Moves one step from the stream's current volume, not from the bar's progress. Any direction
	 * other than 1 counts as down. At 15 of 15, up gives 16, which is clamped to 15 and returns
	 * false.
	 */
	private boolean updateVolume(int direction) {
		debugLog("updateVolume() direction[" + direction + "]");

		AudioManager mng = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		if (mng == null) {
			return false;
		}

		int pos = 0;
		if (direction == 1) {
			pos = mng.getStreamVolume(AudioManager.STREAM_MUSIC);
			pos++;
		}
		else {
			pos = mng.getStreamVolume(AudioManager.STREAM_MUSIC);
			pos--;
		}
		
		return setVolume(mng, pos);
	}

	/**
	 * Acts only on ACTION_DOWN of the volume keys, so the matching ACTION_UP and every other key
	 * return false and pass on.
	 */
	private boolean dispatchVolumeKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		debugLog("dispatchVolumeKeyEvent() action[" + action + "] code[" + keyCode + "]");

		if (action == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				return updateVolume(-1);
			}
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				return updateVolume(1);
			}
		}
		return false;
	}
	
 	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
 		debugLog("dispatchKeyEvent() hasFocus[" + hasFocus() + "]");

 		// A consumed volume key never reaches the SeekBar's own key handling.
 		if (dispatchVolumeKeyEvent(event)) {
 			return true;
 		}
 		
 		return super.dispatchKeyEvent(event);
	}
	
	// Handles volume key events forwarded while this view has no focus.
	public boolean dispatchKeyEventFromActivity(KeyEvent event) {
		debugLog("dispatchKeyEventFromActivity() hasFocus[" + hasFocus() + "]");

		if (hasFocus()) {
			// Ignore events if already processed by dispatchKeyEvent().
			return false;
		}

		boolean result = dispatchVolumeKeyEvent(event);
		if (result) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns while pressed, so a drag in progress is not overwritten. It also sets mPrevPos to
	 * the real volume, so the next changeProgress compares against it.
	 */
	private void setCurrentVolumeSeekBar() {
		if (isPressed()) {
			return;
		}
		AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		int cur_volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		int max_volume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int pos = getProgress();
		debugLog("setCurrentVolumeSeekBar() pos[" + pos + "] cur_volume[" + cur_volume + "] max=" + max_volume);
		if (pos != cur_volume) {
			setProgress(cur_volume);
		}
		mPrevPos = cur_volume;
		if (max_volume != getMax()) {
			setMax(max_volume);
		}
	}

	/**
	 * Only selection, change and volume-change events resync the bar; the other events are
	 * ignored.
	 */
	private final MediaRouter.Callback mMediaRouterCallback =
		new MediaRouter.Callback() {

			@Override
			public void onRouteSelected(MediaRouter router, int i, MediaRouter.RouteInfo route) {
				setCurrentVolumeSeekBar();
			}

			@Override
			public void onRouteUnselected(MediaRouter router, int i, MediaRouter.RouteInfo route) {}

			@Override
			public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {}

			@Override
			public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {}

			@Override
			public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
				setCurrentVolumeSeekBar();
			}

			@Override
			public void onRouteGrouped(MediaRouter router, MediaRouter.RouteInfo info, MediaRouter.RouteGroup group, int index) {

			}

			@Override
			public void onRouteUngrouped(MediaRouter router, MediaRouter.RouteInfo info, MediaRouter.RouteGroup group) {

			}

			@Override
			public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
				setCurrentVolumeSeekBar();
			}
		};

	/**
	 * Held only while the callback is registered, so unregistering knows which router to remove it
	 * from.
	 */
	private MediaRouter mMediaRouter = null;
	private void registerMediaRouterCallback() {
		debugLog("registerMediaRouterCallback() Called. mContext[" + mContext + "]");
		if (mContext == null) {
			return;
		}
		MediaRouter mediaRouter = (MediaRouter) mContext.getSystemService(Context.MEDIA_ROUTER_SERVICE);
		if (mediaRouter != null) {
			int flags = MediaRouter.ROUTE_TYPE_USER | MediaRouter.ROUTE_TYPE_LIVE_AUDIO;
			mediaRouter.addCallback(flags, mMediaRouterCallback);
			mMediaRouter = mediaRouter;
		}
	}


	private void unRegisterMediaRouterCallback() {
		debugLog("unRegisterMediaRouterCallback() Called. mMediaRouter[" + mMediaRouter + "]");
		if (mMediaRouter != null) {
			mMediaRouter.removeCallback(mMediaRouterCallback);
			mMediaRouter = null;
		}
	}
	
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		registerMediaRouterCallback();
		// Reads the stream again on attach, since the volume may have changed while the view was
		// detached.
		setCurrentVolumeSeekBar();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		unRegisterMediaRouterCallback();
		super.onDetachedFromWindow();
	}
	
	/**
	 * Returns true whenever progress differs from mPrevPos, even when the write fails. Example:
	 * with mPrevPos 5 and a drag to 7, success sets mPrevPos to 7, while failure puts the bar back
	 * at 5.
	 */
	private boolean changeProgress() {
		int pos = getProgress();
		debugLog("changeProgress() mPrevPos[" + mPrevPos + "] pos[" + pos + "]");

		if (pos == mPrevPos) {
			return false;
		}

		AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		if(setVolume(audio, pos)) {
			mPrevPos = pos;
		}
		else{
			setProgress(mPrevPos);
		}
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		debugLog("onTouchEvent() action[" + event.getAction() + "]");
		
		// A press outside the thumb plus margin returns false unhandled, so tapping the track does
		// not jump the volume. With thumb left 100 and right 140, x must fall within 80..160.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {

			Drawable pThumb = getThumb();
			if(pThumb != null &&
					!(event.getX() >= pThumb.getBounds().left - THUMB_BOUNDS_RANGE
							&& event.getX() <= pThumb.getBounds().right + THUMB_BOUNDS_RANGE
							&& event.getY() <= pThumb.getBounds().bottom + THUMB_BOUNDS_RANGE
							&& event.getY() >= pThumb.getBounds().top - THUMB_BOUNDS_RANGE)){

				return false;
			}
		}

		boolean ret = super.onTouchEvent(event);
		debugLog("onTouchEvent() pos[" + getProgress() + "] ret [" + ret + "]");
		
		// Volume follows the drag live. A release that changed nothing resyncs the bar from the
		// stream.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) {
			boolean change = changeProgress();
			if (!change && event.getAction() == MotionEvent.ACTION_UP) {
				setCurrentVolumeSeekBar();
			}
		}
		return ret;
	}
}
