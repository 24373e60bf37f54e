/*
 * Turns touches on a skip button into a track skip on a single tap and a continuous seek on a long
 * press, using a GestureDetector that onTouch feeds. The direction is fixed at construction. The
 * long-press handler sets mSeeking, so the gesture's following up or cancel event ends the seek.
 */
package com.obmelio.ru.musicplayer.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.obmelio.MusicPlayer;

@SuppressLint("ClickableViewAccessibility")
public class SkipButtonOnTouchListener implements View.OnTouchListener {
	public static final boolean FORWARD = true;
	public static final boolean BACKWARD = false;

	private final MusicPlayer mPlayer;
	private final GestureDetector mGestureDetector;
	/**
	 * True from a long press until the gesture's up or cancel event has called endSeeking.
	 */
	private boolean mSeeking = false;
	private boolean mIsForward = FORWARD;

	public SkipButtonOnTouchListener(Context context, MusicPlayer player, boolean isForward) {
		mPlayer = player;
		mIsForward = isForward;
		mGestureDetector = new GestureDetector(context, new GestureListener());
		mGestureDetector.setIsLongpressEnabled(true);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (MotionEvent.ACTION_DOWN == event.getActionMasked()) {
			// Keeps a scrolling parent from taking over the gesture before a long press can fire.
			v.getParent().requestDisallowInterceptTouchEvent(true);
		}

		final int action = event.getActionMasked();

		if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
			if (mSeeking) {
				if (mPlayer != null) {
					mPlayer.endSeeking();
					mSeeking = false;
					// Once a seek has ended, the closing event is not passed on to the detector.
					return false;
				}
			}
		}

		return mGestureDetector.onTouchEvent(event);
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (mPlayer == null) {
				return false;
			}  else {
				if (mIsForward == FORWARD) {
					mPlayer.skipToNext();
				} else {
					mPlayer.skipToPrevious();
				}
			}
			 
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if(mPlayer == null) {
				return;
			} else {
				if (mIsForward == FORWARD) {
					mPlayer.beginSeekingForward();
				} else {
					mPlayer.beginSeekingBackward();
				}
			}
			 
			mSeeking = true;
		}

	}
}
